package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/** Stand-in for China Mobile's SSO SDK (see AuthnHelper): the token answer. */
public interface TokenListener {
    void onGetTokenComplete(int requestCode, JSONObject data);
}
