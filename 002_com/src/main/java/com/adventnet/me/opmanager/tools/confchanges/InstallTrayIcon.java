/*
 * Sets the tray icon's display name in the default branding properties file according to the
 * "proType" system property, then on Windows editions either installs or removes the tray icon.
 * Both the update and revert paths call getTrayIconType(), which reads the "serverRole" interface
 * setting to tell standalone (1), central (2) and probe (3) servers apart. The number it returns
 * picks the display-name variant and is passed as the argument to trayIcon.bat. Both paths run
 * that script through runCommand(), which waits up to 90 seconds for it.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class InstallTrayIcon extends AbstractConfChanges {

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        FileOutputStream defaultRebrandOutput = null;
        try {
            //Changing the display name of the tray icon based on the product type
            String productType = System.getProperty("proType", "");
            System.err.println("productType : " + productType);
            // An empty "proType" (the default when the property is unset) skips the whole method,
            // so the properties file is left untouched.
            if (productType != null && !productType.equals("")) {
                // Stays 1 unless the NCMEE or Enterprise branch below replaces it with the server
                // role. For Essential or Professional it therefore reaches the script as 1.
                int trayIconType = 1;
                String fileLocation = FileConstants.DEFAULTBRANDPROP_PROPERTIES;
                File defaultRebrandFile = new File(fileLocation);
                Properties defaultBrandProps = new Properties();
                // Loads the existing file so that every other branding key survives when the whole
                // file is written back below.
                defaultBrandProps.load(new FileInputStream(defaultRebrandFile));
                if (productType.equals("FIREWALL")) {
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Firewall Analyzer");
                } else if (productType.equals("NFADE") || productType.equals("NETFLOW")) {
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Netflow Analyzer");
                } else if (productType.equals("NCM")) {
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Network Configuration Manager");
                } else if (productType.equals("NCMEE")) {
                    // With role type 1 neither branch below runs, so trayDisplayName keeps
                    // whatever value the file already had.
                    trayIconType = getTrayIconType();
                    if (trayIconType == 3)
                        defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Network Configuration Manager Probe");
                    else if (trayIconType == 2)
                        defaultBrandProps.setProperty("trayDisplayName", "CalvoDex Network Configuration Manager Central");
                } else if (productType.equals("OPUTILS")) {
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex OpUtils");
                } else if (productType.equals("Enterprise")) {
                    // Example: "proType" Enterprise with the probe role gives 3. That selects the
                    // probe name here and later runs the script as "trayIcon.bat" -shortcut 3.
                    trayIconType = getTrayIconType();
                    if (trayIconType == 3)
                        defaultBrandProps.setProperty("trayDisplayName", "CalvoDex OpManager Probe");
                    else if (trayIconType == 2)
                        defaultBrandProps.setProperty("trayDisplayName", "CalvoDex OpManager Central");
                } else {
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex OpManager");
                }
                defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
                // Writes the whole property set back over the same file. A null comment means only
                // the timestamp header is added.
                defaultBrandProps.store(defaultRebrandOutput, null);

                // Only the three editions listed here get a shortcut, and only on Windows. Every
                // other product type or OS reaches the else branch and has the tray executable
                // removed.
                if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1 && (productType.equals("Essential") || productType.equals("Professional") || productType.equals("Enterprise"))) {
                    if (!runCommand("\"" + productHome + File.separator + "bin" + File.separator + "trayIcon.bat\" -shortcut " + trayIconType, productHome + File.separator + "bin")) {
                        System.err.println("Error installing tray icon");
                    }
                }
                else {
                    deleteFile(FileConstants.BIN_DIR + "OpManagerTrayIcon.exe");
                }
            }
        }catch(Exception ex){
            System.err.println("Unable to install Tray Icon.");
        }
        finally {
            try { if(defaultRebrandOutput!=null) defaultRebrandOutput.close();
            } catch(Exception ee) {
                ee.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        // Runs the script with -r and the current role type. The branding file is not restored.
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!= -1) {
        	   	int trayIconType;
                try {
                    trayIconType = getTrayIconType();
                    runCommand("\"" + productHome + File.separator + "bin" + File.separator + "trayIcon.bat\" -r " + trayIconType, productHome + File.separator + "bin"); 
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Returns true once the process has ended, without checking its exit code. Returns false only
     * when starting it or sleeping throws.
     */
    private boolean runCommand(String command, String workingDir) {
        try {
            System.out.println("Running command " + command);
            Process p = Runtime.getRuntime().exec(command, (String[]) null, new File(workingDir));
            // Closes the child's stderr pipe straight away. Its stdout is left unread.
            p.getErrorStream().close();
            long now = System.currentTimeMillis();
            long timeoutInMillis = 90000L;
            long finish = now + timeoutInMillis;
            while (isAlive(p)) {
                Thread.sleep(10);
                // After 90 seconds the process is destroyed, but the loop keeps polling until
                // exitValue() succeeds, so the method still waits for the process to actually
                // exit.
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * exitValue() throws IllegalThreadStateException while the process is still running, so a
     * thrown exception means alive and a normal return means exited.
     */
    public static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
    //find the product type whether central or probe
    private int getTrayIconType(){
    	// Stays 1 when "serverRole" is missing or names any other implementation class.
    	int  trayIconType = 1;
    	    	Properties p = NmsUtil.loadInterfacesList();
    	    	String serverRoleImpl = p.getProperty("serverRole");
    	    	if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
    	    		trayIconType = 3; // Probe
    	    	}
    	    	else if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) 
    	        {
    	    		trayIconType = 2; // central
    	        } 
    	    	return trayIconType;
    }
    private void deleteFile(String file) {
        try {
            // File.delete reports failure by returning false, not by throwing, so the catch only
            // sees runtime exceptions such as SecurityException.
            new File(file).delete();
        }
        catch(Exception e) {
            System.err.println("Unable to delete file : "+file);
        }
    }
}
