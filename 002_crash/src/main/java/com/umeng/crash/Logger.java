/*
 * Passes tagged error, info and debug messages straight to Android's Log at matching levels.
 */
package com.umeng.crash;

import android.util.Log;

final class Logger {
    void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
