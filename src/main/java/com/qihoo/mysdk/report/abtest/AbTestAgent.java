package com.qihoo.mysdk.report.abtest;

import android.content.Context;
import android.util.DisplayMetrics;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.storage.GlobalConfig;

/**
 * The A/B tests of an app key, as the analytics start (SdkCore.init) starts them: the screen the update query
 * names, the tests updated from GlobalConfig.abTestUrl when due (AbTestManager, whose safe and manual mode
 * checks apply), and the tests the user has joined for the report header (QHStatAgent.qhABTestAPI).
 */
public final class AbTestAgent implements QHStatAgent.ABTestAPI {
    private final String appKey;

    private AbTestAgent(String appKey) {
        this.appKey = appKey;
    }

    public static void start(Context context, String appKey) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        PrefUtil.put(context, appKey, "density", display.density);
        PrefUtil.put(context, appKey, "screenWidth", (long) display.widthPixels);
        PrefUtil.put(context, appKey, "screenHeight", (long) display.heightPixels);
        QHStatAgent.qhABTestAPI = new AbTestAgent(appKey);
        AbTestConfig config = new AbTestConfig();
        config.appKey = appKey;
        new AbTestManager(context, appKey, new AbTestClient()).updateTestNow(GlobalConfig.abTestUrl, config, true);
    }

    /** The joined tests, their ids joined by ","; null before any. */
    @Override
    public String getTestValue(Context context) {
        return PrefUtil.getString(context, appKey, "join_abtest_testList", null);
    }
}
