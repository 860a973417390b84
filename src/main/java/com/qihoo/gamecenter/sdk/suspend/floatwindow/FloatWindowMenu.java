package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.async.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.async.task.TaskResult;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.HttpRequestExecutor;
import com.qihoo.gamecenter.sdk.suspend.base.api.ApiConfig;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The float menu the server sets for the game: {"errno":0,"data":{"show":1,"icon_url":…,"items":[…]}}. */
public class FloatWindowMenu {

    public interface Callback {
        /** null when the server gives no menu. */
        void onMenuInfoLoaded(MenuItemInfo menuItemInfo);
    }

    /** The server's float config: its icon, whether the ball shows (showFlag > 0), its entries (ServerFloatConfig.MenuEntry). */
    public static class MenuItemInfo {
        public String iconUrl;
        public int showFlag;
        public List items;
    }

    public static void requestMenuInfo(Context context, final Callback callback) {
        HttpRequestExecutor.execute(context, ApiConfig.MENU_API, baseParams(context), new BaseTask() {
            @Override
            public void onRequestFinished(TaskResult result) {
                JSONObject data = data(result);
                MenuItemInfo info = null;
                if (data != null) {
                    info = new MenuItemInfo();
                    info.iconUrl = data.optString("icon_url");
                    info.showFlag = data.optInt("show", 1);
                    info.items = new ArrayList();
                    JSONArray items = data.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        info.items.add(new ServerFloatConfig.MenuEntry(items.optJSONObject(i)));
                    }
                }
                callback.onMenuInfoLoaded(info);
            }
        }, null, true);
    }

    /** The fields every float request carries: the game's package and app key, the SDK version, the device. */
    public static Map<String, String> baseParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pname", context.getPackageName());
        params.put("appkey", NetworkUtils.getAppKey(context));
        params.put("sdkver", NetworkUtils.getSdkVersion());
        params.put("m2", NetworkUtils.getM2(context));
        return params;
    }

    /** The data of a float server's answer, null on a failed request or a server error. */
    public static JSONObject data(TaskResult result) {
        if (result.errorCode != 0) {
            QLog.debug("FloatWindowMenu", "request failed ", result.errorCode, " ", result.errorMessage);
            return null;
        }
        try {
            JSONObject answer = new JSONObject(result.content);
            return answer.optInt("errno", -1) == 0 ? answer.optJSONObject("data") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
