// Stand-in for the outside common SDK, which can't be had here: names the current process from
// ActivityManager's running app processes.
package com.umeng.commonsdk.framework;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class UMFrUtils {
    /**
     * The name of the process whose pid is this process's, or null where none matches.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
