/*
 * Fetches A/B test settings from a server and caches them in per-appKey preferences, telling the
 * listener when the cached tests change. updateTestNow applies its gates on the calling thread:
 * manual mode, safe mode, no network, a suppressed request, and with onlyDue a minimum interval
 * since the last successful update. It then queues a task on the advert executor that builds a GET
 * URL from the app key, common parameters, cached custom labels and test parameters.
 * updateTestHttp runs on that task's thread and parses the reply. buildAndCacheTests stores the
 * raw test data and a joined test list used as the baseline next time. The static context and
 * screen metrics are shared by every instance, and the constructor must run before any other call
 * because it sets the context.
 */
package com.qihoo.mysdk.report.abtest;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.sdk.report.BaseTask;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.storage.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

final class AbTestManager {

    final AbTestClient listener;

    volatile boolean updateEnabled = true;


    String appKey;

    List pendingRequests = new ArrayList();

    AbTestManager(Context context, String appKey, AbTestClient listener) {
        appContext = context.getApplicationContext();
        this.listener = listener;
        this.appKey = appKey;
    }

    private static boolean isSame(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Static, so each new instance replaces it with its own application context, and every
     * instance then reads and writes preferences through the latest one.
     */
    static Context appContext;

    /**
     * Zero means the screen metrics have not been loaded yet; loadScreenInfo uses this as its only
     * test.
     */
    static float density;

    public static int screenHeight;

    static int screenWidth;

    /**
     * Synchronized so two queued tasks cannot reload the three static fields at once. Only density
     * is checked, so if the stored density is 0 the values are read again on every call.
     */
    final synchronized void loadScreenInfo() {
        if (density == 0.0f) {
            density = PrefUtil.getPreferences(appContext, appKey).getFloat("density", 0.0f);
            screenWidth = (int) PrefUtil.getLong(appContext, appKey, "screenWidth", 0L);
            screenHeight = (int) PrefUtil.getLong(appContext, appKey, "screenHeight", 0L);
        }
    }

    /**
     * Example: with the default interval of 120 the limit is 120 × 60 × 1000 = 7,200,000 ms, so an
     * update stored one hour ago (3,600,000 ms) is skipped. With no stored update the time falls
     * back to 0, so timeSpan is the whole epoch time and the update is due.
     */
    final boolean isUpdateDue() {
        long timeSpan = System.currentTimeMillis() - PrefUtil.getLong(appContext, appKey, "lastTestUpdate", 0L);
        // interval is stored in minutes
        long timerInterval = PrefUtil.getLong(appContext, appKey, "timerInterval", 120L);
        if (timeSpan < (timerInterval * 60L) * 1000L) {
            LogUtil.logFormat(null, "skip update,timeSpan:%d", timeSpan);
            return false;
        }
        return true;
    }

    /**
     * Each call replaces the whole cached label set with the bundle's entries. A JSON failure is
     * rethrown unchecked through SneakyThrows instead of being caught here.
     */
    @SneakyThrows
    public final void saveCustomLabels(Bundle bundle) {

        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            jsonObject.put(key, bundle.get(key));
        }
        PrefUtil.put(appContext, appKey, "cachedCustomLabels", jsonObject.toString());

    }

