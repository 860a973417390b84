package com.qihoo.gamecenter.sdk.login.plugin.qiku;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Qiku (360 phone OS) account plugin's token manager: there is no Qiku phone account here, so
 * it holds no token; a refresh answers on the main thread, not refreshed.
 */
public class QikuTokenManager {
    private static final QikuTokenManager INSTANCE = new QikuTokenManager();

    public static QikuTokenManager getInstance() {
        return INSTANCE;
    }

    public boolean hasToken() {
        return false;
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
