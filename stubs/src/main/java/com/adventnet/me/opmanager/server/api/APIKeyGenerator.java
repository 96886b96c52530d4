// Stand-in for the server's APIKeyGenerator: a REST API key derived from the given text (MD5, as 32 hex digits).
package com.adventnet.me.opmanager.server.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class APIKeyGenerator {

	public String getEncryptedKey(String key) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))));
	}
}
