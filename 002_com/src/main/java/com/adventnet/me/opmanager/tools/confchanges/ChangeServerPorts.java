/*
 * Carries port numbers and heap settings from the startup and conf files of the installation at
 * backUpHome into the ports properties file during a configuration upgrade. updateChanges first
 * copies the listed files from backUpHome into source. Each change* method then reads one file,
 * records the values it finds into a shared Properties object loaded from the ports file, and
 * either rewrites the file without those lines or replaces it with a temp copy. The properties are
 * stored only after every file is handled. revertChanges copies the same file set in the opposite
 * direction.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeServerPorts extends AbstractConfChanges {
    /**
     * Writer shared with writeFile: each caller opens it on the target file just before calling
     * writeFile, which writes through it and closes it.
     */
    FileWriter fw = null;
	public boolean updateChanges(ConfNode confNode, File destProductConfig, File backUpHome, File source) throws ConfUpgradeException {
        String OS_NAME = System.getProperty("os.name");
		boolean isChanged = false;

		// Copies serverparameters.conf, setEnv, StartOpManagerServer, wrapper.conf and
		// opmanager_processinfo.xml from backUpHome into source, using .bat or .sh by OS.
		doFilesBackup(backUpHome, source);

        //Fetching the Port numbers and storing them in tempProprties
        String port_prop_file = FileConstants.PORT_PROPERTIES;
        // Starts from the existing port values, so keys not found in the files below keep their
        // old values when the properties are stored again; if the file is missing or unreadable,
        // only the newly found keys are stored.
        Properties tempProp = new Properties();
        try{
			File port_prop = new File(port_prop_file);
			if (port_prop.exists()){
				tempProp.load(new java.io.FileInputStream(new File(port_prop_file)));
			}else{
				System.out.println("Ports.Properties File NOT present under conf directory");
			}

        }catch (Exception etp){
            System.out.println("Exception in Loading the Ports.Properties file");
            etp.printStackTrace();
        }

		String server_params_file = FileConstants.SERVERPARAMETERS_CONF;
		File server_params = new File(server_params_file);
		String s_nms_be_port_new = "NMS_BE_PORT";
        // Drops the NMS_BE_PORT line from serverparameters.conf and records its value under that
        // key.
        changeServerParameters(backUpHome, server_params, s_nms_be_port_new, tempProp);

		// Opmanager_processinfo.xml in conf folder
        String opmanager_processinfo_file_from = backUpHome + File.separator + "conf" + File.separator + "tempconf" + File.separator + "opmanager_processinfo.xml";
		String opmanager_processinfo_file_to = FileConstants.OPMANAGER_PROCESSINFO_XML;
        // The processinfo file is replaced by the tempconf copy before the JRE check, so the check
        // runs on the copied content.
        PostInvocationUtil.getInstance().copyFile(opmanager_processinfo_file_from, opmanager_processinfo_file_to);
        //Now Change the Jre version
		checkJreVersion(backUpHome, opmanager_processinfo_file_to);

		String set_env_file = "";
        String start_server_file = "";
        String wrapper_conf_from = backUpHome + File.separator + "conf" + File.separator + "tempconf" + File.separator + "wrapper.conf";
        String wrapper_conf_file = FileConstants.WRAPPER_CONF;
		
		// Windows handles the .bat scripts and also wrapper.conf; the Unix branch has no
		// wrapper.conf step.
		if (OS_NAME.startsWith("Win")){ //For Windows OS
			//setEnv.bat
            set_env_file = backUpHome + File.separator + "setEnv.bat";
			
			// Matched as line prefixes; CODEBASE_LIST lines are removed from setEnv.bat, but their
			// value is not recorded.
			String [] set_env_params =  {"set WEBSERVER_PORT" ,"set WEBCONTAINER_PORT","set CODEBASE_LIST" ,"set TOMCAT_SHUTDOWNPORT"};
            File set_env = new File(set_env_file);
			changeSetEnvParameters(backUpHome, set_env, set_env_params, tempProp);

			//StartOpManagerServer.bat
            start_server_file = backUpHome + File.separator + "bin" + File.separator + "StartOpManagerServer.bat";
			// Regexes run over the whole script: port matches are recorded in tempProp, and the
			// -Xmx match is kept to reapply after the script is replaced from bin/temp.
			String [] start_server_params =  {"set\\s*WEBSERVER_PORT=\\d*" ,"WEBCONTAINER_PORT\\s*\\d*","NMS_BE_PORT\\s*\\d*",  "-Xmx\\d*\\w"};
            changeStartServerParameters(backUpHome, start_server_file , start_server_params, OS_NAME, tempProp);

            //wrapper.conf
            PostInvocationUtil.getInstance().copyFile(wrapper_conf_from, wrapper_conf_file);
            checkJreVersion(backUpHome, wrapper_conf_file);
		}else{ //For Unix OS
			//setEnv.sh
            set_env_file = backUpHome + File.separator + "setEnv.sh";
            String [] set_env_params =  {"WEBSERVER_PORT" ,"WEBCONTAINER_PORT", "TOMCAT_SHUTDOWNPORT"};
            File set_env_sh = new File(set_env_file);
			changeSetEnvParameters(backUpHome, set_env_sh, set_env_params, tempProp);

			//StartOpManagerServer.sh
            start_server_file = backUpHome + File.separator + "bin" + File.separator + "StartOpManagerServer.sh";
			String []  start_server_params =  {"NMS_BE_PORT\\s*\\d+",  "-Xmx\\d*\\w"};
            changeStartServerParameters(backUpHome, start_server_file , start_server_params, OS_NAME, tempProp);
		}

        // Copying all the Port information to the File
        try{
            // Runs after all files are processed, so every collected port is persisted in one
            // store.
            tempProp.store(new FileOutputStream(new File(port_prop_file)),null);
        }catch (Exception lp){
            System.out.println("Problem in storing Port details in Ports.properties file");
            lp.printStackTrace();
        }

        // Deleting the temporary conf directory
        String tempConfFileName = FileConstants.CONF_DIR+"tempconf";
        File srcTempConfFile = new File(tempConfFileName);
		if(srcTempConfFile.exists()){
            // File.delete removes only an empty directory, so nothing is removed while tempconf
            // still holds files.
            srcTempConfFile.delete();
            System.out.println("TempConf Folder created under conf Directory REMOVED");
		}

		// Never set to true in this method, so the caller always gets false.
		return isChanged;
	}

	public void revertChanges(ConfNode confNode, File destProductConfig, File backUpHome, File source) throws ConfUpgradeException {
		// Same file set as the copy in updateChanges, copied from source back into backUpHome.
		doFilesBackup(source, backUpHome);
	}

	/**
	 * Copies each named file from source to destination. Names ending in conf or xml go under
	 * conf/, StartOpManagerServer goes under bin/, and setEnv goes at the top level, with .bat on
	 * Windows and .sh elsewhere. Each name matches exactly one branch, and conf/ and bin/ under
	 * destination are created if missing.
	 */
	private void doFilesBackup(File source, File destination){
		String sourceDirectory = source.toString();
		String source_new		  = "";
		
		String destinationFile = "";
		String[] source_array = {"serverparameters.conf","StartOpManagerServer","setEnv","wrapper.conf","opmanager_processinfo.xml"};
		for(int i=0 ; i< source_array.length; i++){
			// To Backup *conf files
			if(source_array[i].endsWith("conf") || source_array[i].endsWith("xml")){
                File destination_conf = new File(destination.toString()+File.separator+"conf");
				if (!destination_conf.exists()) {
						destination_conf.mkdirs();
				}
                destinationFile = destination.toString()+File.separator+"conf"+File.separator+source_array[i];
                source_new      = sourceDirectory+File.separator+"conf"+File.separator+source_array[i];
                PostInvocationUtil.getInstance().copyFile(source_new,destinationFile);
			}
			// To Backup StartOpManagerServer files
			if(source_array[i].startsWith("StartOpManagerServer")){
                File destination_bin = new File(destination.toString()+File.separator+"bin");
				if (!destination_bin.exists()) {
						destination_bin.mkdirs();
				}
				if(System.getProperty("os.name").startsWith("Win")){
                    source_new      = sourceDirectory+File.separator+"bin"+File.separator+source_array[i]+".bat";
					destinationFile = destination.toString()+File.separator+"bin"+File.separator+source_array[i]+".bat";
				}else{
                    source_new      = sourceDirectory+File.separator+"bin"+File.separator+source_array[i]+".sh";
					destinationFile = destination.toString()+File.separator+"bin"+File.separator+source_array[i]+".sh";
				}
                PostInvocationUtil.getInstance().copyFile(source_new,destinationFile);
			}
			// To Backup setEnv files
			if (source_array[i].startsWith("setEnv")){ 
				if(System.getProperty("os.name").startsWith("Win")){
                    source_new      = sourceDirectory+File.separator+source_array[i]+".bat";
					destinationFile = destination.toString()+File.separator+source_array[i]+".bat";
				}else{
                    source_new      = sourceDirectory+File.separator+source_array[i]+".sh";
					destinationFile = destination.toString()+File.separator+source_array[i]+".sh";
				}
                PostInvocationUtil.getInstance().copyFile(source_new,destinationFile);
			}
			
		}
	}

	/**
	 * Acts only when confHome contains a jre1.4.1 directory and the file has no "jre" followed by
	 * a digit yet; it then rewrites every "jre" in the file. The digit check keeps a second run
	 * from expanding names that were already rewritten.
	 */
	private void checkJreVersion(File confHome,String confFile)	{
		File jre1_4_1File = new File(confHome + File.separator + "jre1.4.1");
		boolean jre_1_4_1 = jre1_4_1File.exists();
		if(jre_1_4_1){
			Pattern jrePat = Pattern.compile("jre\\d.*");
			String	jreContent = readFileContent(confFile);
			Matcher jreMat = jrePat.matcher(jreContent);
			if(!jreMat.find()){
				try{
					if(confFile.endsWith("wrapper.conf")){
						String replaceJreString = jre1_4_1File.toURL().toString();
						// For an existing directory toURL gives e.g. "file:/C:/app/jre1.4.1/";
						// dropping the first six characters and the trailing slash leaves
						// "C:/app/jre1.4.1".
						String jreSubString = replaceJreString.substring(6,replaceJreString.length() -1);
						// Produces two backslashes per slash, e.g. C:\\app\\jre1.4.1. The next
						// replaceAll reads each backslash pair in its replacement as one literal
						// backslash, so the file receives C:\app\jre1.4.1.
						jreSubString = jreSubString.replaceAll("/","\\\\\\\\");
						jreContent = jreContent.replaceAll("jre",jreSubString);
					}else if(confFile.endsWith("opmanager_processinfo.xml")){
						jreContent = jreContent.replaceAll("jre","jre1.4.1");
					}
					InstallationUtil.writeFileContent(confFile, jreContent);
				}catch(Exception excp){
					System.out.println("Problem in updating the jre 1.4.1 Path in conf file"+confFile);
					excp.printStackTrace();
				}
			}

		}

	}

	/**
	 * Collects values from the current script, then replaces the script with
	 * bin/temp/StartOpManagerServer.(bat|sh) under backupHome and reapplies the recorded -Xmx
	 * value. Only the first match of each pattern is used, and a pattern with no match leaves
	 * tempProp unchanged for that key.
	 */
	private void changeStartServerParameters(File backupHome, String confFile, String [] params, String OS_NAME, Properties tempProp){
		String server_key = "";
		String server_val = "";
		String mem_val = null;

		for (int i=0;i<params.length;i++){
			Pattern pat = Pattern.compile(params[i]);
			// Re-read for each pattern; the script is not modified inside this loop, so every pass
			// sees the same text.
			String content = readFileContent(confFile);
			Matcher mat = pat.matcher(content);

			if(mat.find()){
				String match_content = mat.group();
				// Split point between key and value: the first space, else the first whitespace or
				// digit, else the end. E.g. "NMS_BE_PORT 9090" splits at 11, while
				// "NMS_BE_PORT9090" splits at the first digit.
				int ind = match_content.indexOf(" ");
				if(ind == -1){
					Matcher sepMat = Pattern.compile("\\s|\\d").matcher(match_content);
					ind = sepMat.find() ? sepMat.start() : match_content.length();
				}

				// Windows set lines hold KEY=VALUE after the word set: "set WEBSERVER_PORT=8060"
				// drops "set", then splits at "=" into key WEBSERVER_PORT and value 8060.
				if(match_content.indexOf("set ")!= -1){
					int spces_bfr_setind = match_content.trim().indexOf("set");
					String temp_str = match_content.substring(3).trim();
					int spce = temp_str.trim().indexOf("=");
					server_key = temp_str.substring(0,spce).trim();
					server_val = temp_str.substring(spce+1).trim();
					tempProp.setProperty(server_key, server_val);
				}else if(match_content.indexOf("-Xmx") != -1){
					// Kept whole, e.g. "-Xmx512m", to replace the default heap flag in the
					// restored script.
					mem_val = match_content;
				}else{
					server_key = match_content.substring(0,ind).trim();
					server_val = match_content.substring(ind).trim();
					tempProp.setProperty(server_key, server_val);
				}
			}
		}

		String src = backupHome + File.separator + "bin" + File.separator + "temp" + File.separator;
		if (OS_NAME.startsWith("Win")){
            src = src+"StartOpManagerServer.bat";
            // Overwrites the script the values were just read from, so all reading above must
            // finish first.
            PostInvocationUtil.getInstance().copyFile(src,confFile);

            File srcFile = new File(src);
            if(srcFile.exists()){
                srcFile.delete();
            }
        }else{
            src = src+"StartOpManagerServer.sh";
            PostInvocationUtil.getInstance().copyFile(src,confFile);

            File srcFile = new File(src);
            if(srcFile.exists()){
                srcFile.delete();
            }
        }
		if(mem_val != null){
			// Runs after the copy, so the heap flag is set in the restored script rather than in
			// the old one.
			changeMemorySize(confFile, mem_val);
		}

        String tempDirPath = backupHome + File.separator + "bin" + File.separator + "temp";
        File srcTempFile = new File(tempDirPath);
		if(srcTempFile.exists()){
			// Succeeds only once the temp script above has been deleted, since File.delete does
			// not remove a non-empty directory.
			srcTempFile.delete();
            System.out.println("Temp Folder created under bin Directory REMOVED");
		}else{
            System.out.println("Temp Folder doesnt exist. ");
		}
	}


    //Replaces the -Xmx200m
	public void changeMemorySize(String script_file, String mem_replace_val){
		// Only the literal default "-Xmx200m" is replaced, at every occurrence; a script holding
		// any other value is written back unchanged.
		Pattern pat = Pattern.compile("-Xmx200m");
		String mem_in = readFileContent(script_file);
		Matcher mat = pat.matcher(mem_in);
		String mem_out = mat.replaceAll(mem_replace_val);
		try{
			BufferedWriter bwout = new BufferedWriter(new FileWriter(script_file));
			bwout.write(mem_out);
			bwout.close();
		}catch (Exception me){
			System.out.println("Problem in updating the memory");
			me.printStackTrace();
		}
	}

	 //Reads the content of any file and returns string content
    public String readFileContent(String fileName) {
        // Returns the text with each line ended by "\n" whatever the original line endings were,
        // "" for a missing file, and the lines read so far if reading fails.
        String content = "";
        BufferedReader targetFileReader = null;
        try {
            File targetFile = new File(fileName);
            if(targetFile.exists()) {
                String line = null;
                targetFileReader = new BufferedReader(new FileReader(targetFile));
                while ((line = targetFileReader.readLine()) != null) {
                    content += line + "\n";
                }
                targetFileReader.close();
                targetFileReader = null;
            }else{
                return "";
            }
        } catch (Exception e) {
            return content;
        } finally {
            try{
                if (targetFileReader != null){
                    targetFileReader.close();
                    targetFileReader = null;
                }
            } catch(Exception e) { }
        }
        return content;
	}

	
	//Setting the Port number in Tempprop
	private void changeSetEnvParameters(File backUp, File confFile, String [] params, Properties tempProp){
		// Lines starting with one of params are left out of the rewritten file. For all but set
		// CODEBASE_LIST, the text after "=" is stored under the name before it, with a leading
		// "set" removed. E.g. Windows "set WEBSERVER_PORT=8060" and Unix "WEBSERVER_PORT=8060"
		// both store WEBSERVER_PORT=8060. A matching line must contain "="; otherwise substring
		// throws, the outer catch logs it, and the file is not rewritten.
		BufferedReader setenv_br = null;
		Vector setenv_vec = new Vector();
		try{
			String setenv_str = "";
			int loc=0;
			setenv_br = new BufferedReader(new FileReader(confFile));
			String setenv_in_str = "";
		
			if (setenv_br != null){
				while( ( setenv_str = setenv_br.readLine() ) != null ){ 
					loc = setenv_str.indexOf("=");
					boolean set_flag = setEnvChange(setenv_str,params);
					if (set_flag){
						if(!setenv_str.startsWith("set CODEBASE_LIST")){ // every thing but this
							int tempind = setenv_str.trim().indexOf("set");
							loc = setenv_str.trim().indexOf("=");
							String setenv_port_new = setenv_str.substring(loc+1).trim();
							if(setenv_str.trim().indexOf("set") != -1){
								setenv_in_str = setenv_str.substring(3,loc).trim();
							}else{
								setenv_in_str = setenv_str.substring(0,loc).trim();
							}
							
							tempProp.setProperty(setenv_in_str,setenv_port_new);
						}
					}else{
						setenv_vec.addElement(setenv_str);
					}
				}
				try{
					// fw must be assigned before writeFile, which writes and closes it; the reader
					// is closed afterwards in finally.
					fw = new FileWriter(confFile);
					writeFile(setenv_vec);
				}catch(Exception efw){
					System.out.println("Exception in writing to a file");
					efw.printStackTrace();
				}
			}//end of if
		}catch(Exception sbr){
			System.out.println("Problem in Reading the file");
			sbr.printStackTrace();
		}finally{
			if(setenv_br != null){
				try{
					setenv_br.close();
				}catch(IOException sbre){
					System.out.println("Problem in Closing the BufferedReader - setenv_br");
					sbre.printStackTrace();
				}
			}
		}//end of finally
	}

	 /**
	  * Prefix test only: true if the line starts with any entry, so "set WEBSERVER_PORT" also
	  * matches "set WEBSERVER_PORT2=1"; an empty params array gives false.
	  */
	 public boolean setEnvChange(String setenv_val, String [] params){
        boolean toRet = false;
        int len = params.length;
        for (int start=0;start<len;start++){
            if (setenv_val.startsWith(params[start])){
                toRet = true;
            }
        }
        return toRet;
    }
    
    //Setting the Current Port number 
	private void changeServerParameters(File backUp, File confFile, String nmsBePort,Properties tempProp){
		BufferedReader in = null;
		try{
			in = new BufferedReader(new FileReader(confFile));
			String s = "";
			Vector vec = new Vector();

			while( ( s = in.readLine() ) != null  ) { //while loop begin
				if (s.trim().startsWith(nmsBePort)){
					int ind = s.indexOf(" ");
					if(ind == -1)
						ind = s.indexOf("\t");

					String new_nms_port = s.substring(ind).trim();

					//Storing the new NMS_BE Port values in PortPROperties file
					tempProp.setProperty(nmsBePort,new_nms_port);
				}else{
					vec.addElement(s);
				}
			}

			try{
				fw = new FileWriter(confFile);
				writeFile(vec);
			}catch(Exception efw){
				System.out.println("Exception in writing to a file");
				efw.printStackTrace();
			}

		}catch(Exception ebr){
			System.out.println("Exceptions in reading the file");
			ebr.printStackTrace();
		}finally{
			if (in != null){
				try{ 
					in.close();
				}catch (IOException ioe) { ioe.printStackTrace(); }
			}
		}
	}

    /**
     * Writes each element followed by the platform line separator through the shared fw, then
     * closes it, so every call needs a freshly opened fw.
     */
    public void writeFile(Vector to) {
        try {
            Enumeration e = to.elements();
            while (e.hasMoreElements()) {
                String line = (String) e.nextElement();
                fw.write(line + System.getProperty("line.separator"));
                fw.flush();
            }
            fw.close();
        } catch (Exception e) {
            System.out.println("Exception in writefileMethod");
            e.printStackTrace();
        }
    }

	/**
	 * Always reports the node as updated, whatever updateChanges returned.
	 */
	public boolean isNodeUpdated(){
		return true;
	}
	
	public static void main(String [] args) {
		try{
			 // input should be the product home directory.
			ChangeServerPorts csp = new ChangeServerPorts();
            // Runs update and then revert, with args[0] as the backup home and null for the other
            // arguments.
            csp.updateChanges(null,null,new File(args[0]),null);
            csp.revertChanges(null,null,new File(args[0]),null);

		}catch (Exception cs){
			System.out.println("Exception thrown in UpdateChanges");
			cs.printStackTrace();
		}
	}
}
