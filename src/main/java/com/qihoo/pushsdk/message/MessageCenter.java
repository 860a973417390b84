package com.qihoo.pushsdk.message;

import com.qihoo.pushsdk.utils.LogUtils;

/** The push SDK's hub; the transport tells it when it has started. */
public class MessageCenter {
    private static final MessageCenter INSTANCE = new MessageCenter();

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    public void onStart() {
        LogUtils.d("MessageCenter", "push transport started");
    }
}
