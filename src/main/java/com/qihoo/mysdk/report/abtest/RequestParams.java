/*
 * Builds the parameter maps of an A/B test update query: getCommonParams describes the device, app
 * and screen, and getTestParams carries the ids of the tests already joined.
 */
package com.qihoo.mysdk.report.abtest;

import android.content.Context;
import android.os.Build;

import com.qihoo.sdk.report.storage.CommonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query of an A/B test update: who asks (device, app, screen) and the tests it has joined.
 */
final class RequestParams {

    static Map<String, Object> getCommonParams(Context context, String appKey) {
        // LinkedHashMap keeps insertion order, so the parameters come out in the order they are
        // put here.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("m2", CommonUtil.getDeviceId(context));
        params.put("pkg", context.getPackageName());
        params.put("vn", CommonUtil.getVersionName(context));
        params.put("ch", CommonUtil.getChannel(context));
        params.put("os", "android " + Build.VERSION.RELEASE);
        // Screen values are read from AbTestManager's static fields, not from the PrefUtil values
        // AbTestAgent.start stores.
        params.put("sw", AbTestManager.screenWidth);
        params.put("sh", AbTestManager.screenHeight);
        params.put("density", AbTestManager.density);
        return params;
    }

    static Map<String, Object> getTestParams(Context context, AbTestConfig config, String appKey) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The same stored value AbTestAgent.getTestValue returns: ids joined by ",", or null
        // before any test is joined.
        params.put("testList", PrefUtil.getString(context, appKey, "join_abtest_testList", null));
        return params;
    }
}
