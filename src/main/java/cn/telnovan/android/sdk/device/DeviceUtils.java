/*
 * Collects facts about the app and device: the signing-certificate hash, installed packages,
 * version, sensors, CPU core count and a duplicate-process check. It also offers an instance-level
 * root check. Static helpers take a Context as an argument, while the root checks read the context
 * field set by DeviceUtils(Context). Several checks start shell processes (sh, ps, getprop, mount,
 * which su) and read their output. Those helpers return null or false on failure, so a failed
 * command counts as "not detected".
 */
package cn.telnovan.android.sdk.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

@SuppressWarnings("ALL")
public final class DeviceUtils {
    private Context context;

    public DeviceUtils() {
    }

    /**
     * True when a debugger is connected right now or the app's ApplicationInfo flags carry
     * FLAG_DEBUGGABLE.
     */
    private static boolean isDebuggerAttached(Context context) {
        return Debug.isDebuggerConnected() || 0 != (context
                .getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Hashes only the first signing certificate with SHA-1. Each byte is written as two upper-case
     * hex digits followed by ':', and the trailing ':' is cut off. A 20-byte digest gives 20 pairs
     * and 19 colons, for 59 characters. An empty signature array or a lookup failure gives "".
     */
    public static String getSignatureHash(Context context) {
        Signature[] signatures;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
            if (signatures.length <= 0) {
                return "";
            }
            final Signature signature = signatures[0];
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] signatureData = digest.digest(signature.toByteArray());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < signatureData.length; i++) {
                // Masking with 0xff keeps negative bytes positive: byte -1 becomes "FF" and not a
                // sign-extended value.
                String word = Integer.toHexString(signatureData[i] & 0xff).toUpperCase(Locale.US);
                // Pads single digits, so 0x0A becomes "0A".
                if (word.length() == 1) {
                    builder.append("0");
                }
                builder.append(word);
                builder.append(":");
            }
            String res = builder.toString();
            res = res.substring(0, res.length() - 1);
            return res;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Logger.error(e);
        }
        return "";
    }

    private static boolean isLocalHostReachable() {
        return isHostReachable("127.0.0.1");
    }

    /**
     * Counts the host as reachable only if a TCP connection to port 23946 opens; any IOException
     * is logged and gives false.
     */
    private static boolean isHostReachable(String hostname) {
        boolean reachable = false;

        try {
            InetAddress in = InetAddress.getByName(hostname);
            Socket socket = new Socket(in, 23946);
            reachable = true;
        } catch (IOException e) {
            Logger.error(e);
        }
        return reachable;
    }

    /**
     * Maps each installed package name to its versionName and passes the map to
     * net.DeviceUtils.mapToQueryString.
     */
    public static String getInstalledAppsHash(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        HashMap<String, String> appVersions = new HashMap<>();
        for (PackageInfo packageInfo : packageInfos) {
            appVersions.put(packageInfo.packageName, packageInfo.versionName);
        }
        // HashMap gives no fixed iteration order, so the pairs handed on may come in a different
        // order between calls.
        return cn.telnovan.android.sdk.net.DeviceUtils.mapToQueryString(appVersions);
    }

    private static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns 0 when the package info is null or any Throwable occurs, so 0 also stands for
     * "unknown".
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (null == packageInfo) {
                return 0;
            }
            return packageInfo.versionCode;
        } catch (Throwable ignored) {

        }

        return 0;
    }

    /**
     * Returns null, rather than throwing, when the lookup fails or the info is missing.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (null == packageInfo) {
                return null;
            }
            return packageInfo.versionName;
        } catch (Throwable ignored) {

        }
        return null;
    }

    /**
     * Returns on the first sensor of TYPE_GRAVITY. An empty sensor list gives false.
     */
    public static boolean hasGravitySensor(Context context) {
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Go through all the sensors and check if TYPE_GRAVITY is present
        for (Sensor s : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (s.getType() == Sensor.TYPE_GRAVITY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins sensor names with commas; sensors "A" and "B" give "A,B". No sensors give "".
     */
    public static String getSensorNames(Context context) {
        StringBuilder sb = new StringBuilder();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor s : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            sb.append(s.getName()).append(",");
        }

        // Remove the last ","
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Counts entries under /sys/devices/system/cpu that CpuDirFilter accepts. Any exception,
     * including a null listing, yields 0.
     */
    public static int getCpuCoreCount() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 检测是否存在多进程
     */
    public static boolean hasDuplicateProcess() {
        // Works from the process user name such as "u0_a86". Without it the check cannot match ps
        // lines and reports false.
        String appUser = getAppProcessUser();
        if (appUser == null) {
            return false;
        }

        String result = runShellCommand("ps");
        if (result == null || result.isEmpty()) {
            return false;
        }

        String[] lines = result.split("\n");
        if (lines == null || lines.length <= 0) {
            return false;
        }

        int pidCount = 0;
        for (int i = 0; i < lines.length; i++) {
            // A line counts only when one of its whitespace-separated columns equals the user name
            // exactly.
            if (!Arrays.asList(lines[i].trim().split("\\s+")).contains(appUser)) {
                continue;
            }

            //com.abc sh ...
            //u0_a10    11329  248   10572316 49848 ffffffff b6e00dbc S com.abc
            //进程名称
            int index = lines[i].lastIndexOf(" ");
            // The process name is taken as the text after the last space. A line with no space, or
            // a space only at index 0, keeps the whole line.
            String proName = lines[i].substring((index > 0 ? (index + 1) : 0), lines[i].length());

            // Only names that have a /data/data directory are counted.
            if (new File(String.format("/data/data/%s", proName)).exists()) {
                pidCount++;
            }
        }

        // Two or more such lines for the same user give true.
        return pidCount > 1;
    }

    /**
     * Derives the ps-style user name from /proc/self/cgroup. The text between the last "uid" and
     * the last "/pid" (or the end) is read as the uid. For example, "uid_10086/pid_1234" gives
     * "10086". Subtracting FIRST_APPLICATION_UID (10000) gives 86, which becomes "u0_a86". Null
     * comes back when the file can't be read, "uid" is absent or the extract is not all digits.
     */
    public static String getAppProcessUser() {
        String appUser;

        String result = runShellCommand("cat /proc/self/cgroup");

        if (result == null || result.length() == 0) {
            return null;
        }

        int uid_index = result.lastIndexOf("uid");
        int pid_index = result.lastIndexOf("/pid");
        if (uid_index < 0) {
            return null;
        }
        if (pid_index <= 0) {
            pid_index = result.length();
        }
        // The +4 skips "uid" and the one separator character after it.
        result = result.substring(uid_index + 4, pid_index);

        try {
            result = result.replaceAll("\n", "");
            if (!isNumeric(result)) {
                return null;
            }

            int appId = Integer.valueOf(result) - android.os.Process.FIRST_APPLICATION_UID;
            appUser = String.format("u0_a%d", appId);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        return appUser;
    }

    /**
     * Only ASCII-or-Unicode digits pass, so signs, spaces and decimal points make the string
     * non-numeric. Empty or null gives false.
     */
    private static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts a plain sh, writes the command and a newline to its stdin, then closes stdin so the
     * shell exits after the command. It waits for the exit before reading stdout. Any exception
     * returns null; the finally block closes both streams and destroys the process either way.
     */
    private static String runShellCommand(String cmd) {
        Process proc = null;
        BufferedOutputStream os = null;
        BufferedInputStream is = null;

        try {
            proc = Runtime.getRuntime().exec("sh");
            os = new BufferedOutputStream(proc.getOutputStream());
            is = new BufferedInputStream(proc.getInputStream());

            os.write(cmd.getBytes());
            os.write('\n');

            os.flush();
            os.close();

            proc.waitFor();

            return readStream(is);
        } catch (Exception e) {
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Reads in 512-byte chunks and decodes each with the platform charset. Reading goes on only
     * while a read fills the whole buffer. A read of 300 bytes ends the loop after appending them,
     * and a read of 0 or -1 ends it with nothing added.
     */
    private static String readStream(BufferedInputStream is) {
        byte[] buf = new byte[512];
        StringBuilder builder = new StringBuilder();
        int count = 0;

        do {
            try {
                count = is.read(buf);
                if (count > 0) {
                    builder.append(new String(buf, 0, count));
                    continue;
                }

                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (count >= 512);

        return builder.toString();
    }

    /**
     * The root-package checks call context.getPackageManager(), so isRooted needs an instance made
     * with this constructor.
     */
    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * The checks are joined with ||, so evaluation stops at the first one that returns true. Later
     * checks, such as the shell commands behind getprop, mount and which su, run only when every
     * earlier check is false.
     */
    public final boolean isRooted() {
        boolean result = hasKnownRootApps() || hasRootPackages() || hasSuBinary() ||
                hasBusyboxBinary() || hasDebugProperties() || hasWritableSystemMount() ||
                hasTestKeys() || hasSuBinaryViaWhich() || hasMagiskBinary();
        return result;
    }

    /**
     * Same chain as isRooted without the busybox check.
     */
    private boolean isRootedWithoutBusybox() {
        return hasKnownRootApps() || hasRootPackages() || hasSuBinary() ||
                hasDebugProperties() || hasWritableSystemMount() ||
                hasTestKeys() || hasSuBinaryViaWhich() || hasMagiskBinary();
    }

    /**
     * Looks for "test-keys" anywhere in Build.TAGS; a null value gives false.
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean hasKnownRootApps() {

        List<String> packageList = new ArrayList<>();

        packageList.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES));

        return hasRootPackageInstalled(packageList);
    }

    private boolean hasKnownRootAppsInternal() {

        List<String> packageList = new ArrayList<>();

        packageList.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES));

        return hasRootPackageInstalled(packageList);
    }

    private boolean hasRootPackages() {

        List<String> packageList = new ArrayList<>();

        packageList.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES_ALT));

        return hasRootPackageInstalled(packageList);
    }

    private boolean hasRootPackagesInternal() {

        List<String> packageList = new ArrayList<>();

        packageList.addAll(Arrays.asList(RootConstants.ROOT_PACKAGES_ALT));

        return hasRootPackageInstalled(packageList);
    }

    /**
     * Checks EXTRA_ROOT_PACKAGES plus any caller-given names; null or empty packages adds nothing.
     */
    private boolean hasRootAppsWithExtra(String[] packages) {

        List<String> packageList = new ArrayList<>();

        packageList.addAll(Arrays.asList(RootConstants.EXTRA_ROOT_PACKAGES));

        if (packages != null && packages.length > 0) {
            packageList.addAll(Arrays.asList(packages));
        }

        return hasRootPackageInstalled(packageList);
    }

    private static boolean hasSuBinary() {
        return existsInSystemPaths("su");
    }

    private static boolean hasMagiskBinary() {
        return existsInSystemPaths("magisk");
    }

    private static boolean hasBusyboxBinary() {
        return existsInSystemPaths("busybox");
    }

    /**
     * Tests the name in every directory of BINARY_PATHS and does not stop at the first hit, so the
     * result is true if it exists in any of them.
     */
    private static boolean existsInSystemPaths(String binaryName) {

        boolean result = false;

        for (String suPath : RootConstants.BINARY_PATHS) {
            File f = new File(suPath, binaryName);
            if (f.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The "\A" delimiter makes the Scanner return the whole output as one token, which is then
     * split into lines. Empty output throws NoSuchElementException, which is caught, and the
     * result stays null.
     */
    private static String[] getSystemProperties() {
        String[] systemProperties = null;
        InputStream stream = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop");
            stream = process.getInputStream();
            if (stream == null) {
                return null;
            }

            Scanner systemPropertiesScanner = new Scanner(stream).useDelimiter("\\A");
            String propertiesString = systemPropertiesScanner.next();
            systemProperties = propertiesString.split("\n");
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams.
            if (process != null) {
                process.destroy();
            }
        }
        return systemProperties;
    }

    /**
     * Same approach as getSystemProperties, applied to the output of mount; null on failure or
     * empty output.
     */
    private static String[] getMountLines() {
        String[] mountLines = null;
        InputStream stream = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("mount");
            stream = process.getInputStream();
            if (stream == null) {
                return null;
            }

            Scanner mountScanner = new Scanner(stream).useDelimiter("\\A");
            String tmp = mountScanner.next();
            mountLines = tmp.split("\n");
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
        } finally {
            // Destroying the process also closes its streams.
            if (process != null) {
                process.destroy();
            }
        }
        return mountLines;
    }

    /**
     * Checks every name without stopping early, logging each installed one. getPackageInfo throws
     * NameNotFoundException for an absent package, and that case is treated as not found.
     */
    private boolean hasRootPackageInstalled(List<String> packages) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                Logger.error(packageName + " ROOT management app detected!");
                result = true;
            } catch (PackageManager.NameNotFoundException exception) {
            }
        }
        return result;
    }

    /**
     * getprop prints lines such as "[ro.secure]: [0]". A line matches when it contains the key and
     * the bracketed value anywhere in the text, so "[ro.debuggable]: [1]" sets the result.
     */
    private static boolean hasDebugProperties() {
        boolean result = false;

        final Map<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");

        String[] lines = getSystemProperties();
        if (lines == null) {
            return false;
        }

        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                if (line.contains(key)) {
                    String badValue = dangerousProps.get(key);
                    badValue = "[" + badValue + "]";
                    if (line.contains(badValue)) {
                        Logger.info(key + " = " + badValue + " detected!");
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lines with fewer than four space-separated fields are logged and skipped. A match needs a
     * mount point listed in SYSTEM_MOUNT_POINTS and a comma-separated option equal to "rw",
     * ignoring case.
     */
    private static boolean hasWritableSystemMount() {
        boolean result = false;

        String[] lines = getMountLines();
        if (lines == null) {
            return false;
        }

        // Expects space-separated fields with the mount point second and comma-separated options
        // fourth, e.g. "dev /system ext4 rw,seclabel", or as current systems print them
        // "dev on /system type ext4 (rw,seclabel)".
        for (String line : lines) {
            // split lines into parts
            String[] args = line.split(" ");

            // if we don't have enough options per line, skip this and log an error
            if (args.length < 4) {
                Logger.error("Error formatting mount line: " + line);
                continue;
            }

            // For "dev on /system type ext4 (rw,seclabel)" the split gives six fields with "on"
            // second. The mount point is field 2, "/system", and field 5 with its parentheses
            // stripped gives "rw,seclabel". Otherwise fields 1 and 3 are used.
            boolean onLayout = args.length >= 6 && args[1].equals("on");
            String mountPoint = onLayout ? args[2] : args[1];
            String mountOptions = onLayout ? args[5].replace("(", "").replace(")", "") : args[3];
            for (String point : RootConstants.SYSTEM_MOUNT_POINTS) {
                // if this is the required mount point
                if (mountPoint.equalsIgnoreCase(point)) {
                    // check if it is mounted as read-write
                    for (String option : mountOptions.split(",")) {
                        if (option.equalsIgnoreCase("rw")) {
                            Logger.info(point + " path is mounted with rw permissions! " + line);
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when "which su" prints at least one line. Any Throwable, including a missing which
     * command, gives false.
     */
    private static boolean hasSuBinaryViaWhich() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable ignored) {

        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return false;
    }
}
