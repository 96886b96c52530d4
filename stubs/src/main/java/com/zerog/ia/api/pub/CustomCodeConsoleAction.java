// Stand-in for InstallAnywhere's CustomCodeConsoleAction: cccp is set by the installer before the action is created.
package com.zerog.ia.api.pub;

public abstract class CustomCodeConsoleAction {

	protected static InstallerProxy cccp;

	public boolean setup() {
		return true;
	}

	public abstract void executeConsoleAction() throws PreviousRequestException;

	public String getTitle() {
		return "";
	}
}
