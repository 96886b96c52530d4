// Stand-in for the installer's SecurityService: is the user running the installer the system's administrator?
package com.installshield.wizard.service.security;

import com.sun.security.auth.module.NTSystem;
import com.sun.security.auth.module.UnixSystem;

import java.util.Arrays;

public class SecurityService {

	public boolean isCurrentUserAdmin() {
		if (System.getProperty("os.name").startsWith("Windows")) {
			return Arrays.asList(new NTSystem().getGroupIDs()).contains("S-1-5-32-544");
		}
		return new UnixSystem().getUid() == 0;
	}
}
