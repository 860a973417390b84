package com.qihoo.gamecenter.sdk.pay.checkout;

import java.util.UUID;

/** The "st" stat value the pay requests carry: the cashier session (init), the step and the time into it. */
public class StatParams {
    private static String session = "";
    private static long start;

    /** A new cashier session. */
    public static void init() {
        session = UUID.randomUUID().toString();
        start = System.currentTimeMillis();
    }

    /** The st value of a request type (ChannelRefreshTask's "4"). */
    public static String forType(String type) {
        return build(type);
    }

    public static String build(String step) {
        return session + "|" + step + "|" + (System.currentTimeMillis() - start);
    }
}
