/*
 * Asks for both switches with only the qid, because no names are passed to PayTask, and wraps the
 * answer. A missing error_code reads as -1, so isSuccess fails. A missing switch field reads as 0,
 * which counts as off.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import org.json.JSONObject;

/** The user's pay-password switches: execute(qid); {"error_code":0,"pwd_switch":0|1,"qcoin_switch":0|1}. */
public class PwdSwitchTask extends PayTask {
    public PwdSwitchTask(Context context, HttpCallback<PwdSwitchResponse> callback) {
        super(context, callback, "/mobilepwd/switch.json");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new PwdSwitchResponse(content);
    }

    public static class PwdSwitchResponse {
        private final JSONObject answer;

        PwdSwitchResponse(JSONObject answer) {
            this.answer = answer;
        }

        public boolean isSuccess() {
            return answer.optInt("error_code", -1) == 0;
        }

        public boolean isPwdSwitchOn() {
            // Only exactly 1 counts as on; any other value is off.
            return answer.optInt("pwd_switch") == 1;
        }

        public boolean isQcoinSwitchOn() {
            return answer.optInt("qcoin_switch") == 1;
        }
    }
}
