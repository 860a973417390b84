/*
 * Checks that RsaPublicKeyEncryptor accepts a 1024-bit RSA public key either as its X.509 encoding
 * or as the bare key inside it. Both forms must give ciphertext that the matching private key
 * decrypts with PKCS#1 padding.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // Android's crypto providers (RSA/None/PKCS1Padding)
public class RsaPublicKeyEncryptorTest {
    @Test
    public void bothKeyFormsEncryptForThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] x509 = pair.getPublic().getEncoded();
        // For a 1024-bit key the X.509 form is 162 bytes, and dropping the first 22 leaves 140.
        // The two asserts pin those sizes so the slice stays right.
        byte[] rsaKey = Arrays.copyOfRange(x509, 22, x509.length); // the key without its X.509 header
        assertEquals(162, x509.length);
        assertEquals(140, rsaKey.length);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // PKCS#1 padding is random, so ciphertexts differ on every run and only the decrypted text
        // is compared.
        for (byte[] key : new byte[][]{x509, rsaKey}) {
            byte[] secret = new RsaPublicKeyEncryptor(key).encrypt("k3yK3y12".getBytes(StandardCharsets.UTF_8));
            assertEquals("k3yK3y12", new String(cipher.doFinal(secret), StandardCharsets.UTF_8));
        }
    }
}
