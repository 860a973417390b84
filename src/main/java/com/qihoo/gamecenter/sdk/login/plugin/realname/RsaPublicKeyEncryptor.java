/*
 * Wraps an RSA public key given as raw bytes and encrypts data with it using PKCS#1 padding. The
 * constructor accepts a 162-byte key that is already in X.509 encoded form, or a 140-byte key
 * body, which it completes by putting the x509Header bytes in front. Any other length throws.
 * Checked exceptions from the JCA calls are rethrown unchecked through sneakyThrow.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaPublicKeyEncryptor {
	private final static byte[] x509Header = new byte[] {0x30, (byte) 0x81, (byte) 0x9F, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x81, (byte) 0x8D, 0x00};
	private RSAPublicKey publicKey;

	public RsaPublicKeyEncryptor(byte[] key) {
		byte[] keyEx;
		// The 22 header bytes plus a 140-byte body make exactly the 162 bytes of the full
		// encoding.
		if ((key.length == 140) || (key.length == 162)) {
			if (key.length == 140) {
				keyEx = new byte[162];
				int i = 0;
				for (int j = 0; j < x509Header.length; j++) {
					keyEx[j] = x509Header[j];
					i = j + 1;
				}
				// i starts at the header length, so key[0] lands at keyEx[22] and key[139] at
				// keyEx[161].
				while (i < 162) {
					keyEx[i] = key[(i - x509Header.length)];
					i++;
				}
			} else {
				keyEx = key;
			}
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keyEx);
				this.publicKey = ((RSAPublicKey) kf.generatePublic(keyspec));
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		} else {
			throw new RuntimeException("Invalid Buffer Length: " + key.length
					+ " of Public Key");
		}
	}

	public byte[] encrypt(byte[] input) {
		try {
			// A new Cipher is built on every call. With PKCS#1 padding, input longer than the key
			// size minus 11 bytes makes doFinal throw.
			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
			return cipher.doFinal(input);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
