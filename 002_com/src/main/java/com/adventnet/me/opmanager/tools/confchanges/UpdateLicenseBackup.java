/*
 * Upgrade step that backs up product.dat, petinfo.dat and AdventNetLicense.xml from the library
 * directory into the license key backup directory, creating that directory first.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UpdateLicenseBackup extends AbstractConfChanges {

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)
			throws ConfUpgradeException {

		try {
			File backUpDir = new File(FileConstants.LIC_KEYBKP_DIR);
			if (!backUpDir.exists()) {
				backUpDir.mkdirs();
			}
			// Paths are built by plain concatenation, so both directory constants must end with a
			// separator.
			copyFile(FileConstants.LIB_DIR + "product.dat", FileConstants.LIC_KEYBKP_DIR + "product.dat");
			copyFile(FileConstants.LIB_DIR + "petinfo.dat", FileConstants.LIC_KEYBKP_DIR + "petinfo.dat");
			copyFile(FileConstants.LIB_DIR + "AdventNetLicense.xml",
					FileConstants.LIC_KEYBKP_DIR + "AdventNetLicense.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when a copy failed, because errors are only printed.
		return true;
	}

	@Override
	public boolean isNodeUpdated() {

		return true;
	}

	/**
	 * Copies only an existing, readable regular file and overwrites any file already at des; any
	 * other source is skipped without notice.
	 */
	public void copyFile(String src, String des) {
		try {
			File source = new File(src);
			File dest = new File(des);
			if (source.exists() && source.isFile() && source.canRead()) {
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
