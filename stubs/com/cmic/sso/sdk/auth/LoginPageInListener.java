package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/** Stand-in for China Mobile's SSO SDK (see AuthnHelper): the auth page came up. */
public interface LoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject data);
}
