/*
 * Opens the settings page inside a host activity. run requests a window with no title and with the
 * progress feature, reads the orientation flag from the intent and saves it, then installs
 * SettingLayerControl. On create, that control sets a SettingView, built with the same orientation
 * flag, as the content.
 */
package com.qihoo.gamecenter.sdk.suspend.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

/**
 * 设置页展示
 * 
 */
public class SettingLayer implements ActivityEntry.ActivityEntryListener {

    private Activity activity;
    private Intent intent;
    private boolean landscape = false;

    @Override
    public void run(ActivityControl control, Intent intent) {
        this.activity = (Activity) control;
        this.intent = intent;
        // Android only accepts window feature requests before any content is set, so these must
        // run before onCreateControl calls setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        if (this.intent != null) {
            // A missing intent or missing extra leaves the orientation as portrait (false), and
            // that value is still saved below.
            landscape = this.intent.getBooleanExtra("screen_orientation",
                    false);
        }
        GuideFlagUtil.saveScreenOrientation(landscape, activity);
        try {
            ((CallbackActivity) activity)
                    .setActivityControl(new SettingLayerControl(control));
        } catch (Throwable t) {
            Logger.error("SettingLayer", "error on set control",
                    t.getLocalizedMessage());
            t.printStackTrace();
        }
    }

    private class SettingLayerControl extends BaseActivityControl {

        public SettingLayerControl(ActivityControl control) {
            super(control);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            Logger.debug("SettingLayer", "onCreateControl Entry!");
            super.onCreateControl(savedInstanceState);
            // The window keeps its own background only when the intent carries this extra;
            // otherwise the background is cleared.
            if (!intent.hasExtra("ui_background_pictrue")) {
                activity.getWindow().setBackgroundDrawable(null);
            }
            activity.setContentView(new SettingView(activity, landscape));
        }

        @Override
        public void onDestroyControl() {
            Logger.debug("SettingLayer", "onDestroyControl Entry!");
            super.onDestroyControl();
        }

        @Override
        public void onBackPressedControl() {
            super.onBackPressedControl();
        }

    }

}
