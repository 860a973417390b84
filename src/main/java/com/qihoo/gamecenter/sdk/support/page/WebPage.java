package com.qihoo.gamecenter.sdk.support.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.WebViewHelper;

/**
 * The SDK's web page (function 2049; the forum 2057/2090): the page_url it is handed in a WebView, with the
 * session's login cookies for the SDK's own sites (WebViewHelper). Back goes back in the page, then closes
 * it; closing calls back "".
 */
public class WebPage implements ActivityEntry.ActivityEntryListener {
    protected Activity activity;
    protected Intent intent;
    protected WebView webView;

    @Override
    public void run(ActivityControl control, Intent intent) {
        this.activity = (Activity) control;
        this.intent = intent;
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GuideFlagUtil.saveScreenOrientation(intent.getBooleanExtra("screen_orientation", true), activity);
        ((CallbackActivity) activity).setActivityControl(new WebControl(control));
    }

    /** The URL the page shows. */
    protected String getUrl() {
        return intent.getStringExtra("page_url");
    }

    /** The title bar's text; none by default. */
    protected String getTitle() {
        return null;
    }

    private class WebControl extends BaseActivityControl {
        WebControl(ActivityControl base) {
            super(base);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);
            final String url = getUrl();
            Logger.debug("WebPage", "open ", url);
            if (TextUtils.isEmpty(url)) {
                ToastUtil.show(activity, "页面地址为空");
                activity.finish();
                return;
            }
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            if (!TextUtils.isEmpty(getTitle())) {
                TextView title = new TextView(activity);
                title.setText(getTitle());
                root.addView(title);
            }
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            activity.setContentView(root);
            WebViewHelper.checkAndWaitCookie(webView, url, new WebViewHelper.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                }
            });
        }

        @Override
        public void onBackPressedControl() {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressedControl();
            }
        }

        @Override
        public void onDestroyControl() {
            ((CallbackActivity) activity).execCallback("");
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            super.onDestroyControl();
        }
    }
}
