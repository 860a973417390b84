/*
 * Starts AppStartManager against a local server that fails plog posts with 503 and answers update
 * requests with 200, then follows the survival report of type 1. The report is first posted to
 * /pstat/plog.php, then kept in ReportStorage, then sent to the update URL when the network
 * switches to Wi-Fi, and not again that day. Upload work is awaited on the private static
 * executor, read by reflection. The crash handler is uninstalled after each test.
 */
package com.qihoo.crash.upload;

import android.app.Application;
import android.net.ConnectivityManager;

import com.qihoo.cache.json.ReportStorage;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.After;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartManagerTest {
    private Application app;

    @After
    public void tearDown() {
        ReportTestSupport.uninstallCrashHandler();
    }

    private void waitForUpload() throws Exception {
        // Waiting on an empty task on the private static "executor" field is how the test waits
        // for the upload work.
        ExecutorService executor = ReflectionHelpers.getStaticField(AppStartManager.class, "executor");
        executor.submit(() -> { }).get();
    }

    private void switchNetwork(int type) throws Exception {
        ReportTestSupport.switchNetwork(app, type);
        // Each network switch can start an upload, so the test waits for it before checking
        // requests.
        waitForUpload();
    }

    @Test
    public void survivalReportIsCachedWhenThePostFailsAndSentOnceADay() throws Exception {
        app = ReportTestSupport.reset();
        StandInServer.start();
        // the plog server is down, the update server answers
        StandInServer.respondWith(request -> new MockResponse().setResponseCode(
                request.getPath().startsWith("/update/update.php") ? 200 : 503));
        AppStartManager.start(app);
        waitForUpload();
        RecordedRequest first = StandInServer.takeRequest();
        assertEquals("/pstat/plog.php", first.getPath());
        assertEquals(1, content(first).getInt("type"));
        ReportStorage.init(app);
        // merge makes the report kept after the failed post readable through getReportData.
        ReportStorage.getInstance().merge();
        JSONObject cached = new JSONObject(ReportTestSupport.decode(ReportStorage.getInstance().getReportData(app)));
        assertEquals("kept for the next upload", 1, cached.getInt("type"));

        switchNetwork(ConnectivityManager.TYPE_WIFI);
        RecordedRequest retry = StandInServer.takeRequest();
        assertTrue("after the failure: update URL", retry.getPath().startsWith("/update/update.php"));
        assertEquals(KEY, content(retry).getJSONObject("header").getString("k"));

        // Switching away and back to Wi-Fi again must send nothing more, since the report already
        // went out today.
        switchNetwork(ConnectivityManager.TYPE_MOBILE);
        switchNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("sent today: nothing more", 0, StandInServer.requestCount());
    }
}
