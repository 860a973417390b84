/*
 * Asks for the balance through PayTask, sending access_token as the only named value after the
 * qid. The decrypted content is wrapped in a response whose getters read the JSON only when
 * called.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import org.json.JSONObject;

/** The user's 360-coin balance: execute(qid, accessToken); the server answers {"error_code":0,"amount":yuan}. */
public class BalanceQueryTask extends PayTask {
    public BalanceQueryTask(Context context, HttpCallback<BalanceQueryResponse> callback) {
        super(context, callback, "/qcoin/balance.json", "access_token");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new BalanceQueryResponse(content);
    }

    public static class BalanceQueryResponse {
        private final JSONObject answer;

        BalanceQueryResponse(JSONObject answer) {
            this.answer = answer;
        }

        public boolean isSuccess() {
            return getErrorCode() == 0;
        }

        public int getErrorCode() {
            // A missing error_code reads as -1, so isSuccess is true only when the server sent 0.
            return answer.optInt("error_code", -1);
        }

        /** The balance in yuan, -999999999 when the server didn't give it. */
        public long getAmount() {
            return answer.optLong("amount", -999999999);
        }
    }
}
