/*
 * At install time, appends the folder name held in $CHANGELOCATION$ to $USER_INSTALL_DIR$ unless
 * the install directory already ends with that name; uninstall does nothing.
 */
package com.zoho.ia.actions;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class InstallDirectoryChange extends CustomCodeAction
{
    private String install_message = "Install-action";
    private String uninstall_message = "UnInstall-action";

    public void install(InstallerProxy installerproxy) throws InstallException
    {
    	String LaunchFileName=installerproxy.substitute("$CHANGELOCATION$");
    	String installDir=installerproxy.substitute("$USER_INSTALL_DIR$");
    	String newDir="";
    	// For example, /opt/app with Tool becomes /opt/app/Tool, and a second run leaves it
    	// unchanged because the path now ends with Tool.
    	if(!installDir.endsWith(LaunchFileName)) {
    		newDir=installDir+"/"+LaunchFileName;
    		installerproxy.setVariable("$USER_INSTALL_DIR$",newDir);
    	}
    }

    public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException
    {

    }

    public String getInstallStatusMessage()
    {
        return install_message;
    }

    public String getUninstallStatusMessage()
    {
        return uninstall_message;
    }

}
