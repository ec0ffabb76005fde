/*
 * Collects device and network details and starts the registration check. An instance holds an
 * executor, a UniqueIdClient and an EventHandler; start() submits a CollectTask, which calls the
 * checker and passes its result to the reporter on the executor's thread. The static helpers read
 * identifiers, SIM data, network type and storage sizes. Most of them return an empty string when
 * READ_PHONE_STATE is missing or the system throws SecurityException, so callers get an empty
 * value rather than an exception.
 */
package cn.telnovan.android.sdk.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import cn.telnovan.android.sdk.data.EventHandler;
import cn.telnovan.android.sdk.device.Logger;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * 设备信息采集类
 */
public final class DeviceInfo {
    /**
     * Labels produced by getNetworkType; NET_3G is used for every mobile type is3GOrAbove accepts,
     * including LTE.
     */
    private static final String NET_WIFI = "wifi";
    private static final String NET_3G = "eg";
    private static final String NET_2G = "2g";
    private static final String NET_WAP = "wap";
    private static final String NET_UNKNOWN = "unknown";
    private static final String NET_DISCONNECT = "disconnect";

    private final ExecutorService executor;
    /**
     * Package-private so CollectTask can read the checker and reporter directly.
     */
    final UniqueIdClient checker;
    final EventHandler reporter;

    public DeviceInfo(ExecutorService executor, UniqueIdClient checker, EventHandler reporter) {
        this.executor = executor;
        this.checker = checker;
        this.reporter = reporter;
    }

    /**
     * 开始检测变化
     */
    public final void start() {
        // submit wraps the task in a Future that is discarded here, so an exception thrown by run,
        // such as the rethrown NetworkException, is kept in that Future and never reaches the
        // caller of start.
        executor.submit(new CollectTask(this));
    }

    // private constructs
    private DeviceInfo() {
        // Throws even when reached by reflection, so an instance can only be made with the
        // three-argument constructor.
        throw new AssertionError("no instance");
    }


    private static boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }

        // False when there is no TelephonyManager or the phone type is NONE, meaning the device
        // has no cellular radio.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @SuppressLint("MissingPermission")
    private static String getDeviceId(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }

        // From Android 10 the system refuses these to most apps.
        try {
            // On API 26 and up, IMEI is tried first, then MEID, each used only if non-empty;
            // otherwise, and on older versions, the deprecated getDeviceId is used. A
            // SecurityException from any of these yields an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String imei = tm.getImei();
                if (!TextUtils.isEmpty(imei)) {
                    return imei;
                }
                String meid = tm.getMeid();
                if (!TextUtils.isEmpty(meid)) {
                    return meid;
                }
            }

            //noinspection deprecation
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Needs no permission; the value comes straight from the secure settings table.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getImei exists only from API 26, so below that this method returns an empty string even
        // with the permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return telephonyManager.getImei();
            } catch (SecurityException e) {
                // from Android 10 the system refuses it to most apps
                return "";
            }
        }

        return "";
    }


    @SuppressLint("MissingPermission")
    public static String getImsi(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId;
        try {
            subscriberId = tm.getSubscriberId();
        } catch (SecurityException e) {
            // from Android 10 the system refuses it to most apps
            return "";
        }
        // A null or empty subscriber id is normalised to an empty string.
        if (TextUtils.isEmpty(subscriberId)) {
            return "";
        }

        return subscriberId;
    }

    @SuppressLint("MissingPermission")
    private static String getSerialNumber(Context context) {
        if (!DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }

        String serial = null;
        // API 26 and up read the serial through Build.getSerial, which needs the permission
        // checked above; older versions read the static Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                // from Android 10 the system refuses it to most apps
                serial = "";
            }
        }
        else {
            // noinspection deprecation
            serial = Build.SERIAL;
        }
        return serial;
    }

    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSimOperatorName();
        }
        // Unlike the permission-gated helpers, this returns null rather than an empty string when
        // there is no TelephonyManager.
        return null;
    }

    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Defaults to disconnect, which is also the result for no ConnectivityManager, no active
        // network, or an active network that is not yet connected.
        String netType = NET_DISCONNECT;
        if (cm == null) {
            return netType;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return netType;
        }

        if (netInfo.isConnected()) {
            String network = netInfo.getTypeName();
            if ("WIFI".equalsIgnoreCase(network)) {
                netType = NET_WIFI;
            }
            else if ("MOBILE".equalsIgnoreCase(network)) {
                // A set default proxy host on a mobile link is taken as a WAP connection; without
                // one, the network generation decides between NET_3G and NET_2G. Type names other
                // than WIFI and MOBILE, such as ETHERNET, give unknown.
                String proxyHost = Proxy.getDefaultHost();
                if (TextUtils.isEmpty(proxyHost)) {
                    netType = is3GOrAbove(context) ? NET_3G : NET_2G;
                }
                else {
                    netType = NET_WAP;
                }
            }
            else {
                netType = NET_UNKNOWN;
            }
        }

        return netType;
    }

    private static boolean is3GOrAbove(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }

        // UMTS, the HSPA family, the EVDO revisions, LTE and EHRPD count as 3G or above; EDGE,
        // GPRS, CDMA, 1xRTT, IDEN, UNKNOWN and any code not listed here, including newer ones,
        // fall to false.
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                // 2.75G
                return false;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                // 3.5G
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                // 3.75G
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                // 3.75G+
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                // 3.6G
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                // 3.9G, 4G
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                // 3.9G, 4G
                return true;
            default:
                return false;
        }
    }


    /**
     * get the phone number of the SIM card
     *
     * @return the phone number, or an empty string without READ_PHONE_STATE permission or
     * where the system refuses it to the app.
     */
    @SuppressLint("MissingPermission")
    private static String getPhoneNumber(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Whatever getLine1Number returns is passed through unchanged; only a SecurityException is
        // mapped to an empty string.
        try {
            return tm.getLine1Number();
        } catch (SecurityException e) {
            // newer Android asks for more than READ_PHONE_STATE
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    private static String getSimSerialNumber(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSimSerialNumber();
        } catch (SecurityException e) {
            // from Android 10 the system refuses it to most apps
            return "";
        }
    }

    private static String getExternalTotalSize(Context context) {
        String state = Environment.getExternalStorageState();
        // Only a mounted external volume is measured; any other state gives an empty string. The
        // size is block count times block size held in a long, e.g. 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000 bytes, which Formatter turns into a human-readable string.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long totalSize = blockCount * blockSize;
            return Formatter.formatFileSize(context, totalSize);
        }

        return "";
    }

    private static String getExternalAvailableSize(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();

            String path1 = sdcardDir.getAbsolutePath();
            Logger.log("path1" + path1);

            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            // Available blocks are those usable by ordinary apps, so this can be smaller than the
            // free space the file system reports.
            long availCount = sf.getAvailableBlocks();
            long availSize = availCount * blockSize;
            return Formatter.formatFileSize(context, availSize);
        }

        return "";
    }

    private static String getInternalTotalSize(Context context) {
        // The data directory is measured with no mount check, unlike the external variants.
        File file = Environment.getDataDirectory();
        StatFs sf = new StatFs(file.getPath());

        String path1 = file.getAbsolutePath();
        Logger.log("path1" + path1);

        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long totalSize = blockCount * blockSize;
        return Formatter.formatFileSize(context, totalSize);
    }

    private static String getInternalAvailableSize(Context context) {
        File path = Environment.getDataDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        // Despite its name, blockCount holds the available block count, so the product is the
        // available bytes.
        long blockCount = sf.getAvailableBlocks();
        return Formatter.formatFileSize(context, blockSize * blockCount);
    }
}
