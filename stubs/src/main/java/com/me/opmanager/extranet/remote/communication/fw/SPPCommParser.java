// Replacement for the enterprise edition's probe-central communication settings parser: reads conf/OpManager/SPPComm.properties.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import com.adventnet.nms.util.FileConstants;

public class SPPCommParser {

	private static SPPCommParser instance;
	private final Properties mainProps = new Properties();

	private SPPCommParser() {
		File file = new File(FileConstants.CONF_OPM_DIR + "SPPComm.properties");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				mainProps.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized SPPCommParser getInstance() {
		if (instance == null) {
			instance = new SPPCommParser();
		}
		return instance;
	}

	/** The communication settings, e.g. InitImpl (the class that starts the probe's communication). */
	public Properties getMainProps() {
		return mainProps;
	}
}
