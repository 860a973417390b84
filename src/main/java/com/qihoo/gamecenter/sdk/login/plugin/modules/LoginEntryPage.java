package com.qihoo.gamecenter.sdk.login.plugin.modules;

import com.qihoo.gamecenter.sdk.support.page.WebPage;

/** The login plugin's web layer (function 263, as WeChat pay's wap page opens it): its URL and title bar. */
public class LoginEntryPage extends WebPage {
    @Override
    protected String getUrl() {
        return intent.getStringExtra("WEBVIEW_LAYER_EXTRA_URL");
    }

    @Override
    protected String getTitle() {
        return intent.getStringExtra("WEBVIEW_LAYER_EXTRA_TITLE");
    }
}
