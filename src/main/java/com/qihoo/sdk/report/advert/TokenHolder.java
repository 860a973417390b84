package com.qihoo.sdk.report.advert;

/**
 * The DC token sent with ad events (set by the host's token exchange; null until then).
 */
public final class TokenHolder {
    public static volatile String dcToken;
}
