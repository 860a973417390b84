package com.qihoo.gamecenter.sdk.common.diagnose;

/** What a diagnosis is asked to look at; handed through DiagnoseTool to its delegate as it is. */
public class DiagnoseParams {
}
