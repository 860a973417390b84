package com.qihoo.gamecenter.sdk.support.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.support.gameinit.GameInitParser;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The support pages, each opened in the container activity by its function code. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private Activity host;
    /**
     * Callback payloads from the pages; only the web-page test reads them.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        host = Containers.host();
        Containers.logIn(host);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void webPageLoadsItsUrlWithTheLoginCookiesAndCallsBackWhenClosed() throws Exception {
        String url = "https://h5.gamesdk.example/gift.html";
        ContainerActivity page = Containers.start(Containers.call(2049, results::add).putExtra("page_url", url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the page waits for the cookies
        assertEquals(url, shadowOf(Containers.webView(page)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(url);
        // Cookie values are URL-encoded: "%3D" is "=", so "u%3Dqid2001" holds u=qid2001.
        assertTrue(cookies, cookies.contains("Q=u%3Dqid2001") && cookies.contains("T=s%3Dtok"));

        page.onBackPressed();
        assertTrue(page.isFinishing());
        // The callback is checked only after the finished page is destroyed; its payload is an
        // empty string.
        Containers.destroyFinished();
        assertEquals(1, results.size());
        assertEquals("", results.get(0));
    }

    @Test
    public void floatMenuEntryOpensTheCommonPageOnItsUrl() throws Exception {
        // The outer params string holds the orientation and an inner params object with the
        // function code and URL.
        Intent entry = new Intent().putExtra("params", new JSONObject().put("screen_orientation", false)
                .put("params", new JSONObject().put("function_code", 2050).put("url", "https://gc.example/act.html")).toString());
        ContainerActivity page = Containers.start(entry);
        MainLooper.await(() -> shadowOf(Containers.webView(page)).getLastLoadedUrl() != null);
        assertEquals("https://gc.example/act.html", shadowOf(Containers.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void forumPagesOpenTheGamesForumAndClearTheServiceMessageFlag() throws Exception {
        // The init result sets the forum URL that both forum pages load.
        GameInitParser.parseInitResult(host, "{\"bbs\":\"https://bbs.forum.example/forum-7.html\"}");
        SystemMessageManager.getInstance(host).setHasNewServiceMessage(true);
        ContainerActivity forum = Containers.start(Containers.call(2057, results::add));
        // Opening 2057 alone clears the service-message flag, before 2090 is started.
        assertFalse(SystemMessageManager.getInstance(host).getHasNewServiceMessage());
        ContainerActivity posts = Containers.start(Containers.call(2090, results::add));
        for (ContainerActivity page : new ContainerActivity[]{forum, posts}) {
            MainLooper.await(() -> shadowOf(Containers.webView(page)).getLastLoadedUrl() != null);
            assertEquals("https://bbs.forum.example/forum-7.html", shadowOf(Containers.webView(page)).getLastLoadedUrl());
        }
    }

    @Test
    public void messagePageListsTheRecentMessagesAndCommitsThemRead() throws Exception {
        final List<String> served = new CopyOnWriteArrayList<>();
        StandInServer.respondWith(request -> {
            // EncryptedForm decrypts the request's form, so its user_id and ids can be recorded
            // and the answer encrypted back.
            StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
            served.add(request.getPath() + " " + form.params.queryParameter("user_id") + " " + form.params.queryParameter("ids"));
            return form.answer(request.getPath().equals("/mobile/sysmsg_recent")
                    ? "{\"error_code\":0,\"messages\":[{\"id\":\"m1\",\"title\":\"维护公告\",\"content\":\"今晚维护\"}]}"
                    : "{\"error_code\":0}");
        });
        ContainerActivity page = Containers.start(Containers.call(2059, results::add));
        // Two requests are expected: the recent list, then the read commit.
        MainLooper.await(() -> served.size() == 2);
        assertEquals("[维护公告\n今晚维护]", Containers.rows(page).toString());
        // The recent request has no ids; the read commit names the one listed message, m1.
        assertEquals("[/mobile/sysmsg_recent 2001 null, /mobile/sysmsg_readed 2001 m1,]", served.toString());
        page.finish();
        Containers.destroyFinished(); // the pop-ups' polling goes on, until the SDK ends
        // Ends the SDK so the pop-ups' polling stops before the next test.
        SdkLifecycleManager.getInstance().notifyDestroy();
    }

    @Test
    public void noticePageShowsTheNoticeOfItsType() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":0,\"notice\":{\"title\":\"停服公告\",\"content\":\"明日停服\"}}"));
        ContainerActivity page = Containers.start(Containers.call(2068, results::add).putExtra("type_id", "2"));
        MainLooper.await(() -> Containers.rows(page).size() == 2);
        assertEquals("[停服公告, 明日停服]", Containers.rows(page).toString());
        // The recorded path is relative; a dummy base lets HttpUrl parse its query.
        HttpUrl asked = HttpUrl.parse("https://x" + StandInServer.takeRequest().getPath());
        assertEquals("/sdk/notice", asked.encodedPath());
        assertEquals("2", asked.queryParameter("type_id"));
        assertEquals("2001", asked.queryParameter("user_id"));
        // The request carries type_id, user_id and app_key as separate query parameters.
        assertEquals("appkey1", asked.queryParameter("app_key"));
    }
}
