/*
 * Moves an installation from its bundled Apache front end to Tomcat during an upgrade, and undoes
 * that move on revert. updateChanges first removes the wrapper Windows service. It then unpacks
 * tomcat.zip with OS-specific filtering and drops the Apache Windows service when both checks
 * allow it. When an SSL backup config is present it switches HTTPS on and generates key files,
 * then renames apache to apache-old, deletes the zip and scripts, and reinstalls the wrapper
 * service. revertChanges deletes the tomcat directory, renames apache-old back and reinstalls both
 * services. External tools run as child processes whose failures are only printed.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.utils.UnzipTool;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class TomcatMigration extends AbstractConfChanges
{

    /**
     * Any exception that escapes a step is printed and turns into false, with no rollback of steps
     * already done. Most helpers catch their own exceptions, so true means only that nothing
     * escaped.
     */
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
        try
        {
            // Lower-cased once here so every helper can match on "win" or "linux"; "Windows 10"
            // becomes "windows 10".
            String osName = System.getProperty("os.name").toLowerCase();
            String rootDir = PureUtils.rootDir;
            String type = "update";
            // The service is removed before any file is touched, and the returned flag decides the
            // reinstall at the end. Off Windows this returns true without running anything.
            boolean isServiceExist = removeOpManagerService(osName);
            // Read from the wrapper config before anything is renamed; it falls back to true when
            // the config cannot be read.
            boolean isOpMApache = checkApacheInstallation(osName);
            installTomcat(osName, rootDir);
            // Apache's own service is uninstalled only when the wrapper service existed and
            // depended on the expected Apache service name.
            if(isServiceExist && isOpMApache){
                removeApacheService(osName, rootDir);
            }
            // The check looks under apache/ssl/backup, so it must run before renameApache moves
            // apache to apache-old.
            if(isSSLEnabled()){
                OpmStartupUtil.getInstance().setHttpsProperties("https","Enable");
                executeSSLMigrationScript(osName,rootDir);
            }
            // Runs after the SSL steps because it moves the directory they inspect; its boolean
            // result is ignored.
            renameApache(rootDir,type);
            removeTomcatZip(rootDir);
            deleteSSLScript(rootDir);
            
            // Same flag as the removal step, so the service is reinstalled only if it was there
            // before (or the platform is not Windows).
            if(isServiceExist){
                installOpManagerService(osName);
            }
            // Runs last, after the service is back, and only acts on Windows.
            renameReportsDirectoryForWindows(osName, rootDir);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    
    /**
     * Reverse of updateChanges, with the service steps in the opposite order: the wrapper service
     * is reinstalled before the Apache service. Exceptions are printed and never rethrown, so a
     * failed revert is silent to the caller.
     */
    @Override
    public void revertChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
       try{
           
           String osName = System.getProperty("os.name").toLowerCase();
           String rootDir = PureUtils.rootDir;
           String type = "revert";
           // The wrapper service is removed before tomcat is deleted, and the flag decides the
           // reinstall below.
           boolean isServiceExist = removeOpManagerService(osName);
           boolean isOpMApache = checkApacheInstallation(osName);
           removeTomcat(rootDir);
           // The "revert" type maps apache-old back to apache.
           renameApache(rootDir,type);
           if(isServiceExist){
               installOpManagerService(osName);
           }
           if(isServiceExist && isOpMApache){
               // Needs apache restored by renameApache first, because it runs
               // ./apache/bin/Apache.exe.
               installApacheService(osName, rootDir);
           }
           
    }catch(Exception ex){
        ex.printStackTrace();
    }
    }

    @Override
    public boolean isNodeUpdated()
    {
        return true;
    }
    /**
     * Extracts each entry of rootDir/tomcat.zip, choosing entries by OS. On Windows, .sh files are
     * skipped; on Linux, .bat and .exe files are skipped; any other OS name extracts every entry.
     * For example, bin/startup.sh is skipped when os.name is "windows 10".
     */
    private void installTomcat(String osName,String rootDir) {
		
            String tomcatZipFile = rootDir + File.separator + "tomcat.zip";
            UnzipTool zipTool = new UnzipTool(tomcatZipFile,"zip");
            Vector archiveFileContents = zipTool.getZipEntries();
        	for (int i = 0; i < archiveFileContents.size(); i++) {
        		String fileToLoad = (String) archiveFileContents.get(i);
        		if(osName.indexOf("win") != -1){
        			if(!fileToLoad.endsWith(".sh")){
        				zipTool.unzip(fileToLoad);
        			}
        		}
        		else if (osName.indexOf("linux") != -1){
        			if(!(fileToLoad.endsWith(".bat") || fileToLoad.endsWith(".exe"))){
        				zipTool.unzip(fileToLoad);
        			}
        		}
        		else{
        			zipTool.unzip(fileToLoad);
        		}
        	}
        	
        	zipTool.stopUnzipProcess();
    }

	/**
	 * Uninstalls the Apache Windows service through Apache.exe -k uninstall, and does nothing when
	 * rootDir holds the empowernobackup.txt marker. The exe path is relative, so it resolves
	 * against the working directory and not rootDir. A non-zero exit code is only printed.
	 */
	private void removeApacheService(String osName, String rootDir) {
		if(!(new File(rootDir + File.separator + "empowernobackup.txt").exists())){
		String files = "";
			try {
				if (osName.startsWith("win")) {
					files = "./apache/bin/Apache.exe";
					String command = files.replace('/', '\\');
					command = "cmd /c " + command + " -k uninstall -n CalvoDexOpManagerApache";
					File f = new File(files);
					if (f.exists()) {
						Process process = Runtime.getRuntime().exec(command);
						// The child's error stream is read to its end before waitFor, so a full
						// pipe cannot block the child while this thread waits.
						BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						String line;
						while ((line = in.readLine()) != null) {
							System.out.println("Script file Command Output :: " + line);
						}
						process.waitFor();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							 e.printStackTrace();
						}
						// Only a positive exit code is reported; the sleep gives the service
						// manager a moment before the value is read.
						if (process.exitValue() > 0)
							System.err.println("Error while removing Apache as windows service.");
						
					}
				}
			}
			catch (Exception e) {
					System.err.println("Exception in removing apache as windows service");
					e.printStackTrace();
			}
		}
	}

	/**
	 * SSL counts as enabled only when the backed-up apache/ssl/backup/ssl.conf exists under
	 * rootDir.
	 */
	private boolean isSSLEnabled(){
		String rootDir = PureUtils.rootDir;
		String fileStr =  rootDir + File.separator + "apache" + File.separator + "ssl" + File.separator + "backup"+ File.separator + "ssl.conf";
		File file = new File(fileStr);
		return file.exists();
	}

	
	/**
	 * Generates key files only when neither the key file nor the truststore exists. On Windows it
	 * runs the .bat through cmd; elsewhere it runs the .sh through sh. Both script paths are
	 * relative to the working directory, and a missing script means nothing runs.
	 */
	private void executeSSLMigrationScript(String osName,String rootDir){
		
		String keyFileName = rootDir + "conf" + File.separator + "OPMTrans.key";
		String trustFileName = rootDir + "conf" + File.separator + "OpManager.truststore";
		File keyStoreFile = new File(keyFileName);
		File trustStoreFile = new File(trustFileName);
		if(keyStoreFile.exists() == false && trustStoreFile.exists() == false) {
		String files = "";
			try {
				if (osName.startsWith("win")) {
					files = "./ssl_gen_Migration.bat";
					String command = files.replace('/', '\\');
					command = "cmd /c \"\"" + command + "\"";
					File file = new File(files);
					if (file.exists()) {
						Process process = Runtime.getRuntime().exec(command);
						process.waitFor();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							 e.printStackTrace();
						}
						if (process.exitValue() > 0)
							System.err.println("Unable to generate the keystore and trustStore files. "
									+ "Please execute sh ssl_gen.sh to generate keystore and trustStore files to start OpManager Server in https mode");
					}
				}
				else {
					files = "./ssl_gen_Migration.sh";
					File file = new File(files);
					if (file.exists()) {
						Process process = Runtime.getRuntime().exec("sh " + files);
						process.waitFor();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							 e.printStackTrace();
						}
						if (process.exitValue() > 0)
							System.err.println("Unable to generate the keystore and trustStore files. "
									+ "Please execute sh ssl_gen.sh to generate keystore and trustStore files to start OpManager Server in https mode");
					}
				
				}
			}
			catch (Exception e) {
					System.err.println("Exception in generating keystore and trustStore files");
					e.printStackTrace();
			}
		}
	}
