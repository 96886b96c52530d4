/*
 * Install hook that, unless it is already running inside a relaunched JVM, starts the update
 * manager again in a new Java process and ends the current JVM with that process's exit status. It
 * chooses the child's classpath by comparing CRC-32 checksums of the installed updater jar and a
 * staged copy under the patch's PreInstall backup folder. The mode property picks both where the
 * patch path comes from and whether the child runs as GUI or console. In GUI mode,
 * getPatchFilePath stores the installer window that dispose later closes, so it must run first.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManagerUI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.swing.JFrame;

/**
 * Pre-install hook that relaunches the update manager in a separate JVM.
 *
 */


public class NFAUMPreInvoke implements PrePostProcessInterface
{
	private static final Logger LOG =Logger.getLogger(NFAUMPreInvoke.class.getName());

	static final String UM_NEWSOURCE_INVOKED = "JRE_MIGRATION_INVOKED";
	
	static String ERROR =null;
	
	@Override
	public int install(Properties props) {
	
		// The child JVM is launched with -DJRE_MIGRATION_INVOKED=yes, so when this hook runs again
		// inside it, the property is set and the relaunch is skipped.
		if (System.getProperty(UM_NEWSOURCE_INVOKED) == null)
		{
			String homeDir = props.getProperty("home");
			String currentVersion=props.getProperty("patchversion");
			String contextDir=props.getProperty("context");
			
	
			String jarName = "AdventNetUpdateManagerInstaller.jar";
			String modeString = props.getProperty("mode");
			boolean mode = Boolean.parseBoolean(modeString);
			// Example: home /opt/app, patchversion 5 and context ctx give
			// /opt/app/Patch/5/ctx/PreInstall, and the staged jar is looked for in its lib folder
			// with a _new suffix.
			String backupDir = homeDir + File.separator + "Patch" + File.separator + currentVersion + File.separator + contextDir + File.separator + "PreInstall";
	
			String existingJarFilePath = homeDir + File.separator + "lib" + File.separator + jarName;
			String newJarFilePath = backupDir + File.separator + "lib" + File.separator + jarName + "_new";
			
			// A marker file is created in the home folder before the relaunch; if creating it
			// fails, the error is only printed and the install goes on.
			String fileLocation = props.getProperty("home")+File.separator+"jre.lock";
			File lockFile = new File(fileLocation);
			try {
				lockFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			File newJarFile = new File(newJarFilePath);
			File existingJarFile = new File(existingJarFilePath);
	
			// The jars are compared only when both exist; otherwise they are treated as unchanged
			// and the installed jar is used.
			boolean diff = (newJarFile.exists() && existingJarFile.exists()) ? checkFilesDiffer(newJarFile, existingJarFile) : false;
			boolean isMemUpdate = true;
			
	
			if (diff || isMemUpdate)
			{
				String ppmPath;
				// GUI mode reads the patch path from the open UpdateManagerUI, which also stores
				// installUI for dispose; console mode asks UpdateManagerUtil.
				if (mode)
				{
					ppmPath = getPatchFilePath();
				}
				else
				{
					ppmPath = UpdateManagerUtil.getCMDPatchPath();
				}
	
				String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	
				List<String> commands = new ArrayList<String>();
				commands.add(javaPath);
				commands.add("-cp");
				// A staged jar whose checksum differs takes priority over the installed one as the
				// child's classpath.
				commands.add(diff ? newJarFile.getPath() : existingJarFile.getPath());
				commands.add("-Xmx1024m");
				commands.add("-Dtools.discSpaceCheck=false");
				commands.add("-DJRE_MIGRATION_INVOKED=yes");				
				commands.add("-Djava.library.path=" + homeDir + File.separator + "lib" + File.separator + "native");
				commands.add("com.adventnet.tools.update.installer.UpdateManager");
				commands.add("-u");
				commands.add(props.getProperty("updateconf.dir", "conf"));
				// Passes the same GUI or console choice on to the child, as -cgui or -c.
				if (mode)
				{
					commands.add("-cgui");
				}
				else
				{
					commands.add("-c");
				}
				commands.add("-option");
				commands.add("i");
				commands.add("-ppmPath");
				commands.add(ppmPath);
				commands.add("-h");
				commands.add(homeDir);
	
				LOG.info("Going to execute :: " + commands);
	
				ProcessBuilder pb = new ProcessBuilder(commands).inheritIO();;
				Process proc = null;
				// The status stays 1 if the process cannot be started or waitFor throws, so those
				// cases end as failures.
				int exitStatus = 1;
				try
				{
					if (mode)
					{
						UpdateManagerUtil.setInstallState(2);
						UpdateManagerUtil.startInstallCompletionAnimation();
						// A separate thread closes the old windows about a second later, while
						// this thread goes on to start the child and block in waitFor.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									dispose();  
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}
							}
						},"ClosingOldUI").start();
					}
					proc = pb.start();
					exitStatus = proc.waitFor();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					LOG.severe(ex.getMessage());
	
				}
				finally
				{
					if (proc != null)
					{
						// By now the child has normally exited; destroy covers the case where
						// waitFor was cut short by an exception.
						proc.destroy();
					}
				}
				if (exitStatus == 0)
				{
					UpdateManagerUtil.setInstallState(UpdateManagerUtil.INSTALL_COMPLETED);
				}
				UpdateManagerUtil.setExitStatus(exitStatus);
				// This ends the JVM with the child's status, so on this path the lock file delete
				// below is not reached.
				System.exit(exitStatus);
			}
	
			else
			{
	
				LOG.info("No changes in UpdateManager sources.");
			}
			lockFile.delete();
		}

		LOG.info("Returning from UMPreInvoke :: install");
		return 1;
	}	
	InstallUI installUI =null;
	/**
	 * This assumes the update manager's parent is an InstallUI whose parent is an UpdateManagerUI,
	 * and casts accordingly; the InstallUI is kept in the field for dispose.
	 */
	public String getPatchFilePath()
	{
		installUI = (InstallUI)UpdateManagerUtil.getParent();
		UpdateManagerUI umu= (UpdateManagerUI ) installUI.getParent() ;
		String patchPath= umu.getPPMPath();
		
		return patchPath;
	}
	/**
	 * Closes the outer UpdateManagerUI first and then the InstallUI that getPatchFilePath stored.
	 */
	public void dispose()
	{
		((UpdateManagerUI)(installUI.getParent())).dispose();
		UpdateManagerUI parent = ((UpdateManagerUI)(installUI.getParent()));
		JFrame fr= null;
		installUI.dispose();
	}
	
	@Override
	public int revert(Properties props) {
		return 1;
	}

	@Override
	public String getErrorMsg() {
		return ERROR;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return false;
	}
	
	/**
	 * An unreadable file yields -1, so two unreadable files count as equal, while an unreadable
	 * file compared with a readable one counts as different.
	 */
	public boolean checkFilesDiffer(File f1, File f2)
	{
		long crc1 = determineCRC(f1);
		long crc2 = determineCRC(f2);
		
		return crc1 != crc2;
	}
	
	/**
	 * Returns -1 for a null, missing or unreadable file; whenever the stream was opened, it is
	 * closed before returning.
	 */
	private long determineCRC(File file)
	{
		FileInputStream fis = null;
		if ( file != null && file.exists())
		{
			try 
			{
				fis = new FileInputStream(file);
				long crc = determineCRC(fis);
				
				return crc;	
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try 
				{
					if(fis != null)
					{
						fis.close();
					
					}
				} 
				catch (Exception e)
				{
					System.out.println("Exception has occured while closing the streams :" + e);
				}
			}
		}
		return -1;
	}
	
	private long determineCRC(InputStream in) throws IOException
	{
		CRC32	crc32 = new CRC32();
		byte[] newBytes = new byte[2048];
		int read;
		
		// Reads 2048-byte chunks and feeds in only the bytes actually read, so a 5000-byte file
		// goes in as 2048 + 2048 + 904.
		while ((read = in.read(newBytes)) != -1 )
		{
			crc32.update(newBytes, 0, read);
		}
		
		long crc = crc32.getValue();
		return crc;
	}

	private boolean copyFile(File in, File out) 
	{
		FileInputStream input = null;
		FileOutputStream output = null;
		BufferedInputStream binput = null;
		try 
		{
			final int BUFFER = 10240;
			final byte data[] = new byte[BUFFER];
			int count;
			if(in.exists())
			{
				input = new FileInputStream(in);
				output = new FileOutputStream(out);
				  
				binput = new BufferedInputStream(input, BUFFER);
				while ((count = binput.read(data, 0, BUFFER)) != -1) 
				{
					output.write(data, 0, count);
				}
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		} 
		finally 
		{
			try 
			{
				if(input != null)
				{
					input.close();
				}
				if(output != null)
				{
					output.close();
				}
				if(binput != null)
				{
					binput.close();
				}
			} 
			catch (Exception e)
			{
				System.out.println("Exception has occured while closing the streams :" + e);
			}
		}
		return true;
	}
}
