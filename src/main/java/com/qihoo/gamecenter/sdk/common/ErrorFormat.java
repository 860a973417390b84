package com.qihoo.gamecenter.sdk.common;

/** The answer to a call that needs a login made before one: %s says what is missing. */
public class ErrorFormat {
    public static final String TEMPLATE = "{\"error_code\":-100, \"error_msg\":\"需要先调用登录接口, %s\"}";
}
