/*
 * AsyncTask that runs one request for a url through HttpRequestExecutor and hands the HttpResult
 * to an HttpTaskModel. The model is told before the request starts, may rewrite the params on the
 * background thread, and gets the result on the main thread. With one map, the task sends that map
 * with extraParam and the trust flag. With two or more maps, it sends the first two with
 * extraParam, and the trust flag is not passed.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.net.task.HttpResult;
import com.qihoo.gamecenter.sdk.common.net.task.HttpTaskModel;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 网络数据请求类
 */
public class HttpTask extends AsyncTask<Map, Void, HttpResult> {

    private final String url;
    private final HttpTaskModel callback;
    private final Context context;
    private final String extraParam;
    private boolean trustAllCerts = false;

    public HttpTask(Context context, String url, HttpTaskModel callback, String extraParam, boolean trustAllCerts) {
        this.url = url;
        this.callback = callback;
        this.context = context;
        this.extraParam = extraParam;
        this.trustAllCerts = trustAllCerts;
    }

    @Override
    protected HttpResult doInBackground(Map... params) {
        return doRequest(params);
    }

    protected HttpResult doRequest(Map... params) {
        // An empty url yields a null result, which is still delivered to the model's onResult.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A null or empty varargs array counts as zero maps and ends with a null result.
        int paramLen = (params == null) ? 0 : params.length;
        if (1 == paramLen) {
            if (callback != null) {
                // The model's map replaces the caller's in the array; for example,
                // GeneralHttpTaskModel merges in its common params here.
                params[0] = callback.prepareParams(params[0]);
            }
            return HttpRequestExecutor.execute(context, url, params[0], extraParam, trustAllCerts);

        } else {
            // Only the first two maps are prepared and sent; any maps after index 1 are ignored.
            if (callback != null && paramLen >= 2) {
                params[0] = callback.prepareParams(params[0]);
                params[1] = callback.prepareExtraParams(params[1]);
            }
            if (params != null && params.length >= 2) {
                return HttpRequestExecutor.execute(context, url, params[0], params[1], extraParam);
            } else {
                return null;
            }

        }
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        deliverResult(result);
    }

    /**
     * Runs on the main thread through onPostExecute; with no model, the result is dropped.
     */
    protected void deliverResult(HttpResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onPreExecute();
        }
    }

    private static ExecutorService executor;

}
