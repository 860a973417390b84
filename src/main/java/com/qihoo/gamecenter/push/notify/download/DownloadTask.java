/*
 * Downloads off the main thread and hands the file's path, or null on failure, to the listener.
 * The listener is called on the main thread once AsyncTask finishes.
 */
package com.qihoo.gamecenter.push.notify.download;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.antiaddiction.http.FileDownloader;

import java.io.File;

/** Downloads a URL into the cache folder (file name from the URL, given extension), then reports the path. */
public class DownloadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String extension;
    private final DownloadListener listener;

    public DownloadTask(Context context, String extension, DownloadListener listener) {
        this.context = context;
        this.extension = extension;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is used. The name comes from the URL's hash in unsigned hex, so a hash of
        // -1 gives "push_ffffffff" plus the extension, which must carry its own dot. The same URL
        // always maps to the same cache file.
        String path = new File(context.getCacheDir(), "push_" + Integer.toHexString(urls[0].hashCode()) + extension)
                .getAbsolutePath();
        return FileDownloader.downloadFile(urls[0], path) ? path : null;
    }

    @Override
    protected void onPostExecute(String path) {
        // A null listener is allowed; the download still runs.
        if (listener != null) {
            listener.onDownloadFinished(path);
        }
    }
}
