package com.qihoo.gamecenter.sdk.support.systemmessage.task;

/** Named by the message manager's (unused) helper field; it holds nothing. */
public class SystemMessageHelper {
}
