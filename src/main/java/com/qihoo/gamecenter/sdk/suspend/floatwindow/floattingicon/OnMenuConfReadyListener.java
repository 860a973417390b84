package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindowMenu;
import com.qihoo.gamecenter.sdk.suspend.manager.FloatConf;

import java.util.List;

/** The float menu's entries are ready (a list of FloatingIconListener.MenuData). */
public interface OnMenuConfReadyListener {
    void onMenuConfReady(List menuItems, FloatConf floatConf, FloatWindowMenu.MenuItemInfo menuItemInfo);
}
