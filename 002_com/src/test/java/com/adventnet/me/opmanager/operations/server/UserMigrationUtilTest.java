/*
 * Checks the move of legacy domains, business views and users into the AAA tables. The database is
 * laid out from a SQL script, and the migration singleton's three populate steps run in order.
 * Each target table is then read back and compared as text. The rows helper turns one query into
 * one bracketed string, so several queries can be concatenated and checked in a single assertion.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.util.UserMigrationUtil;

import org.junit.jupiter.api.Test;

/** UserMigrationUtil (no caller in the project): the legacy AD domains, business views and users move into the AAA model. */
class UserMigrationUtilTest {

	/**
	 * Database name shared by the layout call and every query made through rows.
	 */
	static final String DB = "op_usermig";

	@Test
	void legacyUsersDomainsAndViewsAreMigrated() throws Exception {
		TestHome.layout(DB, "/operations/usermigration.sql");
		UserMigrationUtil util = UserMigrationUtil.getInstance();
		// Domains are populated first, and the expected user rows place jdoe under domain corp, a
		// domain this step writes.
		assertTrue(util.populateDomainDetails());
		// Its result is not checked here; the BusinessView and UserToBusinessView rows below show
		// its effect.
		util.populateBusinessViewDetails();
		assertTrue(util.populateUsers());

		assertEquals("[corp dc1 t f 2 null, lab dc2 t t 1 1][corp Ops 0, corp Admins 1][Sales_bview.netmap Sales_bv]",
				rows("SELECT * FROM ADDomainDetails ORDER BY 1") + rows("SELECT * FROM ADDomainGroups") + rows("SELECT * FROM BusinessView"));
		// users keep their ids; local users keep their decoded password, domain users authenticate at the domain; Customers get the operator role
		assertEquals("[11 admin - FullAccessAdmin t, 12 jdoe corp FullAccessUser f, 13 cust - FullAccessUser t]",
				rows("SELECT u.USER_ID, l.NAME, l.DOMAINNAME, r.NAME, p.PASSWORD = encode(sha512('secret'), 'hex') FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID "
						+ "JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID "
						+ "JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID JOIN User_TZone z ON z.USER_ID = u.USER_ID ORDER BY 1"));
		assertEquals("[11 admin@example.com null 555 null null]", rows("SELECT * FROM ContactDetails"));
		// Only user 13, the customer, gets PROP_VALUE true and a UserToBusinessView row for the
		// Sales view.
		assertEquals("[11 false t f, 12 false f f, 13 true f f][13 Sales_bview.netmap]", rows("SELECT p.USER_ID, PROP_VALUE, s.ENABLED, d.ALLDEVICES FROM AaaUserProperty p "
				+ "JOIN SocialITUser s ON s.USERID = p.USER_ID JOIN NCMUserDevices d ON d.USERID = p.USER_ID ORDER BY 1") + rows("SELECT * FROM UserToBusinessView"));
	}

	static String rows(String sql) throws Exception {
		return TestHome.rows(TestHome.pg(DB), sql);
	}
}
