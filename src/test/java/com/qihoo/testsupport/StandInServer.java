package com.qihoo.testsupport;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The SDK's servers in tests: one local MockWebServer that the JVM reaches as its HTTP and HTTPS
 * proxy, so the hosts the code names (mpay.mgame.360.cn, pay.example, ...) are answered here
 * without changing any URL. Set up once per JVM; each test queues its answers and reads the
 * requests that reached it (CONNECT tunnels left out). The servers the SDK's start calls on its own (the
 * float ball's icon and menu, the A/B tests) are answered apart, 404 unless a test answers them: they
 * take no queued answer and are not among the requests a test reads.
 */
public final class StandInServer {
    private static final String[] HOSTS = {
            "mpay.mgame.360.cn", "mgame.360.cn", "pay.example", "passport.example", "api.gamepay.example",
            "collector.example", "p.s.vendor.example", "f.s.vendor.example", "sdk.s.vendor.example",
            "abtest.m.s.vendor.example", "mgame.gamecenter.example", "h5.support.example",
            "sdk-docs.example", "login.example", "gc.example", "bbs.forum.example",
            "passport.phone-vendor.example", "openapi.example", "localhost"};

    /** The stand-in server's half of the SDK's RSA key pair (RsaUrlEncoder holds the public half). */
    private static final String SERVER_PRIVATE_KEY = "MIICcxVDOFVBThcmdbrI7b6ZRCQUGWOWDvAncgRnRgYGRiFTPWBra1CDiq8yfbAAFCjqHykNRMQjNR3n1WGbdcr+"
            + "gE8G9Pk9kc7empMD3vjkOmq7lRuTaIF6DoNlV3ocfv/yJ1j7FLTKEb1UWiFIcuBGFuaDCqq1oclCHVNEQOTC3ezbynHqQCgBIkrz9i3IP2kDIbw3"
            + "NzjYqkrfHpBwF+Yv30jSRmPGTTCDkYJ4uSGfB5fbxvq5Svmpa2XR4uYsAyQNXAyHFY+hp4EPOmNRhuDXPMnT2024ur0NygxGdoDqADJNagwHR8Eq"
            + "OMU9z9f1cFA28JGAhvuUYkpKqtMHHdpluxbB6BAJOrbf/RO9ZLQVi6v1oDO/i8oDmENOqaYkCoj/V1v7c+oAm39rtBVFWB9fAhyOndWMepiGQfDU"
            + "ib2v0pbAglpQHUCS6Esj+vDKsFReuVYC/jUmIH50hSWkXqcrpYwnqu3m8+QeaOcFW9OTVGE1B7t9GF4/zi7PkZp2bsT8+3nBxZFllku1jPuUu6rX"
            + "IpEpPxLTbpiaOm09tkrN/vQc406+ojf6E7pMeDQQIW0jJdMu6A2xqMn0d8nNHftqhrop5SircoVVg7jqj7HHZ01eKVWNJU/gpprndrq2o8Fwl1No"
            + "JGS5BmDHrXzPj3kIF2YTQkZBVwukZdc3kQ/M09DmPh8Y4J6Lf1czlyXh68KdZl5j4VZ7hw0lMY/rlfEK5jcfN0bMliKYGQQaV0kwLqwLkGYeZsNJ"
            + "0dYGTwcQ9hLofLHpJeFiAXqL3s2q3YERoyrpIacv7n7MJzLw2G4r9oAW9UgXo3M3y1IQVfsVKyImyigq6UnaOX==";

    private static final BlockingQueue<MockResponse> answers = new LinkedBlockingQueue<>();
    private static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because tests set these on their own thread while MockWebServer reads them on its
     * threads.
     */
    private static volatile Responder responder;
    private static volatile Responder startResponder;
    private static MockWebServer server;

    /** Answers a request from what it carries, for servers whose answer depends on the request. */
    public interface Responder {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    private StandInServer() {
    }

