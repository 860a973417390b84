package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;

import org.json.JSONObject;

/** Keeps a request's answer; parseResult() gives the server's JSON (the answer's content), null when none came. */
public class ResultCallback implements ResultListener2 {
    private String result;

    @Override
    public void onResult(String response, Context context) {
        result = response;
    }

    public JSONObject parseResult() {
        JSONObject answer = ResultFactory.parseJson(result);
        Object content = answer == null ? null : answer.opt("content");
        return content instanceof JSONObject ? (JSONObject) content : null;
    }
}
