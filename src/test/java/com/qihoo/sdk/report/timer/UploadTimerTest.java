/*
 * startReport must post a record saved in the store to /pstat/plog.php. The content of the post
 * must decode to that record, and the store must then empty. flushEvents must stop the
 * UploadTimer, which the test checks through its private stopped and timerExecutor fields.
 * tearDown removes the crash handler that the report start installs.
 */
package com.qihoo.sdk.report.timer;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledExecutorService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static com.qihoo.testsupport.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadTimerTest {

    @After
    public void tearDown() {
        ReportTestSupport.uninstallCrashHandler();
    }

    @Test
    public void eachTickSendsWhatTheStoreHoldsUntilStopped() throws Exception {
        Application app = ReportTestSupport.reset();
        StandInServer.start();
        // DataCache is initialized before the record is saved.
        DataCache.init(app);
        ReportStore.getInstance().saveReport(app, KEY, "session", "s1", new JSONObject("{\"e\":7}"), DataUploadLevel.L5);
        StandInServer.enqueue(new MockResponse().setBody("ok"));

        CommonUtil.startReport(app, false);
        RecordedRequest request = StandInServer.takeRequest();
        String body = request.getBody().readUtf8();
        assertEquals("/pstat/plog.php", request.getPath());
        // The 9 skips "&content=", leaving the gzip plus Base64 text that decodes to the saved
        // JSON.
        String json = CommonUtil.decompressFromBase64(body.substring(body.indexOf("&content=") + 9).getBytes());
        assertEquals(7, new JSONObject(json).getJSONObject("session").getJSONArray("s1").getJSONObject(0).getInt("e"));
        // The sent line leaves the store off the test thread, so await polls until nothing is left
        // to send.
        assertTrue("sent lines leave the store", await(() -> ReportStore.getInstance().isNothingToSend(app)));

        CommonUtil.flushEvents(app);
        UploadTimer timer = UploadTimer.getInstance(app);
        assertTrue(ReflectionHelpers.<Boolean>getField(timer, "stopped"));
        // After flushEvents the timer is marked stopped and its executor has been shut down.
        assertTrue(ReflectionHelpers.<ScheduledExecutorService>getField(timer, "timerExecutor").isShutdown());
    }
}
