/*
 * Sends a POST body to the update URL or the normal log URL, depending on
 * EventFlusher.useUpdateUrl. It returns a PostResult whose success means a 2xx response code. A
 * success clears the update-URL flag and stores the host's resolved address under "LastIP". A
 * failed response or exception calls FailureReporter once, and the next success re-arms that
 * report.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;
import android.os.Build;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.SettingsStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public final class HttpPoster implements Poster {
    /**
     * Static, so it is shared by all instances, and getRetryCount returns it as is.
     */
    static int retryCount;
    static HttpPoster instance;
    /**
     * Allows one failure report per run of failures: it is cleared after reporting and set again
     * on success.
     */
    private boolean shouldReportFailure = true;

    HttpPoster() {
        // This is a system property, so it turns off keep-alive for the whole process on those API
        // levels.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    @Override
    public PostResult post(Context c, String postData) throws IOException {
        CommonUtil.logDebug("QHHttpPost", "send http request : data: " + postData);
        PostResult pres = new PostResult();
        HttpURLConnection con = null;
        String url;
        if (EventFlusher.useUpdateUrl) {
            // 更新地址
            url = GlobalConfig.updateUrl;
        } else {
            url = GlobalConfig.plogUrl;
        }
        try {
            con = CommonUtil.openConnection(url, "POST", postData, "UTF-8");
            int responseCode = con.getResponseCode();
            CommonUtil.logDebug("Network", "post:" + responseCode);
            // For example, 204 gives success with message "204", while 302 or 500 gives failure
            // with the code as the message.
            pres.success = responseCode >= 200 && responseCode < 300;
            pres.message = String.valueOf(responseCode);
            if (pres.success) {
                EventFlusher.useUpdateUrl = false;
                URL u = new URL(url);
                // The InetSocketAddress constructor resolves the host name, and port 80 only fills
                // the argument. If resolution fails, getAddress is null and "LastIP" is left
                // unchanged.
                InetSocketAddress i = new InetSocketAddress(u.getHost(), 80);
                if (i.getAddress() != null) {
                    SettingsStore.putString(
                            c, "LastIP", i.getAddress().getHostAddress());
                }
                shouldReportFailure = true;
            } else {
                if (shouldReportFailure) {
                    FailureReporter.report(c, url);
                    shouldReportFailure = false;
                }
            }
        } catch (AssertionError e) {
            // getsockname 失败引起的 AssertionError 转为 IOException 抛出
            if (e.getCause() != null
                    && e.getMessage() != null
                    && e.getMessage().contains("getsockname failed")) {
                throw new IOException(e.getMessage());
            } else {
                throw e;
            }
        } catch (Throwable e) {
            // Other exceptions are not rethrown; the result is returned carrying the exception
            // message.
            pres.message = e.getMessage();
            CommonUtil.logError("QHStatAgent", "上传数据出错: " + postData, e);
            if (shouldReportFailure) {
                FailureReporter.report(c, url);
                shouldReportFailure = false;
            }
        } finally {
            if (con != null) {
                try {
                    // getInputStream can throw on error responses, so closing the stream is
                    // best-effort before disconnect.
                    InputStream in = con.getInputStream();
                    if (in != null) {
                        in.close();
                    }
                } catch (Throwable e) {
                }
                con.disconnect();
            }
        }
        return pres;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }
}
