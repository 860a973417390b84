package com.qihoo.gamecenter.sdk.common.cloud;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;

public class DigestUtils {
    /** MD5 of the text, lower-case hex. */
    public static String digest(String text) {
        return OkHttpExecuter.md5(text);
    }
}
