// Stand-in for the licensing library's file helper: copies a file.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LUtil {

	public static void copyFile(File source, File dest) {
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
