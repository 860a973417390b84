/*
 * Builds a query about a given app package, sends it to the personal-info endpoint through
 * HttpRequestExecutor with this task as the callback, and turns the reply into a PersonalResult
 * for the listener. requestPersonalInfo stores the package name that onRequestFinished later
 * passes to PersonalResult.parse, so it has to run before a reply arrives. setCancelled stops any
 * later reply from reaching the listener.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.async.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.async.task.TaskResult;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.HttpRequestExecutor;
import com.qihoo.gamecenter.sdk.common.http.RequestHandle;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.support.utils.SystemUtil;
import com.qihoo.gamecenter.sdk.suspend.appinfo.AppInfo;
import com.qihoo.gamecenter.sdk.suspend.appinfo.AppInfoProvider;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;
import com.qihoo.gamecenter.sdk.suspend.base.api.ApiConfig;
import com.qihoo.gamecenter.sdk.suspend.base.constants.SdkConstants;
import com.qihoo.gamecenter.sdk.suspend.personal.model.PersonalResult;

import java.util.HashMap;
import java.util.Map;

public class PersonalInterfaceTask extends BaseTask {

    private RequestHandle requestHandle;

    private final Context context;

    /**
     * Read only in onRequestFinished, where true drops the reply without notifying the listener.
     */
    private boolean cancelled = false;
    private final PersonalResultListener listener;
    private String packageName;

    public PersonalInterfaceTask(Context context, PersonalResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * With a null listener, results are discarded without notice.
     */
    private void dispatchResult(PersonalResult result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public void onRequestFinished(TaskResult result) {
        QLog.debug("CurrgameFloatPersonalInterfaceTask", "onFinish -- " + result.response);
        QLog.debug("CurrgameFloatPersonalInterfaceTask", "content -- " + result.content);
        if (!cancelled) {
            PersonalResult response = new PersonalResult();
            response.setErrorCode(result.errorCode);
            response.setErrorMessage(result.errorMessage);
            // A nonzero error code is delivered with only the code and message set, and the
            // response body is not parsed. Zero means the body is parsed into this same object
            // along with the stored package name.
            if (response.getErrorCode() != 0) {
                dispatchResult(response);
            } else {
                dispatchResult(PersonalResult.parse(result.response, response, packageName));
            }
        }
    }

    public void requestPersonalInfo(String packageName, String appId) {
        // A null or empty package name returns before any request is sent, so the listener is
        // never called.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        this.packageName = packageName;
        Map<String, String> params = new HashMap<String, String>();
        params.put("vf", "210");
        // vapp is the version code of the target package, while pname below is the host app's own
        // package name taken from the context.
        params.put("vapp", String.valueOf(SystemUtil.getVersionCode(context, packageName)));
        params.put("sk", Integer.toString(SdkConstants.SK));
        params.put("m1", NetworkUtils.getM1(context));
        params.put("m2", NetworkUtils.getM2(context));
        params.put("nt", String.valueOf(NetworkUtils.getNetworkType(context)));
        params.put("pname", context.getPackageName());
        params.put("sdkver", NetworkUtils.getSdkVersion());
        AppInfo currgame = AppInfoProvider.getAppInfo(context, packageName);
        // appid is added only when an AppInfo exists for the package; otherwise the parameter is
        // left out.
        if (currgame != null) {
            params.put("appid", currgame.getAppId());
        }
        // Passing this task as the callback routes the reply to onRequestFinished. The appId
        // argument goes to the executor separately from the appid parameter.
        requestHandle = HttpRequestExecutor.execute(context,
                ApiConfig.PERSONAL_API,
                params,
                this,
                appId,
                true);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
