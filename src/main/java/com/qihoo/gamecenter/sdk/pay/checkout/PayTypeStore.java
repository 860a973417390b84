/*
 * Converts the server's pay-channel list between JSON and PayType objects and keeps it across runs
 * through FlagStore under the key pay_types. savePayTypes writes the same shape that parsePayTypes
 * reads, so a saved list comes back the same from loadPayTypes. typeForCode and containsType let a
 * caller check whether a function's fixed channel is among those listed. Parse and save errors are
 * logged and swallowed, so callers get a partial or empty list rather than an exception.
 */
package com.qihoo.gamecenter.sdk.pay.checkout;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.pay.PayType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pay channels the server lists (ChannelRefreshTask's answer: {"pay_types":[{"type","name","min","max",
 * "tip","button"}]}), kept across runs in the same form.
 */
public class PayTypeStore {
    private static final String KEY = "pay_types";

    public static List<PayType> parsePayTypes(Context context, String json) {
        List<PayType> list = new ArrayList<PayType>();
        try {
            // getJSONArray throws when pay_types is missing, and the catch then leaves the list
            // empty.
            JSONArray types = new JSONObject(json).getJSONArray(KEY);
            for (int i = 0; i < types.length(); i++) {
                // An entry without "type" throws here and ends parsing, keeping the entries
                // already read.
                JSONObject t = types.getJSONObject(i);
                // The entry's index is passed as the order argument. A missing min or max reads as
                // 0, and the settings that are not saved get fixed defaults.
                list.add(new PayType(t.getString("type"), t.optString("name"), i, t.optInt("min"), t.optInt("max"),
                        t.optString("tip"), t.optString("button"), 1.0F, "", null, null, 0, 0, 0, 0));
            }
        } catch (Exception e) {
            PayLog.error("PayTypeStore", "pay types not read: ", e);
        }
        return list;
    }

    public static void savePayTypes(Context context, List<PayType> types) {
        JSONArray array = new JSONArray();
        try {
            for (PayType t : types) {
                array.put(new JSONObject().put("type", t.getTypeId()).put("name", t.getName())
                        .put("min", t.getMinAmount()).put("max", t.getMaxAmount())
                        .put("tip", t.getConfirmTip()).put("button", t.getButtonText()));
            }
            // The array is wrapped under the same key parsePayTypes looks for. An exception during
            // the loop means nothing is stored.
            FlagStore.putString(context, KEY, new JSONObject().put(KEY, array).toString());
        } catch (Exception e) {
            PayLog.error("PayTypeStore", "pay types not saved: ", e);
        }
    }

    /** The channels last listed (an empty list before any). */
    public static List<PayType> loadPayTypes(Context context, Intent intent) {
        String saved = FlagStore.getString(context, KEY);
        return saved.isEmpty() ? new ArrayList<PayType>() : parsePayTypes(context, saved);
    }

    /** The one channel a function pays with: 1035 Alipay, 1036 WeChat. */
    public static String typeForCode(int functionCode) {
        // Any other code gives null, and containsType never matches a null id because
        // equalsIgnoreCase(null) is false.
        return functionCode == 1035 ? "zfb" : functionCode == 1036 ? "MOBILE_WEIXIN" : null;
    }

    public static boolean containsType(String typeId, List<PayType> types) {
        for (PayType t : types) {
            // Case is ignored, so a listed "ZFB" matches "zfb".
            if (t.getTypeId().equalsIgnoreCase(typeId)) {
                return true;
            }
        }
        return false;
    }
}
