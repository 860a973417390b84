package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** The trace of the login's steps (start, result, failure with its detail). */
public class EventReporter {
    public static void report(Context context, String step, boolean end, String detail,
                              boolean authorized, boolean upload, boolean trace) {
        Logger.debug("EventReporter", step, " ", detail);
    }
}
