package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.support.page.Page;

/**
 * The guide after a login to the account the game named (function 269): says which account is logged in
 * (login_name); its button, or closing it, calls back "" and the login goes on.
 */
public class GuidePage extends Page {
    @Override
    protected View createView() {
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
        return root;
    }
}
