package apm.example;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.efs.sdk.base.core.controller.ControllerCenter;
import com.efs.sdk.base.core.controller.CustomController;
import com.efs.sdk.memleaksdk.monitor.internal.DeviceStatsReporter;
import com.umeng.commonsdk.service.UMGlobalContext;
import com.umeng.crash.UCrash;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An app's part: starts the SDKs, then prints the device stats. Robolectric stands in for the
 * device, so main runs this class under its runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceStatsExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceStatsExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main looper thread stays alive, so the run ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        UMGlobalContext.setAppContext(app);
        UCrash.init(app);
        // This app keeps its remaining storage space to itself: storage prints "free: null kB".
        ControllerCenter.getGlobalEnvStruct().setCustomController(new CustomController() {
            @Override
            public boolean isCanUseRemainingStorageSpace() {
                return false;
            }
        });

        // The device's sticky battery broadcast: 80 of 100, charging on AC, 4.2 V, 31.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        System.out.println("memory summary:\n" + DeviceStatsReporter.getMemorySummary());
        System.out.println("/proc/meminfo:\n" + DeviceStatsReporter.readProcMeminfo());
        System.out.println("battery:\n" + DeviceStatsReporter.getBatteryInfo(app));
        System.out.println("storage:\n" + DeviceStatsReporter.getStorageInfo(app));
    }
}
