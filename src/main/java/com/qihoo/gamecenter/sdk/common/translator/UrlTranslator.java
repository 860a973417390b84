package com.qihoo.gamecenter.sdk.common.translator;

import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The passport URL translator: passport API calls carry their parameters encrypted in "parad" with
 * this key, and their answers come back encrypted with it.
 */
public class UrlTranslator {
    private static final String KEY = "qhpsport";
    /**
     * Volatile because one thread sets it and any thread may build a URL.
     */
    private static volatile boolean sslFallback;

    /** The decrypted answer of a passport call, or null when the answer isn't one (the caller keeps it). */
    public static String translate(String url, String content) {
        // An answer that is already JSON, or one to a URL without parad, isn't encrypted: null
        // tells the caller to keep it.
        if (url == null || content == null || !url.contains("parad=") || content.trim().startsWith("{")) {
            return null;
        }
        return CryptoUtils.decrypt(content.trim(), KEY);
    }

    public static String getKey() {
        return KEY;
    }

    /** true: the passport is called over plain http (the parameters stay encrypted); the login keeps it false, its retry after an SSL failure too. */
    public static void setSslFallback(boolean fallback) {
        sslFallback = fallback;
    }

    /** The passport API call of the params (method, account, ...): appkey in clear, the rest in parad. */
    public static String buildUrl(Map<String, String> params, String appKey) {
        try {
            StringBuilder query = new StringBuilder();
            // Parameters keep the map's iteration order; a null value is sent as empty.
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() > 0 ? "&" : "").append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            return (sslFallback ? "http" : "https") + "://passport.example/api.php?appkey=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&parad=" + URLEncoder.encode(CryptoUtils.encrypt(query.toString(), KEY), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A signed passport call (the forum's browser login): the parameters (keys sorted, values URL-encoded)
     * and "sig", the md5 of them with the signing key (which isn't sent); with encrypt they travel in
     * "parad". api is the call's address, null for the passport's.
     */
    public static String buildUrl(Map<String, Object> params, String signKey, String api, boolean encrypt) {
        StringBuilder query = new StringBuilder();
        // Keys are sorted and null values left out of both query and sig. {b: 2, a: "x y"} with
        // key k gives "a=x%20y&b=2&sig=" + md5("a=x%20y&b=2&k"); a given api must end in '?' or
        // '&'.
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            if (param.getValue() != null) {
                query.append(param.getKey()).append('=').append(Uri.encode(String.valueOf(param.getValue()))).append('&');
            }
        }
        query.append("sig=").append(DigestUtils.digest(query + signKey));
        String plain = query.toString();
        return (api != null ? api : "https://passport.example/api.php?") + (encrypt ? "parad=" + Uri.encode(CryptoUtils.encrypt(plain, KEY)) : plain);
    }
}
