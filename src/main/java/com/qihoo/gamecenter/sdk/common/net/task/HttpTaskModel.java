package com.qihoo.gamecenter.sdk.common.net.task;

import java.util.Map;

/** The hooks of a request: its parameters before it goes, and its result. */
public abstract class HttpTaskModel {
    public Map prepareParams(Map params) {
        return params;
    }

    public Map prepareExtraParams(Map extraParams) {
        return extraParams;
    }

    public void onPreExecute() {
    }

    public abstract void onResult(HttpResult result);
}
