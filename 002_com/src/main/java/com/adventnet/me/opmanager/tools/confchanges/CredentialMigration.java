/*
 * Moves per-device SNMP settings from the TopoObject and SnmpNode tables into the credential
 * tables. For each SNMP device it takes the read and write community, version and port, picks a
 * default credential, a matching existing credential or a newly created one, and links it to the
 * device's managed-object id through a SNMPCredentialMap row. The old tables are read with plain
 * JDBC on one shared connection, while the credential tables are read and written through
 * DataAccess. Community strings and descriptions are escaped according to the database named in
 * conf/database_params.conf before they are stored.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class CredentialMigration implements DBMigrationIfc {

	Statement statemt = null;
	FillCredentialDetails fillCredDetails = new FillCredentialDetails();

	Connection dbCon;

	public CredentialMigration() {
		// The connection is fetched once, at construction, and every JDBC query in the class runs
		// on it.
		dbCon = DBConnection.getInstance().getDatabaseConnection();

	}

	public void executeUpdate(Hashtable prop) {

		try {
			statemt = dbCon.createStatement();

			ResultSet rs = null;

			String query = "select TopoObject.name,community,writecommunity,version,TopoObject.snmpport from TopoObject,SnmpNode where TopoObject.issnmp like 'true' and TopoObject.name=SnmpNode.name";

			rs = statemt.executeQuery(query);

			// Only the presence of at least one SNMP device is tested here; the rows are not read,
			// so checkandAddCredentials runs the same query again and walks it in full.
			if (rs.next()) {
				checkandAddCredentials();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Revert is a no-op, so the map and credential rows added by executeUpdate stay in place.
	 */
	public void executeRevert(Hashtable prop) {

	}

	private void checkandAddCredentials() {
		try {
			Statement statement = dbCon.createStatement();

			// Supplies the numeric suffix for generated credential names. It grows for every
			// non-default device, even one that matched an existing credential, so generated names
			// can skip numbers, e.g. SNMPCredential_1 followed by SNMPCredential_3.
			int credentialIndex = 0;
			String query = "select TopoObject.name,community,writecommunity,version,TopoObject.snmpport from TopoObject,SnmpNode where TopoObject.issnmp like 'true' and TopoObject.name=SnmpNode.name";

			ResultSet rs = statement.executeQuery(query);
			while (rs.next()) {
				// The per-row try lets one failing device, e.g. one with a null community, be
				// reported while the loop goes on with the rest.
				try {
				String deviceName = rs.getString(1);
				String readCommunity = rs.getString(2);
				String writeCommunity = rs.getString(3);
				String version = rs.getString(4);
				int port = rs.getInt(5);
				// Devices using public/private on port 161 are mapped to the shared "Public v1" or
				// "Public v2" credential, chosen by version, instead of getting their own
				// credential.
				boolean isDefault = checkForDefaults(readCommunity,
						writeCommunity, port);
				if (isDefault) {

					long moid = getmoIDFromManagedObject(deviceName);

					long credID = getDefaultCredentialID(version);

					addToSnmpCredentialMap(moid, credID);
				} else {
					credentialIndex++;
					String credentialName = checkAndCreateCredentialName(
							readCommunity, writeCommunity, version, port,
							credentialIndex);
					long credentialID = getCredentialID(credentialName);
					long moid = getmoIDFromManagedObject(deviceName);
					addToSnmpCredentialMap(moid, credentialID);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Matching is exact and case-sensitive, unlike the trimmed, case-insensitive checks in
	 * checkAndCreateCredentialName. A null community throws, and the caller's per-row handler
	 * catches it.
	 */
	private boolean checkForDefaults(String readCommunity,
			String writeCommunity, int port) {

		boolean isDefault = false;
		if (readCommunity.equals("public") && writeCommunity.equals("private")
				&& (port == 161)) {

			isDefault = true;
		}

		return isDefault;
	}

	private long getmoIDFromManagedObject(String devName) {
		devName = devName.trim();
		// The trimmed device name is bound as a LIKE pattern. The first matching row supplies the
		// MOID, and -1 is returned when none match or the query fails.
		String query = "Select MOID from ManagedObject where NAME like ?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long moid = -1;
		try {
			pstmt = dbCon.prepareStatement(query);
			pstmt.setString(1, devName);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				moid = rs.getLong(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {

			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception ex) {

			}
		}
		return moid;

	}

	/**
	 * Only "v1" and "v2", in any case, are recognised; any other version, such as "v3", leaves the
	 * id at -1.
	 */
	private long getDefaultCredentialID(String version) {

		long credentialID = -1;
		try {

			if (version.equalsIgnoreCase("v1")) {
				credentialID = getCredentialID("Public v1");
			} else if (version.equalsIgnoreCase("v2")) {
				credentialID = getCredentialID("Public v2");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return credentialID;
	}

	/**
	 * Returns 0 when no CredentialManager row has this name. When several rows match, the id of
	 * the last row iterated wins. Callers store the Long in a long, so it is unboxed there.
	 */
	public Long getCredentialID(String CredentialName) throws DataAccessException {

		SelectQuery credentialQuery = new SelectQueryImpl(new Table(
				"CredentialManager"));
		credentialQuery.addSelectColumn((new Column("CredentialManager", "*")));

		Criteria credentialCriteria = new Criteria(new Column(
				"CredentialManager", "CREDENTIALNAME"), CredentialName,
				0);

		credentialQuery.setCriteria(credentialCriteria);

		DataObject credentialManagerDO = DataAccess.get(credentialQuery);

		Long credentialID = new Long(0);

		if (!credentialManagerDO.isEmpty()) {
			Iterator ite = credentialManagerDO.getRows("CredentialManager");
			while (ite.hasNext()) {
				Row criterialRow = (Row) ite.next();
				credentialID = (Long) criterialRow
						.getOriginalValue("CREDENTIALID");
			}
		}

		return credentialID;
	}

	/**
	 * Inserts one mapping row per call and writes the ids exactly as given, including -1 or 0
	 * passed on from lookups that found nothing.
	 */
	private void addToSnmpCredentialMap(long moID, long credentialID)
			throws DataAccessException {

		DataObject snmpCredentialMapDO = DataAccess.constructDataObject();

		Row snmpCredentialRow = new Row("SNMPCredentialMap");
		snmpCredentialRow.set("MOID", new Long(moID));
		snmpCredentialRow.set("CREDENTIALID", new Long(credentialID));

		snmpCredentialMapDO.addRow(snmpCredentialRow);

		DataAccess.add(snmpCredentialMapDO);

	}

	/**
	 * Scans every SnmpCredentialDetails row. A row is reused only if read community, write
	 * community and version match after trimming and ignoring case, and the port matches exactly.
	 * The first such row's name is resolved through FillCredentialDetails.
	 */
	private String checkAndCreateCredentialName(String readCommunity,
			String writeCommunity, String version, int port, int num)
			throws DataAccessException {

		String credentialName = null;
		try {

			SelectQuery snmpQuery = new SelectQueryImpl(new Table(
					"SnmpCredentialDetails"));
			snmpQuery.addSelectColumn((new Column("SnmpCredentialDetails",
					"*")));

			DataObject snmpDO = DataAccess.get(snmpQuery);

			Iterator ite = snmpDO.getRows("SnmpCredentialDetails");

			Row snmpRow;
			String rCommunity;
			String wCommunity;
			String snmpVersion;
			int snmpPort;

			while (ite.hasNext()) {
				snmpRow = (Row) ite.next();

				rCommunity = (String) snmpRow.getOriginalValue("READCOMMUNITY");
				wCommunity = (String) snmpRow.getOriginalValue("WRITECOMMUNITY");
				snmpVersion = (String) snmpRow.getOriginalValue("VERSION");
				snmpPort = new Integer(snmpRow.getOriginalValue("PORT")
						.toString());

				if (!(rCommunity.trim().equalsIgnoreCase(readCommunity.trim()))) {
					continue;
				}

				if (!(wCommunity.trim()
						.equalsIgnoreCase(writeCommunity.trim()))) {
					continue;
				}

				if (!(snmpVersion.trim().equalsIgnoreCase(version.trim()))) {
					continue;
				}

				if (!(snmpPort == port)) {
					continue;
				}

				long credentialID = new Long(snmpRow
						.getOriginalValue("CREDENTIALID").toString());
				credentialName = fillCredDetails.getCredentialName(credentialID);
				return credentialName;

			}
			// With no match, the name comes from the caller's counter, e.g. num 2 gives
			// "SNMPCredential_2", and version "v2" gives type "SNMP v2".
			credentialName = "SNMPCredential_" + num;
			Properties prop = new Properties();
			prop.setProperty("credentialName", credentialName);
			prop.setProperty("description", "No description for this credential.");
			prop.setProperty("readCommunity", readCommunity);
			prop.setProperty("writeCommunity", writeCommunity);
			prop.setProperty("version", version);
			prop.setProperty("port", port + "");
			prop.setProperty("credentialType", "SNMP " + version);

			// The name is returned after the insert so the caller can look up the new CREDENTIALID
			// by that name.
			addToCredentialManager(prop);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return credentialName;
	}

	/**
	 * CREDENTIALID is never set on this row; addToSnmpCredentialDetails copies whatever value the
	 * row holds at that point, and both rows are written together in one DataAccess.add.
	 */
	private void addToCredentialManager(Properties prop) throws DataAccessException {

		DataObject credentialDO = DataAccess.constructDataObject();

		String credentialName = prop.getProperty("credentialName");
		String desc = prop.getProperty("description");
		desc = encodeString(desc);
		String type = prop.getProperty("credentialType");

		Row credentialManagerRow = new Row("CredentialManager");
		credentialManagerRow.set("CREDENTIALNAME", credentialName);
		credentialManagerRow.set("DESCRIPTION", desc);
		credentialManagerRow.set("TYPE", type);
		credentialDO.addRow(credentialManagerRow);

		addToSnmpCredentialDetails(credentialDO, prop);

	}

	private void addToSnmpCredentialDetails(DataObject credentialDO,
			Properties prop) throws DataAccessException {

		String version = prop.getProperty("version");
		String readCommunity = prop.getProperty("readCommunity");
		// Both communities and the description are stored in escaped form, so stored values can
		// differ from the raw strings compared in checkAndCreateCredentialName.
		readCommunity = encodeString(readCommunity);
		String writeCommunity = prop.getProperty("writeCommunity");
		writeCommunity = encodeString(writeCommunity);
		String port = prop.getProperty("port");

		Row snmpCredentialDetailsRow = new Row("SnmpCredentialDetails");
		snmpCredentialDetailsRow.set("CREDENTIALID",
				credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
		snmpCredentialDetailsRow.set("READCOMMUNITY", readCommunity);
		snmpCredentialDetailsRow.set("WRITECOMMUNITY", writeCommunity);
		snmpCredentialDetailsRow.set("VERSION", version);
		// The port string came from an int in checkAndCreateCredentialName, so parsing it back
		// succeeds.
		snmpCredentialDetailsRow.set("PORT", new Integer(port));

		credentialDO.addRow(snmpCredentialDetailsRow);

		DataAccess.add(credentialDO);
	}

	/**
	 * On MySQL, backslashes and single quotes each get a backslash in front; on MSSQL, single
	 * quotes are doubled; any other or empty database name leaves the string unchanged. For
	 * example, it's becomes it\'s on MySQL and it''s on MSSQL.
	 */
	public String encodeString(String orgiString) {
		String[] delims;
		String dbType = getDatabaseName();
		if (dbType.equalsIgnoreCase("MYSQL")) {
			delims = new String[] { "\\", "'" };
			orgiString = encodeStringUtil(orgiString, "\\", delims);
		} else if (dbType.equalsIgnoreCase("MSSQL")) {
			delims = new String[] { "'" };
			orgiString = encodeStringUtil(orgiString, "'", delims);
		}
		return orgiString;
	}

	/**
	 * Each delimiter is handled in its own pass: the string is split with delimiters returned as
	 * tokens, and insertString is placed before each delimiter token. Order matters: for MySQL,
	 * backslashes are escaped first so that the backslashes added before quotes are not doubled
	 * again, e.g. a\b'c becomes a\\b'c and then a\\b\'c. A null input is returned as null.
	 */
	public String encodeStringUtil(String str, String insertString,
			String[] delims) {
		if (str != null) {
			String tok;
			String replacedString = "";
			for (int i = 0; i < delims.length; i++) {
				StringTokenizer tokens = new StringTokenizer(str, delims[i],
						true);
				while (tokens.hasMoreTokens()) {
					tok = tokens.nextToken();
					if (tok.equals(delims[i])) {
						replacedString += insertString + tok;
					} else {
						replacedString += tok;
					}
				}
				str = replacedString;
				replacedString = "";
			}
		}
		return str;
	}

	/**
	 * The relative path is resolved against the working directory, and the file is read again on
	 * every encodeString call. If the load fails, the empty string is returned, which means no
	 * escaping.
	 */
	public String getDatabaseName() {

		String dbType = "";
		Properties prop = new Properties();
		String fileName = "." + File.separator + "conf" + File.separator
				+ "database_params.conf";
		try {
			prop.load(new FileInputStream(new File(fileName)));
			dbType = prop.getProperty("databasename");
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return dbType;
	}

}
