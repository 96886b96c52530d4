// Replacement for the persistence framework's ConfUrlInfo: a conf file's URL as the path relative to the server home (e.g. conf/do/X.xml).
package com.adventnet.persistence.xml;

import java.io.File;

import com.adventnet.nms.util.PureUtils;

public class ConfUrlInfo {

	public static String getRelativePath(String url) throws Exception {
		String path = new File(new java.net.URI(url)).getCanonicalPath();
		String home = new File(System.getProperty("server.dir", PureUtils.rootDir)).getCanonicalPath() + File.separator;
		return (path.startsWith(home) ? path.substring(home.length()) : path).replace(File.separatorChar, '/');
	}
}
