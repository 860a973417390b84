package com.qihoo.gamecenter.sdk.common.task;

import org.json.JSONObject;

/** A request's answer as the server's JSON (the answer's content), null when none came; code 0 when it came. */
public interface HttpCallback {
    /**
     * Check code first: json is null when no answer came.
     */
    void onResult(int code, String msg, JSONObject json);
}
