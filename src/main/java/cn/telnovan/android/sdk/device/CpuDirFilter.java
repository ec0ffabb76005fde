/*
 * Filters file listings down to folders named cpu plus digits.
 */
package cn.telnovan.android.sdk.device;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core folders cpu0, cpu1, ... of /sys/devices/system/cpu.
 */
public final class CpuDirFilter implements FileFilter {

    private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");

    @Override
    public boolean accept(File file) {
        // Whole-name match: cpufreq and cpu0a fail, as does a plain file named cpu0.
        return file.isDirectory() && CPU_DIR.matcher(file.getName()).matches();
    }
}
