package com.qihoo.gamecenter.sdk.suspend.imagedownload;

/** The end of an image download: the local path ("" when it failed). */
public interface ImageDownloadCallback {
    void onDownloaded(String path, String url, int code);
}
