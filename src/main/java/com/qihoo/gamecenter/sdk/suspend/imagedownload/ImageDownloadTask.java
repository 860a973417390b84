/*
 * Downloads one image URL to a local file and reports the result to the callback on whichever
 * thread runs the task. run() calls downloadImage and then notifyResult. The save path comes from
 * SuspendDataManager. An empty string means failure: no save path, an empty download result, or
 * any Throwable. On success the result is the full path from getFullPath.
 */
package com.qihoo.gamecenter.sdk.suspend.imagedownload;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.suspend.data.local.SuspendDataManager;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;

public class ImageDownloadTask implements Runnable {

    private final String logTag = "DownLoadImageTask";

    private final Context context;

    private final String imageUrl;

    private final ImageDownloadCallback callback;

    private final int retryCount = 0;

    public ImageDownloadTask(Context cxt, String url, ImageDownloadCallback cb) {
        context = cxt;
        callback = cb;
        imageUrl = url;
    }

    /**
     * Returns the full local path on success, or "" on each failure branch, so callers only need
     * to test for emptiness.
     */
    protected String downloadImage() {
        String savePath = SuspendDataManager.getInstance().getSavePath(imageUrl);
        if (TextUtils.isEmpty(savePath)) {
            return "";
        }
        try {
            // The download call's own return value is only tested for emptiness; the path reported
            // back is rebuilt from imageUrl afterwards.
            if (TextUtils.isEmpty(OkHttpExecuter.download(imageUrl, savePath))) {// 下载 图片 失败
                QLog.log(logTag, "下载 图片 失败");
                savePath = "";
            } else {
                savePath = SuspendDataManager.getInstance().getFullPath(imageUrl);// 下载成功 后 则需要吧imgUrl 转换成为完整的 路径
                QLog.log(logTag, "下载 图片 成功" + savePath);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            savePath = "";
        }
        return savePath;
    }

    protected void notifyResult(String savePath) {
        if (callback != null) {
            // The third argument is always 0 here, whether or not savePath is empty.
            callback.onDownloaded(savePath, imageUrl, 0);
        }
    }

    @Override
    public void run() {
        String path = downloadImage();
        notifyResult(path);
    }

}
