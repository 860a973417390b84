package com.qihoo.gamecenter.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;

import java.lang.ref.WeakReference;
import java.util.Map;

/** The SDK's core state: the host's current Activity, the application Context, the login cookie, stats. */
public class SdkCore {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Context context;

    public static void init(Activity hostActivity) {
        activity = new WeakReference<>(hostActivity);
        context = hostActivity.getApplicationContext();
    }

    public static Activity getActivity() {
        return activity.get();
    }

    public static Context getContext() {
        return context;
    }

    /** The session cookies as one Cookie header value. */
    public static String getCookie() {
        return TextUtils.join("; ", CookieManager2.b());
    }

    public static void reportEvent(Context ctx, String event, Map params) {
        Logger.log("SdkCore", "event " + event + " " + params);
    }
}
