/*
 * Raises the JVM memory options in this platform's launcher script during a configuration upgrade.
 * The migration reads bin/run.bat on Windows or bin/run.sh elsewhere. For each line with both -Xms
 * and -Xmx, it computes floored heap values, plus Metaspace options when PermSize options are
 * present. It then has findAndReplaceStr rewrite the matching text in bin/run_new. A marker file
 * in the working directory skips the migration.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrateRunScript extends AbstractConfChanges {

	/**
	 * Read once at class load; every script and marker path is built under it.
	 */
	private static String rootDir = System.getProperty("user.dir");

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		// The migration's result is discarded, so the framework sees true even when scripts are
		// missing or parsing fails.
		updateChanges();
		return true;
	}
	
	private boolean updateChanges(){
		try {
			String osName = System.getProperty("os.name");
			String fileExtension = "bat";

			if (new File(rootDir + File.separator + "empowernobackup.txt").exists()) {
				return true;
			}

			if (!osName.startsWith("Win")) {
				fileExtension = "sh";
			}

			String sourceFilePath = rootDir + File.separator + "bin" + File.separator + "run." + fileExtension;
			String destFilePath = rootDir + File.separator + "bin" + File.separator + "run_new." + fileExtension;

			String minMemoryPattern = "-Xms(.*?)m";
			String maxMemoryPattern = "-Xmx(.*?)m";
			String metaSpaceSizePattern = "-XX:PermSize=(.*?)m";
			String maxMetaSpaceSizePattern = "-XX:MaxPermSize=(.*?)m";

			File sFile = new File(sourceFilePath);
			File dFile = new File(destFilePath);

			// The destination is edited in place and never created, so both scripts must already
			// exist.
			if (!sFile.exists()) {
				return false;
			}

			if (!dFile.exists()) {
				return false;
			}

			Scanner scnr = new Scanner(sFile);

			while (scnr.hasNextLine()) {
				String line = scnr.nextLine();

				// Only lines starting with lowercase "rem" are skipped; shell "#" comments still
				// reach the option check.
				if (line.startsWith("rem")) {
					continue;
				}

				if (!(line.contains("-Xms") && line.contains("-Xmx"))) {
					continue;
				}

				// A captured value that is not a plain integer makes Long.valueOf throw; the outer
				// catch then returns false and skips the remaining lines.
				String minMemStr = getPatternValue(minMemoryPattern, line);
				String maxMemStr = getPatternValue(maxMemoryPattern, line);

				String minMemSt = minMemStr != null ? minMemStr : "512";

				// Values are floored, not replaced: -Xms256m -Xmx2048m gives -Xms512m -Xmx2048m,
				// and a missing value becomes the floor.
				if (Long.valueOf(minMemSt) < 512) {
					minMemSt = "512";
				}

				String maxMemSt = maxMemStr != null ? maxMemStr : "1024";

				if (Long.valueOf(maxMemSt) < 1024) {
					maxMemSt = "1024";
				}

				String replaceStr = "-Xms" + minMemSt + "m -Xmx" + maxMemSt + "m";

				boolean isMetaSpace = false;

				// Conversion happens only when both PermSize options appear; their values become
				// Metaspace sizes floored at 128 and 256 MB.
				if (!(line.contains("XX:PermSize") && line.contains("-XX:MaxPermSize"))) {
					// Nothing to do
				} else {
					isMetaSpace = true;
					String metaSpaceSizeStr = getPatternValue(metaSpaceSizePattern, line);
					String maxMetaSpaceSizeStr = getPatternValue(maxMetaSpaceSizePattern, line);

					String metaSpaceSizeSt = metaSpaceSizeStr != null ? metaSpaceSizeStr : "128";

					if (Long.valueOf(metaSpaceSizeSt) < 128) {
						metaSpaceSizeSt = "128";
					}

					String maxMetaSpaceSizeSt = maxMetaSpaceSizeStr != null ? maxMetaSpaceSizeStr : "256";

					if (Long.valueOf(maxMetaSpaceSizeSt) < 256) {
						maxMetaSpaceSizeSt = "256";
					}

					replaceStr += (" -XX:MetaspaceSize=" + metaSpaceSizeSt + "m -XX:MaxMetaspaceSize=" + maxMetaSpaceSizeSt + "m");
				}

				// Each qualifying line re-reads and rewrites the whole destination, replacing
				// every match there.
				findAndReplaceStr(destFilePath, replaceStr, isMetaSpace);
			}
		} catch (Exception e) {
		e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns group 1 of the last match, or null; the lazy group ends at the next "m", so
	 * -Xmx1024m gives 1024.
	 */
	private String getPatternValue(String patternStr, String orgStr) {
		String value = null;
		
		try {
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(orgStr);
			
			while (matcher.find()) {
				value = matcher.group(1);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private void findAndReplaceStr(String scriptFile, String replaceStr, boolean isMetaSpace) {
		Pattern memPat;
		
		if (!isMetaSpace) {
			// Options must be adjacent, in this order and single-space separated, or the
			// destination text is left unchanged.
			memPat = Pattern.compile("-Xms(.*?)m -Xmx(.*?)m");
		} else {
			memPat = Pattern.compile("-Xms(.*?)m -Xmx(.*?)m -XX:PermSize=(.*?)m -XX:MaxPermSize=(.*?)m");
		}
		
		String scriptContent = readFileContent(scriptFile);
		
		Matcher memMat = memPat.matcher(scriptContent);
		String memOutput = memMat.replaceAll(replaceStr);
		
		BufferedWriter bwout;
		try {
			bwout = new BufferedWriter(new FileWriter(scriptFile));
			bwout.write(memOutput);
			bwout.close();
		} catch(Exception me) {
			me.printStackTrace();
		}
	}
		
	/**
	 * Returns every line terminated by "\n", or "" for a missing file; on a read error, the text
	 * gathered so far.
	 */
	private String readFileContent(String fileName) {
		String content  = "";
		BufferedReader targetFileReader = null;
		try {
 			File targetFile = new File( fileName );
			if( !targetFile.exists() ) {
				return "";
			}
			targetFileReader = new BufferedReader( new FileReader( targetFile ) );
			String line = "";
			while( ( line = targetFileReader.readLine() ) != null ) {
				content=content+line+"\n";
			}
			targetFileReader.close();
			targetFileReader = null;
			return content;
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try {
				if( targetFileReader != null ) {
					targetFileReader.close();
					targetFileReader = null;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		return content;
	}

	@Override
	public boolean isNodeUpdated() {
		// Reports the node as updated whatever the migration's outcome.
		return true;
	}

}
