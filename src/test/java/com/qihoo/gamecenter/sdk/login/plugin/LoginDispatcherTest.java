/*
 * Opens login plugin pages in ContainerActivity by function code through the Containers helper,
 * then drives their views while StandInServer answers the network. setUp starts the server, clears
 * the SystemMessageManager singleton and the stored session, and gets a host activity; tearDown
 * closes every container. Each page's callback appends its string to results. Request paths are
 * recorded from the server's threads into served, which is why served is a CopyOnWriteArrayList
 * and noticeQuery is volatile. loginBroadcasts reads the login-finish broadcasts the application
 * sent.
 */
package com.qihoo.gamecenter.sdk.login.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.social.callback.SocialDispatcher;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The login plugin's pages, each run in the container activity by its function code. */
@RunWith(RobolectricTestRunner.class)
public class LoginDispatcherTest {
    private Activity host;
    private final List<String> results = new ArrayList<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private volatile String noticeQuery = "";

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // the message polling is a process-wide singleton; each test's application gets a new one
        ReflectionHelpers.setStaticField(SystemMessageManager.class, "instance", null);
        host = Containers.host();
        // Each test starts logged out, so a page never sees an earlier test's session.
        CookieManager2.clearSession(host);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    /**
     * Returns the login_success flag of every action_login_finish broadcast in send order, and
     * asserts that each one names the host's package; a missing flag reads as false.
     */
    private List<Boolean> loginBroadcasts() {
        List<Boolean> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Other broadcasts from the same application are skipped.
            if ("action_login_finish".equals(intent.getAction())) {
                assertEquals(host.getPackageName(), intent.getStringExtra("packagename"));
                sent.add(intent.getBooleanExtra("login_success", false));
            }
        }
        return sent;
    }

    @Test
    public void loginFromTheFormCallsBackTheResultAfterThePostLoginInit() throws Exception {
        StandInServer.respondWith(request -> {
            // Keeps only the part before the query string, so containsAll can match paths whatever
            // their parameters.
            served.add(request.getPath().split("\\?")[0]);
            // Keeps the full path of the latest notice request, query included, for the user_id
            // check later.
            noticeQuery = request.getPath().startsWith("/sdk/notice") ? request.getPath() : noticeQuery;
            return GameServers.answer(request);
        });
        // the game is in front: the message polling's monitor doesn't stop the first query as if the app were in the background
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = host.getComponentName();
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Function code 257 opens the form checked below: account field, password field and submit
        // button as children 0 to 2.
        ContainerActivity page = Containers.start(Containers.call(257, results::add));
        // Opening the page already marks the login as called in CookieManager2.
        assertTrue(CookieManager2.isLoginCalled());
        ViewGroup form = Containers.layout(page);
        ((EditText) form.getChildAt(0)).setText(GameServers.PLAYER);
        ((EditText) form.getChildAt(1)).setText("wrong");
        form.getChildAt(2).performClick();
        // MainLooper.await runs the main looper until the condition holds, so the reply to the
        // wrong password is shown as a toast here.
        assertTrue(MainLooper.await(() -> ShadowToast.showedToast("密码错误")));
        assertFalse("the form stays for another try", page.isFinishing());
        // A failed try calls nothing back, so one page can end with a single result.
        assertTrue(results.isEmpty());

        ((EditText) form.getChildAt(1)).setText(GameServers.PASSWORD);
        form.getChildAt(2).performClick();

        // the modules the login starts: the user config, then the messages' polling and the user's notice
        String qid = GameServers.qid(GameServers.PLAYER);
        // Waits for the result, all three follow-up requests and the logged-in state together,
        // since each arrives on its own schedule.
        assertTrue(MainLooper.await(() -> !results.isEmpty() && served.containsAll(Arrays.asList("/mobile/user_config_v3",
                "/mobile/sysmsg_recent", "/sdk/notice")) && CookieManager2.isLoggedIn()));
        JSONObject login = new JSONObject(results.get(0));
        assertEquals(0, login.getInt("errno"));
        // The access token in the callback is the one the server issued for this player's qid.
        assertEquals("tok-" + qid, login.getJSONObject("data").getString("access_token"));
        assertTrue(page.isFinishing());
        assertEquals("[true]", loginBroadcasts().toString());
        // The notice request names the player who just logged in.
        assertTrue(noticeQuery.contains("user_id=" + qid));
        Containers.destroyFinished();
        // Destroying the finished page does not call back a second time.
        assertEquals(1, results.size());

        // the forum the user config names opens in the forum pages
        ContainerActivity forum = Containers.start(Containers.call(2090, results::add));
        // The forum page is checked only once its web view has loaded some URL.
        assertTrue(MainLooper.await(() -> shadowOf(Containers.webView(forum)).getLastLoadedUrl() != null));
        assertEquals("https://bbs.forum.example/appkey1", shadowOf(Containers.webView(forum)).getLastLoadedUrl());
    }

    @Test
    public void aClosedLoginCallsBackErrnoMinusOneAndTellsTheSdkNobodyLoggedIn() {
        ContainerActivity page = Containers.start(Containers.call(257, results::add));
        // Back on the login form finishes it; the cancel result and a false broadcast are checked
        // after the finished page is destroyed.
        page.onBackPressed();
        Containers.destroyFinished();
        assertEquals("[{\"errno\":-1,\"errmsg\":\"用户取消登录\"}]", results.toString());
        assertEquals("[false]", loginBroadcasts().toString());
    }

    @Test
    public void loginCalledWithoutAPageRunsInTheContainer() {
        // execute2 with a plain Intent makes the dispatcher start the container itself, and
        // startNext picks that activity up.
        new SocialDispatcher().execute2(host, 257, new Intent(), results::add);
        ContainerActivity page = Containers.startNext();
        assertTrue(Containers.layout(page).getChildAt(0) instanceof EditText);
        // Finishing without logging in gives the same cancel result as back.
        page.finish();
        Containers.destroyFinished();
        assertEquals("[{\"errno\":-1,\"errmsg\":\"用户取消登录\"}]", results.toString());
    }

    @Test
    public void realNameScreenSendsTheIdAndCallsBackTheAnswer() throws Exception {
        // With a logged-in session, the page can send the qid and token the server records.
        Containers.logIn(host);
        StandInServer.respondWith(request -> {
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            HttpUrl url = HttpUrl.parse("https://x" + request.getPath());
            // qid and access_token come from the URL query, name and idcard from the decrypted
            // form body.
            served.add(url.encodedPath() + " " + url.queryParameter("qid") + " " + url.queryParameter("access_token")
                    + " " + form.params.queryParameter("name") + " " + form.params.queryParameter("idcard"));
            return form.answer("{\"error_code\":0,\"content\":{\"status\":1}}");
        });
        // Function code 260 with user id 2001 and policy 3 in the extras.
        ContainerActivity page = Containers.start(Containers.call(260, results::add).putExtra("is_in_sdk_call", true)
                .putExtra("qihoo_user_id", "2001").putExtra("smrzCode_", 3));
        ViewGroup form = Containers.layout(page);
        assertEquals("no skip when the policy is 3", 3, form.getChildCount());
        // On this page back is ignored: the page stays open.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        ((EditText) form.getChildAt(0)).setText("张三");
        ((EditText) form.getChildAt(1)).setText("110101199003070011");
        form.getChildAt(2).performClick();

        MainLooper.await(() -> !results.isEmpty());
        // One request only, carrying the id passed in the extras, the session token, and both
        // typed values.
        assertEquals("[/user/realname.json 2001 tok-1 张三 110101199003070011]", served.toString());
        // The server's answer reaches the callback unchanged.
        assertEquals("{\"error_code\":0,\"content\":{\"status\":1}}", results.get(0));
        // The page finishes once it has called back.
        assertTrue(page.isFinishing());
    }

    @Test
    public void webLayerShowsItsTitleAndUrl() throws Exception {
        // Function code 263 needs no callback; the title goes into the first child and the URL
        // into the web view.
        ContainerActivity page = Containers.start(new Intent().putExtra("function_code", 263)
                .putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "微信支付").putExtra("WEBVIEW_LAYER_EXTRA_URL", "https://pay.example/wx.html"));
        assertEquals("微信支付", ((TextView) Containers.layout(page).getChildAt(0)).getText().toString());
        MainLooper.await(() -> shadowOf(Containers.webView(page)).getLastLoadedUrl() != null);
        assertEquals("https://pay.example/wx.html", shadowOf(Containers.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void guideNamesTheAccountAndItsButtonGoesOn() {
        // Function code 269 shows the login_name extra after a fixed prefix.
        ContainerActivity page = Containers.start(Containers.call(269, results::add).putExtra("login_name", "player1"));
        assertEquals("已登录帐号：player1", ((TextView) Containers.layout(page).getChildAt(0)).getText().toString());
        // The second child is the button; it finishes the page.
        Containers.layout(page).getChildAt(1).performClick();
        Containers.destroyFinished();
        assertEquals(1, results.size());
        // The guide calls back once, with an empty string.
        assertEquals("", results.get(0));
    }
}
