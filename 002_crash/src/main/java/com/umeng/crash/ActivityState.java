/*
 * Tracks whether an activity is in front and which activity class was resumed last, as the
 * lifecycle callbacks registered by UCrash.init arrive. One shared instance holds both fields. A
 * resume sets both, a pause clears only the foreground flag, so the name outlasts the pause, and
 * the other callbacks do nothing.
 */
package com.umeng.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's current activity, kept by the activity lifecycle.
 */
final class ActivityState implements Application.ActivityLifecycleCallbacks {
    private static final ActivityState instance = new ActivityState();

    static ActivityState getInstance() {
        return instance;
    }

    /**
     * Volatile, so a thread other than the one delivering callbacks reads the latest values.
     */
    volatile boolean foreground;
    volatile String activityName;

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
        activityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
