package com.qihoo.gamecenter.sdk.support.gameunionplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.support.page.WebPage;

/**
 * Stand-in for the 360 game-union plugin's page (function 2088): the plugin would open page_url; it is absent
 * (GameUnionPluginHelper), so the page opens in the SDK's own web page.
 */
public class GameUnionPage extends WebPage {
    @Override
    public void run(ActivityControl control, Intent intent) {
        if (GameUnionPluginHelper.openUrl((Context) control, intent.getStringExtra("page_url"))) {
            ((Activity) control).finish();
            return;
        }
        super.run(control, intent);
    }
}
