package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import com.qihoo.gamecenter.sdk.support.page.WebPage;

/** One bulletin of the board (function 2073): the bulletin's page_url. */
public class BulletinDetailPage extends WebPage {
    @Override
    protected String getTitle() {
        return "公告详情";
    }
}
