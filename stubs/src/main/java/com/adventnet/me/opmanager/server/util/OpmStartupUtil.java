// Replacement for the OpManager server's OpmStartupUtil: the web server's https setting, kept in conf/OpManager/https.properties.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import com.adventnet.nms.util.FileConstants;

public class OpmStartupUtil {

	private static final OpmStartupUtil INSTANCE = new OpmStartupUtil();

	public static OpmStartupUtil getInstance() {
		return INSTANCE;
	}

	private File getFile() {
		return new File(FileConstants.CONF_OPM_DIR + "https.properties");
	}

	private Properties load() throws IOException {
		Properties props = new Properties();
		if (getFile().exists()) {
			try (FileInputStream in = new FileInputStream(getFile())) {
				props.load(in);
			}
		}
		return props;
	}

	public boolean isHttpsEnabled() {
		try {
			return "Enable".equalsIgnoreCase(load().getProperty("https"));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setHttpsProperties(String key, String value) {
		try {
			Properties props = load();
			props.setProperty(key, value);
			try (FileOutputStream out = new FileOutputStream(getFile())) {
				props.store(out, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
