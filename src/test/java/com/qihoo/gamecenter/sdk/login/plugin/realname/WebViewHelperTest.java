/*
 * Checks how WebViewHelper brings the SDK's session cookies from CookieManager2 into the WebView
 * cookie store for SDK pages. checkAndWaitCookie reports through its callback whether a valid
 * login cookie exists for a URL, hasValidLoginCookie and getCookie2 read the store, and
 * clearAllCookies empties it. Callback results arrive through the main looper, so the test
 * advances it before reading them.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.testsupport.MainLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {
    private static final String PAGE = "https://h5.gamesdk.example/user/center";

    @Test
    public void sessionCookiesReachTheSdkPagesAndAreCleared() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CookieManager2.clearSession(activity);
        WebView web = new WebView(activity);
        final List<Boolean> results = new ArrayList<>();
        WebViewHelper.checkAndWaitCookie(web, PAGE, results::add);
        MainLooper.await(() -> results.size() == 1);
        assertEquals("[false]", results.toString()); // not logged in
        // With no session, syncDefaultCookies still leaves no valid login cookie for the page.
        WebViewHelper.syncDefaultCookies(activity, PAGE);
        assertFalse(WebViewHelper.hasValidLoginCookie(PAGE));

        // With the session cookies and a token in place, a page on another host still gets false,
        // while the SDK page gets true.
        CookieManager2.saveCookies(new String[]{"Q=u%3D2001", "T=s%3Dt0k"});
        CookieManager2.setAccessToken("tok-1");
        WebViewHelper.checkAndWaitCookie(web, "https://other.example/page", results::add);
        WebViewHelper.checkAndWaitCookie(web, PAGE, results::add);
        // The loop allows up to 20 idles of 200 ms, four seconds of looper time, for both new
        // results to arrive.
        for (int i = 0; i < 20 && results.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the helper polls every 200 ms
        }
        assertEquals("[false, false, true]", results.toString());
        assertTrue(WebViewHelper.hasValidLoginCookie(PAGE));
        assertTrue(WebViewHelper.getCookie2(PAGE).contains("Q=u%3D2001"));

        // Clearing removes the login cookie that was copied into the WebView store.
        WebViewHelper.clearAllCookies(activity);
        assertFalse(WebViewHelper.hasValidLoginCookie(PAGE));
    }
}
