/*
 * Helpers around OkHttp responses: they pick out cookies, unwrap compressed bodies, and read a
 * stream fully into bytes or UTF-8 text. They also check for https URLs and empty values.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Response;

/** OkHttp helpers of the SDK's HTTP layer. */
public class HttpUtils {

    public static boolean isHttps(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }

    public static boolean isEmptyValue(Object value) {
        // Also true for a value whose toString is empty, such as an empty StringBuilder.
        return value == null || TextUtils.isEmpty(value.toString());
    }

    /** The name=value part of each Set-Cookie of the answer. */
    public static String[] getCookies(Response response) {
        List<String> headers = response.headers("Set-Cookie");
        String[] cookies = new String[headers.size()];
        for (int i = 0; i < cookies.length; i++) {
            String cookie = headers.get(i);
            int end = cookie.indexOf(';');
            // Attributes after the first ';' are dropped, so "sid=abc; Path=/" gives "sid=abc".
            cookies[i] = (end < 0 ? cookie : cookie.substring(0, end)).trim();
        }
        return cookies;
    }

    /** The body, unzipped: the layer sets Accept-Encoding itself, so OkHttp leaves gzip/deflate answers packed. */
    public static InputStream getInputStream(Response response) throws IOException {
        InputStream in = response.body().byteStream();
        String encoding = response.header("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        }
        if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reads in 4 KB steps until end of stream; the caller still owns the stream and closes it.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }
}
