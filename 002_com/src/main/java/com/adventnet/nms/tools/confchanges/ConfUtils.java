/*
 * Copies a file, first creating the destination's parent directories and overwriting any existing
 * destination; any failure is printed instead of thrown.
 */
package com.adventnet.nms.tools.confchanges;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ConfUtils {

	public static void copyFile(String source, String destination) {
		try {
			File dest = new File(destination);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			Files.copy(new File(source).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
