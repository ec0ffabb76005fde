package cn.telnovan.android.sdk.data;

import android.os.Build;

import cn.telnovan.android.sdk.device.Logger;
import cn.telnovan.android.sdk.device.RootDetector;
import cn.telnovan.android.sdk.net.DeviceUtils;

/**
 * System property reads and the emulator sign count.
 */
public final class HelpUtil {

    private static final HelpUtil INSTANCE = new HelpUtil();

    public static HelpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The system property key, read through android.os.SystemProperties.get; "" when it can't be
     * read.
     */
    public String getSystemProperty(String key) {
        try {
            return RootDetector.getSystemProperty(Class.forName("android.os.SystemProperties"), key);
        } catch (Exception e) {
            Logger.warn(e);
            return "";
        }
    }

    /**
     * How many emulator signs the device shows: goldfish in the cpu info, qemu files, the qemu
     * kernel property, and generic build fingerprint, model, hardware and product names.
     */
    public int countEmulatorSigns() {
        int count = 0;
        if (DeviceUtils.hasGoldfishCpuInfo()) count++;
        if (DeviceUtils.hasQemuFiles()) count++;
        if ("1".equals(getSystemProperty("ro.kernel.qemu"))) count++;
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")) count++;
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) count++;
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")) count++;
        if (Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator")) count++;
        return count;
    }
}
