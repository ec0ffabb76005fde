/*
 * Looks for signs that an Android device is rooted, and also collects general hardware and display
 * information. Root indicators come from several sources. Installed packages are queried through
 * PackageManager. Files named su, busybox or magisk are looked up in the
 * RootConstants.BINARY_PATHS directories. The getprop and mount shell commands are run and their
 * output parsed, and Build.TAGS is checked. isRooted and isRootedBasic OR these checks together.
 * Package checks read the instance context, which only the private constructor sets; every other
 * helper is static and needs no state.
 */
package cn.telnovan.android.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class RootDetector {

    /**
     * Used only by hasRootPackageInstalled; the public no-argument constructor leaves it null.
     */
    private Context context;

    public RootDetector() {
    }

    private RootDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns whether any root indicator is found
     *
     * @return
     */
    private boolean isRooted() {
        // The || chain short-circuits, so evaluation stops at the first positive check; the
        // package queries run first, and the checks that spawn processes (getprop, mount, which)
        // run only when everything before them found nothing.
        if (hasRootPackages() || hasSuperuserPackages() || hasBinaryInPaths("su")
                || hasBinaryInPaths("busybox") || hasInsecureBuildProps() || hasRwSystemMount()
                || hasTestKeys() || canRunWhichSu() || hasBinaryInPaths("magisk")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether any root indicator other than busybox is found
     *
     * @return
     */
    private boolean isRootedBasic() {
        // Same chain as isRooted but without the busybox lookup, so a device whose only indicator
        // is busybox counts as not rooted here.
        if (hasRootPackages() || hasSuperuserPackages() || hasBinaryInPaths("su") || hasInsecureBuildProps()
                || hasRwSystemMount() || hasTestKeys() || canRunWhichSu() || hasBinaryInPaths("magisk")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the system properties contain insecure settings
     *
     * @return
     */
    private static boolean hasInsecureBuildProps() {
        Map<String, String> insecure_props = new HashMap<String, String>();
        insecure_props.put("ro.debuggable", "1");
        insecure_props.put("ro.secure", "0");
        boolean detected = false;
        String[] system_props;
        // A null result means the getprop process could not be run or printed nothing; both cases
        // are reported as no indicator.
        if ((system_props = getSystemProps()) == null) {
            return false;
        }
        // getprop prints lines such as "[ro.secure]: [0]", so a line matches when it contains the
        // key and the bracketed suspect value, e.g. "[ro.debuggable]: [1]". The loop keeps going
        // after a hit, so every matching property gets logged.
        for (String prop_line : system_props) {
            for (String key : insecure_props.keySet()) {
                if (prop_line.contains(key)) {
                    String suspect_value = insecure_props.get(key);
                    suspect_value = "[" + suspect_value + "]";
                    if (prop_line.contains(suspect_value)) {
                        detected = true;
                        Logger.info(key + " = " + suspect_value + " detected!");
                    }
                }
            }
        }
        return detected;
    }

    /**
     * Tests whether any of the rw_mount_points are mounted with read-write permissions
     * <p>
     * Checks the output of the linux 'mount' command against a list of mount points
     * Tests if any linux mount point is mounted with rw access
     *
     * @return
     */
    private static boolean hasRwSystemMount() {
        boolean detected = false;
        String[] mount;
        // As with getprop, a failed or empty mount command counts as no read-write mount.
        if ((mount = getMountLines()) == null) {
            return false;
        }

        for (String line : mount) {
            // Space-separated fields: "device point type options", or as current systems print
            // them "device on point type fs (options)". Lines with fewer than four fields are
            // logged and skipped.
            String[] args = line.split(" ");
            if (args.length < 4) {
                Logger.log("Error formatting mount line: " + line);
                continue;
            }
            // Example on the "on" layout: "/dev/block/dm-0 on /system type ext4 (ro,seclabel)"
            // gives six fields, mount point "/system" and options "ro,seclabel". On the older
            // layout, "rootfs / rootfs rw 0 0" gives point "/" and options "rw".
            boolean onLayout = args.length >= 6 && args[1].equals("on");
            String mount_point = onLayout ? args[2] : args[1];
            String mount_rw = onLayout ? args[5].replace("(", "").replace(")", "") : args[3];

            for (String system_point : RootConstants.SYSTEM_MOUNT_POINTS) {
                if (mount_point.equalsIgnoreCase(system_point)) {
                    // The options are split on commas and compared case-insensitively; the break
                    // only leaves this flag loop, so other system points and lines are still
                    // checked.
                    for (String rw_flag : mount_rw.split(",")) {
                        if (rw_flag.equalsIgnoreCase("rw")) {
                            Logger.info(system_point + " path is mounted with rw permissions! " + line);
                            detected = true;
                            break;
                        }
                    }
                }
            }
        }
        return detected;
    }

    /*** Root Package Management ****/

    /**
     * Checks whether any known root management package is installed
     *
     * @return
     */
    private boolean hasRootPackages() {
        List<String> packages = new ArrayList<String>();
        packages.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES));

        return hasRootPackageInstalled(packages);
    }

    /**
     * Checks whether any known root management package is installed
     *
     * @return
     */
    private boolean hasRootPackagesAlt() {
        // Builds the same ROOT_PACKAGES list as hasRootPackages.
        List<String> packages = new ArrayList<String>();
        packages.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES));

        return hasRootPackageInstalled(packages);
    }

    /**
     * Superuser apps. Checks superuser packages only
     *
     * @return
     */
    private boolean hasSuperuserPackages() {
        List<String> packages = new ArrayList<String>();
        packages.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES_ALT));

        return hasRootPackageInstalled(packages);
    }

    /**
     * Superuser apps.
     * Checks superuser packages only
     *
     * @return
     */
    private boolean hasSuperuserPackagesAlt() {
        // Builds the same ROOT_PACKAGES_ALT list as hasSuperuserPackages.
        List<String> packages = new ArrayList<String>();
        packages.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES_ALT));

        return hasRootPackageInstalled(packages);
    }

    /**
     * Checks the base root packages together with the given extra packages
     *
     * @return
     */
    private boolean hasExtraRootPackages(String[] extra_packages) {
        // Base Packages
        List<String> packages = new ArrayList<String>();
        // EXTRA_ROOT_PACKAGES is always checked; the caller's array is appended only when it is
        // non-null and non-empty, and duplicates are simply queried twice.
        packages.addAll(Arrays.asList(RootConstants.EXTRA_ROOT_PACKAGES));

        // Extra Packages
        if (extra_packages != null && extra_packages.length > 0)
            packages.addAll(Arrays.asList(extra_packages));

        return hasRootPackageInstalled(packages);
    }

    private static boolean hasMagiskBinary() {
        return hasBinaryInPaths("magisk");
    }

    /**
     * Checks for the existence of su
     *
     * @return
     */
    private static boolean hasSuBinary() {
        return hasBinaryInPaths("su");
    }

    /**
     * Checks for the existence of busybox
     *
     * @return
     */
    private static boolean hasBusyboxBinary() {
        return hasBinaryInPaths("busybox");
    }

    /**
     * Finds the specified binary in any of the binary paths
     *
     * @param binary
     * @return
     */
    private static boolean hasBinaryInPaths(String binary) {
        // Every directory is probed without stopping early, and the result is true if the file
        // exists in at least one of them. An empty BINARY_PATHS yields false.
        boolean binary_found = false;
        for (String path : RootConstants.BINARY_PATHS) {
            if (new File(path, binary).exists()) {
                binary_found = true;
            }
        }

        return binary_found;
    }

    /**
     * Checks for test-keys in the build tags.
     *
     * @return
     */
    private static boolean hasTestKeys() {
        // Build.TAGS containing "test-keys" means the system image was signed with test keys
        // rather than release keys.
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a package in the given packages list is installed on the device.
     *
     * @param packages
     * @return
     */
    private boolean hasRootPackageInstalled(List<String> packages) {
        // Requires context to have been set through the private constructor. getPackageInfo throws
        // NameNotFoundException for a package that is not installed, so reaching the log line
        // means the package exists. The loop continues so that every installed package in the list
        // is logged.
        boolean packageInstalled = false;
        PackageManager pm = context.getPackageManager();
        for (String p : packages) {
            try {
                pm.getPackageInfo(p, 0);
                Logger.log(p + " ROOT management app detected!");
                packageInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return packageInstalled;
    }

    /**
     * Checks whether root binary can be executed using "which su"
     *
     * @return
     */
    private static boolean canRunWhichSu() {
        Process process = null;
        try {
            // which prints the resolved path only when su is found on PATH, so any first output
            // line counts as a hit. If which itself cannot be run, the exception is caught and the
            // result is false.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // destroy runs on every path, including the early return inside try.
            if (process != null) process.destroy();
        }
    }

    /**
     * Uses the terminal command getprop to get the current system properties
     *
     * @return
     */
    private static String[] getSystemProps() {
        Process getprop = null;
        try {
            getprop = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = getprop.getInputStream();
            if (inputStream == null) {
                return null;
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // output as one token. Empty output makes next() throw NoSuchElementException, which
            // is caught below and turned into null.
            String propVal = new Scanner(inputStream).useDelimiter("\\A").next();
            return propVal.split("\n");
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Destroying the process also closes its streams.
            if (getprop != null) getprop.destroy();
        }
    }

    /**
     * Uses the terminal command mount to get all mounted file systems
     *
     * @return
     */
    private static String[] getMountLines() {
        Process mountReader = null;
        try {
            mountReader = Runtime.getRuntime().exec("mount");
            InputStream inputStream = mountReader.getInputStream();
            if (inputStream == null) {
                return null;
            }
            // Reads the entire mount output in one token, the same way getSystemProps does, and
            // then splits it into lines.
            String propVal = new Scanner(inputStream).useDelimiter("\\A").next();
            return propVal.split("\n");
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Destroying the process also closes its streams.
            if (mountReader != null) mountReader.destroy();
        }
    }

    /*****************************************************************************/
    /***************** Utility Methods to get some random System Info ********************/
    /*****************************************************************************/

    /**
     * Get device name
     */
    private static String getModel() {
        String model = Build.MODEL;
        // replaceAll with \s* strips all whitespace, not only the ends, e.g. "Pixel 7 Pro" becomes
        // "Pixel7Pro". A null MODEL becomes the empty string.
        model = (model != null) ? model.trim().replaceAll("\\s*", "") : "";
        return model;
    }

    /**
     * Get device manufacturer
     */
    private static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer;
    }

    /**
     * Get device SDK version
     */
    private static String getSdkVersion() {
        // Returns the API level as a decimal string, e.g. 33 becomes "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads a value through the static "get" method of the given class
     */
    public static String getSystemProperty(Class clazz, String key) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Looks up a public static get(String) on clazz and calls it with key. For a static method
        // invoke ignores its first argument. Reflection exceptions propagate to the caller, and a
        // non-String result fails the cast.
        return (String) clazz.getMethod("get", String.class).invoke(clazz, key);
    }

    /**
     * Get device Android version
     */
    private static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get CPU temperature
     */
    public static String getCpuTemperature() {
        // The raw first line of the thermal zone file is returned unparsed, and its unit is
        // whatever that file reports. If the file is absent or unreadable, the logged error leaves
        // "0".
        String temperature = "0";
        File temFile = new File("/sys/class/thermal/thermal_zone9/subsystem/thermal_zone9/temp");
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(temFile));
            temperature = br.readLine();
            br.close();
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
        return temperature;
    }

    /**
     * Get total RAM size
     */
    public static String getTotalMemory() {
        String filepath = "/proc/meminfo";
        String line;
        int initial_memory = 0;
        try {
            FileReader localFileReader = new FileReader(filepath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 2048);
            line = localBufferedReader.readLine();// meminfo
            // The text from "MemTotal:" onward is kept. The next step cuts out the number between
            // the colon and "kB", e.g. "MemTotal:  3891288 kB" gives "3891288".
            line = line.substring(line.indexOf("MemTotal:"));
            localBufferedReader.close();
            String suffix = "kB";
            line = line.substring(line.indexOf(':') + 1, line.indexOf(suffix))
                    .trim();
            // kB are converted to MB by integer division, e.g. 3891288 / 1024 = 3800. On a missing
            // file or read error the value stays 0.
            initial_memory = (int) (Long.parseLong(line) / 1024L);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // Below 768 MB the result is printed in megabytes, e.g. "512M", and 768 to 1023 MB rounds
        // up to "1G". Larger sizes are shown in gigabytes with one decimal in the default locale,
        // e.g. 3800 / 1024.0 = 3.71 gives "3.7G".
        if (initial_memory < 768)
            return initial_memory + "M";
        else if (initial_memory < 1024)
            return "1G";
        else
            return String.format("%.1fG", initial_memory / 1024.0f);
    }

    /**
     * Get CPU information
     */
    public static String getCpuModel() {
        String model = "";
        try {
            String filepath = "/proc/cpuinfo";
            File file = new File(filepath);
            if (file.exists()) {
                FileReader fileReader = new FileReader(filepath);
                BufferedReader localBufferedReader = new BufferedReader(
                        fileReader, 8192);
                model = localBufferedReader.readLine();
                localBufferedReader.close();
                if (model != null) {
                    // Example: "Processor : AArch64 Processor rev 4 (aarch64)" yields "AArch64",
                    // the first word after the first colon. If the line has no colon, the [1]
                    // index throws, the catch prints it, and model keeps the raw first line.
                    model = model.split(":")[1].trim().split(" ")[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Get the highest CPU frequency found over all cores
     */
    public static int getMaxCpuFreq() {
        String cpuInfoMaxFreqFilePath = "/cpufreq/cpuinfo_max_freq";
        String cpuInfoMinFreqFilePath = "/cpufreq/cpuinfo_min_freq";
        String cpuInfoCurFreqFilePath = "/cpufreq/scaling_cur_freq";
        List<Integer> cpus;
        File dir = new File("/sys/devices/system/cpu");
        if (!dir.exists())
            return 0;
        // Only the entries accepted by CpuDirFilter are examined; a missing directory or an empty
        // listing returns 0.
        File[] files = dir.listFiles(new CpuDirFilter());
        if (files == null || files.length <= 0) {
            return 0;
        }
        cpus = new ArrayList<Integer>();

        for (File file : files) {
            String cpuPath = file.getAbsolutePath();
            try {
                // Each of the three cpufreq files is parsed as an integer. Any read or parse
                // failure throws, and the catch drops that core entirely rather than using its
                // partial values.
                int maxFreq = Integer.parseInt(cn.telnovan.android.sdk.net.DeviceUtils.readFileText((cpuPath + cpuInfoMaxFreqFilePath)));
                int curFreq = Integer.parseInt(cn.telnovan.android.sdk.net.DeviceUtils.readFileText((cpuPath + cpuInfoCurFreqFilePath)));
                int minFreq = Integer.parseInt(cn.telnovan.android.sdk.net.DeviceUtils.readFileText((cpuPath + cpuInfoMinFreqFilePath)));
                // The largest of the max, current and min readings is taken per core, and
                // non-positive results are skipped.
                int freqTemp = Math.max(maxFreq, curFreq);
                freqTemp = Math.max(freqTemp, minFreq);
                if (freqTemp > 0) {
                    cpus.add(freqTemp);
                }
            } catch (Throwable e) {
            }
        }
        if (cpus.isEmpty())
            return 0;
        // After an ascending sort the last element is the highest frequency across all cores.
        // Because these cpufreq values are in kHz, callers divide by 1000 to get MHz.
        Collections.sort(cpus);

        return cpus.get(cpus.size() - 1);
    }

    /**
     * Get the cpu core description
     */
    private static String getCpuDescription() {
        String desc = "";
        // Converts kHz to MHz. For example, 998000 kHz becomes 998, which falls in the 960 to 1040
        // band and gives "1G".
        final int cpuFreq = getMaxCpuFreq() / 1000;
        // Each band snaps a reading to the nearest hundred MHz. Values in the gaps, or below 360,
        // are printed exactly, e.g. 450 gives "450M", and 1040 and above are printed in GHz, e.g.
        // 1800 gives "1.8G". The < 1000 branch can only be reached from a gap or from below 360.
        if (cpuFreq > 360 && cpuFreq < 440)
            desc = "400M";
        else if (cpuFreq > 460 && cpuFreq < 540)
            desc = "500M";
        else if (cpuFreq > 560 && cpuFreq < 640)
            desc = "600M";
        else if (cpuFreq > 660 && cpuFreq < 740)
            desc = "700M";
        else if (cpuFreq > 760 && cpuFreq < 840)
            desc = "800M";
        else if (cpuFreq > 860 && cpuFreq < 940)
            desc = "900M";
        else if (cpuFreq > 960 && cpuFreq < 1040)
            desc = "1G";
        else if (cpuFreq < 1000)
            desc = String.format("%dM", cpuFreq);
        else
            desc = String.format("%.1fG", cpuFreq / 1000f);

        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        // For these two brand and model pairs a fixed label is appended and returned at once, so
        // the core-count lookup below is skipped.
        if (manufacturer.equalsIgnoreCase("samsung")
                && (model.equalsIgnoreCase("sch-i959") || model
                .equalsIgnoreCase("gt-i9500"))) {
            desc += " 四核+四核";
            return desc;
        }
        int core = DeviceUtils.getCpuCoreCount();
        // A label is appended only for 8, 6, 4, 2 or 1 cores; any other count leaves desc
        // unchanged.
        switch (core) {
            case 8:
                desc += " 八核";
                break;
            case 6:
                desc += " 六核";
                break;
            case 4:
                desc += " 四核";
                break;
            case 2:
                desc += " 双核";
                break;
            case 1:
                desc += " 单核";
                break;
        }
        return desc.trim();
    }

    /**
     * 屏幕分辨率信息
     */
    private static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The result is built from the resource display metrics, e.g. "1080 x 2400".
        return dm.widthPixels + " x " + dm.heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the density bucket of the screen
     */
    private static String getDensityBucket(Context context) {
        // Thresholds are checked from highest to lowest, so the first one reached wins. For
        // example, density 2.75 is not >= 3.0 but is >= 2.0, giving "xhdpi", and anything below
        // 1.0 becomes "ldpi".
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0f) {
            return "xxxhdpi";
        }
        if (density >= 3.0f) {
            return "xxhdpi";
        }
        if (density >= 2.0f) {
            return "xhdpi";
        }
        if (density >= 1.5f) {
            return "hdpi";
        }
        if (density >= 1.0f) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Uses the same bucket thresholds as getDensityBucket but takes already-obtained metrics
     * instead of a Context.
     */
    private static String densityBucket(DisplayMetrics metrics) {
        float density = metrics.density;
        if (density >= 4.0f) {
            return "xxxhdpi";
        }
        if (density >= 3.0f) {
            return "xxhdpi";
        }
        if (density >= 2.0f) {
            return "xhdpi";
        }
        if (density >= 1.5f) {
            return "hdpi";
        }
        if (density >= 1.0f) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * 判断设备是否有位置信息
     */
    private static boolean hasLocationProvider(Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // This checks whether the providers are currently enabled, not just whether they exist, so
        // a device with GPS hardware but both providers switched off returns false.
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean wifi = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (gps || wifi);
    }

    /**
     * 判断设备是否有gps模块
     */
    private static boolean hasGpsProvider(Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // getAllProviders lists providers whether or not they are enabled, so this reports only
        // whether a GPS provider is present. A null LocationManager or null list gives false.
        List<String> providers = lm.getAllProviders();
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }
}
