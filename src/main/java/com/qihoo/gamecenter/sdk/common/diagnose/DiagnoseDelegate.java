/*
 * One callback interface through which a network diagnosis is started for an activity.
 */
package com.qihoo.gamecenter.sdk.common.diagnose;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.support.netdiagnose.task.NetDiagnoseTask;

/** Runs a network diagnosis for DiagnoseTool. */
public interface DiagnoseDelegate {
    void diagnose(Activity activity, NetDiagnoseTask.Callback2 callback, DiagnoseParams params);
}
