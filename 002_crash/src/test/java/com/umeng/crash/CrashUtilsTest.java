/*
 * Robolectric tests for the pieces of a crash report that CrashUtils builds. setUp first sets the
 * package's version, code, manifest app key and primary ABI, then resets the shared ActivityState,
 * then calls UCrash.init as an app's start-up would. This means session state and the stored last
 * version exist before each test. Some tests swap in a shadow ActivityManager or a fake pid so
 * that process lookups, error states and /proc reads hit known data. They also restore any
 * process-wide state they change.
 */
package com.umeng.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Build;

import com.umeng.commonsdk.service.UMGlobalContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CrashUtilsTest {
    private Application app;
    private PackageInfo packageInfo;
    private long beforeInit;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Editing the package manager's own PackageInfo entry means the version and metadata
        // lookups made during init and the tests read these values.
        packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.versionName = "2.3.1";
        packageInfo.versionCode = 231;
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("um_app_key", "manifest-key");
        // primaryCpuAbi is a hidden ApplicationInfo field, so it is set by reflection.
        ReflectionHelpers.setField(app.getApplicationInfo(), "primaryCpuAbi", "arm64-v8a");
        // ActivityState is a process-wide singleton, so an activity resumed in an earlier test
        // would otherwise leak into the "Activity:" and ground lines.
        ActivityState.getInstance().activityName = null;
        ActivityState.getInstance().foreground = false;

        // The app's start-up.
        beforeInit = System.currentTimeMillis();
        UMGlobalContext.setAppContext(app);
        UCrash.init(app);
    }

    @After
    public void tearDown() {
        // Clears the static context so that no test depends on another's setup.
        UMGlobalContext.setAppContext(null);
    }

    @Test
    public void identityComesFromTheApp() {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other", 1, null);
        ActivityManager.RunningAppProcessInfo mine = new ActivityManager.RunningAppProcessInfo("app:remote", 4321, null);
        // Only the entry whose pid equals the faked pid 4321 counts, so "app:remote" is chosen
        // over "other".
        ShadowProcess.setPid(4321);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(Arrays.asList(other, mine));

        assertEquals("app:remote", CrashUtils.getProcessName(app));
        assertEquals("arm64-v8a", CrashUtils.getPrimaryCpuAbi(app));
        assertEquals("manifest-key", CrashUtils.getAppKey(app));
        assertEquals("2.3.1", CrashUtils.getAppVersionName(app));
        assertEquals("231", CrashUtils.getAppVersionCode(app));

        // A null ABI is expected to come back as "" rather than null.
        ReflectionHelpers.setField(app.getApplicationInfo(), "primaryCpuAbi", null);
        assertEquals("", CrashUtils.getPrimaryCpuAbi(app));
    }

    @Test
    public void reportHeaderCarriesThisSession() throws Exception {
        // setup() drives the activity to resumed, so ActivityState reports foreground and the name
        // android.app.Activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long startTime = SessionState.getInstance().startTime;
        // startTime was written by UCrash.init in setUp, so it must fall between the moment before
        // init and now.
        assertTrue(startTime >= beforeInit && startTime <= System.currentTimeMillis());

        // The crash time is formatted with the same yyyyMMddHHmmss pattern in the local time zone,
        // so the expected text is computed rather than hard-coded.
        String report = CrashUtils.buildReport("java", 1700000000000L, "java-1.log");
        String uuid = readUniqueId();

        assertTrue(report, report.contains("/time: " + sdf.format(1700000000000L) + "'\n"));
        assertTrue(report, report.contains("Runtime Information: 'start: " + sdf.format(startTime) + "/maxheap: "));
        assertTrue(report, report.contains("/primaryabi: arm64-v8a/ground: fg'\n"
            + "Application Information: 'version: 2.3.1/versioncode: 231'\n"));
        assertTrue(report, report.endsWith("Report Name: java-1.log\nUUID: " + uuid
            + "\nLog Type: java\nActivity: android.app.Activity\n"));
        // 36 characters is the length of a canonical hyphenated UUID string.
        assertEquals(36, uuid.length());

        // Pausing flips ground to bg but keeps the last activity name. The same UUID must be
        // reused from the file on the next report.
        activity.pause();
        report = CrashUtils.buildReport("java", 1700000000000L, "java-2.log");
        assertTrue(report, report.contains("/ground: bg'\n"));
        assertTrue(report, report.contains("UUID: " + uuid + "\n"));
        assertTrue(report, report.endsWith("Activity: android.app.Activity\n"));
    }

    @Test
    public void reportHeaderChecks() throws Exception {
        // A short id is written into the unique-id file in advance. The test expects buildReport
        // to replace it with a fresh 36-character id.
        File unique = new File(app.getFilesDir().getParent(), "crashsdk/tags/unique");
        unique.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(unique);
        out.write("short-id".getBytes());
        out.close();

        String report = CrashUtils.buildReport("anr", 1700000000000L, "anr-1.log");

        String uuid = readUniqueId();
        assertEquals(36, uuid.length());
        // No activity is resumed in this test, so the name reads "null" and ground reads bg.
        assertTrue(report, report.contains("UUID: " + uuid + "\nLog Type: anr\nBuild time: " + Build.TIME
            + "\nBuild version incremental: " + Build.VERSION.INCREMENTAL + "\nActivity: null\n"));
        assertTrue(report, report.contains("/ground: bg'\n"));
        // A jni report also carries the Build time line, not only anr.
        assertTrue(CrashUtils.buildReport("jni", 0, "jni-1.log").contains("\nBuild time: "));

        // Truncating the file to empty must make the next report write a new id that differs from
        // the previous one and appears in that report.
        new FileOutputStream(unique).close();
        report = CrashUtils.buildReport("java", 0, "java-1.log");
        assertNotEquals(uuid, readUniqueId());
        assertTrue(report, report.contains("UUID: " + readUniqueId() + "\n"));
    }

    /**
     * Replaces getProcessesInErrorState so the test decides which error entries the system
     * reports.
     */
    @Implements(ActivityManager.class)
    public static class ShadowErrorStates extends ShadowActivityManager {
        /**
         * Static, because Robolectric creates the shadow instance itself; the test sets the list
         * before calling into CrashUtils.
         */
        static List<ActivityManager.ProcessErrorStateInfo> states;

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            return states;
        }
    }

    @Test
    @Config(shadows = ShadowErrorStates.class)
    public void anrInfoIsThisProcessesNotRespondingEntry() {
        ShadowProcess.setPid(4321);
        ActivityManager.ProcessErrorStateInfo otherPid = errorState(1234, ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING);
        ActivityManager.ProcessErrorStateInfo crashed = errorState(4321, ActivityManager.ProcessErrorStateInfo.CRASHED);
        ActivityManager.ProcessErrorStateInfo anr = errorState(4321, ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING);
        // Of the three entries, only the last has both this pid and NOT_RESPONDING. assertSame
        // requires that exact object back, not a copy.
        ShadowErrorStates.states = Arrays.asList(otherPid, crashed, anr);

        assertSame(anr, CrashUtils.getAnrInfo());
    }

    @Test
    public void openFilesListsEachDescriptor() throws Exception {
        File file = new File(app.getFilesDir(), "open.txt");
        // Keeping the stream open holds a descriptor on the file so the listing must contain "fd
        // -> canonical path". The finally block releases it.
        FileOutputStream out = new FileOutputStream(file);
        try {
            String info = CrashUtils.getOpenFilesInfo();

            String[] lines = info.split("\n");
            assertTrue(info, lines[0].matches("opened file count: \\d+, write limit: 0"));
            assertEquals("opened files:", lines[1]);
            // split drops trailing empty strings, so the lines after the two headers are exactly
            // the descriptor lines, and the count in the first line must equal their number.
            assertEquals(lines[0], "opened file count: " + (lines.length - 2) + ", write limit: 0");
            assertTrue(info, info.matches("(?s).*\n\\d+ -> " + file.getCanonicalPath() + "\n.*"));
            assertTrue(info, info.endsWith("\n\n"));
        } finally {
            out.close();
        }
    }

    @Test
    public void logcatDumpsOnlyBuffersWithALineCount() {
        SessionState state = SessionState.getInstance();
        // All logcat line counts start at 0, so only the header is produced and nothing is logged.
        assertEquals("logcat:\n", CrashUtils.getLogcat());
        assertTrue(ShadowLog.getLogsForTag("UCrash.Utils").isEmpty());

        // This machine has no /system/bin/logcat: the dump fails and is logged.
        state.mainLogLines = 50;
        try {
            assertEquals("logcat:\n", CrashUtils.getLogcat());
        } finally {
            // SessionState is shared by the whole process, so the count is reset even if the
            // assertion fails.
            state.mainLogLines = 0;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UCrash.Utils");
        // The failed dump must log exactly one error, carrying the IOException.
        assertEquals(1, logs.size());
        assertEquals("get logcat failed", logs.get(0).msg);
        assertTrue(logs.get(0).throwable instanceof java.io.IOException);
    }

    @Test
    public void apmDebugNeedsThePropertySetToOne() {
        // Only the exact value "1" enables the debug mode; "true" does not.
        assertFalse(CrashUtils.isApmDebugEnabled());
        ShadowSystemProperties.override("debug.umeng.apm", "true");
        assertFalse(CrashUtils.isApmDebugEnabled());
        ShadowSystemProperties.override("debug.umeng.apm", "1");
        assertTrue(CrashUtils.isApmDebugEnabled());
    }

    @Test
    public void memoryAndProcSectionsAreReadFromThisProcess() throws Exception {
        // /proc/self resolves to this JVM's pid directory. Faking that pid makes CrashUtils read
        // real /proc files for a live process.
        String pid = new File("/proc/self").getCanonicalFile().getName();
        ShadowProcess.setPid(Integer.parseInt(pid));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4096 * 1024 bytes must print as 4096 kB and 1024 * 1024 bytes as 1024 kB.
        info.availMem = 4096L * 1024;
        info.threshold = 1024L * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        String memory = CrashUtils.getMemoryInfo();
        assertTrue(memory, memory.startsWith("memory info:\nJavaMax:    "));
        assertTrue(memory, memory.endsWith("\navailMem:   4096 kB\nthreshold:  1024 kB\nlowMemory:  false\n"));
        String meminfo = CrashUtils.getProcMeminfo();
        assertTrue(meminfo, meminfo.startsWith("meminfo:\nMemTotal:") && meminfo.endsWith("\n\n"));
        String limits = CrashUtils.getProcLimits();
        assertTrue(limits, limits.startsWith("limits:\nLimit") && limits.contains("\nMax open files"));
        String status = CrashUtils.getProcStatus();
        assertTrue(status, status.startsWith("status:\nName:") && status.contains("\nPid:\t" + pid + "\n"));
    }

    @Test
    public void unreadableProcFilesGiveHeaderAndBlankLine() {
        // No process has pid Integer.MAX_VALUE, so the reads fail and each section is just its
        // header and a blank line.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        assertEquals("limits:\n\n", CrashUtils.getProcLimits());
        assertEquals("status:\n\n", CrashUtils.getProcStatus());
    }

    @Test
    public void customInfoPutsTheAppKeyFirst() {
        // With no custom logs, only the manifest key is printed.
        assertEquals("um_app_key: manifest-key\n", CrashUtils.getCustomInfo());

        SessionState state = SessionState.getInstance();
        // A session key named um_app_key overrides the manifest key and is printed first. A null
        // value prints as empty, and an entry with a null key is left out.
        state.addCustomLog("channel", "beta");
        state.addCustomLog("um_app_key", "session-key");
        state.addCustomLog("user", null);
        state.addCustomLog(null, "skipped");

        String expected = "um_app_key: session-key\nchannel: beta\nuser: \n";
        assertEquals(expected, CrashUtils.getCustomInfo());
        // The second call must give the same text, so reading leaves the stored logs unchanged.
        assertEquals(expected, CrashUtils.getCustomInfo());
    }

    @Test
    public void batteryInfoReadsTheStickyBroadcast() {
        // Before any battery broadcast the section is expected as "null\n", with no header.
        assertEquals("null\n", CrashUtils.getBatteryInfo());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        // FULL maps to status 2 and USB to pluged 2; health 2 is BATTERY_HEALTH_GOOD.
        assertEquals("battery info:\nlevel: 45\nscale: 100\nhealth: 2\npluged: 2\nstatus: 2\n"
            + "voltage: 3900\ntemperature: 312\ntechnology: Li-ion\n", CrashUtils.getBatteryInfo());
    }

    @Test
    public void diskInfoMeasuresTheDataDirectorysVolume() {
        String dataDir = app.getFilesDir().getParent();
        // 1000 blocks, 300 free and 200 available at 4096 bytes give 4000 kB total, 800 kB
        // available and 1200 kB free, printed under the directory path with a two-space indent.
        ShadowStatFs.registerStats(dataDir, 1000, 300, 200);

        assertEquals("disk info:\n" + dataDir + ":\n  total:      4000 kB\n  available:  800 kB\n"
            + "  free:       1200 kB\n  block size: 4096 B\n", CrashUtils.getDiskInfo());
    }

    @Test
    public void deviceStatusGivesRootAndBuildTags() {
        // With the tags set to release-keys, the report must show "has root: false" and echo the
        // tags.
        ShadowBuild.setTags("release-keys");

        assertEquals("device status:\nhas root: false\nbuild tags: release-keys\n", CrashUtils.getDeviceStatus());
    }

    @Test
    public void recentStatusGivesThePreviousRunsVersion() {
        // setUp ran the first init on fresh preferences, so the last version is "", and the
        // argument is echoed as the threads line.
        assertEquals("recent status:\nlast version: ''\ndumping all threads: false\n",
            CrashUtils.getRecentStatus(false));

        // The next run, after an update.
        packageInfo.versionName = "2.4.0";
        // This second init reads the 2.3.1 stored by the first one and then stores 2.4.0.
        UCrash.init(app);

        assertEquals("recent status:\nlast version: '2.3.1'\ndumping all threads: true\n",
            CrashUtils.getRecentStatus(true));
    }

    @Test
    public void threadStacks() throws Exception {
        String main = CrashUtils.getMainThreadName();
        // The main thread name must equal the test thread's name, so the test's own frames appear
        // in its stack.
        assertEquals(Thread.currentThread().getName(), main);
        String stack = CrashUtils.getThreadStackTrace(main);
        assertTrue(stack, stack.startsWith("java stacktrace:\n\tat "));
        assertTrue(stack, stack.contains(".threadStacks("));
        // An unknown thread name gives only the header.
        assertEquals("java stacktrace:\n", CrashUtils.getThreadStackTrace("no-such-thread"));

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // The worker parks in done.await, so it is alive with a non-empty stack while the dump
        // runs. Awaiting started guarantees it is running first.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    done.await();
                } catch (InterruptedException ignore) {
                }
            }
        }, "stack-worker");
        worker.start();
        started.await();
        try {
            String all = CrashUtils.getAllThreadStacks(main);
            assertTrue(all, all.contains("--- --- --- ---\ntid: " + worker.getId()
                + ", name: stack-worker\njava stacktrace:\n\tat "));
            // The main thread passed in is left out of the all-threads dump, so this test method's
            // frame must not appear.
            assertFalse(all, all.contains(".threadStacks("));
        } finally {
            // Releasing the latch and joining keeps the worker from outliving the test.
            done.countDown();
            worker.join();
        }
    }

    /**
     * Returns the first line of the unique-id file that the report writes under the data
     * directory.
     */
    private String readUniqueId() throws Exception {
        Scanner scanner = new Scanner(new FileInputStream(
            new File(app.getFilesDir().getParent(), "crashsdk/tags/unique")), "UTF-8");
        try {
            return scanner.nextLine();
        } finally {
            scanner.close();
        }
    }

    /**
     * Builds an error-state entry holding only the pid and condition that the ANR lookup compares.
     */
    private static ActivityManager.ProcessErrorStateInfo errorState(int pid, int condition) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.pid = pid;
        info.condition = condition;
        return info;
    }
}
