/*
 * Installs packages into Robolectric's package manager and overrides build values and system
 * properties. It checks that DeviceUtils.isRooted, EventRepository.hasHookFramework and
 * HelpUtil.countEmulatorSigns react to them. The root test turns Logger on to read which check
 * reported root. The After method turns it off again, since Logger.enabled is static and would
 * carry into later tests.
 */
package cn.telnovan.android.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import cn.telnovan.android.sdk.data.EventRepository;
import cn.telnovan.android.sdk.data.HelpUtil;

@RunWith(RobolectricTestRunner.class)
public class RootAndHookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disableLog() {
        Logger.enabled = false;
    }

    /**
     * Registers a minimal package whose name is set in both PackageInfo and its ApplicationInfo.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void aRootManagerPackageMakesTheDeviceRooted() {
        Logger.enabled = true;
        install("com.topjohnwu.magisk");

        assertTrue(new DeviceUtils(app).isRooted());
        // the package check is the first one, so it is the one that found root
        assertTrue(ShadowLog.getLogsForTag("TelnoVanSdk").stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.equals("com.topjohnwu.magisk ROOT management app detected!")));
    }

    @Test
    public void anXposedInstallerIsAHookFramework() {
        // Checked first, so the result can only have changed because of the install.
        assertFalse(EventRepository.hasHookFramework(app));
        install("de.robv.android.xposed.installer");

        assertTrue(EventRepository.hasHookFramework(app));
    }

    @Test
    public void theEmulatorCountRisesWithItsSigns() {
        HelpUtil helper = HelpUtil.getInstance();
        // Counted before the overrides, so the test holds whatever signs the Robolectric build
        // already shows.
        int before = helper.countEmulatorSigns();
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/AE3A/1:userdebug/test-keys");
        ShadowBuild.setModel("Android SDK built for x86");
        ShadowBuild.setHardware("ranchu");

        // The four overrides together must add exactly four to the count.
        assertEquals(before + 4, helper.countEmulatorSigns());
        assertTrue(helper.countEmulatorSigns() > 2);
    }
}
