/*
 * Robolectric tests of the anti-addiction HTTP paths against a local MockWebServer
 * (StandInServer): the authentication check from an Intent, a plain form post, a signed query, an
 * encrypted multipart post and a file download. setUp starts the server, builds an Activity, turns
 * on safe mode before SdkCore.init and saves the login cookies; tearDown closes the containers.
 * Each call answers through a callback that fills an AtomicReference, and await turns the main
 * looper until it is set.
 */
package com.qihoo.antiaddiction;

import static org.junit.Assert.assertEquals;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.antiaddiction.http.FileDownloader;
import com.qihoo.antiaddiction.http.SignedHttpRequest;
import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.antiaddiction.http.model.ResponseCallback;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server runs before the SDK is set up. The cookies saved after SdkCore.init are
        // expected back joined as "Q=u%3Dqid; T=s%3Dtoken" in the Cookie header of the check
        // request.
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        CookieManager2.saveCookies(new String[]{"Q=u%3Dqid", "T=s%3Dtoken"});
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    /**
     * The three extras checkAuthenticationFromIntent reads. A null qid stores a null extra, which
     * the empty-input test relies on.
     */
    private static Intent authIntent(String token, String qid) {
        return new Intent().putExtra("access_token", token).putExtra("qihoo_user_id", qid)
                .putExtra("idcard_check_type", "1");
    }

    /**
     * Waits through MainLooper.await until a callback has stored a non-null value, then returns
     * that value.
     */
    private static <T> T await(AtomicReference<T> ref) throws Exception {
        MainLooper.await(() -> ref.get() != null);
        return ref.get();
    }

    private static String checkFromIntent(Intent intent) throws Exception {
        final AtomicReference<String> answer = new AtomicReference<>();
        AntiAddiction.checkAuthenticationFromIntent(intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                answer.set(data);
            }
        });
        return await(answer);
    }

    private static ResponseCallback into(final AtomicReference<HttpResult> ref) {
        return new ResponseCallback() {
            @Override
            public void onResult(HttpResult result) {
                ref.set(result);
            }
        };
    }

    /**
     * Pulls one multipart field's value. It skips the header lines after name="..." up to the
     * blank line and captures the next single line. For example, name="k", CRLF, CRLF, ABC, CRLF
     * gives ABC. It returns null when the field is absent.
     */
    private static String part(String multipart, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n").matcher(multipart);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void checkAuthenticationWrapsTheServersRetList() throws Exception {
        String body = "{\"ret\":[{\"qid\":\"2001\",\"idcard_check\":1,\"age\":20}]}";
        StandInServer.enqueue(new MockResponse().setBody(body));

        // On success the server's JSON is wrapped under "content" with error_code "0" and the
        // success text as error_msg.
        String answer = checkFromIntent(authIntent("tok-1", "2001"));

        JSONObject json = new JSONObject(answer);
        assertEquals("0", json.getString("error_code"));
        assertEquals("请求成功", json.getString("error_msg"));
        assertEquals(20, json.getJSONObject("content").getJSONArray("ret").getJSONObject(0).getInt("age"));
        RecordedRequest request = StandInServer.takeRequest();
        assertEquals("GET", request.getMethod());
        // getPath holds the path plus the query. A host is prefixed only so that HttpUrl can parse
        // the query parameters.
        HttpUrl url = HttpUrl.parse("https://mpay.mgame.360.cn" + request.getPath());
        assertEquals("/user/check_authentication.json", url.encodedPath());
        assertEquals("2001", url.queryParameter("qids"));
        assertEquals("tok-1", url.queryParameter("access_token"));
        assertEquals("1", url.queryParameter("idcard_check_type"));
        assertEquals("Q=u%3Dqid; T=s%3Dtoken", request.getHeader("Cookie"));
    }

    @Test
    public void answersWithoutRetListComeBackAsTheyAre() throws Exception {
        // A ret list that is empty or missing does not get the wrapper, so the raw body comes back
        // unchanged.
        StandInServer.enqueue(new MockResponse().setBody("{\"ret\":[]}"));
        assertEquals("{\"ret\":[]}", checkFromIntent(authIntent("tok", "1")));
        StandInServer.enqueue(new MockResponse().setBody("{\"status\":1}"));
        assertEquals("{\"status\":1}", checkFromIntent(authIntent("tok", "1")));
    }

    @Test
    public void emptyTokenOrQidAnswersAnErrorWithoutRequest() throws Exception {
        // An empty token and a null qid are both refused before anything is sent. The error names
        // the missing field, and requestCount 0 proves no request went out.
        JSONObject noToken = new JSONObject(checkFromIntent(authIntent("", "2001")));
        assertEquals("-1", noToken.getString("error_code"));
        assertTrue(noToken.getString("content").contains("ACCESS_TOKEN"));
        JSONObject noQid = new JSONObject(checkFromIntent(authIntent("tok", null)));
        assertTrue(noQid.getString("error_msg").contains("QIHOO_USER_ID"));
        assertEquals(0, StandInServer.requestCount());
    }

    @Test
    public void failuresAnswerTheirMessage() throws Exception {
        // An HTTP 500 answers "HTTP 500". A non-JSON body and a connection dropped after the
        // request both answer the same network error text.
        StandInServer.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        assertEquals("HTTP 500", checkFromIntent(authIntent("tok", "1")));
        StandInServer.enqueue(new MockResponse().setBody("<html>gateway</html>"));
        assertEquals("未知错误检查网络", checkFromIntent(authIntent("tok", "1")));
        StandInServer.respondWith(new StandInServer.Responder() {
            @Override
            public MockResponse answer(RecordedRequest request) {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        assertEquals("未知错误检查网络", checkFromIntent(authIntent("tok", "1")));
    }

    @Test
    public void plainRequestPostsTheFormAndReadsErrorFields() throws Exception {
        // A non-zero error_code in a 200 body makes isSuccess false. The outer map goes into the
        // query after the "?" (appid=100), and the inner map into the form body, with the space
        // sent as %20.
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":4010201,\"error_msg\":\"token invalid\"}"));
        HashMap<String, String> outer = new HashMap<>();
        outer.put("appid", "100");
        HashMap<String, String> inner = new HashMap<>();
        inner.put("nick", "player one");
        AtomicReference<HttpResult> ref = new AtomicReference<>();

        assertTrue(AntiAddiction.request("https://mgame.360.cn/user/update.json?", outer, inner, into(ref)));

        HttpResult result = await(ref);
        assertFalse(result.isSuccess());
        assertEquals(4010201, result.code);
        assertEquals("token invalid", result.message);
        RecordedRequest request = StandInServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/user/update.json?appid=100", request.getPath());
        assertEquals("nick=player%20one", request.getBody().readUtf8());
    }

    @Test
    public void signedRequestSignsTheQueryAndDecryptsTheAnswer() throws Exception {
        final String answer = "{\"error_code\":0,\"data\":{\"status\":1}}";
        // The responder redoes the signature check. It RSA-decrypts rkey to get the session key
        // and forms name+value for every parameter except signid (qid=2001 gives "qid2001", and
        // rkey is included too). It sorts and joins these, digests them, and compares the result
        // with signid decrypted under the key. A mismatch answers error_code 1.
        StandInServer.respondWith(new StandInServer.Responder() {
            @Override
            public MockResponse answer(RecordedRequest request) throws Exception {
                HttpUrl url = HttpUrl.parse("https://mgame.360.cn" + request.getPath());
                String key = StandInServer.rsaDecrypt(url.queryParameter("rkey"));
                List<String> pairs = new ArrayList<>();
                for (String name : url.queryParameterNames()) {
                    if (!"signid".equals(name)) {
                        pairs.add(name + url.queryParameter(name));
                    }
                }
                Collections.sort(pairs);
                String expected = "sign=" + DigestUtils.digest(String.join("", pairs));
                if (!expected.equals(CryptoUtils.decrypt(url.queryParameter("signid"), key))) {
                    return new MockResponse().setBody("{\"error_code\":1,\"error_msg\":\"bad sign\"}");
                }
                // The answer is encrypted with the client's own key. The test expects result.data
                // to equal the plaintext, so the client must decrypt it.
                return new MockResponse().setBody(CryptoUtils.encrypt(answer, key));
            }
        });
        SignedHttpRequest request = new SignedHttpRequest();
        HashMap<String, String> outer = new HashMap<>();
        outer.put("qid", "2001");
        AtomicReference<HttpResult> ref = new AtomicReference<>();

        // A null inner map: every parameter rides in the query that gets signed.
        request.request(activity, "https://mgame.360.cn/user/status.json?", outer, null, into(ref));

        HttpResult result = await(ref);
        assertTrue(result.message, result.isSuccess());
        assertEquals(answer, result.data);
    }

    @Test
    public void encryptedRequestSendsKeyAndDataAndDecryptsTheAnswer() throws Exception {
        final AtomicReference<String> received = new AtomicReference<>();
        // Field k carries the session key RSA-encrypted, and d carries the form text encrypted
        // under that key. The server decrypts both and answers encrypted with the same key.
        StandInServer.respondWith(new StandInServer.Responder() {
            @Override
            public MockResponse answer(RecordedRequest request) throws Exception {
                String body = request.getBody().readUtf8();
                String key = StandInServer.rsaDecrypt(part(body, "k"));
                received.set(CryptoUtils.decrypt(part(body, "d"), key));
                return new MockResponse().setBody(CryptoUtils.encrypt("{\"error_code\":0,\"ok\":true}", key));
            }
        });
        AtomicReference<HttpResult> ref = new AtomicReference<>();

        // A null outer map, with the form passed as a StringBuilder. The test checks that the
        // non-ASCII name arrives byte-exact after decryption.
        assertTrue(AntiAddiction.requestEncrypted("https://mgame.360.cn/user/realname.json?", null,
                new StringBuilder("name=张三&idcard=110101199003070011"), into(ref)));

        HttpResult result = await(ref);
        assertEquals("name=张三&idcard=110101199003070011", received.get());
        assertTrue(result.isSuccess());
        assertEquals("{\"error_code\":0,\"ok\":true}", result.data);
    }

    @Test
    public void downloadWritesTheBodyAndRefusesHttpErrors() throws Exception {
        // A 200 body is written to the given path and returns true. A 404 returns false and leaves
        // no file behind.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plugin.apk");
        StandInServer.enqueue(new MockResponse().setBody("PK plugin bytes"));
        assertTrue(FileDownloader.downloadFile("https://pay.example/plugin.apk", file.getPath()));
        assertEquals("PK plugin bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        File missing = new File(file.getParent(), "missing.apk");
        StandInServer.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        assertFalse(FileDownloader.downloadFile("https://pay.example/missing.apk", missing.getPath()));
        assertFalse(missing.exists());
    }
}
