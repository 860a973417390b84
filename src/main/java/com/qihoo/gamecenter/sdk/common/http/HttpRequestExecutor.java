package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.net.task.HttpResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Synchronous form POST with the session's or the given cookie; the answer's content in an HttpResult. */
public class HttpRequestExecutor {

    public static HttpResult execute(Context context, String url, Map params, String cookie, boolean trustAllCerts) {
        return execute(context, url, params, new HashMap(), cookie, trustAllCerts);
    }

    /** extraParams go as request headers. */
    public static HttpResult execute(Context context, String url, Map params, Map extraParams, String cookie) {
        return execute(context, url, params, extraParams, cookie, false);
    }

    private static HttpResult execute(Context context, String url, Map params, Map headers, String cookie, boolean https) {
        OkHttpExecuter executer = new OkHttpExecuter(context);
        executer.setCookies(HttpImageAgentImpl.splitCookies(cookie));
        String answer = executer.postWithHeaders(url, null, headers == null ? new HashMap() : headers, params, null, https);
        HttpResult result = new HttpResult();
        try {
            result.content = new JSONObject(answer).optString("content");
        } catch (Exception e) {
            result.content = null;
        }
        return result;
    }
}
