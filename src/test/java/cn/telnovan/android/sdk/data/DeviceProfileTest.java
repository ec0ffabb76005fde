package cn.telnovan.android.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Properties;

import cn.telnovan.android.sdk.OptionBuilder;
import cn.telnovan.android.sdk.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {

    @Test
    public void theProfileHoldsTheCollectedFieldsAndTheTraceProperties() throws Exception {
        Application app = TestDevice.prepare("a1b2c3d4e5f60718");
        ShadowSystemProperties.override("ro.product.manufacturer", "Acme");
        ShadowSystemProperties.override("ro.build.version.release", "15");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("359881030314356");
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(gravity).setName("gravity sensor");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gravity);
        TraceInfo traceInfo = new TraceInfo();
        Properties properties = new Properties();
        properties.setProperty("scene", "login");
        traceInfo.setProperties(properties);

        EventEntry entry = new EventBuilder(new DeviceInfoCollector(app,
                OptionBuilder.newBuilder("app-1").channel("store").build())).parse(traceInfo);

        JSONObject profile = new JSONObject(entry.getData());
        assertEquals("store", profile.getString("app_channel"));
        assertEquals("Acme", profile.getString("manufacturer"));
        assertEquals("15", profile.getString("os_version"));
        assertFalse(profile.getBoolean("is_emulator"));
        assertTrue(profile.has("rooted"));
        assertTrue(profile.has("network_type"));
        assertEquals("4200", profile.getString("battery_volt"));
        assertEquals("a1b2c3d4e5f60718", profile.getString("android_id"));
        assertEquals("359881030314356", profile.getString("imei"));
        assertEquals("359881030314356", profile.getString("device_id"));
        assertEquals("gravity sensor", profile.getString("sensor_list"));
        assertTrue(profile.getBoolean("has_gravity_sensor"));
        assertEquals(59, profile.getString("app_signature").length());
        assertEquals("login", profile.getString("scene"));
    }
}
