/*
 * Tests that an executor wrapped by WatcherHandlerManager reports each task running past 30000 ms
 * once. Two tasks on a two-thread pool block on a latch. TIME_TICK broadcasts with 31 s of
 * main-looper time between them trigger the checks. Each report is posted to /pstat/plog.php as
 * p=msdk&content= with compressed Base64 JSON, carrying the limit, the elapsed time, the task's
 * name and stack, and the package.
 */
package com.qihoo.sdk.report.watcher;

import android.app.Application;
import android.content.Intent;

import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WatcherHandlerManagerTest {

    /**
     * The task counts down started so the test knows it is running, then blocks for up to 20 s.
     * That leaves CountDownLatch.await on its stack, which the report's tickStack is checked for.
     */
    private static void stuck(CountDownLatch started, CountDownLatch release) {
        started.countDown();
        try {
            release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void eachTaskRunningPastTheLimitIsReportedOnce() throws Exception {
        Application app = ReportTestSupport.reset();
        StandInServer.start();
        // Two answers are queued, one for each expected report.
        StandInServer.enqueue(new MockResponse().setBody("ok"));
        StandInServer.enqueue(new MockResponse().setBody("ok"));
        WatcherHandlerManager.getInstance(app);
        // The pool has two threads so that both tasks run at once; with one thread the second task
        // would stay queued and never be timed.
        ExecutorService es = WatcherHandlerManager.wrapExecutor(Executors.newFixedThreadPool(2));
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        es.submit(() -> stuck(started, release)); // two different tasks given through submit(), as UploadTimer does
        es.submit(() -> stuck(started, release));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        try {
            // The first tick sees both tasks running; the 31 s idle pushes the clock past the
            // 30000 ms limit before the second tick.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
            // The third tick finds the same tasks still over the limit, so it checks that no
            // repeat report is sent.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();

            Set<String> tasks = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                RecordedRequest request = StandInServer.takeRequest();
                String body = request.getBody().readUtf8();
                assertEquals("/pstat/plog.php", request.getPath());
                assertTrue(body.startsWith("p=msdk&content="));
                // substring(15) drops "p=msdk&content=": 7 characters for "p=msdk&" plus 8 for
                // "content=".
                JSONObject report = new JSONObject(CommonUtil.decompressFromBase64(body.substring(15).getBytes()));
                assertEquals(30000, report.getLong("maxTime"));
                assertTrue(report.getLong("tickTime") > 30000);
                String info = report.getString("info");
                assertTrue(info, info.contains("WatcherHandlerManagerTest"));
                // The part of info before " on " names the task; two distinct names prove both
                // tasks were reported.
                tasks.add(info.substring(0, info.indexOf(" on ")));
                assertTrue(report.getString("tickStack"), report.getString("tickStack").contains("CountDownLatch.await"));
                assertEquals(app.getPackageName(), report.getString("packageName"));
            }
            assertEquals("each task by its own name", 2, tasks.size());
            // The 300 ms gives any late repeat report time to arrive before the count is checked.
            Thread.sleep(300);
            assertEquals("once per task", 0, StandInServer.requestCount());
        } finally {
            // Releases the blocked threads and stops the pool. Otherwise
            // StandInServer.awaitEarlierWork would see these com.qihoo frames still running and
            // delay the next test's start by up to 15 s.
            release.countDown();
            es.shutdown();
        }
    }
}
