package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONObject;

/** Stand-in for China Mobile's SSO SDK (see AuthnHelper): the login button was tapped. */
public interface LoginClickListener {
    void onLoginClickStart(Context context, JSONObject data);

    void onLoginClickComplete(Context context, JSONObject data);
}
