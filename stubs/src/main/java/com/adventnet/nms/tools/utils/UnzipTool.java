// Replacement for the platform's UnzipTool: lists and extracts the entries of a zip archive into the folder that holds it.
package com.adventnet.nms.tools.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTool {

	private final File archive;
	private ZipFile zip;

	/** type is the archive kind; only "zip" is read. */
	public UnzipTool(String archive, String type) {
		this.archive = new File(archive);
		try {
			this.zip = new ZipFile(this.archive);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The entry names of the archive (none when it cannot be opened). */
	public Vector getZipEntries() {
		Vector names = new Vector();
		if (zip != null) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				names.add(e.nextElement().getName());
			}
		}
		return names;
	}

	public void unzip(String entryName) {
		try {
			ZipEntry entry = zip.getEntry(entryName);
			File target = new File(archive.getAbsoluteFile().getParentFile(), entryName);
			if (entry.isDirectory()) {
				target.mkdirs();
				return;
			}
			target.getParentFile().mkdirs();
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopUnzipProcess() {
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
