/*
 * Gives MD5 digests as hex: raw bytes go through MessageDigest here, and text goes through
 * Md5Util. CommonUtil does the hex.
 */
package com.qihoo.channel;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.Md5Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5Utils {

    /** Lower-case hex MD5 of the bytes. */
    static String md5Bytes(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this unchecked rethrow only covers a case
            // that should not arise.
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    static String md5String(String text) {
        return Md5Util.md5(text);
    }

    static String toHex(byte[] bytes) {
        return CommonUtil.bytesToHex(bytes);
    }
}
