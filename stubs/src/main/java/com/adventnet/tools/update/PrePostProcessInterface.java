// Stand-in for the update manager's processor interface: the update manager calls install on each processor of a patch, and revert when the patch fails.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {

	int install(Properties props);

	int revert(Properties props);

	String getErrorMsg();

	Object[] getFilesToModify();

	boolean isFilesToBeBackedUp();
}
