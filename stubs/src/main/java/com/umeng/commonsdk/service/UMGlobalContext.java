// Stand-in for the outside common SDK, which can't be had here: keeps the application Context
// that the app hands in at start-up.
package com.umeng.commonsdk.service;

import android.content.Context;

public class UMGlobalContext {
    private static Context appContext;

    /**
     * Called by the app at start-up; keeps the application Context of the one handed in.
     */
    public static void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * The application Context handed in at start-up, or null before.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