    /**
     * The gates run in a fixed order, and the dc_updateTestCall counter is bumped only after the
     * first four pass, before the due check. So with onlyDue set, skipped-but-counted calls are
     * possible.
     */
    final void updateTestNow(final String url, final AbTestConfig request, final boolean onlyDue) {

        if (QHConfig.isManualMode(appContext)) {
            LogUtil.log("updateTestNow now is manualMode");
            return;
        }

        if (QHConfig.isSafeModel(appContext)) {
            LogUtil.log("updateTestNow now is safeMode");
            return;
        }

        if (!CommonUtil.checkNetworkAvailable(appContext)) {
            return;
        }

        if (request.suppressUpdate) {
            return;
        }

        StatCounter.count(appContext, appKey, "dc_updateTestCall");

        if (onlyDue) {
            if (!isUpdateDue()) {
                return;
            }
        }

        AdvEventUploader.getExecutor(appContext)
                .execute(new BaseTask(true) {
                    @Override
                    public final void runTask() {
                        try {
                            // Due-ness is checked again inside the task because an earlier queued
                            // task may have stored a newer lastTestUpdate by the time this one
                            // runs.
                            if (onlyDue) {
                                if (!isUpdateDue()) {
                                    return;
                                }
                            }

                            // The URL takes the form url?appkey=X&k1=v1&...; only values are
                            // URL-encoded, keys are appended as they are, and parameters with null
                            // values are left out.
                            StringBuilder sb = new StringBuilder();
                            sb.append(url);
                            sb.append("?appkey=");
                            sb.append(URLEncoder.encode(appKey, "UTF-8"));
                            sb.append("&");

                            loadScreenInfo();

                            Map<String, Object> params = RequestParams.getCommonParams(appContext, appKey);

                            for (String key : params.keySet()) {
                                if (params.get(key) != null) {
                                    sb.append(key);
                                    sb.append("=");
                                    sb.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
                                    sb.append("&");
                                }
                            }

                            String cachedCustomLabels = PrefUtil.getString(appContext, appKey, "cachedCustomLabels", null);
                            // A missing or empty cache omits the customLabels parameter. Malformed
                            // stored JSON throws here, which abandons the whole update in the
                            // catch below.
                            JSONObject customLabels = TextUtils.isEmpty(cachedCustomLabels) ? null : new JSONObject(cachedCustomLabels);
                            if (customLabels != null) {
                                sb.append("customLabels");
                                sb.append("=");
                                sb.append(URLEncoder.encode(customLabels.toString(), "UTF-8"));
                                sb.append("&");
                            }

                            Map<String, Object> testParams = RequestParams.getTestParams(appContext, request, appKey);

                            for (String key : testParams.keySet()) {

                                if (testParams.get(key) != null) {
                                    sb.append(key);
                                    sb.append("=");
                                    sb.append(URLEncoder.encode(testParams.get(key).toString(), "UTF-8"));
                                    sb.append("&");
                                }
                            }

                            // Every segment, including appkey, ends with '&', so there is always
                            // exactly one trailing '&' to strip.
                            String fullUrl = sb.toString();
                            // remove last &
                            fullUrl = fullUrl.substring(0, fullUrl.length() - 1);

                            updateTestHttp(fullUrl, request);
                        } catch (Throwable e) {
                            LogUtil.error("updateTestNow", e);
                        }
                    }
                });
    }

    /**
     * Runs on the executor thread. On any connection or read failure, content stays empty and the
     * method returns after the finally block, so nothing is cached.
     */
    final void updateTestHttp(String url, AbTestConfig request) {
        long startTime = 0;
        try {
            LogUtil.log("start test update:" + url);
            startTime = System.currentTimeMillis();

            HttpURLConnection conn = null;
            String content = "";
            try {
                conn = CommonUtil.openConnection(url, "GET", null, "UTF-8");

                if (!request.suppressUpdate) {
                    StatCounter.count(appContext, appKey, "dc_updateTestHttpReq");
                }

                content = CommonUtil.readStream(conn.getInputStream(), "UTF-8");
            } catch (Throwable e) {
                LogUtil.error("updateTestHttp", e);
            } finally {
                LogUtil.logFormat(null, "req url:%s succeed.content:%s 用时%d 毫秒", url, content, System.currentTimeMillis() - startTime);
                // The elapsed request time in ms is stored under "lnt" whether the request
                // succeeded or failed.
                PrefUtil.put(appContext, appKey, "lnt", System.currentTimeMillis() - startTime);
            }

            if (TextUtils.isEmpty(content)) {
                return;
            }

            JSONObject json = new JSONObject(content);
            if (json.optBoolean("success")) {

                if (!request.suppressUpdate) {
                    // lastTestUpdate is written before the data check below, so a successful reply
                    // without data still resets the interval used by isUpdateDue.
                    PrefUtil.put(appContext, appKey, "lastTestUpdate", System.currentTimeMillis());
                    StatCounter.count(appContext, appKey, "dc_updateTestHttpResp");
                }

                // Read before buildAndCacheTests overwrites the same key; the order is what lets
                // the old and new cache be compared.
                String currentTests = PrefUtil.getString(appContext, appKey, "abtest_cachedTests", null);

                JSONObject respData = json.optJSONObject("data");
                if (respData == null) {
                    return;
                }

                String testsAfterUpdate = buildAndCacheTests(respData);

                // A null result means caching failed, and no callback is made. The completion flag
                // is stored under the request's own appKey rather than this manager's.
                if (testsAfterUpdate != null && !isSame(currentTests, testsAfterUpdate)) {
                    PrefUtil.put(appContext, request.appKey, "KEY_ABTEST_UPDATE_IS_COMPLETED", false);
                    if (listener.updateCallback != null) {
                        listener.updateCallback.onTestsUpdated();
                        LogUtil.log("test updated.");
                    }
                }
            } else {
                if (json.has("errorMsg")) {
                    String errMsg = json.optString("errorMsg");
                    LogUtil.log(errMsg);
                }
            }
        } catch (Throwable e) {
            LogUtil.error("updateTestHttp", e);
        }
    }

