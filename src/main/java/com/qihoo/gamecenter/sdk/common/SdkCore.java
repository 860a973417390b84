package com.qihoo.gamecenter.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.suspend.manager.LocalService;
import com.qihoo.mysdk.report.abtest.AbTestAgent;
import com.qihoo.crash.NativeCrashModule;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.upload.AppStartManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/** The SDK's core state: the host's current Activity, the application Context, the login cookie, stats. */
public class SdkCore {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Context context;

    public static void init(Activity hostActivity) {
        activity = new WeakReference<>(hostActivity);
        if (context == hostActivity.getApplicationContext()) {
            return; // a later page of the same app: the SDK has started
        }
        context = hostActivity.getApplicationContext();
        // the analytics SDK: its store, the upload timer, the survival report, the native crash upload and the A/B
        // tests (QHConfig's switches apply)
        DataCache.init(context);
        CommonUtil.startReport(context, false);
        AppStartManager.start(context);
        NativeCrashModule.start(context);
        AbTestAgent.start(context, CommonUtil.loadAppKey(context));
        // the float ball over the game's activity
        LocalService.getInstance(context).onCreate(hostActivity);
    }

    public static Activity getActivity() {
        return activity.get();
    }

    public static Context getContext() {
        return context;
    }

    /** The session cookies as one Cookie header value, "" with no session. */
    public static String getCookie() {
        return CookieManager2.getQt();
    }

    /** Keeps a stat event as an "event" record of the stat SDK's store, sent with its other records. */
    public static void reportEvent(Context ctx, String event, Map params) {
        Logger.debug("SdkCore", "event ", event, " ", params);
        Context c = ctx != null ? ctx : context;
        if (c == null || !DataCache.isInitialized()) {
            return;
        }
        try {
            JSONObject record = new JSONObject().put("event", event).put("time", System.currentTimeMillis());
            if (params != null) {
                record.put("params", new JSONObject(params));
            }
            ReportStore.getInstance().appendData(c, CommonUtil.loadAppKey(c), "event", record, QHStatAgent.DataUploadLevel.L5);
        } catch (Throwable t) {
            Logger.error("SdkCore", "reportEvent ", t);
        }
    }
}
