/*
 * Holds stat event names used across the SDK, here the HTTP error event.
 */
package com.qihoo.gamecenter.sdk.common.stat;

public class StatEvents {
    public static final String HTTP_ERROR = "http_error";
}
