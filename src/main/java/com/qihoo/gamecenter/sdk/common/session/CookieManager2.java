package com.qihoo.gamecenter.sdk.common.session;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The login session, the one store of it: the cookies the servers set (Q=…, T=…), the access token, the
 * qihoo user id (qid), the user's names. The login writes it, everything else reads it.
 */
public class CookieManager2 {
    private static final String PREFS = "qihoo_sdk_session";

    /**
     * Starts empty and is never set to null, so cookie() can loop without a check.
     */
    private static String[] cookies = new String[0];
    private static String accessToken;
    private static String qid;
    private static String userName;
    private static String nickname;
    private static String avatar;
    private static int accountType;
    private static String cookieKey;
    private static boolean debug;
    private static boolean notInSdkCall;
    private static boolean active = true;
    private static boolean loginCalled;

    /** Saves the cookies of an answer. */
    public static synchronized void saveCookies(String[] newCookies) {
        // A null or empty array is ignored, keeping the current cookies; any other array replaces
        // all of them, so saving {"T=…"} alone drops Q.
        if (newCookies != null && newCookies.length > 0) {
            cookies = newCookies;
        }
    }

    /** The session's cookies as their readers take them: {Q=…, T=…}, each "" when the session has none. */
    public static synchronized String[] getCookies() {
        // A fresh array each call, holding the first cookie starting with "Q=" and the first with
        // "T=".
        return new String[]{cookie("Q="), cookie("T=")};
    }

    private static String cookie(String prefix) {
        for (String cookie : cookies) {
            if (cookie != null && cookie.startsWith(prefix)) {
                return cookie;
            }
        }
        return "";
    }

    /** Forced logout or a new login: the whole session is dropped (the last qid stays saved). */
    public static synchronized void clearSession(Context context) {
        // accountType, cookieKey, the flags and the saved last_qid are left as they are.
        cookies = new String[0];
        accessToken = null;
        qid = null;
        userName = null;
        nickname = null;
        avatar = null;
    }

    /** The login cookies "Q=…; T=…" (QT), "" when there are none. */
    public static synchronized String getQt() {
        // {"Q=a", "T=b"} gives "Q=a; T=b"; with only T it gives "T=b".
        List<String> qt = new ArrayList<>();
        for (String cookie : getCookies()) {
            if (!cookie.isEmpty()) {
                qt.add(cookie);
            }
        }
        return TextUtils.join("; ", qt);
    }

    /** Logged in: the login left an access token and the Q/T cookies. */
    public static synchronized boolean isLoggedIn() {
        // Both are needed: a token without Q/T cookies counts as logged out.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(getQt());
    }

    public static synchronized String getAccessToken() {
        return accessToken;
    }

    public static synchronized void setAccessToken(String token) {
        accessToken = token;
    }

    /** The logged-in user's qid (the qihoo user id); it is also kept as the last qid across runs. */
    public static synchronized void saveQid(Context context, String userId) {
        qid = userId;
        // A null or empty id clears the in-memory qid but leaves the saved last_qid; apply writes
        // to disk in the background.
        if (context != null && !TextUtils.isEmpty(userId)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_qid", userId).apply();
        }
    }

    public static synchronized String getQihooUserId() {
        return qid;
    }

    /** The qid of the last login of this device, "" before any. */
    public static String getLastQid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_qid", "");
    }

    public static synchronized String getUserName() {
        return userName;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized String getNick() {
        return nickname;
    }

    public static synchronized void setNickname(String nick) {
        nickname = nick;
    }

    /** The user's picture URL, as the login gives it. */
    public static synchronized String getAvatar() {
        return avatar;
    }

    public static synchronized void setAvatar(String url) {
        avatar = url;
    }

    /** 1 mail, 2 phone, else a user name (AccountTypeUtil). */
    public static synchronized void setAccountType(int type) {
        accountType = type;
    }

    public static synchronized void setCookieKey(String key) {
        cookieKey = key;
    }

    /** The host asked for the social debug mode (intent extra social_share_debug). */
    public static synchronized void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /** The login came from the host, not from a call inside the SDK. */
    public static synchronized void setNotInSdkCall(boolean notInSdk) {
        notInSdkCall = notInSdk;
    }

    /** The game has called the SDK's login (function 257): the functions that need a login may run. */
    public static synchronized boolean isLoginCalled() {
        return loginCalled;
    }

    public static synchronized void setLoginCalled(boolean called) {
        loginCalled = called;
    }

    /** The user logged in with the Qiku (360 phone OS) account; this login has no such way yet. */
    public static boolean isQikuLogin() {
        // Always false.
        return false;
    }

    /** The SDK's session is in use; false once the SDK is destroyed. */
    public static synchronized void setActive(boolean isActive) {
        active = isActive;
    }
}
