package com.qihoo.gamecenter.sdk.support.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

/**
 * An SDK page in the container activity: no title bar, the orientation the caller asked for
 * (screen_orientation), its view once the activity is created. When it closes, the page's close result
 * is called back, unless the page called back a result before (finishWith).
 */
public abstract class Page implements ActivityEntry.ActivityEntryListener {
    protected Activity activity;
    protected Intent intent;

    @Override
    public void run(ActivityControl control, Intent intent) {
        this.activity = (Activity) control;
        this.intent = intent;
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GuideFlagUtil.saveScreenOrientation(intent.getBooleanExtra("screen_orientation", true), activity);
        ((CallbackActivity) activity).setActivityControl(new BaseActivityControl(control) {
            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                activity.setContentView(createView());
                onShown();
            }

            @Override
            public void onBackPressedControl() {
                if (!onBack()) {
                    super.onBackPressedControl();
                }
            }

            @Override
            public void onDestroyControl() {
                onClose();
                ((CallbackActivity) activity).execCallback(closeResult());
                super.onDestroyControl();
            }
        });
    }

    protected abstract View createView();

    /** The view is shown: the page starts its work. */
    protected void onShown() {
    }

    /** Back pressed: true when the page took it, else the page closes. */
    protected boolean onBack() {
        return false;
    }

    protected void onClose() {
    }

    /** What a close calls back when the page called back nothing before. */
    protected String closeResult() {
        return "";
    }

    /** Calls back the page's result and closes it. */
    protected void finishWith(String result) {
        ((CallbackActivity) activity).execCallback(result);
        activity.finish();
    }
}
