package com.qihoo.gamecenter.sdk.common.translator;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;

import java.net.URLEncoder;
import java.util.Map;

/**
 * The passport URL translator: passport API calls carry their parameters encrypted in "parad" with
 * this key, and their answers come back encrypted with it.
 */
public class UrlTranslator {
    private static final String KEY = "qhpsport";
    private static volatile boolean sslFallback;

    /** The decrypted answer of a passport call, or null when the answer isn't one (the caller keeps it). */
    public static String translate(String url, String content) {
        if (url == null || content == null || !url.contains("parad=") || content.trim().startsWith("{")) {
            return null;
        }
        return CryptoUtils.decrypt(content.trim(), KEY);
    }

    public static String getKey() {
        return KEY;
    }

    /** After an SSL failure the passport is called over plain http (the parameters stay encrypted). */
    public static void setSslFallback(boolean fallback) {
        sslFallback = fallback;
    }

    /** The passport API call of the params (method, account, ...): appkey in clear, the rest in parad. */
    public static String buildUrl(Map<String, String> params, String appKey) {
        try {
            StringBuilder query = new StringBuilder();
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
}
