/*
 * Asks for the signing state with only the qid and wraps the answer. The getters read fields only
 * when called, through optString, so a missing sign_url, token or account id comes back as "". The
 * token and account id are the values the withhold order carries in daikou mode.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import org.json.JSONObject;

/**
 * The user's Alipay withhold (daikou) signing: execute(qid); {"error_code":0,"sign_url","sign_token",
 * "sign_account_id"}, a sign_url when the user has yet to sign.
 */
public class SignStatusTask extends PayTask {
    public SignStatusTask(Context context, HttpCallback<SignStatusResponse> callback) {
        super(context, callback, "/daikou/sign_status.json");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new SignStatusResponse(content);
    }

    public static class SignStatusResponse {
        private final JSONObject answer;

        SignStatusResponse(JSONObject answer) {
            this.answer = answer;
        }

        public boolean isSuccess() {
            // A missing error_code reads as -1, so the check fails unless the server sent 0.
            return answer.optInt("error_code", -1) == 0;
        }

        public String getSignUri() {
            return answer.optString("sign_url");
        }

        public String getSignToken() {
            return answer.optString("sign_token");
        }

        public String getSignAccountId() {
            return answer.optString("sign_account_id");
        }
    }
}
