/*
 * Static helpers that read device state (battery, emulator traces, files) and prepare values for
 * sending: MD5 hex digests, gzip bytes, Base64 text and query strings built from maps. No method
 * keeps state between calls, so they can be called in any order. The battery readers take the last
 * sticky battery broadcast through registerReceiver with a null receiver. The emulator checks look
 * only at fixed filesystem paths.
 */
package cn.telnovan.android.sdk.net;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.telnovan.android.sdk.device.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Device information helpers: battery status, memory size, emulator traces and so on.
 */
@SuppressWarnings("deprecation")
public final class DeviceUtils {

    /**
     * permission check
     */
    public static boolean hasPermission(final Context context, final String permissionName) {
        // Uses the calling-or-self check, so the result is true when either the current process or
        // the IPC caller holds the permission.
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * system service getter
     */
    private static Object getSystemService(final Context context, final String name) {
        return context.getSystemService(name);
    }

    /**
     * MD5 encoder
     */
    public static String md5(final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes, so the same text gives the same digest on every device
            // whatever its default charset.
            digest.update(s.getBytes(Charset.forName("UTF-8")));

            final StringBuilder result = new StringBuilder();
            for (final byte b : digest.digest()) {
                // Writes each digest byte as two lowercase hex digits, high nibble first, so 0xA3
                // becomes "a3" and the result is always 32 characters; the mask keeps a
                // sign-extended negative byte from adding extra digits.
                result.append(Integer.toHexString((b & 240) >> 4));
                result.append(Integer.toHexString(b & 15));
            }

            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * is collection not empty
     */
    public static boolean isNotEmpty(final Collection collection) {
        return null != collection && collection.size() > 0;
    }

    /**
     * gzip
     */
    public static byte[] gzipCompress(final String data) {
        // Null and whitespace-only input both give an empty array rather than a gzip stream of
        // blank text.
        if (null == data || data.trim().length() == 0) return new byte[0];

        try {
            final byte[] bytes = data.getBytes("utf-8");
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final GZIPOutputStream outputStream = new GZIPOutputStream(bos);
            outputStream.write(bytes);
            outputStream.flush();
            // The stream is closed before the buffer is read because close writes the gzip
            // trailer; reading bos earlier would give an incomplete archive.
            outputStream.close();
            return bos.toByteArray();
        } catch (IOException ex) {
            Logger.warn(ex);
            return new byte[0];
        }
    }

    /**
     * Base64 encode
     */
    public static String base64Encode(final byte[] data) {
        // NO_WRAP leaves out line breaks, so the encoded text is a single line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Checks whether the tty drivers or the cpu info mention the goldfish emulator board
     */
    public static boolean hasGoldfishCpuInfo() {
        final File[] files = new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
        for (File file : files) {
            if (file.exists() && file.canRead()) {
                // Only one read of at most 1024 bytes is made, so "goldfish" is found only near
                // the start of each file; bytes the read does not fill stay zero, and after an
                // IOException the buffer is all zero and does not match.
                final byte[] buf = new byte[1024];
                try {
                    InputStream inputStream = new FileInputStream(file);
                    inputStream.read(buf);
                    inputStream.close();
                } catch (IOException e) {
                    Logger.warn(e);
                }
                if (new String(buf).indexOf("goldfish") != -1) return true;
            }
        }
        return false;
    }

    /**
     * Checks for files that only exist on qemu based emulators
     */
    public static boolean hasQemuFiles() {
        final String[] paths = new String[]{"/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props"};
        // Only existence is tested; a path that is present but unreadable still counts as a match.
        for (String path : paths) if (new File(path).exists()) return true;
        return false;
    }

    /**
     * get battery temperature
     */
    private static String getBatteryTemperature(final Context context) {
        // Passing a null receiver returns the last sticky battery broadcast without leaving a
        // receiver registered.
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final int rawDegrees = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (rawDegrees > 0) {
            // The extra is in tenths of a degree Celsius; the int division runs first, so 305
            // gives 30 and then "86.0°F".
            final float d = rawDegrees / 10;
            return formatFahrenheit(d);
        }
        return null;
    }

    /**
     * get battery level and charge status
     *
     * @return arrays with 2 numbers, first element: level, second element: is charging
     */
    private static int[] getBatteryLevelAndStatus(final Context context) {
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_BATTERY_LOW);
        ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        final Intent intent = context.registerReceiver(null, ifilter);
        // Level is scaled to a percentage, for example level 45 with scale 100 gives 45.
        final int level = (int) ((intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100);
        boolean isCharging = false;
        // Both the charging and the full statuses set the flag; discharging, not charging and
        // unknown leave it 0.
        switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                isCharging = true;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                isCharging = true;
                break;
            default:
                isCharging = false;
                break;
        }
        return new int[]{level, isCharging ? 1 : 0};
    }

    /**
     * converts a celsius value to a fahrenheit string, empty for values not above zero
     */
    private static String formatFahrenheit(final float d) {
        // Computes (9d + 160) / 5, which equals 9d/5 + 32; for example, 30 gives 86.0. Zero or
        // below gives an empty string.
        return d <= 0 ? "" : String.format("%.1f°F", ((9.0F * d) + 160.0F) / 5.0F);
    }

    /**
     * get battery voltage
     */
    private static String getBatteryVoltage(final Context context) {
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final int rawVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // EXTRA_VOLTAGE is in millivolts and is returned as the bare number; a missing or
        // non-positive value gives null.
        return rawVoltage > 0 ? String.valueOf(rawVoltage) : null;
    }

    public static String readFileText(final String path) {
        final File file = new File(path);
        final StringBuilder builder = new StringBuilder();
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;
                // readLine strips line endings, so the lines of the file are joined with no
                // separator; a missing file or a read error gives "".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                fis.close();
                return builder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * format memory size
     * (400M, 1G, 1.5G and so on)
     */
    private static String formatMemorySize(final int all) {
        // Divides the input by 1000 with integer division; 1,000,000 gives 1000, which falls in
        // the band below and becomes "1G".
        final int mValue = all / 1000;
        if (mValue > 360 && mValue < 440) return "400M";
        if (mValue > 460 && mValue < 540) return "500M";
        if (mValue > 560 && mValue < 640) return "600M";
        if (mValue > 660 && mValue < 740) return "700M";
        if (mValue > 760 && mValue < 840) return "800M";
        if (mValue > 860 && mValue < 940) return "900M";
        // Each band snaps values within 40 of a round size to that size; values in the gaps, such
        // as 450, fall through to the exact formatting below.
        if (mValue > 960 && mValue < 1040) return "1G";

        // Values under 1000 print as whole units, for example 350 gives "350M"; larger values
        // print with one decimal, so 2048 gives "2.0G".
        if (mValue < 1000) return String.format("%dM", mValue);
        else
            return String.format("%.1fG", mValue / 1000.f);
    }

    /**
     * put if not null or empty
     */
    public static void putIfNotEmpty(final Map map, final String key, final Object val) {
        // The check is on the string form, so an empty string is skipped while 0 or false is still
        // stored.
        if (null != val && !TextUtils.isEmpty(String.valueOf(val))) {
            map.put(key, val);
        }
    }

    /**
     * HashMap to String
     */
    public static String mapToQueryString(HashMap params) {
        Set keys = params.keySet();
        int len = keys.size();
        String queryString = "";
        List<String> paramNameArray = new ArrayList<String>();
        // Keys are copied in HashMap iteration order, so the order of pairs in the result is not
        // fixed; an empty map gives "".
        Iterator ki = keys.iterator();
        while (ki.hasNext()) {
            paramNameArray.add((String) ki.next());
        }

        for (int i = 0; i < len; i++) {
            String k = paramNameArray.get(i);
            // The last pair gets no trailing "&", so {a=1, b=2} gives "a=1&b=2". Values are cast
            // to String, so a value of any other type throws ClassCastException.
            if (i == len - 1) {
                queryString += k + "=" + (String) params.get(k);
            } else {
                queryString += k + "=" + (String) params.get(k) + "&";
            }
        }
        return queryString;
    }
}
