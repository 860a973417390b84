package com.qihoo.mysdk.report.abtest;

import android.app.Application;
import android.os.Bundle;

import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest {

    @Test
    public void testsAreFetchedCachedAndTheClientToldWhenTheyChange() throws Exception {
        Application app = ReportTestSupport.reset();
        StandInServer.start();
        // the A/B server puts the user in the test named after the level label it was sent
        StandInServer.respondWith(request -> {
            String level = new JSONObject(request.getRequestUrl().queryParameter("customLabels")).getString("level");
            return new MockResponse().setBody("{\"success\":true,\"data\":{\"testList\":\"t1,t2\","
                    + "\"tests\":[{\"testId\":\"t" + level + "\",\"flag\":\"1\"}]}}");
        });
        AtomicInteger updates = new AtomicInteger();
        AbTestClient client = new AbTestClient();
        client.updateCallback = updates::incrementAndGet;
        AbTestManager manager = new AbTestManager(app, KEY, client);
        Bundle labels = new Bundle();
        labels.putString("level", "9");
        manager.saveCustomLabels(labels);
        AbTestConfig config = new AbTestConfig();
        config.appKey = KEY;

        manager.updateTestNow(GlobalConfig.abTestUrl, config, true);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        RecordedRequest request = StandInServer.takeRequest();
        assertEquals("/abtest/cloud.so", request.getRequestUrl().encodedPath());
        assertEquals(KEY, request.getRequestUrl().queryParameter("appkey"));
        assertEquals(1, updates.get());
        assertEquals("t9", PrefUtil.getString(app, KEY, "join_abtest_testList", null));
        assertEquals("t1,t2", new JSONObject(PrefUtil.getString(app, KEY, "abtest_cachedTests", null)).getString("testList"));

        manager.updateTestNow(GlobalConfig.abTestUrl, config, true);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        assertEquals("not due for 120 minutes", 0, StandInServer.requestCount());

        manager.updateTestNow(GlobalConfig.abTestUrl, config, false);
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
        assertNotNull(StandInServer.takeRequest());
        assertEquals("the same tests: no news", 1, updates.get());
    }
}
