package com.qihoo.sdk.report.storage;

/**
 * The OAID comes from a phone maker's id service (MSA), which is not bundled here: no OAID is known.
 */
public final class IdHelper {
    public static String getOaid() {
        return "";
    }
}
