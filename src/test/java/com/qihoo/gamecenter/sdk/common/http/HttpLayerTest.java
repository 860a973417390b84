/*
 * Tests the HTTP layer against the test server through OkHttpExecuter, GeneralHttpTaskModel,
 * HttpTask and the DataManager from HttpImageAgentImpl. Most calls return a JSON string with
 * error_code and content. The tests cover cookies saved from Set-Cookie and sent on later calls,
 * retries on failed status codes, gzip unpacking and key decryption, downloads with a cache check,
 * and common parameters. They also cover redirects read rather than followed, caller user agents,
 * and the captcha header and image. setUp clears the cookie session and keeps analytics on the
 * device, so no earlier cookies or uploads leak into what the tests record.
 */
package com.qihoo.gamecenter.sdk.common.http;

import static org.junit.Assert.assertEquals;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.net.task.HttpResult;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private Activity activity;
    private int port;

    @Before
    public void setUp() throws Exception {
        // The port is kept for the localhost URL in the redirect test.
        port = StandInServer.start().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        // The cookie test compares the saved cookies exactly, so the session must start empty.
        CookieManager2.clearSession(activity);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    @Test
    public void getWrapsTheAnswerAndSavesItsCookies() throws Exception {
        StandInServer.enqueue(json("{\"status\":0,\"data\":\"ok\"}")
                .addHeader("Set-Cookie", "Q=u%3Dabc; path=/; domain=.example")
                .addHeader("Set-Cookie", "T=s%3Dxyz; path=/"));
        // The answer body becomes "content" and success gives error_code 0.
        JSONObject result = new JSONObject(new OkHttpExecuter(activity).get("https://api.gamepay.example/info.json?a=1"));
        assertEquals(0, result.getInt("error_code"));
        assertEquals("ok", result.getJSONObject("content").getString("data"));
        RecordedRequest request = StandInServer.takeRequest();
        // The server sees only the path and query of the example URL.
        assertEquals("/info.json?a=1", request.getPath());
        // Only name=value is kept from each Set-Cookie, with values still encoded and the path and
        // domain attributes dropped.
        assertEquals("[Q=u%3Dabc, T=s%3Dxyz]", java.util.Arrays.toString(CookieManager2.getCookies()));

        // the next call without cookies of its own sends the session's
        StandInServer.enqueue(json("{}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("qid", "42");
        // A form POST with no cookie argument, so the saved session cookies are used.
        new OkHttpExecuter(activity).post("https://api.gamepay.example/pay.json", params);
        request = StandInServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("qid=42", request.getBody().readUtf8());
        // The saved cookies are joined with "; " in one header.
        assertEquals("Q=u%3Dabc; T=s%3Dxyz", request.getHeader("Cookie"));
    }

    @Test
    public void failedAnswersAreRetriedTwiceThenReportedByKind() throws Exception {
        // Two failures followed by a success take three requests, so one call makes up to three
        // attempts.
        StandInServer.enqueue(new MockResponse().setResponseCode(500));
        StandInServer.enqueue(new MockResponse().setResponseCode(502));
        StandInServer.enqueue(json("{\"n\":3}"));
        JSONObject ok = new JSONObject(new OkHttpExecuter(activity).get("https://api.gamepay.example/r.json"));
        assertEquals(3, StandInServer.requestCount());
        assertEquals(3, ok.getJSONObject("content").getInt("n"));

        // Three 503 answers use up every attempt and give error_code 7.
        for (int i = 0; i < 3; i++) {
            StandInServer.enqueue(new MockResponse().setResponseCode(503));
        }
        JSONObject server = new JSONObject(new OkHttpExecuter(activity).get("https://api.gamepay.example/r.json"));
        assertEquals(7, server.getInt("error_code"));
        // With no answer queued, the result is error_code 2.
        JSONObject notFound = new JSONObject(new OkHttpExecuter(activity).get("https://api.gamepay.example/none.json"));
        assertEquals(2, notFound.getInt("error_code"));
    }

    @Test
    public void gzipAnswersAreUnzippedAndKeyedAnswersDecrypted() throws Exception {
        // Encrypts first and gzips second, so the executer must unzip before decrypting with the
        // key given as the second argument.
        Buffer zipped = new Buffer();
        BufferedSink sink = Okio.buffer(new GzipSink(zipped));
        sink.writeUtf8(CryptoUtils.encrypt("{\"balance\":12}", "k3yK3y12"));
        sink.close();
        StandInServer.enqueue(new MockResponse().setBody(zipped).addHeader("Content-Encoding", "gzip"));
        JSONObject result = new JSONObject(new OkHttpExecuter(activity).get("https://api.gamepay.example/b.json", "k3yK3y12"));
        assertEquals(12, result.getJSONObject("content").getInt("balance"));
        // The executer asks for compression on its own.
        assertEquals("gzip,deflate", StandInServer.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void downloadWritesTheFileAndReturnsItsPath() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody("PNGDATA"));
        // The test never creates the "icons" folder, so the download has to.
        String path = new File(activity.getCacheDir(), "icons/a.png").getAbsolutePath();
        assertEquals(path, OkHttpExecuter.download("https://gc.example/icon/a.png", path));
        assertEquals("PNGDATA", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // with the cache on, the file already there is returned without a request
        assertEquals(path, OkHttpExecuter.downloadToPath("https://gc.example/icon/a.png", path, true));
        // Only the first download reached the server.
        assertEquals(1, StandInServer.requestCount());
    }

    @Test
    public void commonParamsRequestSyncAndAsync() throws Exception {
        StandInServer.enqueue(json("{\"errno\":0}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("act", "query");
        // Sync request with common parameters and an explicit cookie string.
        HttpResult result = new GeneralHttpTaskModel(activity, null).request("https://gc.example/api/q", params, "Q=1;T=2");
        assertEquals("{\"errno\":0}", result.content);
        RecordedRequest request = StandInServer.takeRequest();
        String body = request.getBody().readUtf8();
        // Common parameters are added beside the caller's: sdkver 772, the package name, m1 and
        // dudai=0.
        assertTrue(body, body.contains("act=query") && body.contains("sdkver=772") && body.contains("pname=" + activity.getPackageName())
                && body.contains("m1=") && body.contains("dudai=0"));
        // The given cookie string goes out with a trailing ";".
        assertEquals("Q=1;T=2;", request.getHeader("Cookie"));

        StandInServer.enqueue(json("{\"errno\":1}"));
        final HttpResult[] delivered = new HttpResult[1];
        GeneralHttpTaskModel model = new GeneralHttpTaskModel(activity, r -> delivered[0] = r);
        // The same request run through HttpTask. The result arrives through the model's callback
        // on the main looper.
        new HttpTask(activity, "https://gc.example/api/q", model, null, false).execute(new HashMap<>(params));
        MainLooper.await(() -> delivered[0] != null);
        assertEquals("{\"errno\":1}", delivered[0].content);
        body = StandInServer.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("act=query") && body.contains("sdkver=772"));
        // With no parameters, doRequest returns null without sending anything.
        assertNull("no parameters: no request", new HttpTask(activity, "https://gc.example/api/q", model, null, false).doRequest());
    }

    @Test
    public void loginInfoIsReadFromTheRedirectNotFollowed() throws Exception {
        DataManager agent = HttpImageAgentImpl.getInstance(activity);
        StandInServer.enqueue(new MockResponse().setResponseCode(302)
                .addHeader("Location", "https://login.example/cb?code=c0de42&state=st_1"));
        // a host that resolves: the 3xx is the answer, not a failure to try again through its IP
        JSONObject answer = new JSONObject(agent.getLoginInfo("http://localhost:" + port + "/oauth?x=1", 2, true));
        // The code and state in the Location query come back as the content JSON.
        assertEquals(0, answer.getInt("error_code"));
        JSONObject code = new JSONObject(answer.getString("content"));
        assertEquals("c0de42", code.getString("code"));
        assertEquals("st_1", code.getString("state"));
        // A single request proves the 302 was not followed.
        assertEquals(1, StandInServer.requestCount());

        StandInServer.enqueue(new MockResponse().setResponseCode(302)
                .addHeader("Location", "https://login.example/cb#access_token=AT9&expires_in=3600&state=s2&refresh_token=RT1"));
        // Here the token fields are read from the fragment after "#" in the Location, not from a
        // query.
        JSONObject token = new JSONObject(agent.getLoginInfo("https://passport.example/oauth?x=2", 3, false)).getJSONObject("content");
        assertEquals("AT9", token.getString("access_token"));
        assertEquals("3600", token.getString("expires_in"));
        assertEquals("RT1", token.getString("refresh_token"));

        OkHttpExecuter poster = new OkHttpExecuter(activity);
        // With redirects off, the handler receives the 302 itself.
        poster.setFollowRedirects(false);
        StandInServer.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "https://login.example/cb?code=p0st"));
        // The handler's return value, the Location header, becomes the content.
        String posted = poster.postWithHandler("https://passport.example/oauth", (resp, status) -> resp.header("Location"), new HashMap(), null);
        assertEquals("https://login.example/cb?code=p0st", new JSONObject(posted).getString("content"));
    }

    @Test
    public void callersUserAgentGoesOutAndTheAnswerComesBackAsIs() throws Exception {
        DataManager agent = HttpImageAgentImpl.getInstance(activity);
        StandInServer.enqueue(json("{\"n\":1}"));
        assertEquals(1, new JSONObject(agent.postRaw("https://gc.example/u.json", "GameUA/1.0")).getJSONObject("content").getInt("n"));
        // The caller's user agent is sent as given.
        assertEquals("GameUA/1.0", StandInServer.takeRequest().getHeader("User-Agent"));

        StandInServer.enqueue(json("{\"n\":2}"));
        JSONObject posted = new JSONObject(agent.postMapWithCookie(new HashMap(), "https://gc.example/p.json", "GameUA/2.0", "Q=1"));
        assertEquals(2, posted.getJSONObject("content").getInt("n"));
        // postMapWithCookie also sends the caller's user agent.
        assertEquals("GameUA/2.0", StandInServer.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void captchaGivesTheDecodedScAndTheImage() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3, (byte) 250}))
                .addHeader("sc", "a%253Db"));
        JSONObject captcha = new JSONObject(HttpImageAgentImpl.getInstance(activity)
                .getCaptchaInfo("https://passport.example/captcha", true)).getJSONObject("content");
        // The "sc" header is decoded twice: "%253D" becomes "%3D", then "=".
        assertEquals("a=b", captcha.getString("sc"));
        // The four body bytes in Base64 with the "==" padding dropped.
        assertEquals("AQID+g", captcha.getString("bitmap"));
        assertTrue(java.util.Arrays.equals(new byte[]{1, 2, 3, (byte) 250}, Base64.decode("AQID+g", 0)));
    }
}
