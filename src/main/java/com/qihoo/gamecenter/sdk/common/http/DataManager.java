/*
 * Every call takes the target URL and returns the server's answer as a String; the variants differ
 * in what else they pass, such as https, a user agent, a cookie or form parameters.
 */
package com.qihoo.gamecenter.sdk.common.http;

import java.util.HashMap;

/** The network calls the login plugin makes through the SDK. */
public interface DataManager {
    String getLoginInfo(String url, int mode, boolean https);

    String getCaptchaInfo(String url, boolean https);

    String get(String url);

    String postRaw(String url, String userAgent);

    String postWithCookie(String url, String userAgent, String cookie);

    /**
     * The maps are raw HashMaps, so their key and value types go unchecked.
     */
    String post(HashMap params, String url);

    String postMap(HashMap params, String url, String userAgent);

    String postMapWithCookie(HashMap params, String url, String userAgent, String cookie);
}
