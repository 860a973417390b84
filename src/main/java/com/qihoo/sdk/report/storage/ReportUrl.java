package com.qihoo.sdk.report.storage;

import android.content.Context;

/**
 * The id crash records are filed under in the store (DataCache.save): one per run of the process.
 */
public final class ReportUrl {
    private static String sessionId;

    /**
     * Synchronized so that concurrent first calls share one id. The context is not used.
     */
    public static synchronized String getSessionId(Context context) {
        if (sessionId == null) {
            sessionId = CommonUtil.nextSequenceId();
        }
        return sessionId;
    }
}
