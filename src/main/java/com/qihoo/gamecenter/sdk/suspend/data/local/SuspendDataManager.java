package com.qihoo.gamecenter.sdk.suspend.data.local;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;

import java.io.File;

/** Where the float ball keeps its downloaded images: one file a URL under the app's files. */
public class SuspendDataManager {
    private static final SuspendDataManager instance = new SuspendDataManager();
    private File dir;

    public static SuspendDataManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (context != null) {
            File d = new File(context.getFilesDir(), "360suspend");
            d.mkdirs();
            instance.dir = d;
        }
    }

    /** The path to save the URL's image to, "" before init. */
    public String getSavePath(String url) {
        return getFullPath(url);
    }

    public String getFullPath(String url) {
        if (dir == null || TextUtils.isEmpty(url)) {
            return "";
        }
        return new File(dir, DigestUtils.digest(url)).getAbsolutePath();
    }
}
