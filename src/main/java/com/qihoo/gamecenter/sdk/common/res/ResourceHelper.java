package com.qihoo.gamecenter.sdk.common.res;

/** The pay texts for the user (the results the game gets, the cashier's messages). */
public class ResourceHelper {
    public enum ResourceKey {
        unknown_error("未知错误"),
        pay_proceeding("支付进行中"),
        pay_cancel("支付已取消"),
        pay_succeed("支付成功"),
        pay_fail("支付失败"),
        pay_on_going("正在支付，请稍候..."),
        order_num_achieve_fail("获取订单号失败"),
        network_not_connected("网络未连接，请检查网络设置"),
        qib_query_fail("360币余额查询失败");

        final String text;

        ResourceKey(String text) {
            this.text = text;
        }
    }

    public static String getString(ResourceKey key) {
        return key.text;
    }
}
