package com.qihoo.gamecenter.sdk.support.competitionbulletin;

/** Loads the bulletins; the board page loads its own, so there is nothing under way to cancel here. */
public class CompetitionBulletinLoader {
    private static final CompetitionBulletinLoader instance = new CompetitionBulletinLoader();

    public static CompetitionBulletinLoader getInstance() {
        return instance;
    }

    public void cancel(boolean interrupt) {
    }
}
