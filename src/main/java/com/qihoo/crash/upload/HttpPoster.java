/*
 * Posts one data string over HTTP and reports the outcome in a PostResult. The target is the
 * backup URL while UploadClient.useBackupUrl is set and the primary URL otherwise. A 2xx status
 * clears that flag, stores the resolved host address under "LastIP" and re-arms fallback
 * recording. After a non-2xx status or an error, HostFallback.record gets the URL once until the
 * next success.
 */
package com.qihoo.crash.upload;

import android.content.Context;
import android.os.Build;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.sdk.report.storage.SettingsStore;
import com.qihoo.sdk.report.upload.PostResult;
import com.qihoo.sdk.report.upload.Poster;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public final class HttpPoster implements Poster {
   static HttpPoster instance;
   /**
    * True until a failure is recorded; it limits HostFallback.record to one call per run of
    * failures and is set again by the next success.
    */
   private boolean fallbackPending = true;
   static int failureCount;

   HttpPoster() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
         System.setProperty("http.keepAlive", "false");
      }
   }

   @Override
   public final PostResult post(final Context context, String data) {
      HttpURLConnection conn = null;

      String postUrl;
      try {
         CommonUtil.logDebug("QHHttpPost", "send http request : data: " + data);
         PostResult result = new PostResult();
         postUrl = UploadClient.useBackupUrl ? GlobalConfig.updateUrl : GlobalConfig.plogUrl;

         try {
            conn = CommonUtil.openConnection(postUrl, "POST", data, "UTF-8");
            int statusCode = conn.getResponseCode();
            CommonUtil.logDebug("Network", "post:" + statusCode);
            // Example: 204 counts as success, while 301 and 500 do not; the status code is kept as
            // the message either way.
            result.success = statusCode >= 200 && statusCode < 300;
            result.message = String.valueOf(statusCode);
            if (result.success) {
               UploadClient.useBackupUrl = false;
               URL parsedUrl = new URL(postUrl);
               // Port 80 only completes the address; this constructor tries to resolve the host
               // name, and getAddress is null when that fails, so no IP is stored then.
               InetSocketAddress addr = new InetSocketAddress(parsedUrl.getHost(), 80);
               if (addr.getAddress() != null) {
                  SettingsStore.putString(context, "LastIP", addr.getAddress().getHostAddress());
               }

               this.fallbackPending = true;
            } else if (this.fallbackPending) {
               HostFallback.record(context, postUrl);
               this.fallbackPending = false;
            }
         } catch (AssertionError assertionError) {
             // Only an AssertionError with a cause and a message containing "getsockname failed"
             // becomes an IOException; the outer catch then closes the connection and rethrows it.
             // Any other AssertionError is rethrown unchanged.
             boolean socketError = assertionError.getCause() != null && assertionError.getMessage() != null && assertionError.getMessage().contains("getsockname failed");
             if (socketError) {
               throw new IOException(assertionError.getMessage());
            }

            throw assertionError;
         } catch (Throwable e) {
            // Every other error is reported through the result instead of being thrown; the
            // message may be null.
            result.message = e.getMessage();
             CommonUtil.logError("QHStatAgent", "上传数据出错: " + data, e);
            if (this.fallbackPending) {
               HostFallback.record(context, postUrl);
               this.fallbackPending = false;
            }
         }

         if (conn != null) {
            try {
               // Getting the input stream can throw, for example on an error status; that is
               // ignored so disconnect still runs.
               conn.getInputStream().close();
            } catch (Throwable ignored) {
            }

            conn.disconnect();
         }

         return result;
      } catch (Throwable t) {
         if (conn != null) {
            try {
               conn.getInputStream().close();
            } catch (Throwable ignored) {
            }

            conn.disconnect();
         }

         // sneakyThrow always throws; the throw keyword only satisfies Java's rule that the method
         // must end here.
         throw sneakyThrow(t);
      }
   }

   @Override
   public final int getRetryCount() {
      return failureCount;
   }

   // Rethrows any throwable, checked or not, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // At the call site T is inferred as RuntimeException, so the cast does nothing at run time
      // and the original throwable, checked or not, propagates unchanged.
      throw (T) thrown;
   }
}
