package com.qihoo.channel;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;

import java.nio.charset.Charset;

final class Decryptor {

    /** The channel in the packer's encrypted bytes (Base64 text of DES with key); null when they don't decrypt. */
    static String decrypt(byte[] data, String key) {
        return data == null ? null : CryptoUtils.decrypt(new String(data, Charset.forName("UTF-8")), key);
    }
}
