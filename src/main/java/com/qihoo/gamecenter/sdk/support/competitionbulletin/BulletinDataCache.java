package com.qihoo.gamecenter.sdk.support.competitionbulletin;

/** The board's data of the logged-in user; the board page loads its own, so nothing is kept here. */
public class BulletinDataCache {
    private static final BulletinDataCache instance = new BulletinDataCache();

    public static BulletinDataCache getInstance() {
        return instance;
    }

    public void setLoggedIn(boolean loggedIn) {
    }
}
