package com.adventnet.nms.tools.confchanges;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class ConfChangeUtil {

	/** The lines of the file, or null when it cannot be read. */
	public static Vector getLinesInVector(File file) {
		Vector lines = new Vector();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return lines;
	}
}
