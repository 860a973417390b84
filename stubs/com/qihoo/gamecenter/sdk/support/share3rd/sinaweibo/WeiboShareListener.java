package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.support.share3rd.SystemShare;

/**
 * Stand-in for the Sina Weibo SDK's share page (function 2071): the share goes to the Weibo app
 * (com.sina.weibo) through Android's share; without the app the answer says so. The page then closes.
 */
public class WeiboShareListener implements ActivityEntry.ActivityEntryListener {
    @Override
    public void run(ActivityControl control, Intent intent) {
        Activity activity = (Activity) control;
        ((CallbackActivity) activity).execCallback(SystemShare.share(activity, intent, "com.sina.weibo"));
        activity.finish();
    }
}
