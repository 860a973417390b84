package com.qihoo.gamecenter.push.notify.entity;

import android.content.Context;
import android.text.TextUtils;

/** A push to show: its id, title, text, content, icon URL (and the downloaded icon's path) and web URL. */
public class PushContentEntity {
    private final String id;
    private final String title;
    private final String text;
    private final String content;
    private final String iconUrl;
    private final String webUrl;
    private String iconPath;

    public PushContentEntity(String id, String title, String text, String content, String iconUrl, String webUrl) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.content = content;
        this.iconUrl = iconUrl;
        this.webUrl = webUrl;
    }

    /** A push can be shown when it has an id, a title and a text. */
    public boolean isValid(Context context) {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
