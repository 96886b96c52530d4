// Stand-in for InstallAnywhere's ReplayVariableService: the installer writes no response file here, so registering does nothing.
package com.zerog.ia.api.pub;

public class ReplayVariableService {

	public void register(String var, String description) {
	}
}
