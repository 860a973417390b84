package com.qihoo.gamecenter.sdk.support.integration;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.social.init.ModuleInitializer;

/** The post-login init when the SDK is hosted by Qihoo's APK plugin: the same modules as standalone. */
public class IntegrationInitializer {
    public void init(Context context, Intent intent, Object options) {
        ModuleInitializer.init(context, intent);
    }
}
