package com.qihoo.gamecenter.sdk.common.cloud;

import java.security.MessageDigest;

public class DigestUtils {
    /** MD5 of the UTF-8 text, lower-case hex. */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
