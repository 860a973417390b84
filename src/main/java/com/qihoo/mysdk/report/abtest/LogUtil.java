/*
 * Routes the A/B test module's debug and error logs through CommonUtil under the tag ABTest.
 */
package com.qihoo.mysdk.report.abtest;

import com.qihoo.sdk.report.storage.CommonUtil;

/**
 * The A/B test logs, through the SDK's log switch.
 */
final class LogUtil {
    private static final String TAG = "ABTest";

    static void log(String message) {
        CommonUtil.logDebug(TAG, message);
    }

    /**
     * A null tag falls back to ABTest; the message is formatted here, before CommonUtil decides
     * whether to log it.
     */
    static void logFormat(String tag, String format, Object... args) {
        CommonUtil.logDebug(tag == null ? TAG : tag, String.format(format, args));
    }

    static void error(String message, Throwable t) {
        CommonUtil.logError(TAG, message, t);
    }
}
