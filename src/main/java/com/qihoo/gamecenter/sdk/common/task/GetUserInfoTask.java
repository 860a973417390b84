package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;

import java.util.HashMap;
import java.util.Map;

/** The logged-in user's passport info (the session's Q/T cookies name the user), with the rd token a browser login takes. */
public class GetUserInfoTask extends GetRequestTask {
    public GetUserInfoTask(Context context) {
        super(context);
    }

    @Override
    protected String buildUrl() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "CommonAccount.getUserInfo");
        params.put("fields", "qid,username,rd");
        return UrlTranslator.buildUrl(params, NetworkUtils.getSecret(context), null, true);
    }
}