/**
 * "update" maps apache to apache-old and "revert" maps it back. Only these two type values are
 * passed in this class.
 */
private boolean renameApache(String rootDir,String type) {
    
        String srcDir = null;
        String destDir = null;
        if (type.equals("update")) {
            srcDir = rootDir + File.separator + "apache";
            destDir = rootDir + File.separator + "apache-old";
        } else if (type.equals("revert")) {
            srcDir = rootDir + File.separator + "apache-old";
            destDir = rootDir + File.separator + "apache";
        }
        
    return renameFiles(srcDir,destDir);
    
}
/**
 * Returns false only when the source is missing. A failed renameTo is printed but still returns
 * true, so callers cannot tell a rename failure from success.
 */
private boolean renameFiles(String src,String dest) {
    File srcFile = new File(src);
    File destFile = new File(dest);
    if (!srcFile.exists()) {
    return false;
    }
    if(!srcFile.renameTo(destFile))
        System.err.println("Error in renaming the file/Directory for the file:" + src);
    
    return true;
}
/**
 * deleteDirectory is given the zip file's path, and any failure is ignored.
 */
private void removeTomcatZip(String rootDir)
{
    String tomcatZipDir = rootDir+  File.separator + "tomcat.zip";
     try
    {
        OpmPostInvocationUtil.getInstance().deleteDirectory(tomcatZipDir);
    }
    catch(Exception e){
        
    }
    
    
}
/**
 * Both scripts are deleted whatever the OS, and failures are ignored.
 */
