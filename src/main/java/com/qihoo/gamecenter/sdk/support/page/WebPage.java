package com.qihoo.gamecenter.sdk.support.page;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.WebViewHelper;

/**
 * The SDK's web page (function 2049; the forum 2057/2090): the page_url it is handed in a WebView, with the
 * session's login cookies for the SDK's own sites (WebViewHelper). Back goes back in the page, then closes
 * it; closing calls back "".
 */
public class WebPage extends Page {
    protected WebView webView;

    /** The URL the page shows. */
    protected String getUrl() {
        return intent.getStringExtra("page_url");
    }

    /** The title bar's text; none by default. */
    protected String getTitle() {
        return null;
    }

    @Override
    protected View createView() {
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
        return root;
    }

    @Override
    protected void onShown() {
        final String url = getUrl();
        Logger.debug("WebPage", "open ", url);
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show(activity, "页面地址为空");
            activity.finish();
            return;
        }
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
    protected boolean onBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onClose() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
