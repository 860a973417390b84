package com.qihoo.gamecenter.sdk.login.plugin.qiku;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Qiku (360 phone OS) account plugin's token manager: the phone's account holds no token
 * unless a test's own setToken gives it one; a refresh answers on the main thread, refreshed when one is held.
 */
public class QikuTokenManager {
    private static final QikuTokenManager INSTANCE = new QikuTokenManager();
    private String token;

    public static QikuTokenManager getInstance() {
        return INSTANCE;
    }

    public void setToken(String phoneToken) {
        token = phoneToken;
    }

    public boolean hasToken() {
        return token != null;
    }

    public void refreshToken(Activity activity, final QikuTokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRefreshed(hasToken());
            }
        });
    }
}
