/*
 * Stores and reads event entries through an EventStorage. Inserts and deletes run on one
 * background thread, queries run on the caller's thread, and a static check for hook frameworks is
 * also provided. submit wraps a TraceInfo in an InsertTask, which parses it with the EntryParser,
 * inserts it and tells the DataListener. deleteEntriesAsync queues a DeleteTask on the same
 * executor. Queued writes run one at a time in submission order, but a load can run before earlier
 * queued writes finish.
 */
package cn.telnovan.android.sdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.telnovan.android.sdk.net.DeviceUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventRepository {
    private EventStorage storage;
    /**
     * One worker thread, so queued inserts and deletes never overlap.
     */
    private ExecutorService executor;
    private EntryParser parser;
    private DataListener listener;

    public EventRepository(final EventStorage storage, final EntryParser parser, final DataListener listener) {
        this.storage = storage;
        this.executor = Executors.newSingleThreadExecutor();
        this.parser = parser;
        this.listener = listener;
    }

    /**
     * Leaves all four fields null, and the instance methods dereference storage or executor; the
     * hook checks are static and need no instance.
     */
    public EventRepository() {
    }

    final void submit(TraceInfo traceInfo) {
        final InsertTask task = new InsertTask(traceInfo, storage, parser, listener);
        executor.execute(task);
    }

    public final List<EventEntry> loadSince(long time) {
        // Queries from the given time onward; a time later than the latest stored time is clamped
        // down to it.
        final long latest = storage.getLatestTime();
        return queryRange(time, latest);
    }

    public final List<EventEntry> loadLatest() {
        final long latest = storage.getLatestTime();
        // Passing the latest time as both bounds returns entries from the newest stored time
        // onward.
        return queryRange(latest, latest);
    }

    /**
     * 根据记录id批量删除记录
     */
    public final void deleteEntriesAsync(List<String> entryIds) {
        // Runs after any insert submitted earlier; this path sends no onDelete notification.
        final DeleteTask task = new DeleteTask(storage, entryIds);
        executor.execute(task);
    }



    private List<EventEntry> queryRange(long startTime, final long endTime) {
        // endTime only clamps startTime, and the storage query has no upper bound. For example, a
        // start of 500 with a latest time of 300 queries from 300.
        if (startTime > endTime) {
            startTime = endTime;
        }

        final List<EventEntry> entries = storage.queryEntriesSince(startTime);

        // A non-empty result is returned as is; otherwise the shared immutable empty list is
        // returned, so callers must not add to it.
        if (DeviceUtils.isNotEmpty(entries)) {
            return entries;
        }

        return Collections.emptyList();
    }

    public static boolean hasHookFramework(Context context) {
        // All three checks run before the results are combined, so each one's cost is paid even
        // when an earlier check has already found a framework.
        boolean hasPackage = hasHookPackage(context);
        boolean hasStack = hasHookStack();
        boolean hasMap = hasHookMaps();

        return hasPackage || hasStack || hasMap;
    }

    /**
     * 通过查找常见的hook框架判断设备是否存在。
     * @param context context
     * @return 存在，展示true，反之false
     */
    private static boolean hasHookPackage(Context context) {
        boolean substrate = false;
        boolean xposed = false;

        List<ApplicationInfo> packages;
        PackageManager pm = context.getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        if(packages == null)
            return false;
        // Compares exact package names of two hook frameworks against every installed application.
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("de.robv.android.xposed.installer"))
                xposed = true;
            if (packageInfo.packageName.equals("com.saurik.substrate"))
                substrate = true;
        }
        return xposed || substrate;
    }

    /**
     * 通过检查栈跟踪中存在的调用hook实现的类或方法判断设备是否存在。此类设备用于hook的插桩
     * substrate和xposed的
     * @return 存在true，反之false
     */
    private static boolean hasHookStack(){
        boolean substrate = false;
        boolean xposed = false;

        try {
            // Throwing and catching a local exception captures the current thread's stack for
            // inspection.
            throw new Exception("blah");
        } catch (Exception e) {
            int zygoteInitCount = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                // A second ZygoteInit frame in the same stack is treated as a sign of a hooking
                // loader.
                if(stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")){
                    zygoteInitCount++;
                    if(zygoteInitCount == 2){
                        xposed = true;
                    }
                }
                if(stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")){
                    substrate = true;
                }
                if(stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")){
                    xposed = true;
                }
                if(stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")){
                    xposed = true;
                }
            }
        }
        return substrate || xposed;
    }

    /**
     * 通过获取运行时进程的内存地址匹配hook框架的包名

     * @return hook存在true，反之false
     */
    private static boolean hasHookMaps() {
        boolean substrate = false;
        boolean xposed = false;
        try {
            Set<String> libraries = new HashSet<>();
            String mapName = "/proc/" + android.os.Process.myPid() + "/maps";
            // Each line of /proc/<pid>/maps describes one memory mapping of this process. Lines
            // ending in .so or .jar keep their last space-separated field, the mapped file path,
            // and the set drops repeats.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(mapName));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }
            for (String library : libraries) {
                if (library.contains("com.saurik.substrate")) {
                    substrate = true;
                }
                if (library.contains("XposedBridge.jar")) {
                    xposed = true;
                }
            }
            // The flags are set only after the whole file is read, so an exception during reading
            // skips to the empty catch and the method returns false.
            bufferedReader.close();
        } catch (Exception e) {
        }
        return substrate || xposed;
    }
}
