package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.util.InstallationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.jeans.trayicon.WindowsTrayIcon;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * On Windows, replaces the JavaService based OpManager service with the wrapper based service in updateChanges, and
 * restores the JavaService based service in revertChanges.
 */
public class InstallJavaWrapperService extends AbstractConfChanges
{

    /**
     * Returns true if the service was reinstalled.
     * 
     * @param node
     *            Node
     * @param productConfHome
     *            Location of the conf dir.
     * @param productHome
     *            Location of the Installation dir.
     * @param backupDir
     *            Location of the backup dir.
     * @throws ConfUpgradeException
     *             While updation
     */
    public boolean updateChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
        boolean isChanged = false;
        String build = System.getProperty("opmanager.build");

        if ((System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) &&
                ((build == null) || build.equals("false")))
        {
            showWarningIfTrayIconPresent();
            isChanged = true;
            runCommand(InstallationUtil.getWinDir() + File.separator +
                    "JavaService.exe -uninstall");
            runCommand(productHome + File.separator + "wrapper.exe -r "
                    + FileConstants.WRAPPER_CONF);
            boolean isSuccess = runCommand(productHome + File.separator +
                    "wrapper.exe -i " + FileConstants.WRAPPER_CONF);
            if (!isSuccess)
            {
                String mode = System.getProperty("ui.mode");
                if ((mode == null) || mode.equals("true"))
                {
                    JOptionPane.showMessageDialog(new JFrame(),
                            "Error installing new OpManager service.  \nPlease run <OpManager Home>/bin/OpManagerService.bat, \nafter closing Windows Services UI, if it is opened.",
                            "OpManager", JOptionPane.ERROR_MESSAGE);
                } else
                {
                    System.err
                            .println("Error installing new OpManager service.  Please run <OpManager Home>/bin/OpManagerService.bat, after closing Windows Services UI, if it is opened.");
                }
            }

        }
        return isChanged;
    }

    /**
     * Returns true if the configuration layer has to flush the changes made to the conf.xml.
     */
    public boolean isNodeUpdated()
    {
        return true;
    }

    /**
     * Removes the wrapper based service and reinstalls the JavaService based service.
     * 
     * @param node
     *            ConfNode
     * @param productConfHome
     *            Location of the conf dir.
     * @param productHome
     *            Location of the installation dir.
     * @param backupDir
     *            Location of the backup dir.
     * @throws ConfUpgradeException
     *             If an exception occurs while reverting.
     */

    public void revertChanges(ConfNode node, File productConfHome,
            File productHome, File backupDir) throws ConfUpgradeException
    {
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
        {
            runCommand(productHome + File.separator + "wrapper.exe -r "
                    + FileConstants.WRAPPER_CONF);
            runCommand(InstallationUtil.getWinDir() + File.separator +
                    "JavaService.exe -install");

        }
    }

    /**
     * Runs the specified command
     * 
     * @param command
     *            java.lang.String
     */
    private boolean runCommand(String command)
    {
        try
        {
            System.out.println("Running command " + command);
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
            if (p.exitValue() <= 0)
            {
                return true;
            } else
            {
                System.err.println("Some problem in running command " + command);
                return false;
            }
        } catch (Exception e)
        {
            return false;
        }
    }

    public static void main(String args[])
    {
        try
        {
            InstallJavaWrapperService ij = new InstallJavaWrapperService();
            

            if (args[1].equals("revert"))
            {
                ij.revertChanges(null, null, new File(args[0]), null);
            } else
            {
                ij.updateChanges(null, null, new File(args[0]), null);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showWarningIfTrayIconPresent()
    {
        System.out.println("Checking for clearTrayIconIfPresent");
        while (WindowsTrayIcon.isRunning("OpManager"))
        {
            System.out.println("TrayIcon Present, cleaning up.");
            String mode = System.getProperty("ui.mode");
            if ((mode == null) || mode.equals("true"))
            {
                JOptionPane.showMessageDialog(new JFrame(),
                        "OpManager tray icon is running. Please right click on it and Exit to continue the updation.",
                        "OpManager", JOptionPane.ERROR_MESSAGE);
            } else
            {
                System.err.println("OpManager tray icon is running. Please right click on it and Exit to continue the updation.");
            }
        }
    }
}
