/*
 * Sends access_token and type through PayTask to the activity config path and wraps the answer.
 * ConfigResponse and Ad read their fields only when asked, and optString gives "" for any missing
 * field.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cashier's activity and ads: execute(qid, accessToken, type); {"error_code":0,"activity_id",
 * "ads":[{"pic_url","ad_url"}]}.
 */
public class ConfigTask extends PayTask {
    public ConfigTask(Context context, HttpCallback<ConfigResponse> callback) {
        super(context, callback, "/activity/config.json", "access_token", "type");
    }

    @Override
    protected Object parseResponse(JSONObject content) {
        return new ConfigResponse(content);
    }

    public static class ConfigResponse {
        private final JSONObject answer;

        ConfigResponse(JSONObject answer) {
            this.answer = answer;
        }

        public String getActivityId() {
            return answer.optString("activity_id");
        }

        public Ad[] getAds() {
            JSONArray list = answer.optJSONArray("ads");
            // When ads is missing, the result is an empty array rather than null, so callers can
            // loop without a check.
            Ad[] ads = new Ad[list == null ? 0 : list.length()];
            for (int i = 0; i < ads.length; i++) {
                // Each call to getAds builds new Ad wrappers over the same JSON objects.
                ads[i] = new Ad(list.optJSONObject(i));
            }
            return ads;
        }
    }

    public static class Ad {
        private final JSONObject ad;

        Ad(JSONObject ad) {
            this.ad = ad;
        }

        public String getPicUrl() {
            return ad.optString("pic_url");
        }

        public String getAdUrl() {
            return ad.optString("ad_url");
        }
    }
}
