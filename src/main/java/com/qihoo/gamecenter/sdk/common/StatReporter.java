/*
 * Turns one payment step into a stat event through SdkCore.reportEvent, or does nothing when
 * reporting is disabled.
 */
package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The user-behaviour ("uba") steps of a payment, kept as stat events (SdkCore.reportEvent). */
public class StatReporter {
    public static void report(Context context, boolean enabled, String step, boolean ended, boolean success, String detail) {
        if (!enabled) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Only a step that ended gets a success parameter, so report(ctx, true, "pay", false,
        // true, null) sends an empty map.
        if (ended) {
            params.put("success", String.valueOf(success));
        }
        if (detail != null) {
            params.put("detail", detail);
        }
        SdkCore.reportEvent(context, step, params);
    }
}
