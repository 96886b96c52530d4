// Stand-in for the ITOM framework's ITOMSecurityUtil: AES encryption (Base64 text) under a key named per module.
package com.adventnet.me.itom.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {

	private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

	public static ITOMSecurityUtil getInstance() {
		return INSTANCE;
	}

	public String getModuleSpecificEARKey(String keyName) {
		return keyName;
	}

	public String encrypt(String keyName, String plain) throws Exception {
		return encryptWithKey(getModuleSpecificEARKey(keyName), plain);
	}

	public String encryptWithKey(String key, String plain) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public String decryptWithKey(String key, String cipherText) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, String key) throws Exception {
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}
}
