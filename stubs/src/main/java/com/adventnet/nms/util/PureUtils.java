// Stand-in for the platform's PureUtils: rootDir is the product home (the working directory the tools run in), with a trailing separator.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

	public static String rootDir = new File(System.getProperty("user.dir")).getAbsolutePath() + File.separator;
}
