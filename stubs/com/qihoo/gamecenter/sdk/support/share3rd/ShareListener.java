package com.qihoo.gamecenter.sdk.support.share3rd;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;

/**
 * Stand-in for the share SDKs' share page (function 2069): the share goes to Android's share chooser
 * (SystemShare), the answer is called back and the page closes.
 */
public class ShareListener implements ActivityEntry.ActivityEntryListener {
    @Override
    public void run(ActivityControl control, Intent intent) {
        Activity activity = (Activity) control;
        ((CallbackActivity) activity).execCallback(SystemShare.share(activity, intent, null));
        activity.finish();
    }
}
