package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * The "keep me signed in" cookie of the web client is signed with a key of its own installation: at install time
 * updateCookie writes a new random key to conf/system_properties.conf, in place of any earlier one.
 */
public class KeepMeSignedInChanges {

	static final String COOKIE_KEY = "keepmesignedin.cookie.key";

	public static void updateCookie() {
		File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
		if (!file.exists()) {
			System.err.println("The File: " + file + " does not exist");
			return;
		}
		try {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.trim().startsWith(COOKIE_KEY + "=")) {
					lines.add(line);
				}
			}
			lines.add(COOKIE_KEY + "=" + HexFormat.of().formatHex(key));
			Files.write(file.toPath(), lines);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
