package com.qihoo.gamecenter.sdk.support.page;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** A page that lists what its task returns: a title, then one line a row (or the error); closing it calls back "". */
public abstract class ListPage extends Page {
    private LinearLayout rows;

    protected abstract String getTitle();

    /** Starts the page's task; its answer goes to showRows or showError. */
    protected abstract void load();

    @Override
    protected View createView() {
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
        return root;
    }

    @Override
    protected void onShown() {
        showRows(Collections.singletonList("加载中..."));
        load();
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
