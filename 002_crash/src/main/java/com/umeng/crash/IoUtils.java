/*
 * Closes a Closeable while swallowing a null argument and any failure from close.
 */
package com.umeng.crash;

import java.io.Closeable;

final class IoUtils {
    /**
     * Closes, ignoring null and any failure.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
        }
    }
}
