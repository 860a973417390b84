/*
 * Checks RegisterUtils and LoginStatUtils against StandInServer. It covers the account
 * registration request and its parameters, the failure report that follows a non-zero errno, the
 * local input checks, the password-change URL and the time costs kept in shared preferences. setUp
 * starts the server, builds a plain activity, turns on QHConfig safe mode before SdkCore.init,
 * clears the session cookies and turns off the SSL fallback of UrlTranslator. Requests are read
 * back in the order they were sent, so each takeRequest must match the call that produced it.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.Passport;
import com.qihoo.testsupport.StandInServer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterUtilsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        CookieManager2.clearSession(activity);
        UrlTranslator.setSslFallback(false);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    /**
     * Rebuilds a full URL from the request line so HttpUrl can parse it. An absolute target is
     * parsed as it is, and a path-only target is prefixed with a fixed host; only the path and
     * query are read afterwards.
     */
    private static HttpUrl target(RecordedRequest request) {
        // The request line is method, target and protocol separated by spaces, so index 1 is the
        // target.
        String target = request.getRequestLine().split(" ")[1];
        return HttpUrl.parse(target.startsWith("http") ? target : "https://passport.example" + target);
    }

    @Test
    public void registerByNameAnswersTheResultAndReportsAFailure() throws Exception {
        // A plain name is sent as type 4, and the password goes out as its digest.
        StandInServer.enqueue(Passport.answer("{\"errno\":0,\"user\":{\"qid\":\"3001\"}}"));
        RegisterResult ok = RegisterUtils.registerByName(activity, "newplayer", "pa55word", "pa55word", "1234567890");
        assertEquals(0, ok.errno);
        assertEquals("3001", ok.json.getJSONObject("user").getString("qid"));
        Map<String, String> sent = Passport.params(StandInServer.takeRequest());
        assertEquals("CommonAccount.register", sent.get("method"));
        assertEquals("newplayer", sent.get("account"));
        assertEquals("4", sent.get("type"));
        assertEquals(DigestUtils.digest("pa55word"), sent.get("password"));
        assertEquals("1234567890", sent.get("sc"));

        // An e-mail address as the account is sent as type 1, and errno 1037 comes back in the
        // result unchanged.
        StandInServer.enqueue(Passport.answer("{\"errno\":1037,\"errmsg\":\"used\"}"));
        RegisterResult used = RegisterUtils.registerByName(activity, "taken@mail.cn", "pa55word", "pa55word", "1");
        assertEquals(1037, used.errno);
        assertEquals("1", Passport.params(StandInServer.takeRequest()).get("type"));
        // getErrorMessage maps 1037 to its own text (the account is already registered). For a
        // code it does not know, here 99, it falls back to the server's message.
        assertEquals("该帐号已被注册", RegisterUtils.getErrorMessage(used.errno, "used"));
        assertEquals("server says", RegisterUtils.getErrorMessage(99, "server says"));

        // The failed registration posted a report, which is the third recorded request. The
        // successful call posted none, since the request recorded after it was the second
        // registration.
        RecordedRequest stat = StandInServer.takeRequest();
        assertEquals("POST", stat.getMethod());
        HttpUrl statUrl = target(stat);
        assertEquals("/gamecenter/failedreport", statUrl.encodedPath());
        assertEquals("1037", statUrl.queryParameter("errcode"));
        // The reported api keeps only the method parameter of the registration call, with none of
        // the account or password values.
        assertEquals("http://login.example/intf.php?method=CommonAccount.register", statUrl.queryParameter("api"));
        assertEquals("content=" + java.net.URLEncoder.encode(used.toText(), "UTF-8"), stat.getBody().readUtf8());
    }

    @Test
    public void inputChecks() {
        assertTrue(RegisterUtils.isEmail("a.b@mail.com.cn"));
        // A domain with no dot is rejected.
        assertFalse(RegisterUtils.isEmail("a@b"));
        assertTrue(RegisterUtils.isAlphaNumeric("abc_123"));
        // An underscore counts as alphanumeric, but a hyphen does not.
        assertFalse(RegisterUtils.isAlphaNumeric("abc-123"));
        // The strings asserted weak are an ascending digit run, a run falling by two (97531) and
        // qwerty. A seven-character mix with a symbol is not weak.
        assertTrue(RegisterUtils.isWeakPassword("123456"));
        assertTrue(RegisterUtils.isWeakPassword("97531"));
        assertTrue(RegisterUtils.isWeakPassword("qwerty"));
        assertFalse(RegisterUtils.isWeakPassword("k9#Lp2q"));
        assertTrue(RegisterUtils.containsChinese("player中"));
        assertFalse(RegisterUtils.containsChinese("player"));
        // full-width punctuation and Hangul lie above the CJK block
        assertFalse(RegisterUtils.containsChinese("！"));
        assertFalse(RegisterUtils.isChineseChar('한'));
        // findFirstNonAscii gives 3, the index of the first CJK character in abc名字d.
        // removeNonAscii cuts the text from there, so the trailing d goes too, and it returns null
        // when there is nothing to remove.
        SpannableStringBuilder name = new SpannableStringBuilder("abc名字d");
        assertEquals(3, RegisterUtils.findFirstNonAscii(name));
        assertEquals("abc", RegisterUtils.removeNonAscii(name).toString());
        assertNull(RegisterUtils.removeNonAscii(new SpannableStringBuilder("plain")));
    }

    @Test
    public void modifyPasswordUrlCarriesBothPasswordsHashed() {
        // buildModifyPwdUrl only builds the URL, which carries the digests of the old and new
        // passwords.
        Map<String, String> sent = Passport.params(RegisterUtils.buildModifyPwdUrl(activity, "player1", "old", "new", "qid"));
        assertEquals("CommonAccount.modifyAccountPwd", sent.get("method"));
        assertEquals(DigestUtils.digest("old"), sent.get("oldpwd"));
        assertEquals(DigestUtils.digest("new"), sent.get("newpwd"));
    }

    @Test
    public void loginStatsPostTheFailedCallAndKeepTheTimes() throws Exception {
        // The map holds only the method, yet the reported api below also carries
        // type=zhushouservicelogin.
        Map<String, String> login = new HashMap<>();
        login.put("method", "CommonAccount.login");
        // An empty JSON body lets the report request complete.
        StandInServer.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("{}"));
        LoginStatUtils.sendApiErrorStat(activity, "1036", UrlTranslator.buildUrl(login, ""), "wrong password", true);
        HttpUrl stat = target(StandInServer.takeRequest());
        assertEquals("1036", stat.queryParameter("errcode"));
        assertEquals("772", stat.queryParameter("sdkver"));
        assertEquals("http://login.example/intf.php?method=CommonAccount.login&type=zhushouservicelogin", stat.queryParameter("api"));

        // The time costs are stored rather than sent, and the register type is kept beside its
        // cost.
        LoginStatUtils.saveRegisterTimeCost(activity, 1500, "name");
        LoginStatUtils.saveLoginTimeCost(activity, 800);
        android.content.SharedPreferences prefs = activity.getSharedPreferences("qihoo_sdk_login", Context.MODE_PRIVATE);
        assertEquals(1500, prefs.getLong("last_reg_time_cost", 0));
        assertEquals("name", prefs.getString("last_reg_type", ""));
        assertEquals(800, prefs.getLong("last_login_time_cost", 0));
    }
}
