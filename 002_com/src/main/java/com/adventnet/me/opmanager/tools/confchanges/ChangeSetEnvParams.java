/*
 * Upgrade step that, on Windows when a jre1.4.1 directory exists under the backup home, copies
 * setEnv.bat from the backup home into the source directory and rewrites the backup home's
 * setEnv.bat so JAVA_HOME points at the jre directory. updateChanges checks both conditions, then
 * calls doFilesBackup before changeSetEnvValue.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeSetEnvParams extends AbstractConfChanges {

    public boolean updateChanges(ConfNode confNode, File destinationConf, File backUpHome, File source) throws ConfUpgradeException {
	    	String scriptFile = backUpHome+File.separator+"setEnv.bat";
	    	String osName = System.getProperty("os.name").toUpperCase();
	    	boolean isUpdated = false;
	    	File jre1_4_1File = new File(backUpHome + File.separator + "jre1.4.1");
		boolean jre_1_4_1 = jre1_4_1File.exists();
	    	// Both conditions must hold; otherwise nothing is copied or edited and false is
	    	// returned.
	    	if(osName.indexOf("WINDOWS") != -1 && jre_1_4_1){
		    	doFilesBackup(backUpHome, source);
		    	isUpdated = changeSetEnvValue(scriptFile);
	    	}
	    	return isUpdated;
    }

    public boolean isNodeUpdated()              {return true;}

    public void revertChanges(ConfNode confNode, File destinationConf, File backUpHome, File source) throws ConfUpgradeException {
    }

    private void doFilesBackup(File source, File destination){
		 String sourceDirectory = source.toString();
		 String source_new			= "";
		 String destinationFile = "";
		 String source_array = "setEnv.bat";
		 File destination_conf = new File(destination.toString());
		 // Creates the target directory first so the copy has somewhere to write.
		 if (!destination_conf.exists()) {
			  destination_conf.mkdirs();
		 }
		 destinationFile = destination.toString()+File.separator+source_array;
		 source_new			 = sourceDirectory+File.separator+source_array;
		 System.out.println("Copying files from Source :::"+source_new + "  to Destination ::: "+destinationFile);
		 PostInvocationUtil.getInstance().copyFile(source_new,destinationFile);
	}

    private boolean changeSetEnvValue(String batchFileName){
    		try{
	    		String setEnv = InstallationUtil.readFileContent(batchFileName);
	    		// [^\n] accepts any single separator except newline, so backslash or slash both
	    		// match; the unescaped dots in 1.4.1 match any character.
	    		Pattern p = Pattern.compile("set JAVA_HOME=%NMS_HOME%[^\n]jre1.4.1");
		    	Matcher m = p.matcher(setEnv);
		    	if (m.find()){
		    		System.out.println("matched string is " + m.group());
		    		// The Java literal yields \\jre, which replaceAll reads as one literal
		    		// backslash, giving set JAVA_HOME=%NMS_HOME%\jre.
		    		String classPathReplacedSetEnv = m.replaceAll("set JAVA_HOME=%NMS_HOME%\\\\jre");
		    		InstallationUtil.writeFileContent(batchFileName, classPathReplacedSetEnv);
		    		
		    	}
	    		// Reports success even when no line matched and the file was left unchanged.
	    		return true;
    		}catch (Exception exc) {
    			exc.printStackTrace();
    			return false;
		}
	}
}
