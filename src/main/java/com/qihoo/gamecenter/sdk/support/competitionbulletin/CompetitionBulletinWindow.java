package com.qihoo.gamecenter.sdk.support.competitionbulletin;

/** The bulletin's pop-up window; the board opens as a page (CompetitionBulletinManager), so none is open to close. */
public class CompetitionBulletinWindow {
    private static final CompetitionBulletinWindow instance = new CompetitionBulletinWindow();

    public static CompetitionBulletinWindow getInstance() {
        return instance;
    }

    public void close() {
    }
}
