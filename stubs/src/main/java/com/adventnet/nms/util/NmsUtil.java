// Replacement for the platform's NmsUtil: resource strings, the server parameters (conf/serverparameters.conf),
// the server role (conf/nmsInterfaces.conf) and the product flags (from the proType system property).
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class NmsUtil {

	private static final String PRO_TYPE = System.getProperty("proType", "");
	public static boolean isFWA = PRO_TYPE.equals("FIREWALL");
	public static boolean isNCM = PRO_TYPE.startsWith("NCM");
	public static boolean isNetFlow = PRO_TYPE.equals("NETFLOW");
	public static boolean isNetFlowDE = PRO_TYPE.equals("NFADE");
	public static boolean isOpUtils = PRO_TYPE.equals("OPUTILS");

	private static Properties serverParams = new Properties();
	private static Properties resources;
	private static int serverRole = 0;

	/**
	 * The text of a resource key, or the key itself when it has none. Until initializeResourceBundle is called,
	 * the strings are read from html/EnglishToNative_&lt;LANGUAGE&gt;_&lt;COUNTRY&gt;.properties (serverparameters.conf, default en_US).
	 */
	public static String GetString(String key) {
		if (resources == null) {
			readServerParams();
			File file = new File(FileConstants.HTML_DIR + "EnglishToNative_" + serverParams.getProperty("LANGUAGE", "en") + "_"
					+ serverParams.getProperty("COUNTRY", "US") + ".properties");
			resources = new Properties();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					resources.load(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return resources.getProperty(key, key);
	}

	public static void initializeResourceBundle(InputStream in) {
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resources = props;
	}

	/** Reads conf/serverparameters.conf: lines "NAME value" (or NAME=value), # for comments. */
	public static void readServerParams() {
		Properties props = new Properties();
		File file = new File(FileConstants.SERVERPARAMETERS_CONF);
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						String[] kv = line.split("[=\\s]", 2);
						props.setProperty(kv[0], kv.length > 1 ? kv[1].trim() : "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		serverParams = props;
	}

	/** A server parameter read by readServerParams, or null. */
	public static String getParameter(String name) {
		return serverParams.getProperty(name);
	}

	/** The attributes of the elements of conf/nmsInterfaces.conf (e.g. serverRole, the class that starts the server's role). */
	public static Properties loadInterfacesList() {
		Properties props = new Properties();
		try {
			XMLDataReader reader = new XMLDataReader(FileConstants.CONF_DIR + "nmsInterfaces.conf", false);
			for (Object o : reader.getRootChildNodes()) {
				Hashtable attrs = ((XMLNode) o).getAttributeList();
				if (attrs != null) {
					for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
						Object key = e.nextElement();
						props.put(key, attrs.get(key));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	/** 0 standalone, 1 central, 2 probe (as the patch processors set it from nmsInterfaces.conf). */
	public static void setServerRole(int role) {
		serverRole = role;
	}

	public static int getServerRole() {
		return serverRole;
	}
}
