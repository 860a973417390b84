package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

/** What the float ball tells: icon events (1 menu opened, 5 icon clicked) and the menu entry clicked. */
public interface FloatingIconListener {
    void onIconEvent(int event);

    void onMenuItemClick(MenuData data);

    /** One entry as the menu shows it; objParam holds the MenuItem it stands for. */
    class MenuData {
        public Object objParam;
        public String key;
        public String url;
        public String text;
        public String title;
        public int icon;
        public int id;
        public boolean isMoreItem;
    }
}
