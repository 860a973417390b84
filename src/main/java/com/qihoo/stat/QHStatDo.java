package com.qihoo.stat;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.SdkCore;

import java.util.Map;

/** The stat SDK's entry for an event: kept as an "event" record of the stat SDK's store (com.qihoo.sdk.report). */
public class QHStatDo {
    public static void event(Context context, String event, Map params) {
        SdkCore.reportEvent(context, event, params);
    }
}
