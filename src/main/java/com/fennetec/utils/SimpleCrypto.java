/*
 * The MD5 of the seed gives 16 bytes, an AES-128 key. ECB uses no IV, so the output is fixed for a
 * given seed and text. PKCS5 padding fills a 2-byte text to one 16-byte block, which is 32 hex
 * characters.
 */
package com.fennetec.utils;

import com.fennetec.android.service.PushService;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
	/** AES with a key made from the seed's MD5; the same input gives the same hex text. */
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return PushService.getHexString(cipher.doFinal(cleartext.getBytes("UTF-8")));
	}
}
