package com.qihoo.gamecenter.push.notify.download;

public interface DownloadListener {
    /** The downloaded file's path, or null when the download failed. */
    void onDownloadFinished(String filepath);
}
