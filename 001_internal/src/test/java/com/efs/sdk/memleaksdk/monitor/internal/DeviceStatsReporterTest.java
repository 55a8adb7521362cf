/*
 * Robolectric tests that check the text blocks DeviceStatsReporter builds: a memory summary, a
 * copy of /proc/meminfo, battery figures and storage figures. setUp stores the test application as
 * the global app context. tearDown clears that context and the custom controller, because both are
 * process-wide statics that would otherwise carry into later tests. Battery tests post a sticky
 * ACTION_BATTERY_CHANGED through sendBattery, and storage tests register fixed StatFs figures for
 * the app's data directory.
 */
package com.efs.sdk.memleaksdk.monitor.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.efs.sdk.base.core.controller.ControllerCenter;
import com.efs.sdk.base.core.controller.CustomController;
import com.umeng.commonsdk.service.UMGlobalContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatsReporterTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UMGlobalContext.setAppContext(app);
    }

    @After
    public void tearDown() {
        UMGlobalContext.setAppContext(null);
        ControllerCenter.getGlobalEnvStruct().setCustomController(null);
    }

    @Test
    public void memorySummaryEndsWithTheActivityManagersMemoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // MemoryInfo holds bytes and the summary shows kB, so 2048 * 1024 bytes is expected to
        // appear as "2048 kB" and 512 * 1024 as "512 kB".
        info.availMem = 2048L * 1024;
        info.threshold = 512L * 1024;
        info.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        String summary = DeviceStatsReporter.getMemorySummary();

        assertTrue(summary, summary.startsWith("JavaMax:    "));
        assertTrue(summary, summary.contains("\nNativeFree: "));
        assertTrue(summary, summary.endsWith(
            "availMem:   2048 kB\nthreshold:  512 kB\nlowMemory:  true\n"));
    }

    @Test
    public void memorySummaryWithoutAppContextKeepsHeapLines() {
        // With no app context there is no ActivityManager to ask, so the summary is expected to
        // stop after the NativeFree heap line and a blank line.
        UMGlobalContext.setAppContext(null);

        String summary = DeviceStatsReporter.getMemorySummary();

        assertTrue(summary, summary.matches("(?s)JavaMax:.*\nNativeFree: -?\\d+ kB\n\n"));
    }

    @Test
    public void procMeminfoGivesTheFilesTrimmedLinesThenABlankLine() throws Exception {
        List<String> file = Files.readAllLines(Paths.get("/proc/meminfo"));

        // Splitting with limit -1 keeps trailing empty strings: one entry per file line, then ""
        // for the blank line, then "" after the final newline, hence file.size() + 2.
        String[] lines = DeviceStatsReporter.readProcMeminfo().split("\n", -1);

        assertEquals(file.size() + 2, lines.length);
        assertTrue(lines[0].startsWith("MemTotal:"));
        for (int i = 0; i < file.size(); i++) {
            // Each key before the colon must match the file's key in order, and each output line
            // must already be trimmed.
            assertEquals(file.get(i).split(":")[0].trim(), lines[i].split(":")[0]);
            assertEquals(lines[i].trim(), lines[i]);
        }
        assertEquals("", lines[file.size()]);
    }

    @Test
    public void batteryInfoReadsTheStickyBroadcast() {
        // CHARGING is expected as status 1 and AC as pluged 1; health 2 is BATTERY_HEALTH_GOOD,
        // passed through unchanged.
        sendBattery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);

        assertEquals("level: 45\nscale: 100\nhealth: 2\npluged: 1\nstatus: 1\n"
                + "voltage: 3900\ntemperature: 312\ntechnology: Li-ion\n",
            DeviceStatsReporter.getBatteryInfo(app));
    }

    @Test
    public void batteryStatusAndPlugAreMapped() {
        int[][] cases = {
            // status, plugged, mapped status, mapped plugged
            {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB, 2, 2},
            {BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_PLUGGED_WIRELESS, -1, 0},
            {BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 0, 0},
        };
        // Each case sends a new sticky broadcast that replaces the previous one. For example, FULL
        // with USB must read "pluged: 2" and "status: 2", and UNKNOWN with WIRELESS must read
        // "pluged: 0" and "status: -1".
        for (int[] c : cases) {
            sendBattery(c[0], c[1]);
            String info = DeviceStatsReporter.getBatteryInfo(app);
            assertTrue(info, info.contains("\npluged: " + c[3] + "\nstatus: " + c[2] + "\n"));
        }
    }

    @Test
    public void batteryInfoWithoutStickyBroadcastIsEmpty() {
        // No battery broadcast is sent in this test, so the expected result is an empty string.
        assertEquals("", DeviceStatsReporter.getBatteryInfo(app));
    }

    @Test
    public void storageInfoMeasuresTheDataDirectorysVolume() {
        // 1000 blocks, 300 free and 200 available, at 4096-byte blocks, give 1000 * 4 = 4000 kB
        // total, 200 * 4 = 800 kB available and 300 * 4 = 1200 kB free.
        ShadowStatFs.registerStats(app.getFilesDir().getParent(), 1000, 300, 200);

        assertEquals("total:      4000 kB\navailable:  800 kB\nfree:       1200 kB\nblock size: 4096 B\n",
            DeviceStatsReporter.getStorageInfo(app));
    }

    @Test
    public void storageInfoHidesFreeSpaceWhenTheControllerRefuses() {
        ShadowStatFs.registerStats(app.getFilesDir().getParent(), 1000, 300, 200);
        // A controller that refuses remaining-storage reads makes the free line print "null kB",
        // and the 1200 figure must not appear anywhere.
        ControllerCenter.getGlobalEnvStruct().setCustomController(new CustomController() {
            @Override
            public boolean isCanUseRemainingStorageSpace() {
                return false;
            }
        });

        String info = DeviceStatsReporter.getStorageInfo(app);

        assertTrue(info, info.contains("\nfree:       null kB\n"));
        assertFalse(info, info.contains("1200"));
    }

    /**
     * Sends a sticky battery broadcast with fixed level, scale, health, voltage, temperature and
     * technology, so that only status and plugged vary between cases.
     */
    private void sendBattery(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }
}
