/*
 * Starts the SDK under Robolectric and checks the float ball it brings up. floatServer answers the
 * icon, menu and image requests, and startFloatBall starts the SDK and waits until the ball's
 * window shows its menu. The tests then click views, send broadcasts and read the window back from
 * the activity's window manager. setUp resets reporting, the session, the lifecycle and a static
 * flag of SuspendManager so that each test starts with no ball, and tearDown releases the
 * LocalService. The images list is shared: the request handler writes it and the test thread polls
 * it while waiting.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.suspend.util.SuspendStatistics;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The float ball the SDK's start starts: the icon and menu servers, the window, the broadcasts it takes. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {
    private Application app;
    private Activity activity;
    private String pkg;
    /**
     * Synchronized because floatServer adds to it on the server's side while the test reads its
     * size and contents.
     */
    private final List<String> images = Collections.synchronizedList(new ArrayList<String>());

    /** The stand-in float servers: the game's icon and menu (none when serveMenu is false), its icon image. */
    private MockResponse floatServer(RecordedRequest request, boolean serveMenu) throws Exception {
        String path = request.getPath();
        // The body is read as a form: the leading "?" lets Uri parse it as a query. The pname
        // value names the icon file, so package p gets /img/p.png.
        String game = Uri.parse("?" + request.getBody().readUtf8()).getQueryParameter("pname");
        // Image requests are recorded before any JSON is built. Each icon load adds one path,
        // which is what the message test counts.
        if (path.startsWith("/img/")) {
            images.add(path);
            return new MockResponse().setBody(new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        }
        JSONObject data;
        if ("/api/float/icon".equals(path)) {
            data = new JSONObject().put("icon_url", "https://mgame.gamecenter.example/img/" + game + ".png");
        } else if ("/api/float/menu".equals(path) && serveMenu) {
            // Three items are served, but the third has enabled 0. The tests expect only the first
            // two titles, so a disabled item is left out of the menu.
            data = new JSONObject().put("show", 1).put("icon_url", "https://mgame.gamecenter.example/img/menu.png")
                    .put("items", new JSONArray()
                            .put(new JSONObject().put("tag", "float_wallet").put("title", "钱包").put("function_code", 1030))
                            .put(new JSONObject().put("tag", "float_personal").put("title", "我的").put("function_code", 2081))
                            .put(new JSONObject().put("tag", "float_off").put("title", "下线").put("enabled", 0)));
        } else {
            return new MockResponse().setResponseCode(404);
        }
        // Every JSON answer uses the same envelope: errno 0 with the payload under data.
        return new MockResponse().setBody(new JSONObject().put("errno", 0).put("data", data).toString());
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = ReportTestSupport.reset();
        // The ball's window is added through this activity's window manager, which floatWindow
        // searches.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pkg = app.getPackageName();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        CookieManager2.clearSession(app);
        SdkLifecycleManager.getInstance().notifyDestroy(); // a ball an earlier test's start left goes
        ReflectionHelpers.setStaticField(SuspendManager.class, "showScheduled", false); // a new app each test: nothing resets it
    }

    @After
    public void tearDown() {
        // release takes the ball's window away, as the first test checks, so the next test's
        // floatWindow does not find a leftover window.
        LocalService.getInstance(app).release();
    }

    /** The float ball's window: the ball (its icon and red dot) and its menu of entries. */
    private LinearLayout floatWindow() {
        // Takes the first added view that is a LinearLayout whose child 0 is a FrameLayout (the
        // ball); child 1 is the menu. Returns null when no ball is shown, so ball and entryDots
        // need a shown window.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof LinearLayout && ((LinearLayout) view).getChildAt(0) instanceof FrameLayout) {
                return (LinearLayout) view;
            }
        }
        return null;
    }

    private View ball(int child) {
        // As the tests use it, child 0 of the ball's FrameLayout is the clickable icon and child 1
        // is its red dot.
        return ((FrameLayout) floatWindow().getChildAt(0)).getChildAt(child);
    }

    /** Whether each entry shows its red dot. */
    private List<Boolean> entryDots() {
        List<Boolean> dots = new ArrayList<>();
        LinearLayout menu = (LinearLayout) floatWindow().getChildAt(1);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Index 2 of getCompoundDrawables is the right-hand drawable; an entry's red dot is
            // drawn there, so null means no dot.
            dots.add(((TextView) menu.getChildAt(i)).getCompoundDrawables()[2] != null);
        }
        return dots;
    }

    private List<String> entries() {
        List<String> texts = new ArrayList<>();
        LinearLayout window = floatWindow();
        // A missing window gives an empty list, which is how the tests check that the ball is
        // hidden.
        LinearLayout menu = window == null ? null : (LinearLayout) window.getChildAt(1);
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            texts.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Runs the main looper, its clock going on a second at a time, until the condition holds. */
    private static boolean later(Callable<Boolean> condition) throws Exception {
        // Each check first moves the main looper's clock on one second and runs what is due, so
        // delayed posts such as the menu's 3 s delay fire while waiting.
        return MainLooper.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.call();
        });
    }

    private void startFloatBall(boolean serveMenu) throws Exception {
        // The same handler serves requests made during the start and after it, so the first load
        // and later reloads get identical answers.
        StandInServer.respondWith(request -> floatServer(request, serveMenu));
        StandInServer.respondToTheStartWith(request -> floatServer(request, serveMenu));
        SdkCore.init(activity);
        // The shown flag is set before the menu appears: right after it is set the entries are
        // still empty, and they come only once the clock moves on.
        assertTrue(MainLooper.await(() -> SuspendManager.getInstance().isFloatShownFlag()));
        assertTrue("shown 3 s after the menu came", entries().isEmpty());
        assertTrue(later(() -> !entries().isEmpty()));
    }

    private void broadcast(String action, String packageName) {
        // The receivers look at the packagename extra. The message test shows that a broadcast
        // with null there is ignored.
        app.sendBroadcast(new Intent(action).putExtra("packagename", packageName));
        // Runs the registered receivers, which are delivered through the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void floatBallShowsTheServersMenuAgainAfterLoginAndGoesAwayOnRelease() throws Exception {
        startFloatBall(true);
        assertEquals(Arrays.asList("钱包", "我的"), entries());
        // The icon image is fetched from the URL the icon answer gave, named after this app's
        // package.
        assertTrue(MainLooper.await(() -> images.contains("/img/" + pkg + ".png")));

        ball(0).performClick(); // the icon opens the menu
        // Entry 1 is the second served item, so its click should open function code 2081.
        View mine = ((LinearLayout) floatWindow().getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, floatWindow().getChildAt(1).getVisibility());
        mine.performClick();
        // The menu item launches ContainerActivity and carries its function_code from the server's
        // item.
        Intent personal = shadowOf(app).getNextStartedActivity();
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", personal.getComponent().getClassName());
        assertEquals(2081, personal.getIntExtra("function_code", 0));

        // After hideFloat, only the login broadcast with a token can bring the ball back, and it
        // comes with the same served menu.
        SuspendManager.getInstance().hideFloat();
        assertTrue(entries().isEmpty());
        CookieManager2.setAccessToken("tok-1");
        app.sendBroadcast(new Intent("action_login_finish").putExtra("packagename", pkg).putExtra("login_success", true));
        // later is needed because the menu shows again only after the delay that the clock steps
        // cover.
        assertTrue(later(() -> entries().equals(Arrays.asList("钱包", "我的"))));

        LocalService.getInstance(app).release();
        assertTrue(entries().isEmpty());
    }

    @Test
    public void noServerMenuShowsTheLocalEntries() throws Exception {
        startFloatBall(false);
        // These are the three local entries shown when the menu request gets 404.
        assertEquals(Arrays.asList("加速", "福利", "活动"), entries());
    }

    @Test
    public void messageBroadcastsSetTheUsersRedDotsAndRefreshTheIcon() throws Exception {
        // The qid is saved before the start, so the red-dot flags below are kept for user 1001.
        CookieManager2.saveQid(app, "1001");
        startFloatBall(true);
        LocalService service = LocalService.getInstance(app);
        // Exactly one image load comes from the start; the three broadcasts that are taken add one
        // each.
        assertTrue(MainLooper.await(() -> images.size() == 1));

        broadcast("action_receive_new_service_message", pkg);
        broadcast("action_receive_new_system_message", pkg);
        broadcast("action_receive_new_paysale_message", pkg);
        broadcast("action_receive_new_mygift_message", null); // no package: not taken
        // One flag per broadcast that was taken. The gift flag stays false because its broadcast
        // named no package.
        assertTrue(service.isServiceEnabled() && service.isFloatMsgEnabled() && service.isWalletEnabled());
        assertFalse(service.isGiftEnabled());
        assertEquals(View.VISIBLE, ball(1).getVisibility());
        assertEquals("the wallet's pay sales", Arrays.asList(true, false), entryDots());
        // each new message loads the float icon again from its own URL
        assertTrue(MainLooper.await(() -> images.size() == 4));
        // 1 load at the start plus 3 taken broadcasts gives 4, all of the same package icon path.
        assertEquals(Collections.nCopies(4, "/img/" + pkg + ".png"), images);

        // Clearing the pay-sale flag removes the wallet entry's dot, leaving no entry dots.
        broadcast("action_no_new_paysale_message", pkg);
        assertEquals(Arrays.asList(false, false), entryDots());
        broadcast("action_no_new_service_message", pkg);
        assertFalse(service.isServiceEnabled());
        // The ball's dot stays while either the service or the system flag is set, and goes only
        // when both are cleared.
        assertEquals("the system messages are still new", View.VISIBLE, ball(1).getVisibility());
        broadcast("action_no_new_system_message", pkg);
        assertEquals(View.GONE, ball(1).getVisibility());
        // The new system flag is set for 1001. After switching to 1002 the flags read are that
        // user's, which are still unset.
        broadcast("action_receive_new_system_message", pkg);
        CookieManager2.saveQid(app, "1002"); // another user has his own dots
        assertFalse(service.isFloatMsgEnabled());
    }

    @Test
    public void floatStatisticsOfThisGameGoToTheStatSdk() throws Exception {
        startFloatBall(true);
        ball(0).performClick(); // menu shown: onIconEvent 5 and 1
        // This stat broadcast names another package, so it must not reach the report (checked
        // below).
        app.sendBroadcast(new Intent(SuspendStatistics.ACTION)
                .putExtra("360floatsdk.stat.action.param.pkgname", "com.other.game")
                .putExtra("360floatsdk.stat.action.param.event", "360FloatSdk_click_float_wallet"));
        ShadowLooper.idleMainLooper();

        // The report is merged and read back from the device store, since safe mode keeps events
        // local; decode turns the stored report into JSON.
        ReportStore.getInstance().mergeReports();
        JSONArray records = new JSONObject(ReportTestSupport.decode(ReportStore.getInstance().readReport(app))).getJSONArray("event");
        List<String> events = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            events.add(records.getJSONObject(i).getString("event"));
        }
        assertTrue(events.toString(), events.containsAll(Arrays.asList("360FloatSdk_show_float_wallet",
                "360sdk_support_base_floaticon_show", "360sdk_support_base_floaticon_menu_show",
                "360FloatSdk_show_after_click_float_personal")));
        assertFalse(events.contains("360FloatSdk_click_float_wallet"));
    }
}
