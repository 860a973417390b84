package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.launcher.SuspendLauncher;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;

/** The competition bulletin board: its page (function 2072) opened from the float ball and other places. */
public class CompetitionBulletinManager {
    private static final CompetitionBulletinManager instance = new CompetitionBulletinManager();

    public static CompetitionBulletinManager getInstance() {
        return instance;
    }

    /** Opens the board page; from names where it was opened ("fuchuang": the float ball). */
    public void show(Context context, String from) {
        QLog.debug("CompetitionBulletinManager", "show from ", from);
        SuspendLauncher.openPage(context, context.getPackageName(), 2072, false, null, from);
    }

    /** A login ended (logged in or not): the board page reads the login from the session's cookies when it opens. */
    public void setLoginState(boolean loggedIn, String state) {
        QLog.debug("CompetitionBulletinManager", "login state ", loggedIn, " ", state);
    }

    /** The SDK ends: the board page closes with the SDK's container, nothing is kept here. */
    public void destroy() {
    }
}
