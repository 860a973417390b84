package com.qihoo.gamecenter.sdk.support.systemmessage.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The message server's requests, in the user config's style: a POST for the user (the first argument),
 * signed with the game's secret and encrypted with a new request key (d), the key sent under the
 * server's RSA key (k); the answer comes back encrypted with the request key.
 */
public abstract class BaseTask extends HttpAsyncTask {
    public interface ResultCallback extends HttpCallback<Object> {
    }

    protected BaseTask(Context context, ResultCallback callback) {
        super(context, callback, true);
    }

    /** The request's own parameters besides the user's. */
    protected abstract void putParams(Map<String, String> params, String... args);

    @Override
    protected boolean isLoginRequired() {
        return true;
    }

    @Override
    protected Map buildParams(Context context, String... args) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_id", getParam(0, args));
        params.put("app_key", NetworkUtils.getAppKey(context));
        params.put("t", String.valueOf(System.currentTimeMillis()));
        putParams(params, args);
        encryptKey = CryptoUtils.generateRandomKey();
        Map<String, String> form = new HashMap<String, String>();
        form.put("k", RsaUrlEncoder.getInstance().encrypt(encryptKey));
        form.put("d", CryptoUtils.encrypt(NetworkUtils.signParams(params, NetworkUtils.getSecret(context)), encryptKey));
        return form;
    }

    @Override
    protected String buildUrl(Context context, String... args) {
        return null;
    }
}
