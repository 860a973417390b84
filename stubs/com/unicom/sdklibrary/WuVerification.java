package com.unicom.sdklibrary;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for China Unicom's number-verification SDK (com.unicom.sdklibrary), which asks the carrier's
 * gateway about the SIM and can't be had here. The SIM's number and access token are what a test sets with
 * setSimAccount. Answers are JSON with "code" ("0" success): init needs an app key and id, preLogin gives
 * the masked number ("maskMobile"), login gives "accessToken"; with no number set they fail with code "1".
 */
public class WuVerification {
    private static final WuVerification INSTANCE = new WuVerification();
    private static String simNumber;
    private static String simToken;
    private static boolean debug;

    /** The SIM's phone number and the token the gateway gives for it; null: no usable SIM. */
    public static void setSimAccount(String number, String accessToken) {
        simNumber = number;
        simToken = accessToken;
    }

    public static WuVerification getInstance() {
        return INSTANCE;
    }

    public static void wuSetDebug(boolean on) {
        debug = on;
    }

    public void init(Context context, String appKey, String appId, ResultListener listener) {
        boolean ok = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appId);
        listener.callBack(answer(ok ? "0" : "2", ok ? "初始化成功" : "appId或appKey为空", null, null));
    }

    public void preLogin(Context context, int timeoutMs, ResultListener listener) {
        if (simNumber == null) {
            listener.callBack(answer("1", "取号失败", null, null));
            return;
        }
        String masked = simNumber.substring(0, 3) + "****" + simNumber.substring(simNumber.length() - 4);
        listener.callBack(answer("0", "取号成功", "maskMobile", masked));
    }

    public void login(Context context, int timeoutMs, ResultListener listener) {
        if (simNumber == null || simToken == null) {
            listener.callBack(answer("1", "取号失败", null, null));
            return;
        }
        listener.callBack(answer("0", "取号成功", "accessToken", simToken));
    }

    private static String answer(String code, String msg, String key, String value) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", msg);
            if (key != null) {
                json.put(key, value);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
