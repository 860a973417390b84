package com.qihoo.gamecenter.sdk.support.systemmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.support.notice.view.NoticeView;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask.UserConfig;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemMessageManagerTest {
    private Application app;
    /**
     * Request log, written on the server's thread and read on the test thread, hence the
     * copy-on-write list; entries keep arrival order so tests can compare whole sequences such as
     * a query followed by a read.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    /**
     * JSON array spliced verbatim into every query answer and read from the server's thread, so it
     * is volatile; the default empty array means no messages.
     */
    private volatile String messages = "[]";
    /**
     * When set, every request that is not a query gets HTTP 500, so read commits fail while
     * queries still succeed.
     */
    private volatile boolean commitFails;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test's application gets a new one.
        ReflectionHelpers.setStaticField(SystemMessageManager.class, "instance", null);
        // Cleared along with the instance so no static state from an earlier test's application
        // carries into this one.
        ReflectionHelpers.setStaticField(SystemMessageManager.class, "prefs", null);
        app = RuntimeEnvironment.getApplication();
        StandInServer.start(); // before the SDK's start: the JVM's TLS trusts the stand-in from its first use
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // Every request the server logs carries this qid as user_id, hence the 2001 in each served
        // entry.
        CookieManager2.saveQid(app, "2001");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "com.example.GameActivity");
        // The only running task has its top activity in this app's package, so any check of the
        // running tasks finds the game in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        UserConfig config = new UserConfig();
        config.setMessageMinInterval(60000);
        config.setMessageMaxInterval(120000);
        // Stored in milliseconds: the next query may not come before 60000 ms and must come by
        // 120000 ms, which the no-messages test checks at 59 and 120 seconds.
        BbsConfig.save(app, config);

        StandInServer.respondWith(request -> {
            // Requests arrive as encrypted forms; EncryptedForm exposes the decrypted parameters,
            // and answer() builds the reply for that request.
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            String uid = form.params.queryParameter("user_id");
            if (request.getPath().equals("/mobile/sysmsg_recent")) {
                served.add("query " + uid);
                // The reply also flags a new service message and a benefit version, which is why
                // the first test expects those broadcasts alongside the system-message one.
                return form.answer("{\"error_code\":0,\"messages\":" + messages
                        + ",\"new_service_message\":true,\"benefit_version\":\"b1\"}");
            }
            // Any path other than the query counts as a read commit; ids arrive joined with a
            // trailing comma, e.g. "read 2001 m1,".
            served.add("read " + uid + " " + form.params.queryParameter("ids"));
            return commitFails ? new MockResponse().setResponseCode(500) : form.answer("{\"error_code\":0}");
        });
    }

    @After
    public void tearDown() {
        // Sends the SDK's destroy notice, so whatever this test's manager registered with the
        // lifecycle manager is told to stop before the next test.
        SdkLifecycleManager.getInstance().notifyDestroy();
    }

    /** The message popups over the game. */
    private List<NoticeView> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<NoticeView> popups = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view instanceof NoticeView) {
                popups.add((NoticeView) view);
            }
        }
        return popups;
    }

    private String shownTitle() {
        List<NoticeView> popups = overlays();
        // The first popup's child 0 holds the title, and null means nothing is shown; the tests
        // click child 2 to close a popup.
        return popups.isEmpty() ? null : ((TextView) popups.get(0).getChildAt(0)).getText().toString();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts whose packagename extra names this app count, so the action_app_on_
            // intents the tests send, which carry no such extra, are left out.
            if (app.getPackageName().equals(intent.getStringExtra("packagename"))) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private static void later(long seconds) {
        // The main looper is paused, so this moves its clock forward and runs the tasks that fall
        // due, letting delays of seconds pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void newMessagesAreBroadcastAndShownOneByOneAndClosedOnesCommittedRead() throws Exception {
        messages = "[{\"id\":\"m1\",\"title\":\"维护公告\",\"content\":\"今晚维护\"},{\"id\":\"m2\",\"title\":\"新活动\",\"content\":\"周末双倍\"},"
                + "{\"id\":\"m3\",\"title\":\"第三条\",\"content\":\"...\"}]";
        SystemMessageManager manager = SystemMessageManager.getInstance(app);
        manager.startQuery();

        assertTrue(MainLooper.await(() -> "维护公告".equals(shownTitle())));
        assertEquals(Collections.singletonList("query 2001"), served);
        List<String> actions = broadcasts();
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList("action_receive_new_system_message",
                "action_receive_new_service_message", "action_receive_new_benefit_message")));
        assertTrue(manager.getHasNewServiceMessage());

        // Child 2 is the popup's close control: closing m1 removes its window at once and commits
        // it as read.
        overlays().get(0).getChildAt(2).performClick();
        assertTrue(MainLooper.await(() -> served.contains("read 2001 m1,")));
        assertTrue(overlays().isEmpty());
        // The next queued message appears only after a pause, and 3 seconds covers it.
        later(3);
        assertTrue(MainLooper.await(() -> "新活动".equals(shownTitle())));

        manager.setListShowing(true); // the message list opened: polling stops and m3 leaves the queue
        overlays().get(0).getChildAt(2).performClick();
        assertTrue(MainLooper.await(() -> served.contains("read 2001 m2,")));
        later(3);
        // A condition that never holds just lets 300 ms of main-thread work run before the check;
        // the same idiom recurs below.
        MainLooper.await(() -> false, 300);
        // No popup for m3, because opening the list took it out of the queue.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void backInFrontTheQueuedMessagesShowOneAtATime() throws Exception {
        messages = "[{\"id\":\"m1\",\"title\":\"维护公告\",\"content\":\"今晚维护\"},{\"id\":\"m2\",\"title\":\"新活动\",\"content\":\"周末双倍\"},"
                + "{\"id\":\"m3\",\"title\":\"第三条\",\"content\":\"...\"}]";
        SystemMessageManager.getInstance(app).startQuery();
        assertTrue(MainLooper.await(() -> "维护公告".equals(shownTitle())));
        app.sendBroadcast(new Intent("action_app_on_background").setPackage(app.getPackageName()));
        assertTrue(MainLooper.await(() -> !"维护公告".equals(shownTitle())));
        // Back in front, the next queued message shows rather than m1 again.
        app.sendBroadcast(new Intent("action_app_on_top").setPackage(app.getPackageName()));
        assertTrue(MainLooper.await(() -> "新活动".equals(shownTitle())));
        app.sendBroadcast(new Intent("action_app_on_top").setPackage(app.getPackageName()));
        MainLooper.await(() -> false, 1500); // the monitor's own checks come each second too
        // A repeated on-top notice must not skip ahead to m3.
        assertEquals("新活动", shownTitle());
    }

    @Test
    public void withNoMessagesNothingShowsAndTheNextQueryComesWithinTheConfiguredInterval() throws Exception {
        SystemMessageManager.getInstance(app).startQuery();
        assertTrue(MainLooper.await(() -> served.size() == 1));
        MainLooper.await(() -> false, 300);
        // An empty answer sends no new-message broadcast and shows no popup.
        assertFalse(broadcasts().contains("action_receive_new_system_message"));
        assertTrue(overlays().isEmpty());

        later(59);
        MainLooper.await(() -> false, 300);
        assertEquals(1, served.size());
        // 59 + 61 = 120 seconds, the configured maximum, so the second query must have come by
        // now.
        later(61);
        assertTrue(MainLooper.await(() -> served.size() == 2));
        assertEquals("query 2001", served.get(1));
    }

    @Test
    public void theGamesForegroundChecksStayWithinTheApp() throws Exception {
        SystemMessageManager.getInstance(app).startQuery();
        assertTrue(MainLooper.await(() -> served.size() == 1));
        // Each action_app_on_ broadcast the SDK sent names this app as its package, so it is
        // delivered only within the app.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("action_app_on_")) {
                assertEquals(app.getPackageName(), intent.getPackage());
            }
        }
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("action_app_on_top")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Test
    public void aFailedReadCommitIsKeptAndSentAgainWithTheNextQuery() throws Exception {
        commitFails = true;
        SystemMessageManager manager = SystemMessageManager.getInstance(app);
        manager.commitReadedMsgIds(Collections.singleton("m9"));
        // m9 counts as read locally even though its commit failed.
        assertTrue(MainLooper.await(() -> manager.isReaded("m9")));
        assertEquals("read 2001 m9,", served.get(0)); // (the HTTP layer tries a failing request three times)
        // The pending id is kept in the manager's preferences under a key that ends in the user's
        // qid, in the same comma-terminated form sent to the server.
        assertEquals("m9,", app.getSharedPreferences("qihoo_sdk_sysmsg_pre", Context.MODE_PRIVATE)
                .getString("readed_message_id_2001", null));

        commitFails = false;
        served.clear();
        manager.startQuery();
        // Once the resent commit succeeds, m9 is no longer marked read and the stored list is
        // emptied.
        assertTrue(MainLooper.await(() -> !manager.isReaded("m9")));
        assertEquals(Arrays.asList("query 2001", "read 2001 m9,"), served);
        assertEquals("", app.getSharedPreferences("qihoo_sdk_sysmsg_pre", Context.MODE_PRIVATE)
                .getString("readed_message_id_2001", null));
    }
}
