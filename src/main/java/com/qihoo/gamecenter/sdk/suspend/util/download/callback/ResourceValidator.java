package com.qihoo.gamecenter.sdk.suspend.util.download.callback;

/** Checks a downloaded float resource before it is used. */
public interface ResourceValidator {
    boolean validate(String url, String localPath, int resultCode);
}
