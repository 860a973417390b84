package com.qihoo.gamecenter.sdk.common.stat;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.SdkCore;

import java.util.HashMap;
import java.util.Map;

/** The SDK's stat events: kept by the stat SDK's store through SdkCore.reportEvent. */
public class StatHelper {
    public static void onEvent(Context context, String event) {
        SdkCore.reportEvent(context, event, null);
    }

    public static void onEvent(Context context, String event, Map params) {
        SdkCore.reportEvent(context, event, params);
    }

    /** One parameter of an event. */
    public static HashMap<String, String> createParam(String name, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(name, value);
        return params;
    }

    /** The parameters of a failed payment: its reason. */
    public static HashMap<String, String> buildParams(String reason) {
        return createParam("PayFailedReason", reason);
    }
}
