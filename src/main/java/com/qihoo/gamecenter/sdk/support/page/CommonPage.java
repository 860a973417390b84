package com.qihoo.gamecenter.sdk.support.page;

import android.text.TextUtils;

/** The page a float-menu entry opens (function 2050): a web page on the entry's url (or the page_url handed). */
public class CommonPage extends WebPage {
    @Override
    protected String getUrl() {
        String url = intent.getStringExtra("url");
        return TextUtils.isEmpty(url) ? super.getUrl() : url;
    }
}
