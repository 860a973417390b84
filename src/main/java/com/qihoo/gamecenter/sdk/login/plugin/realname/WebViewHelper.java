/*
 * Copies the SDK's own session cookies into the Android WebView cookie store and waits for a login
 * to appear there. checkAndWaitCookie is the entry point: it requires a non-empty qt and access
 * token from CookieManager2 and a URL on the SDK's own domain, copies the default cookies with
 * syncCookies, then pollCookie re-checks hasValidLoginCookie every 200 ms. Every outcome reaches
 * the ResultCallback through notifyResult, posted on a Handler created by the calling thread, so
 * that thread needs a Looper.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * WebView 工具类
 */
public class WebViewHelper {

    // 同步默认cookie到webview中
    public static boolean syncDefaultCookies(Context context, String target) {
        return syncCookies(context, target, CookieManager2.getCookies());
    }

    /**
     * 将自有cookie存入webview
     *
     * @param context     上下文
     * @param liveUrl     cookie对应url
     * @param cookieVaule cookie
     * @return true 返回成功 false 返回失败
     */
    public static boolean syncCookies(Context context, String liveUrl,
                                      String[] cookieVaule) {
        DebugLog.debug("WebViewHelper", "set cookie url: " + liveUrl + "   cookie: " + Arrays.toString(cookieVaule));
        // Returns false for an empty URL or a null or empty array; past this check it returns true
        // even if every entry is empty and nothing was set.
        if (TextUtils.isEmpty(liveUrl) || cookieVaule == null
                || cookieVaule.length < 1) {
            DebugLog.error("WebViewHelper", "The url or cookie is undefined");
            return false;
        }
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookieVaule) {
            if (!TextUtils.isEmpty(cookie)) {
                // Each cookie gets a root path and the SDK's leading-dot domain appended, so it is
                // sent to every subdomain and path of that domain, not only to liveUrl.
                cookieManager.setCookie(liveUrl, cookie + "; path=/; domain=" + ".gamesdk.example");
            }
        }
        // sync() pushes in-memory cookies to the persistent store; createInstance above must run
        // first or getInstance throws.
        CookieSyncManager.getInstance().sync();

        String cookie = cookieManager.getCookie(liveUrl);
        DebugLog.debug("WebViewHelper", "Attached Cookie:　" + cookie);

        return true;
    }

    /**
     * 检查给定url的cookie中是否含有Q和T
     */
    public static boolean hasValidLoginCookie(String url) {
        DebugLog.debug("WebViewHelper", "The request url: " + url);
        if (TextUtils.isEmpty(url)) {
            DebugLog.debug("WebViewHelper", "The url is undefined");
            return false;
        }
        String cookie = getCookie2(url);
        DebugLog.debug("WebViewHelper", "The Synced Cookie: " + cookie);
        // Plain substring checks on the cookie header for "Q=" and "T="; a missing header gives
        // false.
        return !TextUtils.isEmpty(cookie) && cookie.indexOf("Q=") != -1
                && cookie.indexOf("T=") != -1;
    }

    public static String getCookie2(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }


    public static void clearAllCookies(Context context) {
        DebugLog.info("WebViewHelper", "clear all cookies");
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            // Removes every WebView cookie, not just the SDK's; failures are logged and swallowed.
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            DebugLog.error("WebViewHelper", "", e);
        }

    }

    /**
     * 执行webview加载联网后，检查是否有拿到cookie，如果没有则等待
     *
     * @param notify 获取cookie结束的回调
     */
    public static void checkAndWaitCookie(final WebView wv, final String url, final ResultCallback notify) {

        // Created before the argument checks so even early failures reach the callback through the
        // same posting path.
        final Handler mHandler = new Handler();

        if (wv == null || TextUtils.isEmpty(url)) {
            notifyResult(mHandler, notify, false);
            return;
        }

        if (TextUtils.isEmpty(CookieManager2.getQt()) || TextUtils.isEmpty(CookieManager2.getAccessToken())) {
            notifyResult(mHandler, notify, false);
            return;
        } else {
            if (url.indexOf("gamesdk.example") < 0) {
                // not own domain
                notifyResult(mHandler, notify, false);
                return;
            } else {
                syncDefaultCookies(wv.getContext(), url);
                pollCookie(new WeakReference<WebView>(wv), url, mHandler, 0, notify);
                return;
            }
        }
    }

    /**
     * Posting instead of calling directly means the callback runs later on the handler's thread,
     * outside the caller's stack; a null handler or callback drops the result.
     */
    private static void notifyResult(final Handler handler, final ResultCallback cb, final boolean ret) {
        if (handler == null || cb == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                cb.onResult(ret);
            }
        });
    }

    public interface ResultCallback {
        public void onResult(boolean success);
    }

    /**
     * The WebView is held weakly so polling does not keep a destroyed view alive; once it is
     * collected, the next attempt reports false. Attempts run 0 through 8 with a 200 ms delay
     * before each check, so a missing login cookie is reported false after nine checks, about 1.8
     * seconds.
     */
    private static void pollCookie(final WeakReference<WebView> wvRef, final String url, final Handler handler, final int attempt, final ResultCallback notify) {
        if (wvRef == null || handler == null || TextUtils.isEmpty(url)) {
            notifyResult(handler, notify, false);
            return;
        }

        WebView wv = wvRef.get();
        if (wv == null) {
            notifyResult(handler, notify, false);
            return;
        }

        final int MAX_ATTEMPT = 8;
        final long RETRY_INTERVAL = 200;
        handler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        if (hasValidLoginCookie(url)) {
                            notifyResult(handler, notify, true);
                        } else {
                            if (attempt >= MAX_ATTEMPT) {
                                notifyResult(handler, notify, false);
                            } else {
                                pollCookie(wvRef, url, handler, attempt + 1, notify);
                            }
                        }
                    }
                }, RETRY_INTERVAL);
    }


}
