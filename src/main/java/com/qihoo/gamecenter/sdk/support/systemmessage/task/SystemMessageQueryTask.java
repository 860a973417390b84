/*
 * Asks the message server for the user's recent system messages. It adds no parameters of its own,
 * so the request carries only BaseTask's user id, app key and time. An answer whose error_code
 * isn't 0, or is missing and so read as -1, parses to null. Otherwise QueryResult keeps the whole
 * answer and turns its messages array into SystemMessage objects at once. It reads the
 * service-message flag and the version strings from the kept JSON only when they are asked for.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's recent system messages and what else is new. The server answers {"error_code":0,
 * "messages":[{"id","title","content"}], "new_service_message":bool, "benefit_version", "wallet_version",
 * "gift_version"}.
 */
public class SystemMessageQueryTask extends BaseTask {
    public SystemMessageQueryTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    protected String getUrl() {
        return "https://pay.example/mobile/sysmsg_recent";
    }

    @Override
    protected void putParams(Map<String, String> params, String... args) {
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return content.optInt("error_code", -1) == 0 ? new QueryResult(content) : null;
    }

    public static class QueryResult {
        private final List<Object> messages = new ArrayList<Object>();
        private final JSONObject answer;

        QueryResult(JSONObject answer) {
            this.answer = answer;
            JSONArray list = answer.optJSONArray("messages");
            // The null check in the loop condition lets an answer with no messages array give an
            // empty list instead of failing.
            for (int i = 0; list != null && i < list.length(); i++) {
                messages.add(new SystemMessage(list.optJSONObject(i)));
            }
        }

        public List<Object> getMessages() {
            return messages;
        }

        public boolean hasNewServiceMessage() {
            return answer.optBoolean("new_service_message");
        }

        public String getBenefitVersion() {
            return answer.optString("benefit_version");
        }

        public String getWalletVersion() {
            return answer.optString("wallet_version");
        }

        public String getGiftVersion() {
            return answer.optString("gift_version");
        }
    }
}
