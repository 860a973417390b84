/*
 * Sends the ids of messages the user has read to the message server through BaseTask's signed,
 * encrypted POST, and wraps the answer's error code in a CommitResult.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage.task;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/** Tells the message server the user read messages: args (user id, "id1,id2,"); it answers {"error_code":0}. */
public class ReadedMsgCommitTask extends BaseTask {
    public ReadedMsgCommitTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    protected String getUrl() {
        return "https://pay.example/mobile/sysmsg_readed";
    }

    @Override
    protected void putParams(Map<String, String> params, String... args) {
        // The second argument is the comma-separated id list; BaseTask puts the user id, the first
        // argument, itself.
        params.put("ids", getParam(1, args));
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        // A missing error_code becomes -1, so it can't be taken for the server's 0.
        return new CommitResult(content.optInt("error_code", -1));
    }

    public static class CommitResult {
        private final int errorCode;

        CommitResult(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
