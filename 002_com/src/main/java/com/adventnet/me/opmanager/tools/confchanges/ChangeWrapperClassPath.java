/*
 * Adds the j2ssh jar entries to the wrapper classpath during a configuration upgrade, on Windows
 * only. updateChanges copies conf/wrapper.conf from backUpHome into source. writeToFile then reads
 * the backUpHome copy, appends one numbered classpath line per jar and writes the result to the
 * product wrapper.conf path. revertChanges copies the file from source back to backUpHome. When
 * the backup wrapper.conf is missing or the OS is not Windows, nothing is copied or written and
 * false is returned.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ChangeWrapperClassPath extends AbstractConfChanges{
   
    public static void main(String args[]){
    }
    
    public boolean updateChanges(ConfNode confNode, File destinationConf, File backUpHome, File source) throws ConfUpgradeException {
    		boolean isChanged = false;
	    	String osName = System.getProperty("os.name").toUpperCase();
	    	String wrapperFileName = backUpHome+File.separator+"conf"+File.separator+"wrapper.conf";
	    	File src = new File(wrapperFileName);
	    	String[] params = {
						"classes/j2ssh-common.jar",
						"classes/j2ssh-core.jar"
			}; 
	    	// os.name is upper-cased first, so any OS name containing "windows" in any case
	    	// qualifies.
	    	if(src.exists() && osName.indexOf("WINDOWS") != -1){
	    		doFilesBackup(backUpHome, source);
			isChanged = writeToFile(src, params);
	    	}
	    	return isChanged;
    }

    public void revertChanges(ConfNode confNode, File destinationConf, File backUpHome, File source) throws ConfUpgradeException {
    		doFilesBackup(source, backUpHome);
    }
    
    public boolean isNodeUpdated(){
    	return true;	
    }
    
    /**
     * New entries are numbered on from the count of lines containing "wrapper.java.classpath.":
     * with 12 such lines the jars become wrapper.java.classpath.13 and .14. This relies on
     * existing entries being numbered 1 to n without gaps. Returns false if reading or writing
     * fails, and true once every line has been written with "\n" endings.
     */
    public boolean writeToFile(File src, String[] params){
    		BufferedReader bufferedReader           = null;
    		PrintWriter printWriter                         = null;
	 		String line                                          = null;
	 		long numLines = 0;
	 		List data = new ArrayList();
	 		try{	 			
				bufferedReader = new BufferedReader(new FileReader(src));				
					while((line = bufferedReader.readLine()) != null){						
						int startInd = line.indexOf("wrapper.java.classpath.");
						if(startInd != -1){
							numLines++;
						}
						data.add(line);
					}
				for(int paramIndex = 0; paramIndex < params.length; paramIndex++){
					numLines++;
					data.add("wrapper.java.classpath."+numLines+"="+params[paramIndex]);
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}finally{
				if(bufferedReader != null){
					try{
						bufferedReader.close();
					}catch(Exception e){}
				}
			}
			boolean isWritten = false;
			try{
				// The output goes to the product wrapper.conf rather than back to src, so src is
				// only read.
				FileWriter fw = new FileWriter(FileConstants.WRAPPER_CONF);
				try{
	            for(int i = 0;i<data.size();i++){ 
	                fw.write(data.get(i) + "\n");
	                fw.flush();
	            }
	            fw.close();
	            isWritten = true;
				} catch (Exception e) {
					 System.out.println("Exception in updating the SSH classes in Wrapper.conf file");
					 e.printStackTrace();
					 return false;
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			return isWritten;
	}

	/**
	 * Copies conf/wrapper.conf from source to destination, creating destination/conf first if it
	 * is missing.
	 */
	private void doFilesBackup(File source, File destination){
		 String sourceDirectory = source.toString();
		 String source_new			= "";
		 String destinationFile = "";
		 String source_array = "conf"+File.separator+"wrapper.conf";
		 File destination_conf = new File(destination.toString()+File.separator+"conf");
		 if (!destination_conf.exists()) {
			  destination_conf.mkdirs();
		 }
		 destinationFile = destination.toString()+File.separator+source_array;
		 source_new			 = sourceDirectory+File.separator+source_array;
		 System.out.println("Copying files from Source :::"+source_new + "  to Destination ::: "+destinationFile);
		 PostInvocationUtil.getInstance().copyFile(source_new,destinationFile);
	}
}
