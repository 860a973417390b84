/*
 * Maps each HTTP outcome key to the Chinese text shown to the user for it.
 */
package com.qihoo.gamecenter.sdk.common.network;

/** The user-facing texts of the HTTP layer's outcomes. */
public class HttpMessages {
    public enum HttpMessageKey {
        http_req_fail("请求失败"),
        http_io_exception("网络请求错误"),
        http_time_out("网络连接超时"),
        http_server_error("服务器错误"),
        http_req_success("请求成功"),
        http_illegal_args("请求参数错误"),
        http_ssl_peer("证书校验失败"),
        http_ssl_exception("安全连接失败"),
        http_time_out_response("服务器响应超时"),
        http_no_network("网络不可用，请检查网络");

        final String text;

        HttpMessageKey(String text) {
            this.text = text;
        }
    }

    /**
     * The text is fixed in the enum constant, so it does not follow the device language.
     */
    public static String getMessage(HttpMessageKey key) {
        return key.text;
    }
}
