package com.qihoo.gamecenter.sdk.common.translator;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;

/**
 * The passport URL translator: passport API calls carry their parameters encrypted in "parad" with
 * this key, and their answers come back encrypted with it.
 */
public class UrlTranslator {
    private static final String KEY = "qhpsport";

    /** The decrypted answer of a passport call, or null when the answer isn't one (the caller keeps it). */
    public static String translate(String url, String content) {
        if (url == null || content == null || !url.contains("parad=") || content.trim().startsWith("{")) {
            return null;
        }
        return CryptoUtils.decrypt(content.trim(), KEY);
    }
}
