package com.qihoo.gamecenter.sdk.common.util;

/** Another name (user config, WeChat login) for the SDK's one Logger. */
public class Logger extends com.qihoo.gamecenter.sdk.common.cloud.Logger {
}
