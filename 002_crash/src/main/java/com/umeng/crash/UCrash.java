package com.umeng.crash;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class UCrash {
    private static final Logger logger = new Logger();

    static Logger getLogger() {
        return logger;
    }

    /**
     * Called by the app at start-up: fills this run's session state and follows its activities.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        SessionState state = SessionState.getInstance();
        state.startTime = System.currentTimeMillis();
        state.primaryAbi = CrashUtils.getPrimaryCpuAbi(appContext);
        state.appVersion = CrashUtils.getAppVersionName(appContext);
        state.appVersionCode = CrashUtils.getAppVersionCode(appContext);

        // The previous run's version, "" on a first run; this run's replaces it for the next.
        SharedPreferences prefs = appContext.getSharedPreferences("ucrash", Context.MODE_PRIVATE);
        state.lastVersion = prefs.getString("last_version", "");
        prefs.edit().putString("last_version", state.appVersion).apply();

        ((Application) appContext).registerActivityLifecycleCallbacks(ActivityState.getInstance());
    }
}
