/*
 * Copies database classpath entries from the service wrapper configuration into setEnv.bat on
 * Windows hosts. readDBClasspathFromWrapperConf builds the entry list and InstallationUtil writes
 * it. The method returns true only when that rewrite finishes; on other systems, or when any step
 * throws, it returns false, and revertChanges does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class UpdateDBClasspath extends AbstractConfChanges {
	public boolean updateChanges(ConfNode node, File productConfHome,File productHome, File backupDir) throws ConfUpgradeException {

		boolean isChanged = false;
		// The check ignores case, so any os.name containing "windows" qualifies.
		if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1){
			try {
				ArrayList classpathList = readDBClasspathFromWrapperConf(productHome);
				InstallationUtil.updateDBClasspath(classpathList,productHome+File.separator+"setEnv.bat");
				isChanged=true; 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isChanged;
	}
	
	public boolean isNodeUpdated() {
		return true;
	}

	public void revertChanges(ConfNode node, File productConfHome,File productHome, File backupDir) throws ConfUpgradeException {
	}
	
	/**
	 * Entry 19 is taken as is, while entries from 52 upward are read until the first missing
	 * index, so with 52 and 53 present and 54 absent, 55 and later are dropped.
	 */
	private ArrayList readDBClasspathFromWrapperConf(File productHome) {
		Properties wrapperProps = InstallationUtil.readWrapperConfFile(productHome);
		int i = 19;
		ArrayList wrapClasspathList = new ArrayList();
		String wrapClasspath = wrapperProps.getProperty("wrapper.java.classpath."+i);
		
		wrapClasspathList.add(wrapClasspath);

		i = 52;
		while ((wrapClasspath = wrapperProps.getProperty("wrapper.java.classpath."+i)) != null) {
			// Each later entry is wrapped in double quotes and every backslash doubled, so
			// C:\lib\a.jar becomes "C:\\lib\\a.jar".
			wrapClasspathList.add("\""+wrapClasspath.replaceAll("\\\\","\\\\\\\\")+"\"");
			i++;
		}
		
		return wrapClasspathList;
	}

	public static void main(String[] args) {
		try {
			UpdateDBClasspath ij = new UpdateDBClasspath();
			// args[0] is the product home and args[1] picks the action: "revert" reverts, and any
			// other value runs the update.
			if (args[1].equals("revert"))
				ij.revertChanges(null, null, new File(args[0]), null);
			else
				ij.updateChanges(null, null, new File(args[0]), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
