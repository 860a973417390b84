package com.qihoo.testsupport;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The 360 passport's side of its calls: parameters read back from parad, answers encrypted with the same key. */
public final class Passport {
    private Passport() {
    }

    /** The call's parameters (method, account, ...), decrypted from its parad; empty for another call. */
    public static Map<String, String> params(RecordedRequest request) {
        String path = request.getRequestLine().split(" ")[1]; // a plain http call through the proxy names the whole URL
        // An origin-form path gets a made-up host only so that HttpUrl can parse it; that host is
        // never contacted.
        return params(path.startsWith("http") ? path : "http://passport.example" + path);
    }

    public static Map<String, String> params(String passportUrl) {
        Map<String, String> params = new HashMap<>();
        HttpUrl url = HttpUrl.parse(passportUrl);
        // A URL that doesn't parse, or one without parad, gives an empty map rather than null.
        String parad = url == null ? null : url.queryParameter("parad");
        if (parad != null) {
            // The decrypted text is a query string, and the dummy URL lets HttpUrl split and
            // unescape it. With a repeated name, queryParameter keeps the first value.
            HttpUrl query = HttpUrl.parse("http://x/?" + CryptoUtils.decrypt(parad, UrlTranslator.getKey()));
            for (String name : query.queryParameterNames()) {
                params.put(name, query.queryParameter(name));
            }
        }
        return params;
    }

    public static MockResponse answer(String json) {
        return new MockResponse().setBody(CryptoUtils.encrypt(json, UrlTranslator.getKey()));
    }
}
