/*
 * Process-wide singleton that passes network diagnosis requests on to a delegate set at runtime.
 * Until setDelegate receives a non-null delegate, diagnose only shows a toast on the given
 * activity, and the callback is never invoked.
 */
package com.qihoo.gamecenter.sdk.common.diagnose;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.support.netdiagnose.task.NetDiagnoseTask;

public class DiagnoseTool implements DiagnoseDelegate{
    private static DiagnoseTool instance = new DiagnoseTool();
    private DiagnoseDelegate delegate;

    public static DiagnoseTool getInstance(){
        return instance;
    }

    private DiagnoseTool() {
    }

    public void setDelegate(DiagnoseDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void diagnose(Activity activity, NetDiagnoseTask.Callback2 callback, DiagnoseParams params){
        if (delegate == null) {
            ToastUtil.show(activity, "网络诊断工具未初始化！");
            return;
        }
        delegate.diagnose(activity, callback, params);
    }
}
