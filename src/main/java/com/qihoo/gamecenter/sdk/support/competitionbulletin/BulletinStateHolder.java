package com.qihoo.gamecenter.sdk.support.competitionbulletin;

/** The board's login state: the board page (a web page) reads it from the session's cookies, nothing is kept here. */
public class BulletinStateHolder {
    private static final BulletinStateHolder instance = new BulletinStateHolder();

    public static BulletinStateHolder getInstance() {
        return instance;
    }

    public void setLoggedIn(boolean loggedIn) {
    }
}
