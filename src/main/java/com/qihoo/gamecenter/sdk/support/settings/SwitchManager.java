package com.qihoo.gamecenter.sdk.support.settings;

import android.content.Context;

/** The support features' switch, which the SDK's destroy turns off; nothing in this build reads it, so nothing is kept. */
public class SwitchManager {
    private static SwitchManager instance;

    public static synchronized SwitchManager getInstance(Context context) {
        if (instance == null) {
            instance = new SwitchManager();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
    }
}
