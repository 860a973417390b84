package com.qihoo.sdk.report.upload;

import android.app.Application;
import android.net.ConnectivityManager;

import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static com.qihoo.sdk.report.ReportTestSupport.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ReportTestSupport.reset();
        // StandInServer.start clears the answers and requests left by earlier tests, so each
        // enqueue has to come after it.
        StandInServer.start();
    }

    @After
    public void tearDown() {
        ReportTestSupport.uninstallCrashHandler();
    }

    @Test
    public void postFallsBackToTheUpdateUrlAfterAFailure() throws Exception {
        HttpPoster poster = new HttpPoster();
        // The 500 makes this post fail, but the request still reaches the server and is recorded
        // on the plog path.
        StandInServer.enqueue(new MockResponse().setResponseCode(500));
        PostResult failed = poster.post(app, "p=x&content=y");
        assertFalse(failed.success);
        assertEquals("/pstat/plog.php", StandInServer.takeRequest().getPath());
        // The flag is static, so it carries over into the next post and into later tests.
        assertTrue(EventFlusher.useUpdateUrl);

        StandInServer.enqueue(new MockResponse().setBody("ok"));
        PostResult sent = poster.post(app, "p=x&content=y");
        assertTrue(sent.success);
        assertEquals("200", sent.message);
        RecordedRequest request = StandInServer.takeRequest();
        assertTrue(request.getPath(), request.getPath().startsWith("/update/update.php"));
        // The form body is posted unchanged; only the URL switches.
        assertEquals("p=x&content=y", request.getBody().readUtf8());
        assertFalse("back to the plog URL", EventFlusher.useUpdateUrl);
    }

    private void switchNetwork(int type) throws Exception {
        ReportTestSupport.switchNetwork(app, type);
        // Waits on the Future of an empty task submitted to AppStartManager's own executor, so the
        // work queued by the network change is reached before the test reads requests.
        ExecutorService es = ReflectionHelpers.getStaticField(AppStartManager.class, "sEs");
        es.submit(() -> { }).get();
    }

    @Test
    public void survivalReportIsSentOnceADayAndCachedWhenSendingFails() throws Exception {
        // The 503 makes the start's first upload fail, which is what causes the report to be
        // cached.
        StandInServer.enqueue(new MockResponse().setResponseCode(503));
        AppStartManager.start(app);
        JSONObject first = content(StandInServer.takeRequest());
        assertEquals(1, first.getInt("type"));
        assertEquals(KEY, first.getJSONObject("header").getString("k"));
        ExecutorService es = ReflectionHelpers.getStaticField(AppStartManager.class, "sEs");
        es.submit(() -> { }).get();
        // The reports are merged before readReport, so the cached copy can be read back and
        // decoded.
        ReportStore.getInstance().mergeReports();
        JSONObject cached = new JSONObject(ReportTestSupport.decode(ReportStore.getInstance().readReport(app)));
        assertEquals("kept for the next upload", 1, cached.getInt("type"));

        StandInServer.enqueue(new MockResponse().setBody("ok"));
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        RecordedRequest retry = StandInServer.takeRequest();
        // The earlier failure switched uploads to the update URL, so the retry goes there.
        assertTrue("after the failure: update URL", retry.getPath().startsWith("/update/update.php"));
        assertEquals(1, content(retry).getInt("type"));

        // Going to mobile and back to Wi-Fi is a further change after a successful send; 0 untaken
        // requests shows it sent nothing.
        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("sent today: nothing more", 0, StandInServer.requestCount());
    }
}