    /**
     * Starts the server once and points the JVM's proxy and trust settings at it; clears what earlier tests left,
     * once their work still under way (a page's request, its retries) is over.
     */
    public static synchronized MockWebServer start() throws Exception {
        // Waits before clearing, so a request still in flight from an earlier test can't land in
        // this test's queues afterwards.
        awaitEarlierWork();
        answers.clear();
        requests.clear();
        responder = null;
        startResponder = null;
        // Only the first call builds the server. Later calls just reset the shared state, since
        // the proxy and trust settings are JVM-wide.
        if (server != null) {
            return server;
        }
        HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName("stand-in");
        for (String host : HOSTS) {
            cert.addSubjectAlternativeName(host);
        }
        HeldCertificate held = cert.build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(held).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(held.certificate()).build();

        // A trust store file, for code that reads the javax.net.ssl properties; the default
        // SSLContext set below trusts the same certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", held.certificate());
        File trustFile = File.createTempFile("stand-in", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        MockWebServer s = new MockWebServer();
        // true: tunnel-proxy mode, so a CONNECT opens a tunnel and later traffic on it is TLS.
        s.useHttps(serverCerts.sslSocketFactory(), true);
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // A CONNECT gets 200 and its socket turns to TLS. It is not recorded and takes no
                // queued answer.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                String path = request.getPath();
                // These start paths match on any host. They are kept out of requests so that
                // takeRequest and requestCount see only a test's own traffic.
                boolean start = path.startsWith("/api/float/icon") || path.startsWith("/api/float/menu")
                        || path.startsWith("/abtest/");
                if (!start) {
                    requests.add(request);
                }
                MockResponse answer;
                try {
                    // Start paths go only to startResponder. Other paths go to responder if one is
                    // set, else to the next queued answer. A null from a responder also ends as
                    // 404.
                    answer = start ? (startResponder != null ? startResponder.answer(request) : null)
                            : responder != null ? responder.answer(request) : answers.poll();
                } catch (Exception e) {
                    // A responder's exception becomes a 500 with the exception as its body, rather
                    // than failing the dispatch.
                    answer = new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
                if (answer == null) {
                    answer = new MockResponse().setResponseCode(404);
                }
                // A plain http:// request came outside any tunnel: close it, since the server turns
                // every tunnel-phase connection to TLS after an answer (see peek()).
                return request.getHandshake() == null ? answer.setHeader("Connection", "close") : answer;
            }

            @Override
            public MockResponse peek() {
                // Read before each request of the tunnel phase. UPGRADE_TO_SSL_AT_END ends that
                // phase after one request, whatever the request is.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        s.start();
        String port = String.valueOf(s.getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", s.getHostName());
            System.setProperty(scheme + ".proxyPort", port);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[]{clientCerts.trustManager()}, null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Set last, so a failure above leaves server null and the next start() builds it again.
        server = s;
        return s;
    }

    /**
     * Waits until the work that earlier tests left under way is over (a request, its retries, the events the SDK
     * reports after it): until no other thread runs the project's code or an OkHttp call, 15 s at most.
     */
    public static void awaitEarlierWork() {
        // Gives up after 15 s even while work is still running, and start() then clears the queues
        // anyway. A thread that stays in such code costs every start() the full 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && workUnderWay(); ) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    private static boolean workUnderWay() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Skips the calling thread, which is itself running com.qihoo code.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.qihoo.") || frame.getClassName().startsWith("okhttp3.RealCall")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Queues the next answer (404 once the queue is empty). */
    public static void enqueue(MockResponse response) {
        answers.add(response);
    }

    /** Answers every request through the responder until the next {@link #start()}. */
    public static void respondWith(Responder r) {
        responder = r;
    }

    /** Answers the servers the SDK's start calls on its own through the responder, until the next {@link #start()}. */
    public static void respondToTheStartWith(Responder r) {
        startResponder = r;
    }

    /** The next request that reached a stand-in host, or null after ten seconds. */
    public static RecordedRequest takeRequest() throws InterruptedException {
        // A request that isn't taken stays queued for the next take, until start() clears it.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** How many requests (tunnels left out) have arrived and not been taken yet. */
    public static int requestCount() {
        return requests.size();
    }

    /** A request key the SDK sent under its RSA public key (URL-safe Base64), opened with the server's half. */
    public static String rsaDecrypt(String urlSafe) throws Exception {
        // The key is standard Base64 PKCS#8, while the ciphertext uses the URL-safe alphabet.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_PRIVATE_KEY))));
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(urlSafe)), StandardCharsets.UTF_8);
    }

    /** A k/d form POST (the SDK's encrypted requests) opened: its request key and its signed parameters. */
    public static final class EncryptedForm {
        public final String key;
        public final HttpUrl params;

        public EncryptedForm(RecordedRequest request) throws Exception {
            // readUtf8 drains the recorded body, so only one EncryptedForm can be built per
            // request.
            String body = request.getBody().readUtf8();
            String type = request.getHeader("Content-Type");
            HttpUrl form = HttpUrl.parse("http://form/?" + body);
            boolean multipart = type != null && type.startsWith("multipart/");
            // k is the request key under RSA; d is the parameters under CryptoUtils with that key.
            key = rsaDecrypt(multipart ? part(body, "k") : form.queryParameter("k"));
            params = HttpUrl.parse("http://form/?" + CryptoUtils.decrypt(multipart ? part(body, "d") : form.queryParameter("d"), key));
        }

        private static String part(String multipart, String name) {
            // Skips the part's header lines up to the blank line, then takes a single-line value.
            // A value with a line break, or a missing part, gives null.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n").matcher(multipart);
            return m.find() ? m.group(1) : null;
        }

        /** The answer, encrypted with the request key. */
        public MockResponse answer(String json) {
            // Encrypted with this request's key, not the passport key used by Passport.answer.
            return new MockResponse().setBody(CryptoUtils.encrypt(json, key));
        }
    }
}
