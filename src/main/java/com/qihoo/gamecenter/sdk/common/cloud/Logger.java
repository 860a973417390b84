/*
 * Writes to the Android log under the caller's tag, joining varargs parts into one message. Byte
 * dumps are printed only when the "QihooSdk" tag is loggable at debug level.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    private static final String TAG = "QihooSdk";

    public static boolean isDebug() {
        // Follows the loggable setting of "QihooSdk", not of the tag passed to dump.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** The parts joined into one line. */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // A Throwable part becomes its full stack trace and null becomes "null", so debug("T",
            // "listeners=", 3) logs "listeners=3".
            sb.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
        }
        return sb.toString();
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void verbose(String tag, Object... parts) {
        Log.v(tag, join(parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    /** The bytes, when debug logging is on. */
    public static void dump(String tag, byte[] bytes) {
        if (isDebug()) {
            Log.d(tag, Arrays.toString(bytes));
        }
    }
}
