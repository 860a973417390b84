/*
 * Fixed server addresses for the float ball: three API endpoints for the personal data, the menu
 * and the icon, and the live centre's page.
 */
package com.qihoo.gamecenter.sdk.suspend.base.api;

/** The float ball's servers. */
public class ApiConfig {
    public static final String PERSONAL_API = "https://mgame.gamecenter.example/api/float/personal";
    public static final String MENU_API = "https://mgame.gamecenter.example/api/float/menu";
    public static final String ICON_API = "https://mgame.gamecenter.example/api/float/icon";
    /** The live centre's page. */
    public static final String LIVE_URL = "https://mgame.gamecenter.example/live/index.html";
}