private void deleteSSLScript(String rootDir)
{
    String winScriptFile = rootDir+  File.separator + "ssl_gen_Migration.bat";
    String linScriptFile = rootDir+  File.separator + "ssl_gen_Migration.sh";  
    try
    {
        OpmPostInvocationUtil.getInstance().deleteDirectory(winScriptFile);
        OpmPostInvocationUtil.getInstance().deleteDirectory(linScriptFile);
    }
    catch(Exception e){
        
    }
    
    
}

/**
 * Windows only: a lower-case reports directory is renamed to Reports. renameTo's result is
 * ignored.
 */
private void renameReportsDirectoryForWindows(String osName,String rootDir) {
    
    if(osName.startsWith("win")){
        File newDir = new File(rootDir + File.separator + "Reports");
        File oldDir = new File(rootDir + File.separator + "reports");
        if(oldDir.exists()) 
            oldDir.renameTo(newDir);
    }
    
    
}

/**
 * Public and used by revertChanges. It deletes rootDir/tomcat and ignores any failure.
 */
public void removeTomcat(String rootDir)
{
    String tomcatDir = rootDir+  File.separator + "tomcat";
     try
    {
        OpmPostInvocationUtil.getInstance().deleteDirectory(tomcatDir);
    }
    catch(Exception e){
        
    }
    
    
}
/**
 * Reinstalls the Apache Windows service under the same name and skips the step when the
 * empowernobackup.txt marker exists. It adds -D SSL when the live apache/ssl/ssl.conf exists,
 * which is a different path from the backup that isSSLEnabled checks.
 */
