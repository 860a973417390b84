/*
 * Robolectric tests of SocialDispatcher and of the checks ContainerActivity makes when it starts.
 * A host activity is made before each test, and Containers.call pairs each code with a callback
 * that appends to results. The tests cover the login checks and their -100 messages, a start with
 * no code, duplicate pages, handing the SDK back to the host, the authentication query for code
 * 2052, and the share and web-page codes. Login state lives in CookieManager2 and changes between
 * starts within a test, so the order of calls matters.
 */
package com.qihoo.gamecenter.sdk.social.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialDispatcherTest {
    /**
     * Tests log in against this host and expect SdkCore to return to it once pages close.
     */
    private Activity host;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        host = Containers.host();
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void aFunctionBeforeLoginCallsBackTheMissingPartAndCloses() {
        CookieManager2.clearSession(host);
        CookieManager2.setLoginCalled(false);
        // With no session and login marked as not called, the container finishes during start and
        // adds the first -100 result.
        ContainerActivity page = Containers.start(Containers.call(2081, results::add));
        assertTrue(page.isFinishing());

        CookieManager2.setLoginCalled(true);
        // Login is now called but there are no cookies, so the second result names the missing QT.
        Containers.start(Containers.call(2081, results::add));
        // The Q and T cookies supply QT, so the next start names only the missing access_token.
        CookieManager2.saveCookies(new String[]{"Q=u%3Dqid2001", "T=s%3Dtok"});
        Containers.start(Containers.call(2081, results::add));
        assertEquals("[{\"error_code\":-100, \"error_msg\":\"需要先调用登录接口, 尚未调用登录接口\"}, "
                + "{\"error_code\":-100, \"error_msg\":\"需要先调用登录接口, SDK无登录状态QT\"}, "
                + "{\"error_code\":-100, \"error_msg\":\"需要先调用登录接口, SDK无登录状态access_token\"}]", results.toString());

        CookieManager2.setAccessToken("tok-1");
        // With the access token set, the page stays open and no fourth result is added.
        ContainerActivity personal = Containers.start(Containers.call(2081, results::add));
        assertFalse(personal.isFinishing());
        assertEquals(3, results.size());
    }

    @Test
    public void noFunctionCodeClosesTheContainer() {
        Containers.logIn(host);
        // The intent has only callback_id and no code, so the container finishes without calling
        // back.
        ContainerActivity page = Containers.start(new Intent()
                .putExtra("callback_id", DispatcherCallbackManager.put(results::add)));
        assertTrue(page.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aRepeatedFunctionClosesTheDuplicateActivity() {
        Containers.logIn(host);
        ContainerActivity first = Containers.start(Containers.call(2081, results::add));
        // A second start of 2081 finishes while the first page is still open.
        assertTrue(Containers.start(Containers.call(2081, results::add)).isFinishing());

        Intent forum = Containers.call(2049, results::add).putExtra("page_url", "https://bbs.forum.example/a.html");
        // For 2049, page_url decides what counts as a duplicate: a.html and b.html both open, and
        // a second b.html finishes.
        assertFalse(Containers.start(forum).isFinishing());
        assertFalse(Containers.start(Containers.call(2049, results::add).putExtra("page_url", "https://bbs.forum.example/b.html")).isFinishing());
        assertTrue(Containers.start(Containers.call(2049, results::add).putExtra("page_url", "https://bbs.forum.example/b.html")).isFinishing());

        first.finish();
        // Once the first 2081 page has finished, the same code opens again.
        assertFalse(Containers.start(Containers.call(2081, results::add)).isFinishing());
    }

    @Test
    public void closedPagesHandTheSdkBackToTheGame() {
        Containers.logIn(host);
        ContainerActivity first = Containers.start(Containers.call(2068, results::add));
        assertTrue(Containers.start(Containers.call(2068, results::add)).isFinishing());
        first.onBackPressed();
        // After back closes the first page, Containers.destroyFinished runs before SdkCore's
        // activity is checked against the host.
        Containers.destroyFinished();
        assertSame(host, SdkCore.getActivity());
    }

    @Test
    public void antiAddictionCheckCallsBackTheServersAnswer() throws Exception {
        Intent check = new Intent().putExtra("access_token", "tok-1").putExtra("qihoo_user_id", "2001");
        CookieManager2.clearSession(host);
        // Without a session the call answers synchronously with the QT message, and remove(0)
        // empties the list for the next check.
        new SocialDispatcher().execute2(host, 2052, check, results::add);
        assertEquals("{\"error_code\":-100, \"error_msg\":\"需要先调用登录接口, SDK无登录状态QT\"}", results.remove(0));

        Containers.logIn(host);
        // One queued answer serves the authentication request made after login.
        StandInServer.enqueue(new MockResponse().setBody("{\"ret\":[{\"qid\":\"2001\",\"status\":1,\"age\":20}]}"));
        new SocialDispatcher().execute2(host, 2052, check, results::add);
        MainLooper.await(() -> !results.isEmpty());
        JSONObject answer = new JSONObject(results.get(0));
        // error_code arrives as the string "0", and the server body sits under content.
        assertEquals("0", answer.getString("error_code"));
        assertEquals(20, answer.getJSONObject("content").getJSONArray("ret").getJSONObject(0).getInt("age"));
        RecordedRequest request = StandInServer.takeRequest();
        assertTrue(request.getPath(), request.getPath().startsWith("/user/check_authentication.json?"));
        // The recorded request shows the path and qids taken from qihoo_user_id.
        assertTrue(request.getPath().contains("qids=2001"));
    }

    @Test
    public void sharesGoToAndroidsShareAndTheGameUnionPageToTheWebPage() {
        Containers.logIn(host);
        Intent share = new Intent().putExtra("share_title", "来玩").putExtra("share_url", "https://gc.example/g/7");
        // Code 2070 passes the title and URL to Android's share chooser and answers errno 0
        // synchronously.
        new SocialDispatcher().execute2(host, 2070, share, results::add);
        assertEquals("{\"errno\":0,\"errmsg\":\"已交给系统分享\"}", results.remove(0));
        // The chooser is started from the application, so it is read from the application's
        // shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the title, a newline and then the URL.
        assertEquals("来玩\nhttps://gc.example/g/7",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // 2069 runs the same share from a container, which finishes after handing it off.
        assertTrue(Containers.start(Containers.call(2069, results::add).putExtras(share)).isFinishing());
        assertEquals("{\"errno\":0,\"errmsg\":\"已交给系统分享\"}", results.remove(0));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // 2071 answers errno -1 with its not-installed message, and the container finishes.
        assertTrue(Containers.start(Containers.call(2071, results::add).putExtras(share)).isFinishing());
        assertEquals("{\"errno\":-1,\"errmsg\":\"未安装分享的应用\"}", results.remove(0));

        ContainerActivity union = Containers.start(Containers.call(2088, results::add).putExtra("page_url", "https://gc.example/union.html"));
        // 2088 loads page_url in the container's WebView.
        assertEquals("https://gc.example/union.html", shadowOf(Containers.webView(union)).getLastLoadedUrl());
    }
}
