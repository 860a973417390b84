/*
 * Drives LoginLogic directly on a plain Robolectric activity against StandInServer, with the
 * Passport helpers reading request parameters and wrapping answers. setUp starts the server and
 * turns on QHConfig safe mode so that only passport requests are recorded. It also initialises
 * SdkCore, clears the session and turns silent login off. passport routes getAccountInfo to one
 * answer and every other method to the login answer with Q and T cookies. Results collects each
 * onResult, and requests drains the recorded requests in order, so sent.get(0) is the login and
 * sent.get(1) the account-info call that follows it.
 */
package com.qihoo.gamecenter.sdk.login.plugin.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.login.plugin.cache.QtCache;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.ManualLoginView;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.Passport;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginLogicTest {
    /**
     * The qoauth_token field is itself a JSON string; the tests expect access_token and
     * server_code to be read out of it.
     */
    private static final String LOGIN_OK = "{\"errno\":0,\"user\":{\"qid\":\"2001\",\"username\":\"player1\","
            + "\"nickname\":\"Player One\",\"head_pic\":\"https://gc.example/p.png\",\"qoauth_token\":\"{\\\"access_token\\\":\\\"tok-1\\\",\\\"server_code\\\":\\\"sc-1\\\"}\"}}";
    /**
     * An account with a bound phone number; the bind-phone test uses an empty number instead.
     */
    private static final String ACCOUNT_BOUND = "{\"errno\":0,\"data\":{\"secmobile\":{\"number\":\"138****0000\"}}}";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        CookieManager2.clearSession(activity);
        // Silent login is a static flag, reset so it does not carry over from another test.
        LoginLogic.setSilentLogin(false);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    /** A passport that logs in (with the Q/T cookies) and tells the account's bound phone. */
    private static void passport(final String loginAnswer, final String accountInfo) {
        StandInServer.respondWith(request -> {
            // Every method other than getAccountInfo gets the login answer, so loginByQT is
            // answered the same way as login.
            String method = Passport.params(request).get("method");
            if ("UserIntf.getAccountInfo".equals(method)) {
                return Passport.answer(accountInfo);
            }
            // Two Set-Cookie headers with path attributes; the session is expected to keep only
            // "Q=...; T=...".
            return Passport.answer(loginAnswer).addHeader("Set-Cookie", "Q=u%3Dplayer1; path=/")
                    .addHeader("Set-Cookie", "T=s%3Dt0k; path=/");
        });
    }

    private static class Results extends LoginListener {
        final List<JSONObject> results = new ArrayList<>();

        @Override
        public void onResult(JSONObject result) {
            results.add(result);
        }

        JSONObject await() throws Exception {
            MainLooper.await(() -> !results.isEmpty());
            // Returns the first result, or null if none came before MainLooper.await stopped
            // waiting.
            return results.isEmpty() ? null : results.get(0);
        }
    }

    private static List<RecordedRequest> requests() throws Exception {
        List<RecordedRequest> all = new ArrayList<>();
        // Takes requests while the server still reports some pending and stops at the first null
        // take.
        for (RecordedRequest r; StandInServer.requestCount() > 0 && (r = StandInServer.takeRequest()) != null; ) {
            all.add(r);
        }
        return all;
    }

    /**
     * Sets up a password login in the order a form would: account manager over an empty list,
     * current account, login type 2, credentials, then startLogin. Returns the logic so a test can
     * start or resume on it again.
     */
    private LoginLogic passwordLogin(String account, String password, Results listener) {
        LoginLogic logic = new LoginLogic(activity, new Intent());
        logic.createAccountManager(new LinkedList());
        logic.setCurrentAccount(account);
        logic.setLoginType(2);
        logic.setCredentials(new LoginLogic.Credentials(account, password, null));
        logic.startLogin(listener, logic.createLoginParams(false, false, null, null));
        return logic;
    }

    @Test
    public void passwordLoginFromTheFormFillsTheSessionAndTheNextLoginUsesTheCachedQt() throws Exception {
        passport(LOGIN_OK, ACCOUNT_BOUND);
        LoginLogic logic = new LoginLogic(activity, new Intent());
        Results game = new Results();
        ManualLoginView form = new ManualLoginView(activity, logic, game);
        ((EditText) form.getChildAt(0)).setText("player1");
        ((EditText) form.getChildAt(1)).setText("secret1");
        // The view's children are the account field, the password field and the login button.
        form.getChildAt(2).performClick();

        JSONObject result = game.await();
        assertEquals(0, result.getInt("errno"));
        assertEquals("tok-1", result.getJSONObject("data").getString("access_token"));
        assertEquals("sc-1", result.getString("server_code"));
        List<RecordedRequest> sent = requests();
        Map<String, String> login = Passport.params(sent.get(0));
        assertEquals("CommonAccount.login", login.get("method"));
        assertEquals("player1", login.get("account"));
        // The password is sent as DigestUtils.digest of the typed value, not as typed.
        assertEquals(DigestUtils.digest("secret1"), login.get("password"));
        // The second request, the account-info call, carries the token taken from qoauth_token.
        assertEquals("tok-1", Passport.params(sent.get(1)).get("access_token"));

        assertEquals("2001", CookieManager2.getQihooUserId());
        assertEquals("player1", CookieManager2.getUserName());
        assertEquals("Player One", CookieManager2.getNick());
        assertEquals("https://gc.example/p.png", CookieManager2.getAvatar());
        assertEquals("tok-1", CookieManager2.getAccessToken());
        // The two cookies are joined with "; " and their path attributes dropped.
        assertEquals("Q=u%3Dplayer1; T=s%3Dt0k", CookieManager2.getQt());
        assertTrue(CookieManager2.isLoggedIn());

        // next run: the account and its QT were kept, so it logs in again by QT
        LoginLogic next = new LoginLogic(activity, new Intent());
        next.createAccountManager(new LinkedList());
        // The kept account and QT make auto-login possible and switch the login type to 4.
        assertTrue(next.canAutoLogin(true));
        assertEquals(4, next.getLoginType());
        assertTrue(next.loginWithCachedAccount("player1"));
        Results again = new Results();
        next.startLogin(again, next.createLoginParams(false, false, null, null));
        assertEquals(0, again.await().getInt("errno"));
        RecordedRequest qtLogin = requests().get(0);
        assertEquals("CommonAccount.loginByQT", Passport.params(qtLogin).get("method"));
        // startsWith because the cookie header may carry more after the QT.
        assertTrue(qtLogin.getHeader("Cookie"), qtLogin.getHeader("Cookie").startsWith("Q=u%3Dplayer1; T=s%3Dt0k"));
    }

    @Test
    public void wrongPasswordReachesTheGameAndLeavesNoSession() throws Exception {
        passport("{\"errno\":1036,\"errmsg\":\"密码错误\"}", ACCOUNT_BOUND);
        Results game = new Results();
        passwordLogin("player1", "wrong", game);

        JSONObject result = game.await();
        // The passport's errno and errmsg reach the listener unchanged.
        assertEquals(1036, result.getInt("errno"));
        assertEquals("密码错误", result.getString("errmsg"));
        // Only the login request went out: no account-info call follows a failure.
        assertEquals(1, requests().size());
        assertNull(CookieManager2.getAccessToken());
        assertEquals("", CookieManager2.getQt());
        assertFalse(CookieManager2.isLoggedIn());
        // Even a failed login stores last_login_time_cost in the qihoo_sdk_login preferences.
        assertTrue(activity.getSharedPreferences("qihoo_sdk_login", Context.MODE_PRIVATE).contains("last_login_time_cost"));
    }

    @Test
    public void errnoMinus3RetriesTheLoginOverHttps() throws Exception {
        // A one-element array so the lambda can count calls; the first login answer is errno -3
        // and the second succeeds.
        final int[] calls = {0};
        StandInServer.respondWith(request -> {
            if ("UserIntf.getAccountInfo".equals(Passport.params(request).get("method"))) {
                return Passport.answer(ACCOUNT_BOUND);
            }
            return Passport.answer(calls[0]++ == 0 ? "{\"errno\":-3,\"errmsg\":\"ssl\"}" : LOGIN_OK);
        });
        Results game = new Results();
        passwordLogin("player1", "secret1", game);

        assertEquals(0, game.await().getInt("errno"));
        // A condition that never holds just runs the looper for 300 ms, so a second result, if
        // any, would show up.
        MainLooper.await(() -> false, 300);
        assertEquals(1, game.results.size());
        List<RecordedRequest> sent = requests();
        // Both requests carry a TLS handshake, and the second one repeats CommonAccount.login.
        assertNotNull(sent.get(0).getHandshake());
        assertNotNull(sent.get(1).getHandshake());
        assertEquals("CommonAccount.login", Passport.params(sent.get(1)).get("method"));
    }

    @Test
    public void anExpiredQtIsDroppedFromTheCache() throws Exception {
        // A QT already cached for player2 is what makes loginWithCachedAccount return true.
        QtCache.getInstance(activity).saveQt("player2", "Q=old; T=old");
        passport("{\"errno\":5011,\"errmsg\":\"QT expired\"}", ACCOUNT_BOUND);
        LoginLogic logic = new LoginLogic(activity, new Intent());
        logic.createAccountManager(new LinkedList());
        assertTrue(logic.loginWithCachedAccount("player2"));
        Results game = new Results();
        logic.startLogin(game, logic.createLoginParams(false, false, null, null));

        assertEquals(5011, game.await().getInt("errno"));
        // The cached QT is sent as the cookie, with a trailing semicolon.
        assertEquals("Q=old; T=old;", requests().get(0).getHeader("Cookie"));
        // After errno 5011 the cached QT reads as "", so a fresh LoginLogic can no longer log in
        // with that account.
        assertEquals("", QtCache.getInstance(activity).getQt("player2"));
        assertFalse(new LoginLogic(activity, new Intent()).loginWithCachedAccount("player2"));
    }

    @Test
    public void anInvalidatedListenerGetsNoResult() throws Exception {
        passport(LOGIN_OK, ACCOUNT_BOUND);
        Results first = new Results();
        Results second = new Results();
        LoginLogic logic = passwordLogin("player1", "secret1", first);
        // Starting again on the same logic marks the first listener invalid; only the second
        // listener gets a result.
        logic.startLogin(second, logic.createLoginParams(false, false, null, null));

        assertEquals(0, second.await().getInt("errno"));
        MainLooper.await(() -> false, 300);
        assertTrue(first.isInvalid());
        assertTrue(first.results.isEmpty());
        assertEquals(1, second.results.size());
    }

    @Test
    public void aLockedLoginHoldsItsResultUntilUnlocked() throws Exception {
        passport(LOGIN_OK, ACCOUNT_BOUND);
        LoginLogic logic = new LoginLogic(activity, new Intent());
        logic.createAccountManager(new LinkedList());
        // While locked, the request still goes out but its result is held.
        logic.lockLogin();
        Results game = new Results();
        logic.setCurrentAccount("player1");
        logic.setLoginType(2);
        logic.setCredentials(new LoginLogic.Credentials("player1", "secret1", null));
        logic.startLogin(game, logic.createLoginParams(false, false, null, null));

        MainLooper.await(() -> StandInServer.requestCount() > 0);
        // Runs the looper for 500 ms after the request, so a result that was not held would have
        // arrived by now.
        MainLooper.await(() -> false, 500);
        assertTrue(game.results.isEmpty());
        // Unlocking passes the held result to the listener.
        logic.unlockLogin();
        assertEquals(0, game.await().getInt("errno"));
    }

    @Test
    public void aResumedLoginReportsToTheNewListener() throws Exception {
        passport(LOGIN_OK, ACCOUNT_BOUND);
        Results first = new Results();
        LoginLogic logic = passwordLogin("player1", "secret1", first);
        Results resumed = new Results();
        // resumeLogin moves the running login's result to the new listener; the first listener
        // gets nothing.
        logic.resumeLogin(resumed);

        assertEquals("tok-1", resumed.await().getJSONObject("data").getString("access_token"));
        MainLooper.await(() -> false, 300);
        assertTrue(first.results.isEmpty());
    }

    @Test
    public void bindPhoneCheckAsksWithTheTokenAndTheGameGetsTheResultOnce() throws Exception {
        // An empty bound number makes onAuthChanged run once, and the game still gets its result
        // exactly once.
        passport(LOGIN_OK, "{\"errno\":0,\"data\":{\"secmobile\":{\"number\":\"\"}}}");
        final int[] guideShown = {0};
        Results game = new Results();
        LoginLogic logic = new LoginLogic(activity, new Intent());
        logic.createAccountManager(new LinkedList());
        logic.setOnAuthChanged(() -> guideShown[0]++);
        logic.setCurrentAccount("player1");
        logic.setLoginType(2);
        logic.setCredentials(new LoginLogic.Credentials("player1", "secret1", null));
        logic.startLogin(game, logic.createLoginParams(false, false, null, null));

        assertEquals(0, game.await().getInt("errno"));
        MainLooper.await(() -> false, 300);
        assertEquals(1, game.results.size());
        assertEquals(1, guideShown[0]);
        // The account-info request carries the token that came back from the login.
        Map<String, String> info = Passport.params(requests().get(1));
        assertEquals("UserIntf.getAccountInfo", info.get("method"));
        assertEquals("tok-1", info.get("access_token"));
    }

    @Test
    public void oauthAuthorisationGivesTheTokenOrTheErrorShape() throws Exception {
        // loginByQoauth reads the session cookies set here and sends them with the authorize
        // request.
        CookieManager2.saveCookies(new String[]{"Q=u%3Dplayer1", "T=s%3Dt0k"});
        StandInServer.enqueue(new MockResponse().setResponseCode(302)
                .addHeader("Location", "https://app.example/cb#access_token=abc123&expires_in=3600"));
        LoginLogic logic = new LoginLogic(activity, new Intent());
        Results game = new Results();
        logic.loginByQoauth(game);

        JSONObject result = game.await();
        assertEquals(0, result.getInt("errno"));
        assertEquals("abc123", result.getJSONObject("data").getString("access_token"));
        RecordedRequest authorize = StandInServer.takeRequest();
        assertTrue(authorize.getPath(), authorize.getPath().startsWith("/oauth2/authorize?client_id="));
        assertTrue(authorize.getHeader("Cookie").contains("Q=u%3Dplayer1"));

        // The string error_code "40001" becomes the integer errno, and error becomes errmsg.
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":\"40001\",\"error\":\"invalid client\"}"));
        Results refused = new Results();
        new LoginLogic(activity, new Intent()).loginByQoauth(refused);
        JSONObject error = refused.await();
        assertEquals(40001, error.getInt("errno"));
        assertEquals("invalid client", error.getString("errmsg"));
    }
}
