/*
 * Collects the sections of a crash report as plain text. One section is a header built from
 * session and activity state plus device, CPU and build details. The others cover memory, disk,
 * battery, open file descriptors, selected /proc files, logcat output, custom key-value logs and
 * thread stacks. Most builders return a self-contained string ending in a newline, so a caller can
 * concatenate them. Most also catch failures and fall back to partial text or a placeholder, so
 * one unreadable source does not stop the report. Shared state comes from the SessionState and
 * ActivityState singletons and the global application context, and a per-install identifier
 * persists in a file under the app data directory; getAnrInfo blocks while it polls, for up to
 * about 25 seconds.
 */
package com.umeng.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.os.StatFs;
import android.system.Os;
import android.text.TextUtils;

import com.umeng.commonsdk.framework.UMFrUtils;
import com.umeng.commonsdk.service.UMGlobalContext;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.umeng.commonsdk.utils.UMUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static helpers; apart from the constant list of su paths it keeps no state of its
 * own.
 */
final class CrashUtils {
    /**
     * 获取进程名称
     */
    static String getProcessName(Context context) {
        return UMFrUtils.getCurrentProcessName(context);
    }

    /**
     * 获取PrimaryCpuAbi
     */
    static String getPrimaryCpuAbi(Context context) {
        // Reads the hidden primaryCpuAbi field of ApplicationInfo by reflection; a missing field,
        // denied access or a non-String value all give "" instead of throwing.
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            Field field = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
            field.setAccessible(true);
            Object value = field.get(appInfo);
            if (!(value instanceof String)) {
                value = "";
            }

            return (String) value;
        } catch (Throwable ex) {
            UCrash.getLogger().logError("UCrash.Utils", "get primary cpu abi failed", ex);
            return "";
        }
    }

    //包含可能被修改的su文件路径
    private static final String[] suPaths = new String[]{
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/system/xbin/su",
        "/system/bin/su",
        "/system/bin/.ext/su",
        "/system/bin/failsafe/su",
        "/system/sd/xbin/su",
        "/system/usr/we-need-root/su",
        "/sbin/su",
        "/su/bin/su"};

    /**
     * Checks whether an su binary exists at one of the known paths.
     */
    private static boolean hasSuBinary() {
        // Stops at the first listed path that exists; an exception while checking is swallowed, so
        // both "nothing found" and "could not check" give false.
        try {
            for (String path : suPaths) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 获取appkey
     */
    static String getAppKey(Context context) {
        return UMUtils.getAppkey(context);
    }

    /**
     * 获取版本名称
     */
    static String getAppVersionName(Context context) {
        return DeviceConfig.getAppVersionName(context);
    }

    /**
     * 获取版本号
     */
    static String getAppVersionCode(Context context) {
        return DeviceConfig.getAppVersionCode(context);
    }

    /**
     * 获取anr信息
     */
    static ActivityManager.ProcessErrorStateInfo getAnrInfo() {
        // Polls the activity manager until the current process appears in the not-responding
        // state, because the system can publish that state some time after the ANR itself.
        Context appContext = UMGlobalContext.getAppContext();
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        // total counts seconds: the loop runs total * 2 = 50 times with a 500 ms sleep each, so
        // the wait is at most about 25 seconds; the debug logs fire only on even iterations and i
        // / 2 turns the index into elapsed seconds.
        long total = 25;
        int myPid = android.os.Process.myPid();
        ActivityManager.ProcessErrorStateInfo ret = null;
        for (int i = 0; i < total * 2; i++) {
            List<ActivityManager.ProcessErrorStateInfo> state = activityManager.getProcessesInErrorState();
            if (state != null) {
                if (i % 2 == 0) {
                    UCrash.getLogger().logDebug("UCrash.Utils", "state not null. times:" + (i / 2));
                }
                // 从列表中遍历出当前应用的信息
                for (ActivityManager.ProcessErrorStateInfo info : state) {
                    // Only entries for this pid in the NOT_RESPONDING condition count; a crash
                    // entry for the same pid is skipped and polling continues.
                    if (info.pid != myPid) {
                        continue;
                    }
                    if (info.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        continue;
                    }
                    ret = info;
                    UCrash.getLogger().logInfo("UCrash.Utils", "anr info." +
                        "pid:" + info.pid +
                        ", info.condition:" + info.condition);
                    // Returns on the first match; if none appears in all 50 polls, ret is still
                    // null and null is returned.
                    return ret;
                }
            } else {
                if (i % 2 == 0) {
                    UCrash.getLogger().logDebug("UCrash.Utils", "state empty."
                        + " total:" + total
                        + ", times:" + (i / 2));
                }
            }
            // An interrupted sleep is ignored and the next poll starts at once.
            try {
                // 500ms
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Builds the header, one "Label: value" line each, below a row of asterisks; type and
     * reportName are echoed as given, and both timeMillis and the session start time are printed
     * as 14 digits, year through second, in local time.
     */
    static String buildReport(String type, long timeMillis, String reportName) {
        SessionState sessionState = SessionState.getInstance();
        ActivityState activityState = ActivityState.getInstance();

        // A new formatter per call, because SimpleDateFormat is not thread-safe and reports may be
        // built on different threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        StringBuilder sb = new StringBuilder();
        sb.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");

        // Basic information
        sb.append(String.format(Locale.US,
            "Basic Information: 'pid: %d/tid: %d/time: %s'\n",
            android.os.Process.myPid(),
            android.os.Process.myTid(),
            sdf.format(timeMillis)));

        // Cpu Information
        String abi;
        // API 21+ lists every supported ABI joined by commas, e.g. "arm64-v8a,armeabi-v7a"; older
        // releases only have a primary and a secondary ABI field, and the second is appended only
        // when non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection NewApi
            abi = TextUtils.join(",", Build.SUPPORTED_ABIS);
        } else {
            abi = Build.CPU_ABI;
            String abi2 = Build.CPU_ABI2;
            if (!TextUtils.isEmpty(abi2)) {
                abi += "," + abi2;
            }
        }
        // The CPU line joins the ABI list with the processor and hardware names parsed from
        // /proc/cpuinfo.
        sb.append(String.format(Locale.US,
            "Cpu Information: 'abi: %s/%s'\n",
            abi,
            getCpuInfo()));

        // Mobile information
        sb.append(String.format(Locale.US,
            "Mobile Information: 'model: %s/version: %s/sdk: %d'\n",
            getDeviceModel(),
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT));
        sb.append(String.format(Locale.US,
            "Build fingerprint: '%s'\n",
            Build.FINGERPRINT));

        // Runtime information
        sb.append(String.format(Locale.US,
            "Runtime Information: 'start: %s/maxheap: %d/primaryabi: %s/ground: %s'\n",
            sdf.format(sessionState.startTime),
            Runtime.getRuntime().maxMemory(),
            sessionState.primaryAbi,
            activityState.foreground ? "fg" : "bg"));

        // Application information
        sb.append(String.format(Locale.US,
            "Application Information: 'version: %s/versioncode: %s'\n",
            sessionState.appVersion,
            sessionState.appVersionCode));

        // CrashSDK information
        sb.append(String.format(Locale.US,
            "CrashSDK Information: 'version: %s'\n", "1.0.0"));

        //log File Name
        sb.append(String.format(Locale.US, "Report Name: %s\n", reportName));

        // UUID
        sb.append(String.format(Locale.US, "UUID: %s\n", getUniqueId()));

        // log Type
        sb.append(String.format(Locale.US, "Log Type: %s\n", type));

        // extra build details for anr and jni logs
        if ("anr".equals(type) || "jni".equals(type)) {
            // Only "anr" and "jni" reports carry the build time and incremental version lines;
            // every other type omits them.
            sb.append(String.format(Locale.US, "Build time: %s\n", Build.TIME));
            sb.append(String.format(Locale.US, "Build version incremental: %s\n", Build.VERSION.INCREMENTAL));
        }

        // activity
        sb.append(String.format(Locale.US, "Activity: %s\n",
            TextUtils.isEmpty(activityState.activityName) ? "null" : activityState.activityName));

        return sb.toString();
    }

    /**
     * Lists this process's open descriptors from /proc/self/fd as "fd -> target" lines, e.g. "12
     * -> /dev/null", skipping non-numeric entries; "write limit" is always written as 0, and if
     * the directory can't be listed only the trailing blank line is returned.
     */
    static String getOpenFilesInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            File fddir = new File("/proc/self/fd");
            File[] files = fddir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return TextUtils.isDigitsOnly(name);
                }
            });
            if (files != null) {
                sb.append("opened file count: ").append(files.length).append(", write limit: ").append(0).append("\n");
                sb.append("opened files:\n");
                for (File file : files) {
                    String resolved = null;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On API 21+ the link target is read with readlink, falling back to
                            // getCanonicalPath when that throws or gives nothing; before 21
                            // getCanonicalPath is the only way. If both fail the fd line is still
                            // written with an empty target.
                            try {
                                //noinspection NewApi
                                resolved = Os.readlink(file.getAbsolutePath());
                            } catch (Throwable ignore) {
                            }
                            if (TextUtils.isEmpty(resolved)) {
                                resolved = file.getCanonicalPath();
                            }
                        } else {
                            resolved = file.getCanonicalPath();
                        }
                    } catch (Exception ignore) {
                    }
                    sb.append(file.getName())
                        .append(" -> ")
                        .append(TextUtils.isEmpty(resolved) ? "" : resolved.trim())
                        .append('\n');
                }
            }
        } catch (Throwable e) {
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Appends up to three logcat buffers in a fixed order, each only when its configured line
     * count in the session state is positive: main from Debug, system from Warning and events from
     * Info priority upward.
     */
    static String getLogcat() {
        final int pid = android.os.Process.myPid();
        StringBuilder sb = new StringBuilder();
        sb.append("logcat:\n");
        SessionState state = SessionState.getInstance();
        if (state.mainLogLines > 0) {
            appendLogcat(pid, sb, "main", state.mainLogLines, 'D');
        }
        if (state.systemLogLines > 0) {
            appendLogcat(pid, sb, "system", state.systemLogLines, 'W');
        }
        if (state.eventLogLines > 0) {
            appendLogcat(pid, sb, "events", state.eventLogLines, 'I');
        }
        return sb.toString();
    }

    /**
     * Runs the logcat binary and copies its dump into sb; "*:level" applies the minimum priority
     * to every tag. From API 24 logcat filters by pid itself; before that every line is read and
     * kept only if it contains the pid between spaces, which matches the pid column of the
     * threadtime format.
     */
    private static void appendLogcat(final int pid, StringBuilder sb, String buffer, int lines, char level) {
        boolean nativelyFiltered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        String nativePidStr = Integer.toString(pid);
        String grepKey = " " + nativePidStr + " ";
        List<String> command = new ArrayList<String>();
        command.add("/system/bin/logcat");
        // buffer
        command.add("-b");
        command.add(buffer);
        command.add("-d"); // dump
        // format
        command.add("-v");
        command.add("threadtime"); // threadtime
        // lines
        command.add("-t");
        // Without native pid filtering the tail also holds other processes' lines, so 20% more are
        // requested to make up for those dropped, e.g. 100 becomes -t 120; the number kept can
        // still differ from lines.
        command.add(Integer.toString(nativelyFiltered ? lines : (int) (lines * 1.2))); // tail
        // pid (no pid option under 7.0)
        if (nativelyFiltered) {
            command.add("--pid");
            command.add(nativePidStr); // pid
        }
        // filter
        command.add("*:" + level);
        BufferedReader reader = null;
        try {
            Process process = new ProcessBuilder().command(command).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!nativelyFiltered && !line.contains(grepKey)) {
                    continue;
                }
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            // A failure to start or read logcat is logged, and lines already appended to sb stay.
            UCrash.getLogger().logError("UCrash.Utils", "get logcat failed", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * 获取android系统属性
     *
     * @param key 属性名称
     * @param def 默认值
     */
    private static String getSystemProperty(String key, String def) {
        // android.os.SystemProperties is a hidden platform class, so it is reached by reflection;
        // its static get is invoked with the class as receiver, which a static call ignores. Any
        // failure, including the class being absent, returns def.
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);

            return (String) get.invoke(clazz, key, def);
        } catch (Throwable e) {
        }
        return def;
    }

    /**
     * Whether the debug.umeng.apm system property is set to 1.
     */
    public static boolean isApmDebugEnabled() {
        // Defaults to "0", so an unset or unreadable property means disabled; only the exact value
        // "1" enables it.
        return "1".equals(getSystemProperty("debug.umeng.apm", "0"));
    }

    /**
     * 获取设备型号
     */
    private static String getDeviceModel() {
        // When the vendor UI version property is non-empty, the market name property is preferred
        // and ro.product.model is the second choice.
        String model = null;
        boolean isMiui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", ""));
        if (isMiui) {
            try {
                String marketName = getSystemProperty("ro.product.marketname", "");
                if (!TextUtils.isEmpty(marketName)) {
                    model = marketName;
                } else {
                    model = getSystemProperty("ro.product.model", "");
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        // Build.MODEL is used whenever the property lookups gave nothing, and a null model becomes
        // "" so the report never prints "null" for it.
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
        }
        if (model == null) {
            model = "";
        }
        return model;
    }

    /**
     * 获取内存信息
     */
    public static String getMemoryInfo() {
        // Sizes are divided by 1024 and printed in kB, e.g. a 268435456-byte max heap prints as
        // 262144 kB; the Java figures come from the runtime and the native heap figures from
        // Debug.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("memory info:\n");
            sb.append("JavaMax:    ").append(Runtime.getRuntime().maxMemory() / 1024).append(" kB\n");
            sb.append("JavaTotal:  ").append(Runtime.getRuntime().totalMemory() / 1024).append(" kB\n");
            sb.append("JavaFree:   ").append(Runtime.getRuntime().freeMemory() / 1024).append(" kB\n");
            sb.append("NativeHeap: ").append(Debug.getNativeHeapSize() / 1024).append(" kB\n");
            sb.append("NativeAllocated: ").append(Debug.getNativeHeapAllocatedSize() / 1024).append(" kB\n");
            sb.append("NativeFree: ").append(Debug.getNativeHeapFreeSize() / 1024).append(" kB\n");

            // System-wide memory is optional: any failure here drops only these three lines and
            // keeps the heap lines.
            try {
                Context appContext = UMGlobalContext.getAppContext();
                ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    sb.append("availMem:   ").append(mi.availMem / 1024).append(" kB\n");
                    sb.append("threshold:  ").append(mi.threshold / 1024).append(" kB\n");
                    // lowMemory has no newline of its own; the one appended after the block ends
                    // it.
                    sb.append("lowMemory:  ").append(mi.lowMemory);
                }
            } catch (Throwable e) {
            }

            sb.append("\n");
            return sb.toString();
        } catch (Throwable e) {
            // Any failure in the heap lines drops the whole section and returns "".
            return "";
        }
    }

    /**
     * 获取cpu信息
     */
    private static String getCpuInfo() {
        String hardware = "";
        String processor = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 512);
            String line;
            int foundCount = 0;
            // Reading stops once a "Hardware" and a "Processor" line have both been counted;
            // startsWith is case-sensitive, so lowercase "processor" lines do not match.
            while ((line = reader.readLine()) != null) {
                // The value is the text after the first colon, trimmed; with no colon indexOf
                // gives -1 and the whole line is taken.
                int position = line.indexOf(":");
                String value = line.substring(position + 1).trim();
                if (line.startsWith("Hardware")) {
                    hardware = value;
                    foundCount++;
                } else if (line.startsWith("Processor")) {
                    processor = value;
                    foundCount++;
                }
                if (foundCount >= 2) {
                    break;
                }
            }
        } catch (Throwable t) {
        } finally {
            IoUtils.closeQuietly(reader);
        }
        // Build.HARDWARE replaces a missing Hardware line, and any field still empty prints as
        // "-", e.g. "processor: -/hardware: -".
        if (TextUtils.isEmpty(hardware)) {
            try {
                hardware = Build.HARDWARE;
            } catch (Throwable ignore) {
            }
        }
        if (TextUtils.isEmpty(hardware)) {
            hardware = "-";
        }
        if (TextUtils.isEmpty(processor)) {
            processor = "-";
        }
        return "processor: " + processor + "/hardware: " + hardware;
    }

    /**
     * 获取内存信息
     */
    static String getProcMeminfo() {
        // Copies /proc/meminfo line by line, trimmed and capped at 500 lines; a read failure keeps
        // the lines already copied and still returns the header and trailing blank line.
        StringBuilder sb = new StringBuilder();
        sb.append("meminfo:\n");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
            String line;
            int lines = 0;
            while ((line = reader.readLine()) != null) {
                sb.append(line.trim()).append("\n");
                if (++lines >= 500) {
                    break;
                }
            }
        } catch (Throwable t) {
        } finally {
            IoUtils.closeQuietly(reader);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 获取limits文件信息
     */
    static String getProcLimits() {
        // Same pattern for this process's resource limits, capped at 100 lines; the path is built
        // from the pid rather than /proc/self.
        StringBuilder sb = new StringBuilder();
        sb.append("limits:\n");
        BufferedReader reader = null;
        try {
            String fileName = String.format(Locale.US, "/proc/%d/limits", android.os.Process.myPid());
            reader = new BufferedReader(new FileReader(fileName), 1024);
            String line;
            int lines = 0;
            while ((line = reader.readLine()) != null) {
                sb.append(line.trim()).append("\n");
                if (++lines >= 100) {
                    break;
                }
            }
        } catch (Throwable t) {
        } finally {
            IoUtils.closeQuietly(reader);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 获取status配置文件
     */
    static String getProcStatus() {
        // Same pattern for this process's status file, capped at 200 lines.
        StringBuilder sb = new StringBuilder();
        sb.append("status:\n");
        BufferedReader reader = null;
        try {
            String fileName = String.format(Locale.US, "/proc/%d/status", android.os.Process.myPid());
            reader = new BufferedReader(new FileReader(fileName), 1024);
            String line;
            int lines = 0;
            while ((line = reader.readLine()) != null) {
                sb.append(line.trim()).append("\n");
                if (++lines >= 200) {
                    break;
                }
            }
        } catch (Throwable t) {
        } finally {
            IoUtils.closeQuietly(reader);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 获取唯一标志符
     */
    private static String getUniqueId() {
        // Keeps one identifier per install in <data dir>/crashsdk/tags/unique, so every report
        // from the install shows the same UUID; a plain file sitting at the tags path is deleted
        // so the directory can be created.
        String ret = null;
        try {
            Context appContext = UMGlobalContext.getAppContext();
            File unique = new File(appContext.getFilesDir().getParent(), "crashsdk/tags");
            if (unique.exists() && !unique.isDirectory()) {
                unique.delete();
            }
            if (!unique.exists()) {
                unique.mkdirs();
            }
            unique = new File(unique, "unique");
            if (unique.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(unique);
                    // At most 48 bytes are read, and the result is reused only if it is exactly 36
                    // characters, the length of a canonical UUID string.
                    byte[] buf = new byte[48];
                    int bytes = is.read(buf);
                    if (bytes > 0) {
                        ret = new String(buf, 0, bytes);
                    }
                } catch (Throwable t) {
                } finally {
                    IoUtils.closeQuietly(is);
                }
            }
            if (ret != null) {
                if (ret.length() != 36) {
                    ret = null;
                } else {
                    // Every character other than letters, digits and hyphens becomes a hyphen, so
                    // a damaged stored id keeps its 36-character length.
                    ret = ret.replaceAll("[^0-9a-zA-Z-]", "-");
                }
            }
            // A missing, wrong-length or blank stored id is replaced by a new random UUID and
            // written back; if writing fails the new id is still returned, but the next call makes
            // another.
            if (ret == null || ret.trim().isEmpty()) {
                ret = UUID.randomUUID().toString();
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(unique);
                    os.write(ret.getBytes());
                    os.flush();
                } catch (Throwable t) {
                } finally {
                    IoUtils.closeQuietly(os);
                }
            }
        } catch (Throwable e) {
        }
        // ret is null only when an exception occurs before an id is read or generated, e.g. no
        // application context.
        return ret;
    }

    /**
     * Writes um_app_key first, falling back to the configured app key when the custom logs hold no
     * non-empty value for it, then each remaining entry as "key: value"; null keys are skipped and
     * null values print empty. Removing the key from the map keeps it from being listed twice.
     */
    static String getCustomInfo() {
        StringBuilder sb = new StringBuilder();
        SessionState state = SessionState.getInstance();
        Map<String, String> custom = state.getCustomLogs();

        String appKey = custom.remove("um_app_key");
        if (TextUtils.isEmpty(appKey)) {
            appKey = CrashUtils.getAppKey(UMGlobalContext.getAppContext());
        }
        sb.append("um_app_key").append(": ").append(appKey).append("\n");

        for (Map.Entry<String, String> entry : custom.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            String val = entry.getValue();
            if (val == null) {
                val = "";
            }
            sb.append(key).append(": ").append(val).append("\n");
        }
        return sb.toString();
    }

    static String getBatteryInfo() {
        try {
            Context context = UMGlobalContext.getAppContext();
            // A null receiver makes registerReceiver return the last sticky battery broadcast
            // without registering anything; null means none exists and "null" is reported.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return "null\n";
            }
            // Any missing integer extra prints as -1.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Status is remapped to report codes: unknown -1, charging 1, full 2, and every other
            // value, including a missing extra, 0.
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                status = -1;
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                status = 1;
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                status = 2;
            } else {
                status = 0;
            }

            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Plug source becomes 1 for AC, 2 for USB and 0 for anything else, including wireless
            // or unplugged.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                plugged = 1;
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                plugged = 2;
            } else {
                plugged = 0;
            }

            // level is relative to scale and both are printed raw, e.g. level 45 with scale 100
            // means 45 percent; temperature is also raw, in tenths of a degree Celsius as the
            // platform reports it.
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            // 1 UNKNOWN
            // 2 GOOD
            // 3 OVERHEAT
            // 4 DEAD
            // 5 OVER_VOLTAGE
            // 6 UNSPECIFIED_FAILURE
            // 7 COLD

            String technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            return "battery info:\n" +
                "level: " + level + "\n" +
                "scale: " + scale + "\n" +
                "health: " + health + "\n" +
                "pluged: " + plugged + "\n" +
                "status: " + status + "\n" +
                "voltage: " + voltage + "\n" +
                "temperature: " + temperature + "\n" +
                "technology: " + technology + "\n";
        } catch (Throwable e) {
            UCrash.getLogger().logError("UCrash.Utils", "getBatteryInfo", e);
        }
        return "null\n";
    }

    /**
     * Reports storage for the filesystem holding the app's data directory, the parent of the files
     * dir; a failure resolving that path yields just "\n".
     */
    static String getDiskInfo() {
        try {
            Context context = UMGlobalContext.getAppContext();
            return getDiskInfoImpl(context.getFilesDir().getParent());
        } catch (Throwable e) {
            UCrash.getLogger().logError("UCrash.Utils", "getDiskInfo", e);
        }
        return "\n";
    }

    /**
     * Sizes are block size times block count, using the long getters from API 18 and the int ones
     * before that. For example, 4096-byte blocks × 1000000 blocks = 4096000000 B, printed as
     * 4000000 kB. Available counts only blocks the app may use, while free also includes reserved
     * ones.
     */
    private static String getDiskInfoImpl(String path) {
        try {
            StatFs statFs = new StatFs(path);
            @SuppressWarnings("deprecation") long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
            @SuppressWarnings("deprecation") long blockCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockCountLong() : statFs.getBlockCount();
            long totalSize = blockSize * blockCount;

            @SuppressWarnings("deprecation") long availableSize = blockSize * (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks());
            long freeSize = blockSize * (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getFreeBlocksLong() : statFs.getFreeBlocks());
            return "disk info:\n" +
                path + ":\n" +
                "  total:      " + totalSize / 1024 + " kB\n" +
                "  available:  " + availableSize / 1024 + " kB\n" +
                "  free:       " + freeSize / 1024 + " kB\n" +
                "  block size: " + blockSize + " B\n";
        } catch (Throwable e) {
            UCrash.getLogger().logError("UCrash.Utils", "getDiskInfoImpl", e);
        }
        return "\n";
    }

    /**
     * Returns the name of the main thread.
     */
    public static String getMainThreadName() {
        // Returns the main looper thread's name; null only if no main looper exists.
        Looper main = Looper.getMainLooper();
        if (main != null) {
            return main.getThread().getName();
        }
        return null;
    }

    /**
     * Reports whether any known su path exists and the raw Build.TAGS string, which prints as
     * "null" when absent.
     */
    public static String getDeviceStatus() {
        String buildTags = Build.TAGS;
        boolean hasRoot = hasSuBinary();
        return String.format(Locale.US,
            "device status:\n" +
                "has root: %s\n" +
                "build tags: %s\n",
            hasRoot,
            buildTags);
    }

    /**
     * lastVersion comes from session state and dumpAll is echoed as given.
     */
    public static String getRecentStatus(boolean dumpAll) {
        SessionState state = SessionState.getInstance();
        return String.format(Locale.US,
            "recent status:\n" +
                "last version: '%s'\n" +
                "dumping all threads: %s\n",
            state.lastVersion,
            dumpAll);
    }

    /**
     * Returns the stack trace of the thread with the given name as a string.
     */
    public static String getThreadStackTrace(String threadName) {
        // Dumps only the first thread whose name equals threadName; names need not be unique, so
        // with duplicates either may be picked, and with no match only the header line is
        // returned.
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = Thread.getAllStackTraces().entrySet().iterator();
        sb.append("java stacktrace:\n");
        while (iterator.hasNext()) {
            Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
            Thread thread = entry.getKey();
            if (!TextUtils.equals(threadName, thread.getName())) {
                continue;
            }
            StackTraceElement[] stackTrace = entry.getValue();
            for (StackTraceElement element : stackTrace) {
                sb.append("\tat ").append(element.toString()).append("\n");
            }
            break;
        }
        return sb.toString();
    }

    /**
     * Dumps every thread except those named threadName and those with no stack frames, each after
     * a separator with its id and name; with no qualifying thread the result is "".
     */
    public static String getAllThreadStacks(String threadName) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = Thread.getAllStackTraces().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
            Thread thread = entry.getKey();
            StackTraceElement[] stackTrace = entry.getValue();
            if (TextUtils.equals(threadName, thread.getName()) || stackTrace == null || stackTrace.length == 0) {
                continue;
            }
            sb.append("--- --- --- ---\n");
            sb.append("tid: ").append(thread.getId()).append(", name: ").append(thread.getName()).append("\n");
            sb.append("java stacktrace:\n");
            for (StackTraceElement element : stackTrace) {
                sb.append("\tat ").append(element.toString()).append("\n");
            }
        }
        return sb.toString();
    }
}
