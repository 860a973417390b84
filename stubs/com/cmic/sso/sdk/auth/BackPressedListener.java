package com.cmic.sso.sdk.auth;

/** Stand-in for China Mobile's SSO SDK (see AuthnHelper): back pressed on the auth page. */
public interface BackPressedListener {
    void onBackPressed();
}
