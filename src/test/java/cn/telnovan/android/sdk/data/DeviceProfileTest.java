/*
 * Checks that EventBuilder, fed by a DeviceInfoCollector, turns a TraceInfo into an entry whose
 * data is one JSON object holding device fields beside the trace's own properties. The first test
 * sets values through system properties, the telephony and sensor shadows and TestDevice, then
 * finds each one under its profile key. The second takes away the phone-state permission and the
 * serial and checks that the profile is still built, with those identifiers left out.
 */
package cn.telnovan.android.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.Properties;

import cn.telnovan.android.sdk.OptionBuilder;
import cn.telnovan.android.sdk.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {

    @Test
    public void theProfileHoldsTheCollectedFieldsAndTheTraceProperties() throws Exception {
        Application app = TestDevice.prepare("a1b2c3d4e5f60718");
        // Set before the collector is made and parse runs, so the collector sees these values
        // whenever it reads them.
        ShadowSystemProperties.override("ro.product.manufacturer", "Acme");
        ShadowSystemProperties.override("ro.product.brand", "AcmeBrand");
        ShadowSystemProperties.override("ro.build.version.release", "15");
        // This IMEI is expected back under both imei and device_id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("359881030314356");
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(gravity).setName("gravity sensor");
        // With this one sensor registered, sensor_list reads exactly its name and
        // has_gravity_sensor is true.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
        TraceInfo traceInfo = new TraceInfo();
        Properties properties = new Properties();
        properties.setProperty("scene", "login");
        // The trace's properties come back as top-level keys of the profile, as the scene
        // assertion shows.
        traceInfo.setProperties(properties);

        // The channel set through OptionBuilder is expected back as app_channel.
        EventEntry entry = new EventBuilder(new DeviceInfoCollector(app,
                OptionBuilder.newBuilder("app-1").channel("store").build())).parse(traceInfo);

        JSONObject profile = new JSONObject(entry.getData());
        assertEquals("store", profile.getString("app_channel"));
        assertEquals("Acme", profile.getString("manufacturer"));
        assertEquals("AcmeBrand", profile.getString("brand"));
        assertEquals("15", profile.getString("os_version"));
        assertFalse(profile.getBoolean("is_emulator"));
        // rooted and network_type are only checked to be present, not for a value.
        assertTrue(profile.has("rooted"));
        assertTrue(profile.has("network_type"));
        // 4200 is the voltage from TestDevice's battery broadcast, read back here as a string.
        assertEquals("4200", profile.getString("battery_volt"));
        assertEquals("a1b2c3d4e5f60718", profile.getString("android_id"));
        assertEquals("359881030314356", profile.getString("imei"));
        assertEquals("359881030314356", profile.getString("device_id"));
        assertEquals("gravity sensor", profile.getString("sensor_list"));
        assertTrue(profile.getBoolean("has_gravity_sensor"));
        // Only the length of the signature field is pinned, not its value.
        assertEquals(59, profile.getString("app_signature").length());
        assertEquals("login", profile.getString("scene"));
    }

    /** Android 10 and later refuse the serial to apps that hold only READ_PHONE_STATE. */
    @Implements(Build.class)
    public static class RefusingBuild extends ShadowBuild {
        @Implementation
        protected static String getSerial() {
            throw new SecurityException("READ_PRIVILEGED_PHONE_STATE");
        }
    }

    @Test
    @Config(shadows = RefusingBuild.class)
    public void aPhoneThatRefusesItsIdentifiersStillGivesAProfile() throws Exception {
        Application app = TestDevice.prepare("a1b2c3d4e5f60718");
        // Without this permission the telephony shadow refuses the identifier reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        // The collector gets null options here, and the profile must still be built.
        JSONObject profile = new JSONObject(new EventBuilder(new DeviceInfoCollector(app, null)).parse(new TraceInfo()).getData());

        assertEquals("a1b2c3d4e5f60718", profile.getString("android_id"));
        // Each refused identifier must be missing as a key, which has() checks.
        for (String key : Arrays.asList("imei", "imsi", "serial", "device_id", "mobile_number", "icc_id")) {
            assertFalse(key, profile.has(key));
        }
    }
}
