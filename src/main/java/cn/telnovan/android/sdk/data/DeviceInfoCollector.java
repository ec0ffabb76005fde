/*
 * Builds a fresh map of device, app, network, display, location and runtime-environment attributes
 * each time collect() runs, and caches nothing between calls. Values come from system properties
 * read through HelpUtil, from Android system services, and from helper classes in the device and
 * net packages. Every value goes through putIfNotEmpty under a fixed snake_case key. Phone-state
 * identifiers (serial, device id, line number, SIM serial) are read only after a READ_PHONE_STATE
 * check. The last known location is read only when a provider is enabled and, from API 23, a
 * location permission is granted. The Context must be non-null, while option may be null.
 */
package cn.telnovan.android.sdk.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.telnovan.android.sdk.TelnoVanOption;
import cn.telnovan.android.sdk.device.NetUtils;
import cn.telnovan.android.sdk.device.RootDetector;
import cn.telnovan.android.sdk.net.DeviceInfo;
import cn.telnovan.android.sdk.net.DeviceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DeviceInfoCollector implements DeviceInfoProvider {

    private final Context context;
    /**
     * The shared HelpUtil instance supplies every system property read and the emulator sign count
     * used below.
     */
    private final HelpUtil helper;
    /**
     * May be null; then the null check in collect() leaves app_channel out of the map.
     */
    private final TelnoVanOption option;

    DeviceInfoCollector(final Context context, final TelnoVanOption option) {
        this.context = context;
        this.helper = HelpUtil.getInstance();
        this.option = option;
    }

    @Override
    public final Map<String, Object> collect() {
        final Map<String, Object> deviceInfo = new HashMap<>();
        if (option != null) {
            DeviceUtils.putIfNotEmpty(deviceInfo, "app_channel", this.option.getChannel());
        }
        // sdk_version is a fixed literal, so a change of SDK version has to be made in this line.
        DeviceUtils.putIfNotEmpty(deviceInfo, "sdk_version", "0.0.1");
        DeviceUtils.putIfNotEmpty(deviceInfo, "manufacturer", helper.getSystemProperty("ro.product.manufacturer"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "device_model", helper.getSystemProperty("ro.product.model"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "brand", helper.getSystemProperty("ro.product.brand"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "os_type", "Android");
        DeviceUtils.putIfNotEmpty(deviceInfo, "os_version", helper.getSystemProperty("ro.build.version.release"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "os_api_version", helper.getSystemProperty("ro.build.version.sdk"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "cpu", RootDetector.getCpuModel());
        DeviceUtils.putIfNotEmpty(deviceInfo, "cpu_name", helper.getSystemProperty("ro.hardware"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "cpu_type", Build.CPU_ABI);
        // The emulator flag is true only when countEmulatorSigns reports three or more signs; for
        // example, two signs give false and three give true.
        DeviceUtils.putIfNotEmpty(deviceInfo, "is_emulator", helper.countEmulatorSigns() > 2);
        DeviceUtils.putIfNotEmpty(deviceInfo, "support_abis", helper.getSystemProperty("ro.product.cpu.abilist"));
        DeviceUtils.putIfNotEmpty(deviceInfo, "local_ip", NetUtils.getLocalIp(context));
        DeviceUtils.putIfNotEmpty(deviceInfo, "mac_address", NetUtils.getMacAddress(context));
        // Two classes share the simple name DeviceUtils. The imported net one provides
        // putIfNotEmpty and hasPermission, while the device one is always written fully qualified,
        // as in this root check.
        DeviceUtils.putIfNotEmpty(deviceInfo, "rooted", new cn.telnovan.android.sdk.device.DeviceUtils(context).isRooted());
        DeviceUtils.putIfNotEmpty(deviceInfo, "imei", DeviceInfo.getImei(context));
        DeviceUtils.putIfNotEmpty(deviceInfo, "imsi", DeviceInfo.getImsi(context));

        String serial = "";
        // Without READ_PHONE_STATE, or where the system refuses it to the app as Android 10 and
        // later do, the serial stays an empty string.
        if (DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            // Build.getSerial exists from API 26 and can throw SecurityException, which is caught
            // below; older versions read the static Build.SERIAL field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException e) {
                    serial = "";
                }
            } else {
                serial = Build.SERIAL;
            }
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "serial", serial);

        String device_id = "";
        // Each phone-state value repeats its own permission check, so each block stands on its own
        // and can be moved without losing the guard.
        if (DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                device_id = "";
            } else {
                // From Android O, IMEI is preferred, then MEID, then the deprecated device id. From
                // Android 10 the system refuses them to most apps, and device_id stays empty.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!TextUtils.isEmpty(tm.getImei())) {
                            device_id = tm.getImei();
                        } else if (!TextUtils.isEmpty(tm.getMeid())) {
                            device_id = tm.getMeid();
                        } else {
                            //noinspection deprecation
                            device_id = tm.getDeviceId();
                        }
                    } else {
                        //noinspection deprecation
                        device_id = tm.getDeviceId();
                    }
                } catch (SecurityException e) {
                    device_id = "";
                }
            }
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "device_id", device_id);

        // Unlike the blocks above, the operator name is read without a permission check; if the
        // telephony service is missing, operator stays null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        if (tm != null) {
            operator = tm.getSimOperatorName();
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "mobile_operator", operator);


        // networkType starts as disconnect and the do-while(false) body runs once. Each break
        // jumps straight to the put below and keeps that value when there is no connectivity
        // service, no active network, or the active network is not connected.
        String networkType = "disconnect";
        do {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                break;
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                break;
            }

            if (!networkInfo.isConnected()) {
                break;
            }

            String typeName = networkInfo.getTypeName();
            // Type names are compared ignoring case: WIFI gives wifi, MOBILE is classified
            // further, and any other connected type gives unknown.
            if ("WIFI".equalsIgnoreCase(typeName)) {
                networkType = "wifi";
            } else if ("MOBILE".equalsIgnoreCase(typeName)) {
                // A non-empty default proxy host on a mobile connection marks it as wap, and the
                // radio subtype is then not consulted.
                String proxyHost = Proxy.getDefaultHost();
                if (!TextUtils.isEmpty(proxyHost)) {
                    networkType = "wap";
                } else {
                    boolean is3GOrAbove;
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tManager == null) {
                        is3GOrAbove = false;
                    } else {
                        int subtype = tManager.getNetworkType();
                        // Only the ten subtypes listed first count as 3G or above and yield eg.
                        // Every other value, whether listed below or not, falls to the default
                        // branch and yields 2g, as does a missing telephony service.
                        switch (subtype) {
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                is3GOrAbove = true;
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            default:
                                is3GOrAbove = false;
                                break;
                        }
                    }

                    if (is3GOrAbove) {
                        networkType = "eg";
                    } else {
                        networkType = "2g";
                    }
                }

            } else {
                networkType = "unknown";
            }

        } while (false);

        DeviceUtils.putIfNotEmpty(deviceInfo, "network_type", networkType);


        // Registering a null receiver for the sticky battery-changed broadcast returns the last
        // such intent without subscribing to later ones. A missing voltage extra reads as -1, and
        // any value of zero or below is stored as null.
        Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int voltage = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        String voltageStr = voltage > 0 ? String.valueOf(voltage) : null;
        DeviceUtils.putIfNotEmpty(deviceInfo, "battery_volt", voltageStr);



        int cpuCoreNum = cn.telnovan.android.sdk.device.DeviceUtils.getCpuCoreCount();
        DeviceUtils.putIfNotEmpty(deviceInfo, "cpu_core_num", cpuCoreNum);

        boolean hasGravitySensor = cn.telnovan.android.sdk.device.DeviceUtils.hasGravitySensor(context);
        DeviceUtils.putIfNotEmpty(deviceInfo, "has_gravity_sensor", hasGravitySensor);

        String appName = cn.telnovan.android.sdk.device.DeviceUtils.getVersionName(context);
        DeviceUtils.putIfNotEmpty(deviceInfo, "app_name", appName);

        int appVersion = cn.telnovan.android.sdk.device.DeviceUtils.getVersionCode(context);
        DeviceUtils.putIfNotEmpty(deviceInfo, "app_version", appVersion);

        String packageName = context.getPackageName();
        DeviceUtils.putIfNotEmpty(deviceInfo, "app_package_name", packageName);

        String mem = RootDetector.getTotalMemory();
        DeviceUtils.putIfNotEmpty(deviceInfo, "mem_size", mem);
        // cpu
        int cpuFreq = RootDetector.getMaxCpuFreq() / 1000;
        String cpuFreqStr = "";
        // Each band maps a value lying strictly within 40 of a hundred to that hundred, and the
        // checks run in order. So 1800000 from getMaxCpuFreq becomes 1800 and then 1.8G, and 980
        // becomes 1G. 450 lies between bands and becomes 450M. 1020 still hits the 1G band, and
        // 1040 formats as 1.0G.
        if (cpuFreq > 360 && cpuFreq < 440) {
            cpuFreqStr = "400M";
        } else if (cpuFreq > 460 && cpuFreq < 540) {
            cpuFreqStr = "500M";
        } else if (cpuFreq > 560 && cpuFreq < 640) {
            cpuFreqStr = "600M";
        } else if (cpuFreq > 660 && cpuFreq < 740) {
            cpuFreqStr = "700M";
        } else if (cpuFreq > 760 && cpuFreq < 840) {
            cpuFreqStr = "800M";
        } else if (cpuFreq > 860 && cpuFreq < 940) {
            cpuFreqStr = "900M";
        } else if (cpuFreq > 960 && cpuFreq < 1040) {
            cpuFreqStr = "1G";
        } else if (cpuFreq < 1000) {
            cpuFreqStr = String.format("%dM", cpuFreq);
        } else {
            cpuFreqStr = String.format("%.1fG", cpuFreq / 1000.0F);
        }


        // For two specific models of one brand, a fixed two-cluster core label is appended.
        // Otherwise the label follows the core count, and counts other than 1, 2, 4, 6 and 8
        // append nothing.
        String model = Build.MODEL;
        // samsung S4
        if (Build.BRAND.equalsIgnoreCase("samsung") && (model.equalsIgnoreCase("sch-i959") || model.equalsIgnoreCase("gt-i9500"))) {
            cpuFreqStr = cpuFreqStr + " " + "四核+四核";
        } else {
            switch (cn.telnovan.android.sdk.device.DeviceUtils.getCpuCoreCount()) {
                case 1:
                    cpuFreqStr = cpuFreqStr + " " + "单核";
                    break;
                case 2:
                    cpuFreqStr = cpuFreqStr + " " + "双核";
                    break;
                case 4:
                    cpuFreqStr = cpuFreqStr + " " + "四核";
                    break;
                case 6:
                    cpuFreqStr = cpuFreqStr + " " + "六核";
                    break;
                case 8:
                    cpuFreqStr = cpuFreqStr + " " + "八核";
                    break;
            }
        }
        // Trimming removes any surrounding whitespace from the combined frequency and core label
        // before it is stored.
        cpuFreqStr = cpuFreqStr.trim();
        DeviceUtils.putIfNotEmpty(deviceInfo, "cpu_frequency", cpuFreqStr);

        boolean hasGps = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> lp = locationManager.getAllProviders();
            // getAllProviders lists every provider the system knows, enabled or not, so has_gps
            // reports whether a GPS provider exists rather than whether it is switched on.
            hasGps = lp != null && lp.contains(LocationManager.GPS_PROVIDER);
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "has_gps", hasGps);

        // debug
        boolean isDebug = false;
        // is_debuggable is true when a debugger is attached at this moment or when FLAG_DEBUGGABLE
        // is set in the app's flags; either condition alone is enough.
        if (Debug.isDebuggerConnected()) {
            isDebug = true;
        }

        if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            isDebug = true;
        }

        DeviceUtils.putIfNotEmpty(deviceInfo, "is_debuggable", isDebug);

        boolean isVirtual = cn.telnovan.android.sdk.device.DeviceUtils.hasDuplicateProcess();
        DeviceUtils.putIfNotEmpty(deviceInfo, "is_run_in_virtual", isVirtual);


        // hook框架，likes xposed or substrate.
        DeviceUtils.putIfNotEmpty(deviceInfo, "is_hook", EventRepository.hasHookFramework(context));

        // EMUI
        if (TextUtils.isEmpty(helper.getSystemProperty("ro.build.version.emui"))) {
            // The installed-apps hash is collected only when the ro.build.version.emui property is
            // empty; when that property has a value, app_install_list is absent from the map.
            String installedApps = cn.telnovan.android.sdk.device.DeviceUtils.getInstalledAppsHash(context);
            DeviceUtils.putIfNotEmpty(deviceInfo, "app_install_list", installedApps);
        }

        // 屏幕尺寸
        float density = context.getResources().getDisplayMetrics().density;
        String densityDPIStr;
        // Thresholds are checked from the highest down, so a density of 2.625 gives xhdpi, 3.0
        // gives xxhdpi and 0.75 gives ldpi.
        if (density >= 4.0) {
            densityDPIStr = "xxxhdpi";
        } else if (density >= 3.0) {
            densityDPIStr = "xxhdpi";
        } else if (density >= 2.0) {
            densityDPIStr = "xhdpi";
        } else if (density >= 1.5) {
            densityDPIStr = "hdpi";
        } else if (density >= 1.0) {
            densityDPIStr = "mdpi";
        } else {
            densityDPIStr = "ldpi";
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "density", densityDPIStr);

        // Width and height come from the current display metrics in pixels at the moment of the
        // call.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        DeviceUtils.putIfNotEmpty(deviceInfo, "width", width);
        DeviceUtils.putIfNotEmpty(deviceInfo, "height", height);

        DeviceUtils.putIfNotEmpty(deviceInfo, "uid", cn.telnovan.android.sdk.device.DeviceUtils.getAppProcessUser());

        // android id
        DeviceUtils.putIfNotEmpty(deviceInfo, "android_id", DeviceInfo.getAndroidId(context));

        // location
        Location location = null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 获取所有可用的位置提供器
        List<String> providers = lm.getProviders(true);
        String provider;
        // Only enabled providers are considered, because getProviders(true) filters them. Network
        // is preferred over gps and gps over passive; with none enabled, provider is null and no
        // location is read.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && provider != null) {
            // On Andorid 6.0 (M) and above, decide whether to use location according to whether the user give us permission.
            boolean coarsePermitted = (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean finePermitted = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (finePermitted || coarsePermitted) {
                // Only the last cached fix is read and no new location request is made, so
                // location can be null even with permission granted.
                location = lm.getLastKnownLocation(provider);
            } else {
                location = null;
            }
        } else if (provider != null) {
            // Below API 23 there is no runtime permission check, and the chosen provider is
            // queried directly.
            location = lm.getLastKnownLocation(provider);
        }

        if (location != null) {
            // Latitude and longitude are added only together, and only when a cached location
            // exists.
            DeviceUtils.putIfNotEmpty(deviceInfo, "latitude", location.getLatitude());
            DeviceUtils.putIfNotEmpty(deviceInfo, "longitude", location.getLongitude());
        }

        // app_signature
        DeviceUtils.putIfNotEmpty(deviceInfo, "app_signature", cn.telnovan.android.sdk.device.DeviceUtils.getSignatureHash(context));

        String number = "";
        // Mobile number and SIM serial are read only with READ_PHONE_STATE, and only where the
        // system lets the app read them (newer Android refuses them to most apps); otherwise they
        // stay empty strings.
        if (DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tele = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                number = tele.getLine1Number();
            } catch (SecurityException e) {
                number = "";
            }
        }

        DeviceUtils.putIfNotEmpty(deviceInfo, "mobile_number", number);

        String iccid = "";
        if (DeviceUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                iccid = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                iccid = "";
            }
        }
        DeviceUtils.putIfNotEmpty(deviceInfo, "icc_id", iccid);

        DeviceUtils.putIfNotEmpty(deviceInfo, "sensor_list", cn.telnovan.android.sdk.device.DeviceUtils.getSensorNames(context));

        // Returns the newly built map; each call repeats every system query.
        return deviceInfo;
    }
}
