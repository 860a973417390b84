/*
 * Sends GET and POST requests over HttpURLConnection and returns the status code together with a
 * body that has already been read. doGet and doPost both call doRequest, which sets headers,
 * timeouts, no redirects and no caching, writes any body in fixed-length mode, then reads the
 * input or error stream depending on the status, and disconnects. When QHConfig supplies a
 * non-empty set of certificate hashes, HTTPS connections get a TLS context that accepts only a
 * chain reaching a pinned SHA-256 hash. They also get a hostname verifier that requires a pinned
 * peer certificate before it applies the platform hostname check. Both checks compare lower-case
 * hex digests.
 */
package com.qihoo.sdk.report.storage;

import android.os.Build;

import com.qihoo.sdk.report.HttpBufferedProvider;
import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.QHConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

public final class DefaultHttpBufferedProvider implements HttpBufferedProvider {

    @Override
    public final HttpBufferedResponse doPost(String url, Map headers, byte[] data) {
        return doRequest(url, "POST", headers, data);
    }

    @Override
    public final HttpBufferedResponse doGet(String url, Map headers) {
        return doRequest(url, "GET", headers, null);
    }

    @SneakyThrows
    private HttpBufferedResponse doRequest(String url, final String method, Map headers, final byte[] data) {

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            // A null map sends only the defaults set below; every key and value is cast to String.
            if (headers != null) {
                Set headerKeys = headers.keySet();
                Iterator iterator = headerKeys.iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = (String) headers.get(key);
                    conn.setRequestProperty(key, value);
                }
            }

            // Below API level 19, each request asks the server to close the connection instead of
            // keeping it alive.
            if (Build.VERSION.SDK_INT < 19) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setConnectTimeout(45000);
            conn.setReadTimeout(60000);

            conn.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx reply is returned to the caller with its own
            // status code.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);

            conn.setUseCaches(false);
            conn.setDoInput(true);

            // The copy is captured by both the trust manager and the hostname verifier. An empty
            // set leaves the connection's default TLS handling unchanged.
            final Set allowCert = new HashSet(QHConfig.getSSLAuthCerts());

            if (conn instanceof HttpsURLConnection) {
                if (!allowCert.isEmpty()) {
                    try {
                        HttpsURLConnection sslConn = (HttpsURLConnection) conn;
                        SSLContext ctx = SSLContext.getInstance("TLS");
                        ctx.init(null, new TrustManager[]{new X509TrustManager() {

                            public X509Certificate[] getAcceptedIssuers() {
                                try {
                                    return new X509Certificate[]{};
                                } catch (Throwable e) {
                                    return null;
                                }
                            }

                            // accept only a server chain that leads from the server certificate to one of the
                            // pinned certificates, each certificate on the way being signed by the next one
                            public void checkServerTrusted(X509Certificate[] chain, String authType)
                                    throws CertificateException {
                                // Example: for the chain [leaf, intermediate, root] with only root
                                // pinned, the leaf is verified against the intermediate's key, the
                                // intermediate against root's key, and root's hash then matches. A
                                // null chain falls straight through to the rejection.
                                if (chain != null) {
                                    for (int i = 0; i < chain.length; i++) {
                                        if (allowCert.contains(certSha256(chain[i]))) {
                                            return;
                                        }
                                        // If the last certificate is reached without a pinned
                                        // hash, the loop exits and the chain is rejected. A
                                        // signature failure between neighbours rejects it at once.
                                        if (i + 1 >= chain.length) {
                                            break;
                                        }
                                        try {
                                            chain[i].verify(chain[i + 1].getPublicKey());
                                        } catch (GeneralSecurityException e) {
                                            throw new CertificateException("Server certificate chain is broken", e);
                                        }
                                    }
                                }
                                throw new CertificateException("Server certificate is not pinned");
                            }

                            public void checkClientTrusted(X509Certificate[] chain, String authType)
                                    throws CertificateException {
                                throw new CertificateException("Client certificates are not trusted");
                            }
                        }}, new SecureRandom());

                        sslConn.setSSLSocketFactory(ctx.getSocketFactory());
                        sslConn.setHostnameVerifier(new HostnameVerifierImpl(allowCert));
                    } catch (Exception e) {
                        CommonUtil.logError("DefaultBufferedHttpProvider", "", e);
                    }
                }
            }

