/*
 * Console-mode form of the install-time admin check: gets the security service through the
 * inherited cccp proxy, writes whether the current user is an administrator to $ISADMIN$, and
 * ignores any exception from the lookup.
 */
package com.zerog.ia.console.action;

import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

public class IsUserAdminConsoleChange extends CustomCodeConsoleAction{
	private boolean admin = false;
	private String install_message = "Install-action";
	private String uninstall_message = "UnInstall-action";

	public void executeConsoleAction() throws PreviousRequestException {
		try{
			admin = ((SecurityService) cccp.getService(SecurityService.class)).isCurrentUserAdmin();
			cccp.setVariable("$ISADMIN$",admin);
		}catch(Exception ex){

		}
	}

}
