package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

/**
 * The guide after a login to the account the game named (function 269): says which account is logged in
 * (login_name); its button, or closing it, calls back "" and the login goes on.
 */
public class GuidePage implements ActivityEntry.ActivityEntryListener {
    @Override
    public void run(ActivityControl control, final Intent intent) {
        final Activity activity = (Activity) control;
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GuideFlagUtil.saveScreenOrientation(intent.getBooleanExtra("screen_orientation", true), activity);
        ((CallbackActivity) activity).setActivityControl(new BaseActivityControl(control) {
            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                TextView text = new TextView(activity);
                text.setText("已登录帐号：" + intent.getStringExtra("login_name"));
                root.addView(text);
                Button go = new Button(activity);
                go.setText("进入游戏");
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                root.addView(go);
                activity.setContentView(root);
            }

            @Override
            public void onDestroyControl() {
                ((CallbackActivity) activity).execCallback("");
                super.onDestroyControl();
            }
        });
    }
}
