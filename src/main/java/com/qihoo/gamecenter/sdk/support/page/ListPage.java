package com.qihoo.gamecenter.sdk.support.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

import java.util.Collections;
import java.util.List;

/**
 * A page that lists what its task returns: a title, then one line a row (or the error); closing it
 * calls back "".
 */
public abstract class ListPage implements ActivityEntry.ActivityEntryListener {
    protected Activity activity;
    protected Intent intent;
    private LinearLayout rows;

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
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(activity);
                title.setText(getTitle());
                root.addView(title);
                rows = new LinearLayout(activity);
                rows.setOrientation(LinearLayout.VERTICAL);
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(rows);
                root.addView(scroll);
                activity.setContentView(root);
                showRows(Collections.singletonList("加载中..."));
                load();
            }

            @Override
            public void onDestroyControl() {
                onClose();
                ((CallbackActivity) activity).execCallback("");
                super.onDestroyControl();
            }
        });
    }

    protected abstract String getTitle();

    /** Starts the page's task; its answer goes to showRows or showError. */
    protected abstract void load();

    protected void onClose() {
    }

    protected void showRows(List<String> lines) {
        rows.removeAllViews();
        for (String line : lines) {
            TextView row = new TextView(activity);
            row.setText(line);
            rows.addView(row);
        }
    }

    protected void showError(String message) {
        showRows(Collections.singletonList("加载失败：" + message));
    }
}
