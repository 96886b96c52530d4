/*
 * Rewrites references to json.jar in the Unix start script bin/run.sh so the classpath names the
 * versioned json jar instead. updateChanges resolves the product root and stores the script path
 * in runFile, then calls updateBatchFile only on non-Windows hosts. updateBatchFile reads the
 * whole script into memory, replaces matching entries and writes the file back only when something
 * changed. The step always reports success, because read and write errors are logged rather than
 * thrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonJarMigrationInRunBatch extends AbstractConfChanges {
	private static final Logger LOGGER = Logger.getLogger(JsonJarMigrationInRunBatch.class.getName());
	String rootDir;
	File runFile;
	/**
	 * Decided once at class load from the os.name property, compared in lower case with a fixed
	 * English locale so the match does not depend on the default locale.
	 */
	private static boolean isWindows;
	private static final String OSNAME = System.getProperty("os.name").trim();

	static {
		if (OSNAME.toLowerCase(Locale.ENGLISH).contains("windows"))
			isWindows = true;
		else
			isWindows = false;
	}

	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		// Falls back to the working directory when no product home is supplied.
		rootDir = System.getProperty("user.dir");
		if (productHome != null) {
			rootDir = productHome.getAbsolutePath();
		}
		runFile = new File(rootDir + File.separator + "bin" + File.separator + "run.sh");
		if (!isWindows) {
			updateBatchFile();
		}
	return true;
	}

	private void updateBatchFile() {
		try {
			LOGGER.log(Level.INFO, "Entering :: JsonJarMigrationInRunBatch.updateBatchFile() :: Going to check the classpath whether json.jar to json-20190722.jar change is needed");
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(runFile)));
			StringBuffer sb = new StringBuffer();
			boolean isUpdateReq = false;
			while ((line = br.readLine()) != null) 
                        {
                            // Blank lines and lines that start with '#' in the first column are
                            // copied unchanged, while an indented comment line is still rewritten.
                            if (!line.trim().equals("") && !line.startsWith("#") && line.contains("json.jar")) 
                            {
                                line = line.replaceAll("json.jar", "json-20190722.jar");
                                sb.append(line + System.lineSeparator());
                                isUpdateReq = true;
                            } 
                            else 
                                sb.append(line + System.lineSeparator());
                        }
			// The rewritten name no longer contains json.jar, so a second run finds nothing, skips
			// the write and logs the script as already updated.
			if(isUpdateReq)
			{
			BufferedWriter bw = new BufferedWriter(new FileWriter(runFile.getAbsolutePath()));
			bw.write(sb.toString());
			bw.close();
			LOGGER.log(Level.INFO, "JsonJarMigrationInRunBatch.updateBatchFile() :: run.bat/sh has been updated successfully with json-20190722.jar changes");
			}
			else
				LOGGER.log(Level.INFO, "JsonJarMigrationInRunBatch.updateBatchFile() :: run.bat/sh has been updated already");

			br.close();
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Exception occured while reading/updating run.bat/.sh :: {0}", e);
		}
	}

	public boolean isNodeUpdated() {
		return true;
	}
}
