/*
 * Sends access_token and mode to the user_query path and wraps the answer. getCards rebuilds the
 * list from the cards array on each call.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's bound bank cards: execute(qid, accessToken, mode) with mode user_query or pay_reload;
 * {"error_code":0,"status":0,"cards":[{...}]}.
 */
public class UserQueryTask extends PayTask {
    public UserQueryTask(Context context, HttpCallback callback) {
        super(context, callback, "/bankpay/user_query.json", "access_token", "mode");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new UserQueryResult(content);
    }

    public static class UserQueryResult {
        private final JSONObject answer;

        UserQueryResult(JSONObject answer) {
            this.answer = answer;
        }

        public int getStatus() {
            // Reads as -1 when the server sent no status.
            return answer.optInt("status", -1);
        }

        /** The cards, each the server's JSON of it. */
        public List<JSONObject> getCards() {
            List<JSONObject> cards = new ArrayList<JSONObject>();
            JSONArray list = answer.optJSONArray("cards");
            // The null check sits in the loop condition, so a missing array gives an empty list.
            // An entry that is not an object adds null to the list.
            for (int i = 0; list != null && i < list.length(); i++) {
                cards.add(list.optJSONObject(i));
            }
            return cards;
        }
    }
}
