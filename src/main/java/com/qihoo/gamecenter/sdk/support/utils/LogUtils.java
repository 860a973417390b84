package com.qihoo.gamecenter.sdk.support.utils;

/** Another name the support code uses for the SDK's one Logger. */
public class LogUtils extends com.qihoo.gamecenter.sdk.common.cloud.Logger {
}
