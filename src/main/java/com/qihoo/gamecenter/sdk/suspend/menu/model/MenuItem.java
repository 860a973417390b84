package com.qihoo.gamecenter.sdk.suspend.menu.model;

/** One entry of the float ball's menu: what it shows and the page it opens. */
public class MenuItem {
    private String activityName;
    private String tag;
    private String url;
    private String title;
    private String packageName;
    private String gamePackage;
    private String iconUrl;
    private String params;
    private String label;
    private int id;
    private int iconResId;

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** The key of the menu entry: its tag. */
    public String getKey() {
        return tag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The text shown under the entry: its title. */
    public String getText() {
        return title;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;
    }

    /** The package the entry's activity lives in: the game's own. */
    public String getComponentPackage() {
        return gamePackage;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParams() {
        return params;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStatLabel() {
        return label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /** The entry's image in the SDK's asset pack (0: none). */
    public int getIcon() {
        return iconResId;
    }
}
