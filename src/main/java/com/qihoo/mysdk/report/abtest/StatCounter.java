package com.qihoo.mysdk.report.abtest;

import android.content.Context;

/**
 * Counts the A/B test module's own events (update calls, requests, answers) in its preferences.
 */
final class StatCounter {
    static synchronized void count(Context context, String appKey, String key) {
        PrefUtil.put(context, appKey, key, PrefUtil.getLong(context, appKey, key, 0L) + 1);
    }
}
