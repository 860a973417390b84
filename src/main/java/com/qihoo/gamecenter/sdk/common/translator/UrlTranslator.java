package com.qihoo.gamecenter.sdk.common.translator;

import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * The passport URL translator: passport API calls carry their parameters encrypted in "parad" with
 * this key, and their answers come back encrypted with it.
 */
public class UrlTranslator {
    private static final String KEY = "qhpsport";
    private static final String PASSPORT_API = "https://passport.example/api.php?";

    /**
     * A passport API call's URL: the parameters (keys sorted, values URL-encoded) and "sig", the md5 of
     * them with the signing key; with encrypt they travel in "parad", encrypted with the passport key.
     * api is the call's address, null for the passport's.
     */
    public static String buildUrl(Map<String, Object> params, String signKey, String api, boolean encrypt) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            if (param.getValue() != null) {
                query.append(param.getKey()).append('=').append(Uri.encode(String.valueOf(param.getValue()))).append('&');
            }
        }
        query.append("sig=").append(DigestUtils.digest(query + signKey));
        String plain = query.toString();
        return (api != null ? api : PASSPORT_API) + (encrypt ? "parad=" + Uri.encode(CryptoUtils.encrypt(plain, KEY)) : plain);
    }

    /** The decrypted answer of a passport call, or null when the answer isn't one (the caller keeps it). */
    public static String translate(String url, String content) {
        if (url == null || content == null || !url.contains("parad=") || content.trim().startsWith("{")) {
            return null;
        }
        return CryptoUtils.decrypt(content.trim(), KEY);
    }
}