    /**
     * Builds a joined test list from three sources: items of the new list whose testId is "0", the
     * non-"0" items of TestList.diff(new, previously joined), and tests in the "tests" array whose
     * flag is "1" and that are not yet present. It returns the JSON string cached as the raw
     * tests, or null on any failure.
     */
    private String buildAndCacheTests(JSONObject respData) {

        try {
            // A missing testList becomes "", and a missing tests array stays null and is left out
            // of the cached JSON.
            String newUpdateList = respData.optString("testList", "");
            JSONArray respTests = respData.optJSONArray("tests");

            String oldJoinedText = PrefUtil.getString(appContext, appKey, "join_abtest_testList", "");

            TestList newTestList = new TestList(newUpdateList);
            TestList oldJoinedTests = new TestList(oldJoinedText);

            TestList.Builder newTestBuilder = newTestList.newBuilder();

            for (TestList.Item item : newTestList.items) {
                if (item.testId.equals("0")) {
                    newTestBuilder.items.add(item);
                }
            }

            TestList relative = TestList.diff(newTestList, oldJoinedTests);

            for (TestList.Item item : relative.items) {
                if (!item.testId.equals("0")) {
                    newTestBuilder.addTest(item.testId);
                }
            }

            if (respTests != null && respTests.length() > 0) {
                for (int i = 0; i < respTests.length(); i++) {
                    JSONObject testObj = respTests.getJSONObject(i);
                    // A missing flag is read as "0", so only tests explicitly flagged "1" are
                    // added.
                    if (testObj.optString("flag", "0").equals("1")) {
                        String testId = testObj.optString("testId");

                        boolean containsTest = false;
                        // A linear scan of the builder's items prevents adding a testId that one
                        // of the earlier steps already added.
                        Iterator it = newTestBuilder.items.iterator();
                        while (it.hasNext()) {
                            if (((TestList.Item) it.next()).testId.equals(testId)) {
                                containsTest = true;
                                break;
                            }
                        }

                        if (!containsTest) {
                            newTestBuilder.addTest(testId);
                        }
                    }
                }
            }

            JSONObject result = new JSONObject();
            result.put("testList", newUpdateList);
            if (respTests != null) {
                result.put("tests", respTests);
            }

            String joinedTestList = newTestBuilder.toString();

            String cache = result.toString();
            PrefUtil.put(appContext, appKey, "abtest_cachedTests", cache);
            // Becomes oldJoinedText on the next call, so each diff is taken against the list
            // joined by the previous successful update.
            PrefUtil.put(appContext, appKey, "join_abtest_testList", joinedTestList);

            return cache;
        } catch (Throwable e) {
            LogUtil.error("saveToCache", e);
        }
        return null;
    }

}
