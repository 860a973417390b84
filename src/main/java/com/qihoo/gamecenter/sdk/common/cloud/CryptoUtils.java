/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding, carrying cipher bytes as
 * Base64 text. generateRandomKey makes the 8-character key that both directions take. Either
 * direction logs the failure and returns null when anything goes wrong.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The SDK's symmetric cipher with its servers: DES with the 8-character request key, Base64 text. */
public class CryptoUtils {
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String generateRandomKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        // Eight characters from a 62-character ASCII set encode to exactly 8 UTF-8 bytes, the key
        // length des() hands to DES.
        for (int i = 0; i < 8; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static String encrypt(String data, String key) {
        try {
            byte[] out = des(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.log("CryptoUtils", "encrypt error " + e);
            return null;
        }
    }

    public static String decrypt(String data, String key) {
        try {
            // Base64.DEFAULT decoding also reads the unwrapped text that encrypt writes with
            // NO_WRAP.
            byte[] out = des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(out, "UTF-8");
        } catch (Exception e) {
            Logger.log("CryptoUtils", "decrypt error " + e);
            return null;
        }
    }

    private static Cipher des(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // A key too short for DES makes init throw, which encrypt and decrypt turn into null.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "DES"));
        return cipher;
    }
}
