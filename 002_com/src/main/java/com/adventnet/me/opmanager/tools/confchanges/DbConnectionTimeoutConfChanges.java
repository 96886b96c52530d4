/*
 * Config upgrade step that rewrites the DBRECONNECTION_TIMEOUT entry of the database params file
 * in seconds. updateChanges reads the current value through DBParamsParser and divides it by 1000.
 * If the result is positive, it finds the first line starting with the key, backs up the file, and
 * writes the file back with that line replaced. isNodeUpdated always reports true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DbConnectionTimeoutConfChanges extends AbstractConfChanges{

	 private static final Logger LOGGER = Logger.getLogger(DBReconnectionConfChanges.class.getName());
	 
	 @Override
	    public boolean updateChanges(final ConfNode node,final File productConfHome,final File productHome,final File backupDir) throws ConfUpgradeException {
		 try {
				LOGGER.log(Level.INFO, "Entering : DbConnectionTimeoutConfChanges.updateChanges() ");
				DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
				int dbReconnectionTimeout = dbParamsParser.getDbReconnectionTimeout();
				// This is integer division: 30000 gives 30, while any value under 1000 gives 0 and
				// leaves the file untouched.
				int dbReconnectionTimeoutInSeconds = dbReconnectionTimeout / 1000;
				 
				LOGGER.log(Level.INFO, "DbConnectionTimeoutConfChanges.updateChanges()  : dbReconnectionTimeout :: "+dbReconnectionTimeout+" : dbReconnectionTimeoutInSeconds :: "+dbReconnectionTimeoutInSeconds);
				if (dbReconnectionTimeoutInSeconds > 0) {
					
					File dbParamsParserFile = new File(FileConstants.DBPARAMS_CONF);
					List<String> lines = Files.readAllLines(dbParamsParserFile.toPath(), Charset.defaultCharset());
					for (String line : lines) {

						// Only the first matching line is rewritten, because the method returns
						// after writing. If that write fails, the loop goes on to later lines.
						if (line.trim().startsWith("DBRECONNECTION_TIMEOUT")) {
							try (Stream<String> streamlines = Files.lines(dbParamsParserFile.toPath())) {
								// The backup is taken before the rewrite, so the file is copied
								// even when the write later fails.
								PostInvocationUtil.getInstance().backupFile(FileConstants.DBPARAMS_CONF, null, false);
								// String.replace swaps every occurrence of the whole matched line
								// text, so DBRECONNECTION_TIMEOUT 30000 becomes
								// DBRECONNECTION_TIMEOUT 30.
								final List<String> replaced = streamlines
										.map(linesStr -> linesStr.replace(line, "DBRECONNECTION_TIMEOUT"+" "+dbReconnectionTimeoutInSeconds))
										.collect(Collectors.toList());
								Files.write(dbParamsParserFile.toPath(), replaced);
								LOGGER.log(Level.INFO, "DbConnectionTimeoutConfChanges.updateChanges() : Updated DBRECONNECTION_TIMEOUT with "+dbReconnectionTimeoutInSeconds+" successfully.");
								
								return true;
							} catch (final IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (final IOException e) {
				// A failure while reading the file returns false.
				e.printStackTrace();
				return false;
			}
		 // Returns true even when no line matched or the value was not positive.
		 return true;
	 }
	 @Override
	    public boolean isNodeUpdated() {
		 return true;
	 }
}
