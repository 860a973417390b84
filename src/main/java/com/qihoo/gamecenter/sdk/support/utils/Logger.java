package com.qihoo.gamecenter.sdk.support.utils;

/** The support and float-ball code's name for the SDK's one Logger. */
public class Logger extends com.qihoo.gamecenter.sdk.common.cloud.Logger {
}
