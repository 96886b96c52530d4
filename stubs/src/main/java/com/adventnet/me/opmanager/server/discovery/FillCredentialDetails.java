// Replacement for the OpManager server's credential helper: adds an SNMP credential as a CredentialManager row and its
// SnmpCredentialDetails or SNMPV3CREDENTIALDETAILS row, and reads the credentials in CredentialManager.
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class FillCredentialDetails {

	/** operation "add": credentialName, description, credentialType, version v3|v1/v2, port, timeout, retries and the version's fields. */
	public void updateCredentials(Properties p, String operation) throws Exception {
		if (!"add".equals(operation)) {
			return;
		}
		DataObject d = DataAccess.constructDataObject();
		Row cred = new Row("CredentialManager");
		cred.set("CREDENTIALNAME", p.getProperty("credentialName"));
		cred.set("DESCRIPTION", p.getProperty("description"));
		cred.set("TYPE", p.getProperty("credentialType"));
		d.addRow(cred);
		boolean v3 = "v3".equals(p.getProperty("version"));
		Row det = new Row(v3 ? "SNMPV3CREDENTIALDETAILS" : "SnmpCredentialDetails");
		det.set("CREDENTIALID", cred.get("CREDENTIALID"));
		det.set("PORT", Integer.valueOf(p.getProperty("port")));
		if (v3) {
			det.set("USERNAME", p.getProperty("username"));
			det.set("CONTEXTNAME", p.getProperty("contextname"));
			det.set("AUTHPROTOCOL", p.getProperty("authProtocol"));
			det.set("PRIVPROTOCOL", p.getProperty("privProtocol"));
			det.set("AUTHPASSWORD", p.getProperty("authPwd"));
			det.set("PRIVPASSWORD", p.getProperty("privPwd"));
		} else {
			det.set("READCOMMUNITY", p.getProperty("readCommunity"));
			det.set("WRITECOMMUNITY", p.getProperty("writeCommunity"));
		}
		d.addRow(det);
		DataAccess.add(d);
	}

	/** the CREDENTIALNAME of the credential, or null when there is none */
	public String getCredentialName(long credentialId) throws DataAccessException {
		DataObject d = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALID"), credentialId, 0));
		return d.isEmpty() ? null : (String) d.getFirstValue("CredentialManager", "CREDENTIALNAME");
	}
}
