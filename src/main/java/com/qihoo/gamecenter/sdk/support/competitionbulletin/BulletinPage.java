package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.support.page.WebPage;

/** The competition bulletin board (function 2072): the board's web page (or the page_url handed). */
public class BulletinPage extends WebPage {
    public static final String BOARD_URL = "https://mgame.gamecenter.example/bulletin/index.html";

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        return TextUtils.isEmpty(url) ? BOARD_URL : url;
    }

    @Override
    protected String getTitle() {
        return "赛事公告";
    }
}
