/*
 * Runs one HTTP request in an AsyncTask. doInBackground sends a POST to getUrl() with buildParams'
 * map, or a GET to buildUrl()'s full URL, through OkHttpExecuter. onPostExecute then parses the
 * JSON answer on the main thread. error_code and error_msg go to the callback together with
 * parseContent's value for the content object. Listed content error codes are the exception: they
 * clear the session, may open the container activity, and skip the callback. The callback fires at
 * most once and is dropped on cancel.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST or GET的AsyncTask封装类<br>
 * getUrl(): 子类需要覆写此，根据上下文提供当前这次异步请求的URL，如果URL是GET带参数的请求，必须把参数部分去掉，单独拉出;<br>
 * buildParams(): 子类需要覆写此，根据上下文返回请求的参数组装好的数组，对于POST业务的请求必须覆写;<br>
 * buildUrl(): 子类需要覆写此，根据上下文返回当前这次异步请求完整的URL，对于GET业务的请求必须覆写; <br>
 * parseContent(): 子类需要覆写此方法，返回该业务的实际的业务数据包;<br>
 */
public abstract class HttpAsyncTask extends AsyncTask<String, Integer, String> {
    /**
     * Weakly held context used for the request checks; once it is collected, the request falls
     * back to the local error JSON.
     */
    private WeakReference contextRef;
    /**
     * Passed to OkHttpExecuter for both post and get; it stays null unless a subclass sets it.
     */
    protected String encryptKey = null;
    private Context context;

    @Override
    protected String doInBackground(String... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    private boolean usePost;
    private HttpCallback callback;

    public HttpAsyncTask(Context context, HttpCallback callback, boolean usePost) {
        contextRef = new WeakReference(context);
        this.callback = callback;
        this.usePost = usePost;
        this.context = context;
    }

    private Context getContext() {
        if (contextRef != null) {
            return (Context) contextRef.get();
        }
        return null;
    }

    protected boolean isLoginRequired() {
        return false;
    }

    protected String executeRequest(String... params) {
        // Built from the strong context field, before the local variable below shadows it.
        OkHttpExecuter okhttpExcuter = new OkHttpExecuter(context);
        Context context = getContext();
        if (context != null) {
            if (usePost) {
                Logger.error("HttpAsyncTask", "doInBackground......");
                String url = getUrl();
                // A POST also needs a non-null params array; otherwise control falls through to
                // the error JSON.
                if (!TextUtils.isEmpty(url) && params != null) {
                    Map map = buildParams(context, params);
                    return okhttpExcuter.post(url, map, this.encryptKey);
                }
            } else {
                String url = buildUrl(context, params);
                if (!TextUtils.isEmpty(url)) {
                    return okhttpExcuter.get(url, this.encryptKey);
                }
            }
        }
        // Reached when the weak context is gone, the URL is empty, or POST params are null.
        // handleResult treats this code 6 answer like a server answer and hands it to the
        // callback.
        try {
            return new JSONObject()
                    .put("error_code", 6)
                    .put("error_msg", "Context or URL or Post Params ERROR").toString();
        } catch (JSONException e) {
            Logger.error("HttpAsyncTask", e.toString());
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        Logger.debug("HttpAsyncTask", "onCancelled=");
        // Dropping the callback makes any later notifyCallback a no-op.
        callback = null;
        super.onCancelled();
    }

    protected void handleResult(String result) {
        Logger.debug("HttpAsyncTask", "onPostExecute=", result);
        if (!isCancelled()) {
            try {
                // A null or unparseable result, or a missing error_code, throws here and reaches
                // the callback as code 1 with "JSON PARSE ERROR!!!".
                JSONObject resultObject = new JSONObject(result);
                int errorNo = resultObject.getInt("error_code");
                String errorMessage = resultObject.optString("error_msg");
                // Runs before any content handling, so it also covers the local code 6 answer.
                reportError(getContext(), errorNo, errorMessage);
                JSONObject content = resultObject.optJSONObject("content");
                if (content != null) {
                    // Content without an error_code reads as -1 and takes the normal parse path.
                    int contentErrorNo = content.optInt("error_code", -1);
                    if ((contentErrorNo == 4010201) || (contentErrorNo == 4010202)
                            || (contentErrorNo == 4009911) || (contentErrorNo == 4009912)
                            || (contentErrorNo == 4009914) || (contentErrorNo == 4009913)) {
                        // Collapses the six codes into two action codes: 4010202 becomes 4010201,
                        // and 4009912, 4009913 and 4009914 become 4009911.
                        if((contentErrorNo == 4010201) || (contentErrorNo == 4010202)){
                            contentErrorNo = 4010201;
                        }else if((contentErrorNo == 4009911) || (contentErrorNo == 4009912)
                                || (contentErrorNo == 4009914) || (contentErrorNo == 4009913)){
                            contentErrorNo = 4009911;
                        }
                        // Uses the strong context field. Only an Activity context starts the
                        // container activity, but the session is cleared for any context, and the
                        // callback is not called on this path.
                        if (context instanceof Activity) {
                            Intent exit = new Intent();
                            exit.putExtra("action_code",contentErrorNo);
                            exit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            exit.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                            context.startActivity(exit);
                        }
                        Logger.debug("logout_from_apk", "接受到异常退出登录网络返回");
                        CookieManager2.clearSession(context);
                        return ;
                    }
                    Object obj = parseContent(content);
                    notifyCallback(errorNo, errorMessage, obj);
                } else {
                    notifyCallback(errorNo, errorMessage, null);
                }
            } catch (Throwable t) {
                Logger.error("HttpAsyncTask", t.toString());
                notifyCallback(1, "JSON PARSE ERROR!!!", null);
            }
        }
    }


    /**
     * The callback is cleared after its first call, so each task notifies at most once.
     */
    private void notifyCallback(int erroCode, String errorMessage, Object result) {
        if (callback != null) {
            callback.onResult(erroCode, errorMessage, result);
            callback = null;
        }
    }

    /**
     * Reports only when the context is live, the code is non-zero and the message is non-empty.
     */
    private void reportError(Context context, int errorNo, String errorMessage) {
        if (context != null && errorNo != 0 && !TextUtils.isEmpty(errorMessage))
            NetworkUtils.reportServerError(context, errorNo, errorMessage, false);
    }

    /**
     * Returns params[paramIndex] when the index is in range; a null array or an out-of-range index
     * gives null.
     */
    protected String getParam(int paramIndex, String... params) {
        if (params != null) {
            if (params.length > paramIndex && paramIndex >= 0) {
                return params[paramIndex];
            }
        } else {
            return null;
        }
        return null;
    }

    protected abstract String getUrl();

    protected abstract String buildUrl(Context context, String... params);

    /**
     * By default this hands content to parseResponse, which returns the JSONObject itself as the
     * callback value.
     */
    protected Object parseContent(JSONObject content) {
        return parseResponse(content);
    }

    /** The business data of the answer's content; subclasses override this or parseContent. */
    protected Object parseResponse(JSONObject content) {
        return content;
    }

    protected abstract Map buildParams(Context context, String... params);

    public interface HttpCallback<T> {
        public abstract void onResult(int resultCode, String msg, T callbackValue);
    }

}
