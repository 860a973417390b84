/*
 * Sends access_token and mode to the bind_cards path and wraps the answer. Callers read error_code
 * to tell a finished sync (0) from one to ask again for (11) and a failure (22). A missing status
 * or error_code reads as -1, and a missing need_verify means no verification.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import org.json.JSONObject;

/**
 * The bound cards' sync with the bank: execute(qid, accessToken, mode); {"status":0,"error_code":0|11|22,
 * "need_verify":0|1,"message"}: 11 not ready yet (ask again), 22 failed.
 */
public class QueryBindCardsTask extends PayTask {
    public QueryBindCardsTask(Context context, HttpCallback callback) {
        super(context, callback, "/bankpay/bind_cards.json", "access_token", "mode");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new BindCardsResult(content);
    }

    public static class BindCardsResult {
        private final JSONObject answer;

        BindCardsResult(JSONObject answer) {
            this.answer = answer;
        }

        public int getStatus() {
            return answer.optInt("status", -1);
        }

        public int getErrorCode() {
            return answer.optInt("error_code", -1);
        }

        public String getMessage() {
            return answer.optString("message");
        }

        public boolean needVerify() {
            return answer.optInt("need_verify") == 1;
        }
    }
}
