/*
 * Checks the A/B test client against an A/B server that answers only /abtest/cloud.so and records
 * each URL it is asked. The joined test id it returns depends on the request: "t" plus the level
 * label, or "w" plus the screen width when no labels are sent. The first test starts the SDK and
 * checks the screen parameters and the report header. The second drives an AbTestManager directly
 * through a first fetch, a call that is not due and a forced refetch, and counts the client's
 * update callbacks. Each check first waits on an empty task on AdvEventUploader's executor, so
 * work queued before it has finished.
 */
package com.qihoo.mysdk.report.abtest;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.HeaderManager;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest {

    /**
     * Copy-on-write because the server thread adds URLs while the test reads them.
     */
    private final List<HttpUrl> asked = new CopyOnWriteArrayList<>();

    /**
     * The A/B server: the user is put in the test named after the level label it was sent, or with none, after
     * the screen width. The float ball's servers, which the start calls too, have nothing.
     */
    private Application start() throws Exception {
        Application app = ReportTestSupport.reset();
        StandInServer.start();
        StandInServer.respondToTheStartWith(request -> {
            HttpUrl url = request.getRequestUrl();
            if (!url.encodedPath().equals("/abtest/cloud.so")) {
                return new MockResponse().setResponseCode(404);
            }
            asked.add(url);
            String labels = url.queryParameter("customLabels");
            // For example, customLabels {"level":"9"} gives "t9", and with no labels sw=320 gives
            // "w320".
            String test = labels != null ? "t" + new JSONObject(labels).getString("level") : "w" + url.queryParameter("sw");
            // The testList "t1,t2" never changes, while the joined test id does; the second test
            // checks that the cache keeps this list.
            return new MockResponse().setBody("{\"success\":true,\"data\":{\"testList\":\"t1,t2\","
                    + "\"tests\":[{\"testId\":\"" + test + "\",\"flag\":\"1\"}]}}");
        });
        return app;
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void theAnalyticsStartSendsTheScreenAndTheReportHeaderNamesTheTestsJoined() throws Exception {
        Application app = start();
        SdkCore.init(Robolectric.buildActivity(Activity.class).setup().get());
        // An empty task on the same executor; waiting on it lets the A/B request queued by the
        // start finish first.
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        HttpUrl query = asked.get(0);
        assertEquals(KEY, query.queryParameter("appkey"));
        assertEquals(String.valueOf(display.widthPixels), query.queryParameter("sw"));
        assertEquals(String.valueOf(display.heightPixels), query.queryParameter("sh"));
        assertEquals(String.valueOf(display.density), query.queryParameter("density"));
        // No custom labels were saved, so the header names the width-based test.
        assertEquals("w" + display.widthPixels, HeaderManager.getHeader(app, KEY).getString("test"));
    }

    @Test
    public void testsAreFetchedCachedAndTheClientToldWhenTheyChange() throws Exception {
        Application app = start();
        AtomicInteger updates = new AtomicInteger();
        AbTestClient client = new AbTestClient();
        client.updateCallback = updates::incrementAndGet;
        AbTestManager manager = new AbTestManager(app, KEY, client);
        Bundle labels = new Bundle();
        labels.putString("level", "9");
        // The labels are saved before the fetch, so the request carries them and the joined test
        // becomes "t9".
        manager.saveCustomLabels(labels);
        AbTestConfig config = new AbTestConfig();
        config.appKey = KEY;

        // The first call with true fetches. A second call with true right after sends nothing, and
        // a call with false is sent anyway.
        manager.updateTestNow(GlobalConfig.abTestUrl, config, true);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        assertEquals(1, asked.size());
        assertEquals(1, updates.get());
        assertEquals("t9", PrefUtil.getString(app, KEY, "join_abtest_testList", null));
        assertEquals("t1,t2", new JSONObject(PrefUtil.getString(app, KEY, "abtest_cachedTests", null)).getString("testList"));

        manager.updateTestNow(GlobalConfig.abTestUrl, config, true);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        assertEquals("not due for 120 minutes", 1, asked.size());

        manager.updateTestNow(GlobalConfig.abTestUrl, config, false);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        assertEquals(2, asked.size());
        // The refetch returns the same tests, so the update callback is not called a second time.
        assertEquals("the same tests: no news", 1, updates.get());
    }
}
