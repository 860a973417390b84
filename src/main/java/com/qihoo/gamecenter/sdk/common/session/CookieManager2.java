package com.qihoo.gamecenter.sdk.common.session;

/** The login session's cookies (Q=…, T=…), as the servers set them. */
public class CookieManager2 {
    private static String[] cookies = new String[0];

    /** Saves the cookies of an answer. */
    public static synchronized void a(String[] newCookies) {
        if (newCookies != null && newCookies.length > 0) {
            cookies = newCookies;
        }
    }

    /** The current cookies. */
    public static synchronized String[] b() {
        return cookies;
    }

    /** Forced logout: the session's cookies are dropped. */
    public static synchronized void a(android.content.Context context) {
        cookies = new String[0];
    }
}
