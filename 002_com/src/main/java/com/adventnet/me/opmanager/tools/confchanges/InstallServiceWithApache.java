/*
 * Reinstalls a Windows service during a configuration upgrade and restores the earlier service
 * setup on revert, doing nothing on other systems. Both updateChanges and revertChanges shell out
 * to batch scripts through runCommand, which waits at most about 90 seconds per process. The
 * upgrade removes and reinstalls the main service, reports a failed install on the console or in a
 * dialog, then removes a second service from a nested bin directory. Revert removes the main
 * service, installs it again through wrapper.exe with conf/wrapper.conf, and installs the nested
 * service again. main can drive either path from the command line.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class InstallServiceWithApache extends AbstractConfChanges {

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        boolean isChanged = false;
        // A null or "false" build property selects the upgrade; any other value skips all work and
        // returns false.
        String build = System.getProperty("opmanager.build");
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
            if ((build == null) || (build.equals("false"))) {
                try {
                    // The result is set before any command runs, so true comes back whenever the
                    // build check passes, whatever the commands return.
                    isChanged = true;
                }

                catch (Exception e) {
                    e.printStackTrace();
                }
                // reinstall the OpManager service
                runCommand("\"" + productHome + File.separator + "bin" + File.separator + "OpManagerService.bat\" -r", productHome + File.separator + "bin");
                // The exit code of the -r removal is ignored; only the -i install decides whether
                // the error message appears.
                if(!runCommand("\"" + productHome + File.separator + "bin" + File.separator + "OpManagerService.bat\" -i", productHome + File.separator + "bin")){
                	String mode=System.getProperty("ui.mode");
                    // A ui.mode set to anything but "true" prints to stderr, while null or "true"
                    // shows a Swing dialog; for example ui.mode=false goes to the console.
                    if (mode != null && !mode.equals("true")) {
                    	System.err.println("Error installing new OpManager service.  Please run <OpManager Home>/bin/OpManagerService.bat -r, \nand "
                    		+"<OpManager Home>/bin/OpManagerService.bat -i after closing Windows Services UI, if it is opened.");
                    }
                    else {
                        JOptionPane.showMessageDialog(new JFrame(), "Error installing new OpManager service.  \nPlease run <OpManager Home>/bin/OpManagerService.bat -r, \nand "
                                           +"<OpManager Home>/bin/OpManagerService.bat -i after closing Windows Services UI, if it is opened.", "OpManager", JOptionPane.ERROR_MESSAGE);                        
                    }
                }
                doOpUtilsChanges(productHome,true); 
            }
        }
        return isChanged;
    }

    @Override
    public boolean isNodeUpdated() {
        // Reports the node as updated whatever updateChanges returned.
        return true;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
            runCommand("\"" + productHome + File.separator + "bin" + File.separator + "OpManagerService.bat\" -r", productHome + File.separator + "bin");
            // The relative conf path is resolved against the bin working directory passed here.
            runCommand("\"" + productHome + File.separator + "wrapper.exe\" -i conf" + File.separator + "wrapper.conf", productHome + File.separator + "bin");
            doOpUtilsChanges(productHome,false);
        }
    }

    private boolean runCommand(String command, String workingDir) {
        try {
            System.out.println("Running command " + command);
            Process p = Runtime.getRuntime().exec(command, (String[]) null, new File(workingDir));
            // The error stream is closed unread, and standard output is not read either.
            p.getErrorStream().close();
            long now = System.currentTimeMillis();
            long timeoutInMillis = 90000L;
            long finish = now + timeoutInMillis;
            // Polls every 10 ms; once 90000 ms have passed it asks for destroy on each poll until
            // the process ends.
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
            // True only for exit code 0; any exception, including an interrupted sleep, gives
            // false.
            return p.exitValue() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process still runs, so liveness is
     * tested without blocking.
     */
    public static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    public static void main(String[] args) {
        try {
            InstallServiceWithApache ij = new InstallServiceWithApache();
            // args[0] is the product home and args[1] equal to "revert" picks revert; fewer than
            // two arguments throws and is printed. The other parameters are passed as null.
            if (args[1].equals("revert")) {
                ij.revertChanges(null, null, new File(args[0]), null);
            } else {
               ij.updateChanges(null, null, new File(args[0]), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Removes the OpUtils service when installing, installs it again when reverting.
     */
    private void doOpUtilsChanges(File productHome, boolean installPatch) {
        try{
            // Existence is checked under the canonical path, while the commands use productHome as
            // given.
            if (new File(productHome.getCanonicalPath() + File.separator + "OpUtils"+File.separator+"bin"+File.separator+ "OUService.bat").exists()) {
                if(installPatch){
                    runCommand("\"" + productHome + File.separator + "OpUtils"+File.separator+"bin"+File.separator+ "OUService.bat\" -r", productHome + File.separator + "OpUtils"+File.separator+"bin");
                }
                else{
                    runCommand("\"" + productHome + File.separator + "OpUtils"+File.separator+"bin"+File.separator+ "OUService.bat\" -i", productHome + File.separator + "OpUtils"+File.separator+"bin");
                }            
            }
        }catch(Exception e){e.printStackTrace();}
    }
}
