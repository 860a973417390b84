/*
 * Process-wide DataManager that sends GET and POST requests through a fresh OkHttpExecuter for
 * each call. Each request carries either the stored session cookies from CookieManager2 or a
 * caller-given cookie string split on semicolons. getLoginInfo turns off redirects so it can read
 * a 302's Location header. With mode 3 it extracts access_token, state, expires_in and
 * refresh_token; with mode 2 it extracts code and state; either way the fields are returned as a
 * JSON string. Any other answer returns the body and, on a 200, stores the response cookies.
 * getCaptchaInfo turns a 200 answer with an sc header into JSON holding the decoded sc and the
 * body as Base64. Failures are only logged, and the result is null.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import okhttp3.Response;

public class HttpImageAgentImpl implements DataManager {
    private static String TAG = "HttpImageAgentImpl";
    /**
     * Created on the first getInstance call. Later calls return the same object and ignore their
     * context, so the first caller's context is kept.
     */
    private static DataManager instance;
    private Context context;

    private HttpImageAgentImpl(Context context) {
        this.context = context;
    }

    public synchronized static DataManager getInstance(Context context) {
        if (null == instance)
            instance = new HttpImageAgentImpl(context);
        return instance;
    }

    /**
     * mode chooses how a 302 is read: 3 for the token fields, 2 for code and state, and any other
     * value returns the body. https is passed through as the last argument of getWithHandler.
     */
    @Override
    public String getLoginInfo(String location, final int mode, boolean https) {

        Logger.debug(TAG, "doGetLoginInfo ", location);
        Logger.debug(TAG, "trustAllCer ", https);

        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        String[] cookieArray = CookieManager2.getCookies();
        okHttpExecuter.setCookies(cookieArray);
        // Redirects must not be followed, or the 302 and its Location header would never reach the
        // parser.
        okHttpExecuter.setFollowRedirects(false);
        return okHttpExecuter.getWithHandler(location, new OkHttpExecuter.ResponseParser() {
            @Override
            public String parse(Response response, int stCode) {
                String result = null;
                Logger.debug(TAG, "stCode=", stCode, "&mode=", mode);
                InputStream responseStream = null;
                try {
                    if (response != null) {
                        // Only HTTP_MOVED_TEMP (302) is mined; other redirect codes fall through
                        // to the body branch.
                        if (stCode == HttpURLConnection.HTTP_MOVED_TEMP && mode == 3) {
                            String access_token = "";
                            // A 302 without a Location header leaves urlString null. The matcher
                            // call then throws NullPointerException, which is caught below, so the
                            // result stays null.
                            String urlString = response.header("Location");
                            Pattern access_token_pattern = Pattern.compile("[?#]access_token=([0-9a-zA-Z]*)");
                            Pattern state_pattern = Pattern.compile("[?&]state=([0-9a-zA-Z_]*)");
                            Pattern expires_in_pattern = Pattern.compile("[?&]expires_in=([0-9]*)");
                            Pattern refresh_token_pattern = Pattern.compile("[?&]refresh_token=([0-9a-zA-Z]*)");
                            Matcher access_token_matcher = access_token_pattern.matcher(urlString);
                            Matcher state_matcher = state_pattern.matcher(urlString);
                            Matcher expires_in_matcher = expires_in_pattern.matcher(urlString);
                            Matcher refresh_token_matcher = refresh_token_pattern.matcher(urlString);
                            String state = "";
                            String expires_in = "";
                            String refresh_token = "";
                            // Each loop keeps its last match, and a missing field stays an empty
                            // string. For example,
                            // "...#access_token=ab12&expires_in=3600&state=x_1" gives access_token
                            // ab12, expires_in 3600 and state x_1. A value stops at the first
                            // character outside its class.
                            while (access_token_matcher.find()) {
                                access_token = access_token_matcher.group(1);
                            }
                            while (state_matcher.find()) {
                                state = state_matcher.group(1);
                            }
                            while (expires_in_matcher.find()) {
                                expires_in = expires_in_matcher.group(1);
                            }
                            while (refresh_token_matcher.find()) {
                                refresh_token = refresh_token_matcher.group(1);
                            }
                            JSONObject jsObj = new JSONObject();
                            jsObj.put("access_token", access_token);
                            jsObj.put("state", state);
                            jsObj.put("expires_in", expires_in);
                            // scope is always sent as an empty string.
                            jsObj.put("scope", "");
                            jsObj.put("refresh_token", refresh_token);
                            result = jsObj.toString();
                        } else if (stCode == HttpURLConnection.HTTP_MOVED_TEMP && mode == 2) {
                            String urlString = response.header("Location");
                            Pattern code_pattern = Pattern.compile("[?&]code=([0-9a-zA-Z]*)");
                            Pattern state_pattern = Pattern.compile("[?&]state=([0-9a-zA-Z_]*)");
                            Matcher code_matcher = code_pattern.matcher(urlString);
                            Matcher state_matcher = state_pattern.matcher(urlString);
                            String code = "";
                            String state = "";
                            while (code_matcher.find()) {
                                code = code_matcher.group(1);
                            }
                            while (state_matcher.find()) {
                                state = state_matcher.group(1);
                            }

                            try {
                                JSONObject jsObj = new JSONObject();
                                jsObj.put("code", code);
                                jsObj.put("state", state);
                                result = jsObj.toString();
                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                            }
                        } else {
                            responseStream = HttpUtils.getInputStream(response);
                            result = HttpUtils.readString(responseStream);
                            // The body is returned for any status here, but cookies are saved only
                            // on a 200.
                            if (stCode == HttpURLConnection.HTTP_OK) {
                                Logger.debug(TAG, "缓存cookie 判断是插件还是母体来源=");
                                CookieManager2.saveCookies(HttpUtils.getCookies(response));
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                } finally {
                    // Closes the stream on every path that opened it, including after an
                    // exception.
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                }
                return result;
            }
        }, null, https);
    }

    @Override
    public String getCaptchaInfo(String location, boolean https) {
        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        String[] cookieArray = CookieManager2.getCookies();
        okHttpExecuter.setCookies(cookieArray);
        return okHttpExecuter.getWithHandler(location, new OkHttpExecuter.ResponseParser() {
            @Override
            public String parse(Response response, int stCode) {
                String result = null;
                InputStream responseStream = null;
                try {
                    // Any status other than 200 returns null without reading the body.
                    if (response != null && stCode == HttpURLConnection.HTTP_OK) {
                        try {
                            String sc = response.header("sc");
                            Log.d("fw_cookie", "" + (sc != null));
                            // Without an sc header the body is not read and the result stays null.
                            if (sc != null) {
                                // sc 经过两次 URL 编码，需解码两次
                                sc = URLDecoder.decode(sc, "UTF-8");
                                sc = URLDecoder.decode(sc, "UTF-8");
                                Logger.debug(TAG, "decodedSc=", sc);
                                responseStream = HttpUtils.getInputStream(response);
                                // The whole body is read into memory before it is encoded.
                                byte[] responseBytes = HttpUtils.readBytes(responseStream);
                                String base64String = Base64.encodeToString(responseBytes, 23);
                                JSONObject jsObj = new JSONObject();
                                jsObj.put("sc", sc);
                                jsObj.put("bitmap", base64String);
                                result = jsObj.toString();
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                } finally {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                }
                return result;
            }
        }, null, https);
    }

    @Override
    public String get(String location) {
        // Delegates with a null user agent.
        return postRaw(location, null);
    }

    /**
     * Sends a GET through okHttpExecuter.get, using the stored session cookies and the given user
     * agent.
     */
    @Override
    public String postRaw(String location, String userAgent) {
        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        String[] cookieArray = CookieManager2.getCookies();
        okHttpExecuter.setCookies(cookieArray);
        okHttpExecuter.setUserAgent(userAgent);
        return okHttpExecuter.get(location);
    }

    @Override
    public String postWithCookie(String location, String userAgent, String cookie) {
        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        if (!TextUtils.isEmpty(cookie)) {
            String[] cookieArray = parseCookieArray(cookie);
            okHttpExecuter.setCookies(cookieArray);
        }
        okHttpExecuter.setUserAgent(userAgent);
        return okHttpExecuter.get(location);
    }

    @Override
    public String post(HashMap paramsMap, String location) {
        // Delegates with a null user agent.
        return postMap(paramsMap, location, null);
    }

    @Override
    public String postMap(HashMap paramsMap, String location, String ua) {
        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        String[] cookieArray = CookieManager2.getCookies();
        okHttpExecuter.setCookies(cookieArray);
        okHttpExecuter.setUserAgent(ua);
        // A null map becomes an empty one, so a POST with no fields is still sent.
        return okHttpExecuter.post(location, paramsMap == null ? new HashMap() : paramsMap);
    }

    /**
     * Logs the raw string at debug level, then splits it with splitCookies.
     */
    public static String[] parseCookieArray(String cookie) {

        Logger.debug(TAG, "parseLoginCookie2Array cookie=" + cookie);

        return splitCookies(cookie);
    }

    /**
     * One trailing semicolon is dropped before splitting on ';', so "a=1; b=2;" gives "a=1" and "
     * b=2", and the leading spaces are kept. Null or empty input returns null.
     */
    public static String[] splitCookies(String cookies) {
        String[] cookieArray = null;
        if (!TextUtils.isEmpty(cookies)) {
            if (cookies.endsWith(";")) {
                cookies = cookies.substring(0, cookies.length() - 1);
            }
            cookieArray = cookies.split(";");
        }

        if (null != cookieArray && Logger.isDebug()) {
            for (String remoteCookie : cookieArray) {
                Logger.debug(TAG, "getCookieArray remoteCookie=", remoteCookie);
            }
        }

        return cookieArray;
    }

    @Override
    public String postMapWithCookie(HashMap paramsMap, String location, String userAgent, String cookie) {
        OkHttpExecuter okHttpExecuter = new OkHttpExecuter(context);
        if (!TextUtils.isEmpty(cookie)) {
            String[] cookieArray = parseCookieArray(cookie);
            okHttpExecuter.setCookies(cookieArray);
        }
        okHttpExecuter.setUserAgent(userAgent);
        return okHttpExecuter.post(location, paramsMap == null ? new HashMap() : paramsMap);
    }


}
