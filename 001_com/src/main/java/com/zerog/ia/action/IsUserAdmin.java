/*
 * Asks the installer's security service whether the current user has administrator rights during
 * install and stores the answer in the installer variable $ISADMIN$; uninstall does nothing.
 */
package com.zerog.ia.action;

import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IsUserAdmin extends CustomCodeAction {
	private boolean admin = false;
	private String install_message = "Install-action";
	private String uninstall_message = "UnInstall-action";

	public void install(InstallerProxy proxy) throws InstallException {
		try{
			// If the service lookup or the check throws, the exception is swallowed and $ISADMIN$
			// keeps whatever value it had before.
			admin = ((SecurityService) proxy.getService(SecurityService.class)).isCurrentUserAdmin();
			proxy.setVariable("$ISADMIN$",admin);
		}catch(Exception ex){

		}
	}

	public void uninstall(UninstallerProxy proxy) throws InstallException {

	}

	public String getInstallStatusMessage() {
		return install_message;
	}

	public String getUninstallStatusMessage() {
		return uninstall_message;
	}
}
