package com.cmic.sso.sdk;

import android.view.View;

import com.cmic.sso.sdk.auth.BackPressedListener;
import com.cmic.sso.sdk.auth.LoginClickListener;

/**
 * Stand-in for China Mobile's SSO SDK auth-page style (com.cmic.sso.sdk, not to be had here).
 * Keeps what the page's behaviour rests on (its content view, privacy state, theme and listeners);
 * the pure looks (sizes, colours, texts) are taken and dropped.
 */
public class AuthThemeConfig {
    public final View authContentView;
    public final boolean privacyState;
    public final int themeId;
    public final BackPressedListener backPressedListener;
    public final LoginClickListener loginClickListener;

    private AuthThemeConfig(Builder b) {
        authContentView = b.authContentView;
        privacyState = b.privacyState;
        themeId = b.themeId;
        backPressedListener = b.backPressedListener;
        loginClickListener = b.loginClickListener;
    }

    public static class Builder {
        private View authContentView;
        private boolean privacyState;
        private int themeId;
        private BackPressedListener backPressedListener;
        private LoginClickListener loginClickListener;

        public Builder setAuthContentView(View view) { authContentView = view; return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumFieldOffsetY(int offsetY) { return this; }
        public Builder setLogBtn(int width, int height) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        /**
         * The login button's image path is ignored here, as is the check box's below, so a built
         * config keeps no custom images; the SDK's own builder uses them to draw its auth page.
         */
        public Builder setLogBtnImgPath(String path) { return this; }
        public Builder setLogBtnText(String text, int color, int size) { return this; }
        public Builder setLogBtnMargin(int left, int right) { return this; }
        public Builder setLogBtnOffsetY(int offsetY) { return this; }
        public Builder setPrivacyState(boolean checked) { privacyState = checked; return this; }
        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) { return this; }
        public Builder setPrivacyAlignment(String text, String clause1, String url1, String clause2, String url2) { return this; }
        public Builder setPrivacyText(int size, int color, int clauseColor, boolean center) { return this; }
        public Builder setPrivacyMargin(int left, int right) { return this; }
        public Builder setPrivacyOffsetY_B(int offsetY) { return this; }
        public Builder setThemeId(int id) { themeId = id; return this; }
        public Builder setAuthPageWindowMode(int width, int height) { return this; }
        public Builder setBackPressedListener(BackPressedListener l) { backPressedListener = l; return this; }
        public Builder setLogBtnClickListener(LoginClickListener l) { loginClickListener = l; return this; }

        public AuthThemeConfig build() {
            return new AuthThemeConfig(this);
        }
    }
}
