// Replacement for the OpManager server's MickeyLiteUtil: the rows of a new user account in the AAA tables (AaaUser, AaaLogin,
// AaaAccount, AaaPassword (SHA-512 hex) with AaaAccPassword, and an AaaAuthorizedRole for each role named in "privileges").
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MickeyLiteUtil {

	/** keys: userid (kept as USER_ID when given), userName, password, domain (absent for local users), privileges (List of role names) */
	public static DataObject constructAddUserDO(Properties p) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row user = new Row("AaaUser");
		if (p.get("userid") != null) {
			user.set("USER_ID", p.get("userid"));
		}
		user.set("FIRST_NAME", p.get("userName"));
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", p.get("userName"));
		login.set("DOMAINNAME", p.get("domain") == null ? "-" : p.get("domain"));
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		Row password = new Row("AaaPassword");
		byte[] hash = MessageDigest.getInstance("SHA-512").digest(((String) p.get("password")).getBytes(StandardCharsets.UTF_8));
		password.set("PASSWORD", String.format("%0128x", new BigInteger(1, hash)));
		password.set("ALGORITHM", "SHA-512");
		Row accPassword = new Row("AaaAccPassword");
		accPassword.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accPassword.set("PASSWORD_ID", password.get("PASSWORD_ID"));
		for (Row r : new Row[] {user, login, account, password, accPassword}) {
			dobj.addRow(r);
		}
		DataObject roles = DataAccess.get("AaaRole", new Criteria(new Column("AaaRole", "NAME"), ((List) p.get("privileges")).toArray(), 8));
		for (Iterator it = roles.getRows("AaaRole"); it.hasNext();) {
			Row role = new Row("AaaAuthorizedRole");
			role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
			role.set("ROLE_ID", ((Row) it.next()).get("ROLE_ID"));
			dobj.addRow(role);
		}
		return dobj;
	}
}
