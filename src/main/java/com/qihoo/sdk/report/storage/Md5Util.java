package com.qihoo.sdk.report.storage;

import java.security.MessageDigest;

public final class Md5Util {
    /** Lower-case hex MD5 of the UTF-8 text ("" when it can't be worked out). */
    public static String md5(String text) {
        try {
            return CommonUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(CommonUtil.stringToUtf8Bytes(text)));
        } catch (Throwable t) {
            CommonUtil.logError("Md5Util", "", t);
            return "";
        }
    }
}
