/*
 * When the proType system property is set, hooks a silent patch migration script into the upgraded
 * install. It appends a block of wrapper_start settings after the wrapper.jvm_exit.timeout line in
 * conf/wrapper.conf, and a call to the script after the JREMigration line of the start script,
 * using .bat entries on Windows and .sh entries elsewhere. updateEntries rewrites each file in
 * place, and createQPMDirectory then makes quickfixer/qppm under the product root whatever the
 * product type. updateChanges always returns true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AddSilentUpdateEntries extends AbstractConfChanges {

	public AddSilentUpdateEntries(){
	}
	
	public boolean updateChanges(ConfNode parameter, File fromLoc, File toLoc, File backup) throws ConfUpgradeException {
		try{
			String productType = System.getProperty("proType", "");
			
			// An empty or absent proType skips both file edits but still creates the directory.
			if(productType != null && !productType.equals("")) {
				String osName = System.getProperty("os.name").toUpperCase();
				if(osName.indexOf("WINDOWS") != -1) {
					String batchFilePath = toLoc + File.separator + "bin" + File.separator + "run.bat";
					String wrapperFileName = toLoc + File.separator + "conf" + File.separator + "wrapper.conf";
					// The block runs the script at wrapper start and waits for it, with a block
					// timeout of 900, continuing whatever the exit code.
					String wrapperEntry = "\n\n#Entry for Silent Patch Migration\nwrapper.event.wrapper_start.command.argv.1=SilentPatchMigration.bat"+
					"\nwrapper.event.wrapper_start.command.block=TRUE\nwrapper.event.wrapper_start.command.block.timeout=900"+
					"\nwrapper.event.wrapper_start.command.on_exit.0=CONTINUE\nwrapper.event.wrapper_start.command.on_exit.default=CONTINUE\n\n";
					// wrapper.conf uses a prefix match on the trimmed line, while the start script
					// uses a substring match, so any line mentioning the key anywhere qualifies.
					updateEntries(wrapperFileName,wrapperEntry,"wrapper.jvm_exit.timeout",true);
					updateEntries(batchFilePath, "\n\ncall ."+File.separator+"SilentPatchMigration.bat\n\n", "JREMigration", false);
				} else {
					String wrapperEntry = "\n\n#Entry for Silent Patch Migration\nwrapper.event.wrapper_start.command.argv.1=./SilentPatchMigration.sh"+
					"\nwrapper.event.wrapper_start.command.block=TRUE\nwrapper.event.wrapper_start.command.block.timeout=900"+
					"\nwrapper.event.wrapper_start.command.on_exit.0=CONTINUE\nwrapper.event.wrapper_start.command.on_exit.default=CONTINUE\n\n";
					String batchFilePath = toLoc + File.separator + "bin" + File.separator + "run.sh";
					String wrapperFileName = toLoc + File.separator + "conf" + File.separator + "wrapper.conf";
					updateEntries(wrapperFileName,wrapperEntry,"wrapper.jvm_exit.timeout",true);
					updateEntries(batchFilePath, "\n\n. ./SilentPatchMigration.sh\n\n", "JREMigration.sh", false);
				}
			}
			createQPMDirectory();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	public boolean isNodeUpdated() {
		return true;
	}

	public void revertChanges(ConfNode parameter, File fromLoc, File toLoc, File backup) throws ConfUpgradeException {
	}
	
	private static void updateEntries(String fileNameStr,String newEntry,String searchKey,boolean isStartsWith){
		BufferedReader br = null;
		BufferedWriter bwout = null;
		File fileName = null;
		File tempFile = null;
		boolean renameFile = false;
		String content = "";
		try{
			fileName = new File(fileNameStr);
			// A missing file is left missing, with no error.
			if(fileName.exists()){
				br = new BufferedReader(new FileReader(fileNameStr));
				String line = null;
				boolean isEntryAdded = false;
				while ((line = br.readLine()) != null){
					// Every line is written back trimmed, so indentation is lost throughout the
					// file, not only on the matched line.
					String fileLineContent = line.trim();
					if(isStartsWith && fileLineContent.startsWith(searchKey)){
						// Only the first matching line gets the new entry appended.
						if(!isEntryAdded) {
							fileLineContent = fileLineContent+newEntry;
							isEntryAdded = true;
						}
					}
					else if(!isStartsWith && fileLineContent.contains(searchKey)){
						if(!isEntryAdded) {
							fileLineContent = fileLineContent+newEntry;
							isEntryAdded = true;
						}
					}
					content = content+fileLineContent+"\n";
				}
				// The writer is opened only after the whole file has been read into content, so
				// the same path can be read and then overwritten.
				bwout = new BufferedWriter(new FileWriter(fileNameStr));
				bwout.write(content);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(br != null)
					br.close();
				if(bwout != null)
					bwout.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
private static void createQPMDirectory(){
	try{
		// The folder sits under PureUtils.rootDir, not under toLoc.
		String folderPath = PureUtils.rootDir+File.separator+"quickfixer"+File.separator+"qppm";
		File qpmFolder = new File(folderPath);
		// mkdirs also creates missing parent folders, and an existing folder is left as it is.
		if(!qpmFolder.exists()){
			qpmFolder.mkdirs();
		}
	}catch(Exception ex){
		ex.printStackTrace();
	}
	}
}
