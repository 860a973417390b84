/*
 * Holds one lazily built encoder made from a fixed Base64 public key. It encrypts text with that
 * key and returns URL-safe Base64 without line breaks, so the result can go into a URL. A failure
 * is logged and gives null.
 */
package com.qihoo.gamecenter.sdk.common.crypto;

import android.util.Base64;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.login.plugin.realname.RsaPublicKeyEncryptor;

/** Hands a request key to the server: RSA with the server's public key, URL-safe Base64. */
public class RsaUrlEncoder {
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDy8Mtkj6avXoLD2FFXIyYKExViK2Eta+g2brqsfoBPBvUK"
            + "eX4eZXXFUtmqckp4OZl4CGxj9T70HRNro36f6FtIvVyk0ysODyoSxKLBzz8ayi24fG4ZBjUi01A1jt5Gm26CLhVMlw746eqdWV9XTRI8NTc4"
            + "2KnqXR7U5RfmWve6yQIDAQAB";
    private static RsaUrlEncoder instance;
    private final RsaPublicKeyEncryptor encryptor;

    private RsaUrlEncoder() {
        // The key text is decoded to bytes once, when the first getInstance call builds the
        // instance.
        encryptor = new RsaPublicKeyEncryptor(Base64.decode(PUBLIC_KEY, Base64.DEFAULT));
    }

    /**
     * Synchronized, so threads making the first call at the same time still share one instance.
     */
    public static synchronized RsaUrlEncoder getInstance() {
        if (instance == null) {
            instance = new RsaUrlEncoder();
        }
        return instance;
    }

    public String encrypt(String data) {
        try {
            byte[] out = encryptor.encrypt(data.getBytes("UTF-8"));
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.log("RsaUrlEncoder", "encrypt error " + e);
            return null;
        }
    }
}
