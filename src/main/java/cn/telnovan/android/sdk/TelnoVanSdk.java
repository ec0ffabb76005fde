/*
 * Starts device tracking only when called in the app's main process. initWithCallback takes the
 * main process name from the application info, falling back to the package name, then finds the
 * current process by matching this pid in the running-process list. Only if the two names match
 * does it create a TelnoVanTracker with the option and callback, start it, and set the logger
 * flag. The two private helpers repeat the same lookup but are not called here.
 */
package cn.telnovan.android.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import cn.telnovan.android.sdk.data.TelnoVanTracker;
import cn.telnovan.android.sdk.device.Logger;

import java.util.Collections;
import java.util.List;

public class TelnoVanSdk {

    /**
     * SDK Initialization.
     *
     * @param context          the context
     * @param telnoVanOption    initialization options
     * @param callback         callback to get unique id.
     */
    public static void initWithCallback(Context context,
                                        TelnoVanOption telnoVanOption,
                                        TelnoVanSdkCallback callback) {
        // A null context or option ends the call before any tracker exists, so the callback is
        // never invoked.
        if (context == null || telnoVanOption == null) {
            Logger.error("context or option is null");
            return;
        }

        // An empty declared process name falls back to the package name, which is the name of an
        // app's default process.
        String mainProcessName;
        if (TextUtils.isEmpty(mainProcessName = context.getApplicationInfo().processName)) {
            mainProcessName = context.getPackageName();
        }
        int pid = android.os.Process.myPid();
        // Stays empty when this pid is missing from the list, so the comparison below fails and
        // nothing starts.
        String currentProcessName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system may give no process list at all.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes != null ? processes
                : Collections.<ActivityManager.RunningAppProcessInfo>emptyList()) {
            if (process.pid == pid) {
                currentProcessName = process.processName;
                break;
            }
        }

        // In a secondary process, named with a colon suffix after the package, the names differ
        // and the call does nothing.
        if (TextUtils.equals(mainProcessName, currentProcessName)) {
            TelnoVanTracker telnoVanTracker = new TelnoVanTracker(context, telnoVanOption, callback);
            telnoVanTracker.start();
            // The log flag is applied only after start() returns, so logging during start follows
            // whatever the flag held before.
            Logger.enabled = telnoVanOption.openLog();
        }
    }

    /**
     * Determine whether it is the main process.
     *
     * @param context the context
     * @return true if is main process.
     */
    private static boolean isMainProcess(Context context) {
        String mainProcessName;
        if (TextUtils.isEmpty(mainProcessName = context.getApplicationInfo().processName)) {
            mainProcessName = context.getPackageName();
        }
        int pid = android.os.Process.myPid();
        String currentProcessName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes != null ? processes
                : Collections.<ActivityManager.RunningAppProcessInfo>emptyList()) {
            if (process.pid == pid) {
                currentProcessName = process.processName;
                break;
            }
        }
        return TextUtils.equals(mainProcessName, currentProcessName);
    }

    /**
     * get the name of the current process
     *
     * @param context context
     * @return the current process name, or an empty string if not found
     */
    private static String getMainProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes != null ? processes
                : Collections.<ActivityManager.RunningAppProcessInfo>emptyList()) {
            if (process.pid == pid) {
                // Despite the method name, this is the current process's name, not the main one's.
                return process.processName;
            }
        }

        return "";
    }

}
