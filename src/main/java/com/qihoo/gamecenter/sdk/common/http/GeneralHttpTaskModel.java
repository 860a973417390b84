/*
 * Builds the shared request parameters and merges caller params over them before a request runs.
 * The shared parameters are device identifiers, network type, app key, SDK version, package, OS,
 * model, channel, the dudai flag, qdas_m2 and oaid. request checks context and url, then sends the
 * request through HttpRequestExecutor on the calling thread. prepareParams gives an HttpTask run
 * with this model the same merge, and onResult passes that task's answer to the stored callback.
 * Every parameter build reads the context given at construction, so with a null context
 * buildParams returns null.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.net.task.HttpResult;
import com.qihoo.gamecenter.sdk.common.net.task.HttpTaskCallback;
import com.qihoo.gamecenter.sdk.common.net.task.HttpTaskModel;
import com.qihoo.gamecenter.sdk.common.stat.qos.QhOaidUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeneralHttpTaskModel extends HttpTaskModel {
    private static String TAG = "GeneralHttpTaskModel";
    protected Context context = null;
    protected HttpTaskCallback callback = null;
    protected HttpTask httpTask = null;
    protected boolean trustAllCerts = false;

    public GeneralHttpTaskModel(Context context, HttpTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * A null context or an empty url throws the checked Exception unchecked through sneakyThrow,
     * so callers get it without a throws clause.
     */
    public HttpResult request(String url, HashMap params, String cookie) {
        if (context == null) {
            Exception e = new Exception("context can not be empty,pls check again.");
            Logger.error(TAG, e);
            throw sneakyThrow(e);
        }
        if (TextUtils.isEmpty(url)) {
            Exception e = new Exception("http url can not be empty,pls check again.");
            Logger.error(TAG, e);
            throw sneakyThrow(e);
        }
        Logger.debug(TAG, "URL:" + url);
        HashMap httpParam = buildParams(params);
        return HttpRequestExecutor.execute(context, url, httpParam, cookie, trustAllCerts);
    }


    /** A HttpTask run with this model sends the common params too. */
    @Override
    public Map prepareParams(Map params) {
        // A null map yields only the common params; otherwise the copy leaves the caller's map
        // unchanged.
        return buildParams(params == null ? null : new HashMap(params));
    }

    private HashMap buildParams(HashMap params) {
        if (context == null) {
            return null;
        }
        HashMap httpParam = buildCommonParams(context);
        // putAll runs after the common params are built, so a caller key such as appkey replaces
        // the built-in value.
        if (params != null && params.size() > 0) {
            httpParam.putAll(params);
        }
        if (Logger.isDebug()) {
            logParams(httpParam);
        }
        return httpParam;
    }

    protected HashMap buildCommonParams(Context ctx) {
        if (ctx == null) {
            return null;
        }
        HashMap params = new HashMap();
        try {
            // A throw from getM1 leaves out both m1 and m2, and a throw from getM2 leaves out only
            // m2; the remaining keys are added either way.
            params.put("m1", NetworkUtils.getM1(ctx));
            Logger.debug(TAG, "m1 = " + NetworkUtils.getM1(ctx));
            params.put("m2", NetworkUtils.getM2(ctx));
            Logger.debug(TAG, "m2 = " + NetworkUtils.getM2(ctx));
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
        // Appending an empty string stores the network type as text, like the other values.
        params.put("nt", NetworkUtils.getNetworkType(ctx) + "");
        Logger.debug(TAG, "nt = " + NetworkUtils.getNetworkType(ctx) );
        params.put("appkey", NetworkUtils.getAppKey(ctx));
        Logger.debug(TAG, "appkey = " + NetworkUtils.getAppKey(ctx));
        params.put("sdkver", "" + NetworkUtils.getSdkVersion());
        params.put("pname", ctx.getPackageName());

        params.put("os", android.os.Build.VERSION.RELEASE);
        params.put("model", android.os.Build.MODEL);

        // Channel and dudai read the model's own context field rather than the ctx argument.
        params.put("channel", NetworkUtils.getChannel(this.context));
        Logger.debug(TAG, "channel = " + NetworkUtils.getChannel(this.context));

        boolean dudai = NetworkUtils.isDudai(this.context);
        if (dudai) {
            params.put("dudai", "1");
            Log.d(TAG, "dudai 1111");
        } else {
            params.put("dudai", "0");
            Log.d(TAG, "no dudai 0000");
        }


        // 请求参数中附加 qdas_m2 与 oaid，取不到时传空串
        try {
            String qdas_m2 = QhOaidUtils.getQdasM2(ctx);
            Logger.debug("qh_oaid", "21" + "qdasM2=", qdas_m2);
            String oaid = QhOaidUtils.getOaidFromSdk();
            Logger.debug("qh_oaid", "21" + "oaid=", oaid);
            // Both puts come after both lookups, so an exception in either lookup leaves out both
            // keys, not just the one that failed.
            params.put("qdas_m2", TextUtils.isEmpty(qdas_m2) ? "" : qdas_m2);
            params.put("oaid", TextUtils.isEmpty(oaid) ? "" : oaid);
        } catch (Exception ex) {
        }

        return params;
    }

    /**
     * Called only when Logger.isDebug() is true, so entry values are cast and printed only when
     * debug logging is on.
     */
    private void logParams(HashMap param) {
        if (param == null) {
            Logger.debug(TAG, "map object is null. ");
            return;
        }
        String val = "";
        Set<String> keys = param.keySet();
        for (String name : keys) {
            if (!TextUtils.isEmpty(name)) {
                val = (String) param.get(name);
            }
            Logger.debug(TAG, "[key:" + name + ",  val:" + val + "] ");
        }

    }


    @Override
    public void onResult(HttpResult result) {
        // The callback is optional; the result is logged whether or not a callback exists.
        if (callback != null) {
            callback.onResult(result);
        }
        Logger.debug(TAG, "mCallback is null:", callback == null, "  result:", result != null?result.content:" Invalid result error,OkHttpResult is null object.");
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at runtime, so the original Throwable propagates unchanged.
        // The RuntimeException return type exists only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
