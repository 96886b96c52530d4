// Stand-in for the persistence framework's DefaultPostProcessor: install runs preInstall, installPatch and postInstall, revert runs
// preRevert and revertPatch. The framework's own schema upgrade behind installPatch and revertPatch is a plain stand-in: it logs.
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostProcessor implements PrePostProcessInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

	private String errorMsg;

	public int install(Properties p) {
		try {
			int rv = preInstall(p);
			if (rv != 1) {
				return rv;
			}
			installPatch(p);
			postInstall(p, rv);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.toString();
			return -1;
		}
	}

	public int revert(Properties p) {
		try {
			int rv = preRevert(p);
			if (rv == 1) {
				revertPatch(p);
			}
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.toString();
			return -1;
		}
	}

	protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
		LOGGER.log(Level.INFO, "Framework data-dictionary changes: none in this stand-in");
		return true;
	}

	public int preInstall(Properties p) throws Exception {
		return 1;
	}

	public void installPatch(Properties p) throws Exception {
		initMickeyAndApplyMedataDDChanges();
		LOGGER.log(Level.INFO, "Framework schema upgrade for patch {0}: none in this stand-in", p.getProperty("patchversion"));
	}

	public void postInstall(Properties p, int returnVal) throws Exception {
	}

	public int preRevert(Properties p) {
		return 1;
	}

	public void revertPatch(Properties p) throws Exception {
		LOGGER.log(Level.INFO, "Framework schema revert for patch {0}: none in this stand-in", p.getProperty("patchversion"));
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return false;
	}
}
