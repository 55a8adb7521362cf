package com.umeng.crash;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This run's state, one per process; UCrash.init fills it.
 */
final class SessionState {
    private static final SessionState instance = new SessionState();

    static SessionState getInstance() {
        return instance;
    }

    volatile long startTime;
    volatile String primaryAbi;
    volatile String appVersion;
    volatile String appVersionCode;
    volatile String lastVersion;
    // Lines of each logcat buffer to dump; 0 leaves that buffer out.
    volatile int mainLogLines;
    volatile int systemLogLines;
    volatile int eventLogLines;

    private final Map<String, String> customLogs = new LinkedHashMap<String, String>();

    synchronized void addCustomLog(String key, String value) {
        customLogs.put(key, value);
    }

    /**
     * A copy of the custom entries in the order they were added.
     */
    synchronized Map<String, String> getCustomLogs() {
        return new LinkedHashMap<String, String>(customLogs);
    }
}
