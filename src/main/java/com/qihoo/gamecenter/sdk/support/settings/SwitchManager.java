package com.qihoo.gamecenter.sdk.support.settings;

import android.content.Context;

/** Whether the SDK's support features are on; the SDK's destroy turns them off. */
public class SwitchManager {
    private static SwitchManager instance;
    private boolean enabled = true;

    public static synchronized SwitchManager getInstance(Context context) {
        if (instance == null) {
            instance = new SwitchManager();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
