/*
 * Sends form POSTs through OkHttpExecuter in two ways. An asynchronous way runs on a shared cached
 * thread pool, parses the answer into a TaskResult and hands it to a BaseTask on the main thread.
 * Synchronous ways set cookies from a cookie string and return only the answer's content.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.async.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.async.task.TaskResult;
import com.qihoo.gamecenter.sdk.common.net.task.HttpResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Synchronous form POST with the session's or the given cookie; the answer's content in an HttpResult. */
public class HttpRequestExecutor {
    /**
     * Created once by init and kept for the process; the cached pool reuses idle threads and
     * starts new ones as requests arrive.
     */
    private static ExecutorService executor;

    /** Starts the threads the asynchronous requests run on. */
    public static synchronized void init(Context context) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Posts the form off the main thread with the session's cookie; the task gets the answer on the main thread.
     * appId goes as "appid" when the form has none.
     */
    public static RequestHandle execute(final Context context, final String url, final Map<String, String> params,
                                        final BaseTask task, String appId, final boolean https) {
        // The caller's params map is changed in place, and appId goes in only when "appid" is
        // absent or empty, so the form's own appid wins.
        if (appId != null && android.text.TextUtils.isEmpty(params.get("appid"))) {
            params.put("appid", appId);
        }
        init(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final TaskResult result = new TaskResult();
                result.response = new OkHttpExecuter(context).postWithHeaders(url, null, new HashMap(), params, null, https);
                try {
                    JSONObject answer = new JSONObject(result.response);
                    // An answer without error_code counts as code 1, and an answer that isn't JSON
                    // also ends with errorCode 1, with null content and message.
                    result.errorCode = answer.optInt("error_code", 1);
                    result.errorMessage = answer.optString("error_msg");
                    result.content = answer.optString("content");
                } catch (Exception e) {
                    result.errorCode = 1;
                }
                // Handing the result to the main thread lets the task touch views; the worker
                // thread ends after posting.
                OkHttpExecuter.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        task.onRequestFinished(result);
                    }
                });
            }
        });
        // Returned at once, before the request has run.
        return new RequestHandle();
    }


    /**
     * trustAllCerts is passed on as the https argument of the post, with an empty header map.
     */
    public static HttpResult execute(Context context, String url, Map params, String cookie, boolean trustAllCerts) {
        return execute(context, url, params, new HashMap(), cookie, trustAllCerts);
    }

    /** extraParams go as request headers. */
    public static HttpResult execute(Context context, String url, Map params, Map extraParams, String cookie) {
        return execute(context, url, params, extraParams, cookie, false);
    }

    private static HttpResult execute(Context context, String url, Map params, Map headers, String cookie, boolean https) {
        OkHttpExecuter executer = new OkHttpExecuter(context);
        // splitCookies breaks the cookie string into separate cookies before the post.
        executer.setCookies(HttpImageAgentImpl.splitCookies(cookie));
        // A null headers map becomes an empty one, so callers may pass null.
        String answer = executer.postWithHeaders(url, null, headers == null ? new HashMap() : headers, params, null, https);
        HttpResult result = new HttpResult();
        try {
            // content is "" for a JSON answer without content, and null when the answer isn't JSON
            // at all.
            result.content = new JSONObject(answer).optString("content");
        } catch (Exception e) {
            result.content = null;
        }
        return result;
    }
}
