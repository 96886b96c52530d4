// Stand-in for the persistence framework's ConfigurationPopulator: populates the rows of a conf file.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

public interface ConfigurationPopulator {

	void populate(DataObject data) throws Exception;
}
