/*
 * Renames the WEB-INF folder under apiclient/ember in the install root to WEB-INF-NO_USE during an
 * upgrade, and revertChanges renames it back. Both methods find the root the same way, so a revert
 * undoes the update only when it gets the same toLoc.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;

public class APIClientWEBINFChanges extends AbstractConfChanges{
	public APIClientWEBINFChanges(){
	}

	public boolean updateChanges(ConfNode parameter, File fromLoc, File toLoc, File backup) throws ConfUpgradeException {
		String rootDir = System.getProperty("user.dir");
		// A null toLoc falls back to the JVM's working directory.
		if(toLoc != null){
			rootDir = toLoc.getAbsolutePath();
		}
		String emberDir = rootDir+File.separator+"apiclient"+File.separator+"ember";
		File webinfFolder=new File(emberDir+File.separator+"WEB-INF");
		// When the folder is absent nothing happens, so a second run leaves the already renamed
		// folder alone.
		if(webinfFolder.exists()){
			File newFile=new File(emberDir+File.separator+"WEB-INF-NO_USE");
			webinfFolder.renameTo(newFile);
		}
		return true;
	}

	public boolean isNodeUpdated() {
		return true;
	}

	public void revertChanges(ConfNode parameter, File fromLoc, File toLoc, File backup) throws ConfUpgradeException {
		String rootDir = System.getProperty("user.dir");
		if(toLoc != null){
			rootDir = toLoc.getAbsolutePath();
		}
		String emberDir = rootDir+File.separator+"apiclient"+File.separator+"ember";
		File webinfFolder=new File(emberDir+File.separator+"WEB-INF-NO_USE");
		if(webinfFolder.exists()){
			File newFile=new File(emberDir+File.separator+"WEB-INF");
			webinfFolder.renameTo(newFile);
		}
	}

}
