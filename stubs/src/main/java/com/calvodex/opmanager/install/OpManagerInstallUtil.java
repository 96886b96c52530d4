// Stand-in for the OpManager installer's utilities: encrypts the database password written to database_params.conf.
package com.calvodex.opmanager.install;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OpManagerInstallUtil {

	/** AES-GCM under the product key; Base64 of the 12-byte IV followed by the cipher text. */
	public static String encryptPassword(String password) {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("OpManager".getBytes(StandardCharsets.UTF_8)), 16);
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] enc = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
