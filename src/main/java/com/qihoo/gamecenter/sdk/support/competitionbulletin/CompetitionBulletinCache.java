package com.qihoo.gamecenter.sdk.support.competitionbulletin;

/** The bulletins kept between openings; the board page keeps none here, so there is nothing to clear. */
public class CompetitionBulletinCache {
    private static final CompetitionBulletinCache instance = new CompetitionBulletinCache();

    public static CompetitionBulletinCache getInstance() {
        return instance;
    }

    public void clear() {
    }
}