            // Only doPost passes data; for GET no output stream is opened. The long overload of
            // setFixedLengthStreamingMode exists from API level 19, so older levels cast to int. A
            // 1,024-byte body sends Content-Length "1024".
            if (data != null) {
                long length = data.length;
                if (Build.VERSION.SDK_INT >= 19) {
                    conn.setFixedLengthStreamingMode(length);
                } else {
                    conn.setFixedLengthStreamingMode((int) length);
                }
                conn.setRequestProperty("Content-Length", String.valueOf(length));
                conn.setDoOutput(true);
                OutputStream output = conn.getOutputStream();
                output.write(data);
                output.flush();
                output.close();
            }

            final int responseCode;
            final String responseBody;
            final String errorBody;

            InputStream input = null;
            try {
                responseCode = conn.getResponseCode();

                // a 4xx or 5xx answer has no input stream: its body is read from the error stream
                responseBody = responseCode < 400 ? CommonUtil.readStream(conn.getInputStream(), "UTF-8") : null;
                errorBody = responseCode < 400 ? null : CommonUtil.readStream(conn.getErrorStream(), "UTF-8");

            } catch (Throwable e) {
                // Any failure reading the status or a body is wrapped and thrown. The finally
                // block still disconnects, so a returned response never holds a live connection.
                throw new Exception(e);
            } finally {
                CommonUtil.closeQuietly(input);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Each getter converts its stored string on every call. For a status below 400,
            // getError returns null; otherwise getOutput does.
            return new HttpBufferedResponse() {

                @Override
                public final int getResponseCode() {
                    return responseCode;
                }

                @Override
                public final byte[] getOutput() {
                    if (responseBody == null) {
                        return null;
                    }
                    return responseBody.getBytes();
                }

                @Override
                public final byte[] getError() {
                    if (errorBody == null) {
                        return null;
                    }
                    return errorBody.getBytes();
                }
            };
        } catch (Throwable th) {
            // Rethrows unchanged; SneakyThrows lets checked exceptions leave doGet and doPost
            // without being declared.
            throw th;
        }
    }

    // lower-case hex SHA-256 of the encoded certificate, as stored in the pinned set
    private static String certSha256(Certificate certificate) throws CertificateException {
        try {
            return CommonUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 algorithm becomes a CertificateException, so checkServerTrusted
            // rejects the chain rather than accepting it.
            throw new CertificateException(e);
        }
    }

    /**
     * Digests each peer certificate in order. The first pinned match hands the decision to the
     * platform's default hostname check. No match, or any exception, returns false and the
     * handshake is refused.
     */
    static final class HostnameVerifierImpl implements HostnameVerifier {
        private final Set pinnedCerts;

        private HostnameVerifierImpl(Set pinnedCertsArg) {
            pinnedCerts = pinnedCertsArg;
        }

        @Override
        public final boolean verify(String targetHost, SSLSession sslSession) {
            try {
                Certificate[] certificates = sslSession.getPeerCertificates();

                for (Certificate cert : certificates) {
                    MessageDigest digester = MessageDigest.getInstance("SHA-256");
                    byte[] certSha256Bytes = digester.digest(cert.getEncoded());
                    String sha256 = (CommonUtil.bytesToHex(certSha256Bytes)).toLowerCase();
                    if (pinnedCerts.contains(sha256)) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(targetHost, sslSession);
                    }
                }
                return false;
            } catch (Throwable ignored) {
            }

            return false;
        }
    }
}
