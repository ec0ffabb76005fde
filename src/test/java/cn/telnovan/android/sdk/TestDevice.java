/*
 * Sets up the Robolectric application with what the profile collector reads from a phone: the
 * phone-state permission, a battery state, a package signature and the Android id the caller
 * picks. It then returns that application.
 */
package cn.telnovan.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part in a Robolectric test: what a real device always has.
 */
public final class TestDevice {

    public static Application prepare(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Sent sticky, so a later registration for battery changes gets this intent back at once,
        // with voltage 4200 and level 80 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082019a30820103a003020102")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return app;
    }
}
