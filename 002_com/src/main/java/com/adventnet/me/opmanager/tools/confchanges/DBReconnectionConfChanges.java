/*
 * Moves the DB reconnection settings from the server parameters file into the database parameters
 * file. updateChanges reads the server lines once and keeps any ENABLE_DB_RECONNECTION and
 * DBRECONNECTION_TIMEOUT lines it finds. It appends them, each with a comment, to the database
 * parameters file after backing that file up. It then passes the same line list to
 * removeDBReconnectionFromServerParams, which rewrites the server file without those keys.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBReconnectionConfChanges extends AbstractConfChanges {

	private static final Logger LOGGER = Logger.getLogger(DBReconnectionConfChanges.class.getName());
	
	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		// These defaults are written as they stand when a key is absent, so the database file
		// receives both settings either way.
		boolean timeoutExists 		= false;
		boolean reconnectEnabled 	= false;
		String reconnectStr			= "ENABLE_DB_RECONNECTION true";
		String timeoutStr 	  		= "DBRECONNECTION_TIMEOUT 30";  
		
		try {
			LOGGER.log(Level.INFO, "Entering :: DBReconnectionConfChanges.updateChanges()");
			File serverParamtersConfFile = new File(FileConstants.SERVERPARAMETERS_CONF);
			
			List<String> lines = Files.readAllLines(serverParamtersConfFile.toPath(), Charset.defaultCharset());
			// Matching uses the untrimmed start of each line, and the scan stops as soon as both
			// keys have been seen.
			for(String line : lines) {
				if(line.startsWith("ENABLE_DB_RECONNECTION")) {
					reconnectEnabled = true;
					reconnectStr = line;
				}
				else if(line.startsWith("DBRECONNECTION_TIMEOUT")) {
					timeoutExists = true;
					timeoutStr = line;
				}
				if(reconnectEnabled && timeoutExists) {
					break;
				}
			}
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: reconnectEnabled :: "+reconnectEnabled);
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: reconnectStr :: "+reconnectStr);
			
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: timeoutExists :: "+timeoutExists);
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: timeoutStr :: "+timeoutStr);
			
			String reconnectComment = "#Reconnect to DB if connection interrupt occurs";
			String timeoutComment = "#DB reconnection timeout in seconds";
			
			// The block has four lines: a comment, the reconnect line, a comment and the timeout
			// line. When no keys are found it ends in "DBRECONNECTION_TIMEOUT 30" with no trailing
			// newline.
			String keyToUpdate = reconnectComment+"\n";
			keyToUpdate = keyToUpdate+reconnectStr+"\n";
			
			keyToUpdate = keyToUpdate+timeoutComment+"\n";
			keyToUpdate = keyToUpdate+timeoutStr;
			
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: keyToUpdate :: "+keyToUpdate);
	
			// The backup is taken before the append modifies the file.
			PostInvocationUtil.getInstance().backupFile(FileConstants.DBPARAMS_CONF, null, true);
			// APPEND keeps the existing content and adds the block directly after its last byte.
			Files.write(new File(FileConstants.DBPARAMS_CONF).toPath(), keyToUpdate.getBytes(), StandardOpenOption.APPEND);
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: Successfully updated databaseparams.conf file.");
			
			//Removing keys "ENABLE_DB_RECONNECTION,DBRECONNECTION_TIMEOUT"
			removeDBReconnectionFromServerParams(serverParamtersConfFile, lines);
			
		} catch (IOException e) {
			// An IOException anywhere above skips the removal step, so the server file keeps its
			// keys.
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.updateChanges() :: Error occurred. ",e);
		}
		// Returns false on every path, success or failure.
		return false;
	}
	
	/**
	 * Rebuilds the file from the lines read earlier, dropping those whose trimmed text starts with
	 * either key. Lines are rejoined with \n whatever separator they had.
	 */
	private void removeDBReconnectionFromServerParams(File serverParamtersConfFile, List<String> lines) {
		try {
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.removeDBReconnectonFromServerParams() :: ");
			StringBuilder clone = new StringBuilder();
			for(String line : lines) {
				String trimmedLine = line.trim();
				if(!(trimmedLine.startsWith("ENABLE_DB_RECONNECTION") || trimmedLine.startsWith("DBRECONNECTION_TIMEOUT"))) {
					clone.append(line).append("\n");
				}
			}
			Files.write(serverParamtersConfFile.toPath(), clone.toString().getBytes());
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.removeDBReconnectonFromServerParams() :: removed keys [ENABLE_DB_RECONNECTION,DBRECONNECTION_TIMEOUT] from serverparameters.conf file.");
		}catch (IOException e) {
			LOGGER.log(Level.INFO, "DBReconnectionConfChanges.removeDBReconnectonFromServerParams() :: Failed to remove keys [ENABLE_DB_RECONNECTION,DBRECONNECTION_TIMEOUT] from serverparameters.conf file.");
			e.printStackTrace();
		}
	}

	/**
	 * Always reports the node as updated.
	 */
	@Override
	public boolean isNodeUpdated() {
		return true;
	}

}
