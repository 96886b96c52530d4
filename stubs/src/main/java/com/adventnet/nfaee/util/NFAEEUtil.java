// Replacement for NetFlow Analyzer Enterprise's helper: the server is a collector when WORKING_MODE in conf/netflow/nfa.properties is 2 (1 is the central server).
package com.adventnet.nfaee.util;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class NFAEEUtil {

	public static NFAEEUtil getInstance() {
		return new NFAEEUtil();
	}

	public boolean isCollectorServer() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(PureUtils.rootDir + "conf" + File.separator + "netflow" + File.separator + "nfa.properties")) {
			p.load(in);
		} catch (Exception e) {
			return false;
		}
		return "2".equals(p.getProperty("WORKING_MODE", "").trim());
	}
}
