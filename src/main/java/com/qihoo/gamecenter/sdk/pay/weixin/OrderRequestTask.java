/*
 * Sends a GET to a URL given per call and turns the server's JSON answer into an error code, a
 * message and a content object for the HttpCallback. execute(String) stores the URL in orderUrl
 * before the request starts, and buildUrl returns that field, so requests must go through this
 * overload.
 */
package com.qihoo.gamecenter.sdk.pay.weixin;

import android.app.Activity;
import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.task.GetRequestTask;
import com.qihoo.gamecenter.sdk.common.task.HttpCallback;
import com.qihoo.gamecenter.sdk.common.task.ResultListener2;

import org.json.JSONObject;

/** Makes an order: GETs its signed order URL (PayHelper.buildPayUrl); the callback gets the server's JSON. */
public class OrderRequestTask extends GetRequestTask {
    private final HttpCallback callback;
    /**
     * Null until execute(String) sets it.
     */
    private String orderUrl;

    public OrderRequestTask(Activity activity, HttpCallback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected String buildUrl() {
        return orderUrl;
    }

    public void execute(String url) {
        orderUrl = url;
        execute(new ResultListener2() {
            @Override
            public void onResult(String response, Context context) {
                JSONObject answer = ResultFactory.parseJson(response);
                // A response that does not parse, or has no error_code, counts as code 1, so it
                // reaches the callback as a failure and never as 0. Example:
                // {"error_code":0,"content":{...}} gives code 0, an empty message and the content
                // object, while any nonzero code passes null content.
                int code = answer == null ? 1 : answer.optInt("error_code", 1);
                callback.onResult(code, answer == null ? "" : answer.optString("error_msg"),
                        code == 0 ? answer.optJSONObject("content") : null);
            }
        });
    }
}
