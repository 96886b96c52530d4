// Replacement for OpManager's discovery credential helper: reads the credentials in the CredentialManager table.
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class FillCredentialDetails {

	/** the CREDENTIALNAME of the credential, or null when there is none */
	public String getCredentialName(long credentialId) throws DataAccessException {
		DataObject d = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALID"), credentialId, 0));
		return d.isEmpty() ? null : (String) d.getFirstValue("CredentialManager", "CREDENTIALNAME");
	}
}
