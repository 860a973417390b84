package com.cmic.sso.sdk.auth;

import android.content.Context;

import com.cmic.sso.sdk.AuthThemeConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for China Mobile's one-tap login SDK (CMCC SSO, com.cmic.sso.sdk), which asks the carrier's
 * gateway for a token of the SIM's number and can't be had here. The SIM's token is what a test sets with
 * setSimToken: with one, loginAuth shows the page (200087) and answers 103000 with the token after the login
 * tap; with none, it answers 200010 (no usable SIM), as the SDK does.
 */
public class AuthnHelper {
    private static String simToken;
    private static AuthnHelper instance;

    private LoginPageInListener pageInListener;
    private AuthThemeConfig themeConfig;
    private boolean pageShown;

    /** The token the carrier gives for this device's SIM; null: no usable SIM. */
    public static void setSimToken(String token) {
        simToken = token;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }

    public void setPageInListener(LoginPageInListener listener) {
        pageInListener = listener;
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
        themeConfig = config;
    }

    /** The style the auth page is shown with. */
    public AuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    public boolean isAuthPageShown() {
        return pageShown;
    }

    public void loginAuth(String appId, String appKey, TokenListener listener, int requestCode) {
        if (simToken == null) {
            listener.onGetTokenComplete(requestCode, answer("200010", "无法识别sim卡或没有sim卡", null));
            return;
        }
        pageShown = true;
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete("200087", answer("200087", "授权页成功调起", null));
        }
        if (themeConfig != null && themeConfig.loginClickListener != null) {
            themeConfig.loginClickListener.onLoginClickStart(null, new JSONObject());
            themeConfig.loginClickListener.onLoginClickComplete(null, new JSONObject());
        }
        listener.onGetTokenComplete(requestCode, answer("103000", "", simToken));
    }

    public void quitAuthActivity() {
        pageShown = false;
    }

    private static JSONObject answer(String resultCode, String desc, String token) {
        JSONObject data = new JSONObject();
        try {
            data.put("resultCode", resultCode);
            data.put("resultDesc", desc);
            data.put("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
