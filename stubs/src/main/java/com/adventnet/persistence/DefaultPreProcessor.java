// Stand-in for the persistence framework's DefaultPreProcessor: the update manager's install runs preInstall (1 = go on).
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

public class DefaultPreProcessor implements PrePostProcessInterface {

	public int install(Properties props) {
		return preInstall(props);
	}

	public int preInstall(Properties props) {
		return 1;
	}

	public int revert(Properties props) {
		return 1;
	}

	public String getErrorMsg() {
		return null;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return false;
	}
}