private void installApacheService(String osName,String rootDir) {

    File apacheSSLFile = new File(rootDir + File.separator + "apache" + File.separator + "ssl" + File.separator + "ssl.conf");
    if(!(new File(rootDir + File.separator + "empowernobackup.txt").exists())){
    String files = "";
        try {
            if (osName.startsWith("win")) {
                files = "./apache/bin/Apache.exe";
                String command = files.replace('/', '\\');
                //Apache.exe is the windows exe in the bin folder of apache
                if(!apacheSSLFile.exists()){
                command = "cmd /c " + command + " -k install -n CalvoDexOpManagerApache";
                }
                else
                {
                command = "cmd /c " + command + " -k install -D SSL -n CalvoDexOpManagerApache";
                }
                File f = new File(files);
                if (f.exists()) {
                    Process process = Runtime.getRuntime().exec(command);
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("Script file Command Output :: " + line);
                    }
                    process.waitFor();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
                    if (process.exitValue() > 0)
                        System.err.println("Error while installing Apache as windows service.");
                }
            }
        }
        catch (Exception e) {
                System.err.println("Exception occured when installing apache as windows service");
                e.printStackTrace();
        }
    }
}


/**
 * Removes the wrapper Windows service with wrapper.exe -r and the wrapper config. It returns false
 * only when the exe exists and exits with a positive code, which counts as no service installed.
 * It returns true when the exe is missing, off Windows, or after an exception.
 */
private boolean removeOpManagerService(String osName) {
		
		String files = "";
			try {
				if (osName.startsWith("win")) {
					files = "./wrapper.exe";
					String command = files.replace('/', '\\');
					command = "cmd /c " + command + " -r " + FileConstants.WRAPPER_CONF;
					File file = new File(files);
					if (file.exists()) {
						Process process = Runtime.getRuntime().exec(command);
						process.waitFor();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							 e.printStackTrace();
						}
						if (process.exitValue() > 0){
							System.err.println("Error while removing OpManager service.");
							System.out.println("Reason : No Opmanager service is installed previously......");
							return false;
						}
					}
				}
                                return true;
			} catch (Exception e) {
					System.err.println("Exception in executing OpManagerService.bat");
					e.printStackTrace();
			}
                        return true;
	}

	/**
	 * Reinstalls the wrapper service with wrapper.exe -i on Windows. A positive exit code or an
	 * exception is only printed.
	 */
	private void installOpManagerService(String osName) {
		String files = "";
			try {
				if (osName.startsWith("win")) {
					files = "./wrapper.exe";
					String command = files.replace('/', '\\');
					command = "cmd /c " + command + " -i " + FileConstants.WRAPPER_CONF;
					File file = new File(files);
					if (file.exists()) {
						Process process = Runtime.getRuntime().exec(command);
						process.waitFor();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
							 e.printStackTrace();
						}
						if (process.exitValue() > 0)
							System.err.println("Error while removing OpManager service.");
					}
				}
			} catch (Exception e) {
					System.err.println("Exception in executing OpManagerService.bat");
					e.printStackTrace();
			}
		
	}
        
    /**
     * Returns false only when wrapper.ntservice.dependency.1 names a service other than the
     * expected Apache one. A missing config file or a missing property both end in the catch and
     * keep the default true.
     */
    private boolean checkApacheInstallation(String osName) {
        boolean isOpMApache=true;
        try
        {
            Properties wrapperProp = new Properties();
            wrapperProp.load(new FileInputStream(FileConstants.WRAPPER_CONF));
            String apacheName = wrapperProp.getProperty("wrapper.ntservice.dependency.1").trim();
            System.out.println("apacheName:" + apacheName);
            if (apacheName != null && !apacheName.equals("CalvoDexOpManagerApache")) {
                isOpMApache = false;
            }
        }
        catch (Exception e) {
            System.err.println("TomcatMigration:checkApacheInstallation: Exception occured while loading wrapper.conf. Returning default value true");
        }
        return isOpMApache;
    }
}
