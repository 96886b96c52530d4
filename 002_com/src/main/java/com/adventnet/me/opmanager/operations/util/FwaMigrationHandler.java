/*
 * Holds upgrade steps run around a patch install, reached through one shared instance from
 * getInstance. installChanges swaps in database-specific report configuration files, clears
 * leftover upload files and a library directory, then empties CountryCode. postInstallChanges
 * reads the previous build number, passes it to two steps with empty bodies, then stores a
 * regenerateSQL flag. The other private steps back up tables, copy auth XML files into the patch
 * folder, edit conf-files.xml through DOM and XPath, and rewrite UVHValues patterns. Most steps
 * catch and print their own exceptions so later steps still run; updateAuthPolicy and
 * updateAuthConf throw on a failed file copy.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps two name lists used only by updateReportConf; callers get the instance from getInstance
 * rather than constructing it.
 */
public class FwaMigrationHandler {
	private static final Logger LOGGER = Logger.getLogger(FwaMigrationHandler.class.getName());
	/**
	 * Created lazily by getInstance; the synchronized getter means concurrent first calls still
	 * share one instance.
	 */
	private static FwaMigrationHandler handler = null;
	/**
	 * RBBNAME values whose UVHValues PATTERN updateReportConf realigns with the XML file; that
	 * method sets the field to null when its first pass finishes.
	 */
	private LinkedList<String> rbbList = new LinkedList<String>();
	/**
	 * RBBGNAME values for the second, group-level pass of updateReportConf; also set to null once
	 * that pass finishes.
	 */
	private LinkedList<String> rbbgList = new LinkedList<String>();

	public static synchronized FwaMigrationHandler getInstance() {
		if (handler == null) {
			handler = new FwaMigrationHandler();
		}
		return handler;
	}
	
	/**
	 * The three steps run in this order, and each catches its own errors, so a failed rename or a
	 * failed truncate does not stop the others or reach the caller.
	 */
	public void installChanges(Properties p) throws Exception {
		dbSpecificFileHandling();
		deleteImportTmpFiles();
		executeQuery("truncate table CountryCode");
	}

	/**
	 * The previous build number comes from the "context" property (default "BE") and
	 * "patchversion"; it is logged and handed to both following steps before the flag row is
	 * written.
	 */
	public void postInstallChanges(Properties p) {
		int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"), p.getProperty("patchversion"));
		LOGGER.log(Level.INFO, "preBuildNo :::: " + preBuildNo);
		handleMultiCollForOpr(p, preBuildNo);
		updateRAMode(p, preBuildNo);
		setFwaProperty();
	}
	public void revertChanges(Properties p) throws Exception {
	}
	
	/**
	 * Inserts CONF_NAME regenerateSQL = "true"; any failure, including one from the add, is only
	 * printed so postInstallChanges still returns normally.
	 */
	private void setFwaProperty(){
		try{
			Row row = new Row("SystemConfigurations");
			row.set("CONF_NAME", "regenerateSQL");
			row.set("CONF_VALUE", "true");
			DataObject dobj =  DataAccess.constructDataObject();
			dobj.addRow(row);
			DataAccess.add(dobj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void handleMultiCollForOpr(Properties p, int preBuildNo) {
	}

	private void updateRAMode(Properties p, int preBuildNo) {
	}

	/**
	 * Acts only when the previous build is exactly 123092. It empties FirewallRecords, switches
	 * off constraint and trigger checks so the deletes cannot be blocked by references, copies
	 * each non-empty listed table into a new <name>_BKP table, clears it, then switches checks
	 * back on and records which tables were moved.
	 */
	private void handle_build92(Properties p) throws Exception {
		int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"), p.getProperty("patchversion"));
		LOGGER.log(Level.INFO, "preBuildNo :::: " + preBuildNo);
		if (preBuildNo == 123092) {
			File rootDir = new File(PureUtils.rootDir);
			Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
			String dbType = (String) dbProps.get("databasename");
			List<String> tableList = Arrays.asList("FWAvailabilityAlert", "ImportedLogs", "ReportConfig", "MailSettings", "FASMSsettings", "PolicyReportScheduleDetails", "DDNotifications");
			RelationalAPI rApi = RelationalAPI.getInstance();
			Connection con = null;
			Statement stmt = null;
			try {
				executeQuery("truncate table FirewallRecords");
				con = rApi.getConnection();
				stmt = con.createStatement();
				// For mssql every table has constraints and triggers disabled through
				// sp_MSforeachtable; any other type uses PostgreSQL's session_replication_role =
				// replica, which skips triggers and foreign-key checks for this session only.
				if ("mssql".equalsIgnoreCase(dbType)) {
					stmt.executeUpdate("EXEC sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
					stmt.executeUpdate("EXEC sp_MSforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
				} else {
					stmt.execute("set session_replication_role = replica");
				}
				StringBuffer conf_val = new StringBuffer();
				for (String tableName : tableList) {
					// Empty or unreadable tables are skipped, so no _BKP table is created for them
					// and their index is not recorded.
					boolean hasData = checkIfTableHasData(tableName);
					LOGGER.log(Level.INFO, "tableName :::: " + tableName + " hasData " + hasData);
					if (hasData) {
						// SELECT INTO creates the backup table, so it must not exist beforehand;
						// the copy and the delete are sent together for this table before the next
						// one is checked.
						stmt.addBatch("SELECT * INTO " + tableName + "_BKP FROM " + tableName);
						stmt.addBatch("DELETE FROM " + tableName);
						stmt.executeBatch();
						// Records the table's position in tableList: if only ImportedLogs (1) and
						// MailSettings (3) hold data, conf_val becomes "1,3,".
						conf_val.append(tableList.indexOf(tableName) + ",");
					}
				}
				if ("mssql".equalsIgnoreCase(dbType)) {
					stmt.executeUpdate("EXEC sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
					stmt.executeUpdate("EXEC sp_MSforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
				} else {
					stmt.execute("set session_replication_role = default");
				}
				// Stores that index list under SChar_Change together with MigFrom = 123092 in one
				// multi-row insert.
				stmt.execute("INSERT INTO SystemConfigurations values('SChar_Change','" + conf_val.toString() + "'),('MigFrom','123092')");
				LOGGER.log(Level.INFO, "SuccessFully Finished Bkp and Delete");
			} catch (Exception e) {
				// Rethrows so the caller sees the failure; the finally block still closes the
				// statement and the connection.
				throw e;
			} finally {
				try {
					stmt.close();
					con.close();
				} catch (Exception exp) {
					stmt = null;
					con = null;
				}
			}
		}
	}

	/**
	 * Reads schema metadata by joining ColumnDetails to TableDetails on TABLE_ID, looking for
	 * FWAPolicyApp.VENDOR_TYPE recorded with MAX_SIZE -1. If that row exists or PolicyApp.csv is
	 * present under server.home, the table is emptied; the CSV is deleted afterwards so it does
	 * not trigger the truncate again. All errors are printed, not thrown.
	 */
	private void truncateFwaPolicyApp() throws Exception {
		try {
			SelectQueryImpl query = new SelectQueryImpl(new Table("ColumnDetails"));
			query.addSelectColumn(new Column("ColumnDetails", "*"));
			query.addSelectColumn(new Column("TableDetails", "*"));
			String[] colName = { "TABLE_ID" };
			Join join = new Join("ColumnDetails", "TableDetails", colName, colName, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria crt = new Criteria(new Column("TableDetails", "TABLE_NAME"), "FWAPolicyApp", QueryConstants.EQUAL);
			crt = crt.and(new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), "VENDOR_TYPE", QueryConstants.EQUAL));
			crt = crt.and(new Criteria(new Column("ColumnDetails", "MAX_SIZE"), -1, QueryConstants.EQUAL));
			query.setCriteria(crt);
			DataObject doo = DataAccess.get(query);
			String appFileStr = System.getProperty("server.home") + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "PolicyApp.csv";
			File appFile = new File(appFileStr);
			if (!doo.isEmpty() || appFile.exists()) {
				executeQuery("truncate table FWAPolicyApp");
				LOGGER.log(Level.INFO, "truncating FWAPolicyApp");
				if (appFile.exists()) {
					LOGGER.log(Level.INFO, "PolicyApp.csv file available so truncated FWAPolicyApp table, going to cleanup PolicyApp.csv file");
					appFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the whole table with no criteria and reports true only for a non-null, non-empty
	 * result; a failed read counts as empty, so callers treat it as nothing to back up.
	 */
	private boolean checkIfTableHasData(String tableName) {
		try {
			DataObject dob = DataAccess.get(tableName, (Criteria) null);
			if (dob == null || dob.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs only on setups whose System_Properties has MODULE_MIGRATEDTO_OPM12 = FWA. It loads
	 * TimeTable.xml from the patch's conf folder, and when that file defines no indexSecurityLog
	 * row, it removes the database row so both agree.
	 */
	private void removeSecurityLogIdx(Properties p) throws Exception {
		Criteria sysCrt = new Criteria(new Column("System_Properties", "PARAMVALUE"), "FWA", QueryConstants.EQUAL);
		DataObject doo = DataAccess.get("System_Properties", sysCrt.and(new Criteria(new Column("System_Properties", "PARAMETER"), "MODULE_MIGRATEDTO_OPM12", QueryConstants.EQUAL)));
		if (!doo.isEmpty()) {
			String timetable = PureUtils.rootDir + File.separator + "Patch" + File.separator + p.getProperty("patchversion") + File.separator + p.getProperty("context", "BE") + File.separator + "conf"
					+ File.separator + "FirewallAnalyzer" + File.separator + "TimeTable.xml";
			DataObject dobj = Xml2DoConverter.transform(timetable);
			Row r = dobj.getRow("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "indexSecurityLog", QueryConstants.EQUAL));
			if(r==null) {
				executeQuery("delete from SystemConfigurations where CONF_NAME='indexSecurityLog'");
			}
		}
	}
	
	/**
	 * Raises the ToMemory CRUNCHER_POINTER to at least 50000: 12000 becomes 50000, 70000 is left
	 * as is, and 50000 is rewritten with the same value. Only the first CruncherState row is read,
	 * and the cast requires the column to hold a Long.
	 */
	private void updateDataDump() {
		try{
			DataObject dobj = DataAccess.get("CruncherState", new Criteria(new Column("CruncherState", "TABLE_NAME"), "ToMemory", QueryConstants.EQUAL));
	    	if(dobj != null && ! dobj.isEmpty()){
		    	Row r = dobj.getRow("CruncherState");
		    	Long val = (Long)r.get("CRUNCHER_POINTER");
		    	if(val<=50000L){
		    		r.set("CRUNCHER_POINTER", 50000L);
		    		dobj.updateRow(r);
		    		DataAccess.update(dobj);
		    	}
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs only on setups marked MODULE_MIGRATEDTO_OPM12 = FWA. patch_loc is
	 * <root>/Patch/<patchversion>/<context>/conf/. The file-moving block runs once, gated by the
	 * Authpolicy_Change row and a previous build below 123107. updateAuthConf and
	 * enableLogColletorConf run on every call that passes the FWA check.
	 */
	private void updateAuthPolicy(Properties p) throws Exception {
		Criteria sysCrt = new Criteria(new Column("System_Properties", "PARAMVALUE"), "FWA", QueryConstants.EQUAL);
		DataObject doo = DataAccess.get("System_Properties", sysCrt.and(new Criteria(new Column("System_Properties", "PARAMETER"), "MODULE_MIGRATEDTO_OPM12", QueryConstants.EQUAL)));
		if (!doo.isEmpty()) {
			String patch_loc = PureUtils.rootDir + File.separator + "Patch" + File.separator + p.getProperty("patchversion") + File.separator + p.getProperty("context", "BE") + File.separator + "conf"
					+ File.separator;
			int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"), p.getProperty("patchversion"));
			doo = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "Authpolicy_Change", QueryConstants.EQUAL));
			LOGGER.log(Level.INFO, "Fwa Migrated Setup - nfa auth-policy " + doo);
			// insertSystemProp writes the Authpolicy_Change row only after every copy has
			// succeeded, so a failed attempt is retried on the next call.
			if (doo.isEmpty() && preBuildNo < 123107) {
				boolean success = false;
				String nfa_loc = PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator;
				String fwa_loc = PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator;
				// With no auth-policy.xml in netflow, the bundled copy goes there directly;
				// otherwise it goes into the patch's netflow folder instead of overwriting the
				// live file.
				if (!new File(nfa_loc + "auth-policy.xml").exists()) {
					success = rename(fwa_loc + "nfa_auth-policy.xml", nfa_loc + "auth-policy.xml");
				} else {
					success = rename(fwa_loc + "nfa_auth-policy.xml", patch_loc + "netflow" + File.separator + "auth-policy.xml");
				}
				if (success) {
					LOGGER.log(Level.INFO, "nfa_auth-policy.xml renamed successfully");
					// The live netflow conf-files.xml is saved into the patch folder before being
					// replaced; the check keeps a copy saved by an earlier run from being
					// overwritten. That backup copy's result is not checked.
					if (!new File(patch_loc + "netflow" + File.separator + "conf-files.xml").exists()) {
						rename(nfa_loc + "conf-files.xml", patch_loc + "netflow" + File.separator + "conf-files.xml");
						success = rename(fwa_loc + "nfa_conf-files.xml", nfa_loc + "conf-files.xml");
					}
					if (success) {
						LOGGER.log(Level.INFO, "nfa_conf-files.xml renamed successfully");
						success = rename(fwa_loc + "aaa_auth-policy.xml", patch_loc + "Authorization" + File.separator + "auth-policy.xml");
						LOGGER.log(Level.INFO, "aaa_auth-policy.xml rename status ::: " + success);
					}
				}
				// Throwing here skips disableFwaAuthPolicy, insertSystemProp and both later steps,
				// leaving any files already copied in place.
				if (!success) {
					throw new Exception("Problem while moving auth files");
				}
				disableFwaAuthPolicy();
				insertSystemProp();
			}
			updateAuthConf(p, patch_loc);
			enableLogColletorConf(patch_loc); 
		}
	}
	
	/**
	 * Edits the patch copy of FirewallAnalyzer/conf-files.xml in two passes. Each pass parses the
	 * file with external entities turned off, changes it and writes it back only when a match is
	 * found. The first pass turns a commented-out LogCollectorsConfiguration.xml entry into a live
	 * ConfFile element. The second pass turns the live auth-policy.xml entry into a comment.
	 */
	private void enableLogColletorConf(String patchLoc) throws Exception {
		File logCollLoc = new File(patchLoc + "FirewallAnalyzer" + File.separator + "conf-files.xml");
		if (logCollLoc.exists()) {
			DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
			dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuild = dBuildFac.newDocumentBuilder();
			Document doc = dBuild.parse(logCollLoc);
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Only the first comment found is checked, so a matching comment that is not first
			// leaves the file unchanged.
			NodeList nodeList = (NodeList) xPath.compile("//conf-files/comment()").evaluate(doc, XPathConstants.NODESET);
			if (nodeList.getLength() > 0 && nodeList.item(0).getNodeValue().contains("LogCollectorsConfiguration.xml")) {
				Node authNode = nodeList.item(0);
				Node prevNode = authNode.getPreviousSibling();
				// Drops the whitespace text node before the replaced node so indenting on output
				// does not add blank lines with each run.
				if (prevNode != null && (prevNode.getNodeType() == Node.TEXT_NODE)) {
					prevNode.getParentNode().removeChild(prevNode);
				}
				Attr attr = doc.createAttribute("url");
				attr.setValue("LogCollectorsConfiguration.xml");
				Element ele = doc.createElement("ConfFile");
				ele.setAttribute("url", "LogCollectorsConfiguration.xml");
				Node comment = ele;
				authNode.getParentNode().insertBefore(comment, authNode);
				authNode.getParentNode().removeChild(authNode);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(logCollLoc);
				transformer.transform(source, result);
			}
		}
		// Parses the file again so this pass works on what the first pass saved.
		if (logCollLoc.exists()) {
			DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
			dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuild = dBuildFac.newDocumentBuilder();
			Document doc = dBuild.parse(logCollLoc);
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile("//ConfFile[@url = 'auth-policy.xml']").evaluate(doc, XPathConstants.NODESET);
			if (nodeList.getLength() > 0) {
				Node authNode = nodeList.item(0);
				Node prevNode = authNode.getPreviousSibling();
				if (prevNode != null && (prevNode.getNodeType() == Node.TEXT_NODE)) {
					prevNode.getParentNode().removeChild(prevNode);
				}
				// Comments the entry out instead of deleting it, keeping its text visible in the
				// file.
				Comment comment = doc.createComment("ConfFile url=\"auth-policy.xml\"");
				authNode.getParentNode().insertBefore(comment, authNode);
				authNode.getParentNode().removeChild(authNode);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(logCollLoc);
				transformer.transform(source, result);
			}
		}
	}
	
	/**
	 * Runs only when any of the four ":2" patterns exist in UVHValues. The five ":1" patterns are
	 * deleted first, then each ":2" row is renamed, so "AaaUser:user_id:2" becomes
	 * "AaaUser:user_id:1" without clashing with an old row. After that, aaa_auth-conf.xml is
	 * copied into the patch's Authentication folder.
	 */
	private void updateAuthConf(Properties p,String patch_loc) throws Exception {
		DataObject doo = DataAccess.get("UVHValues", new Criteria(new Column("UVHValues", "PATTERN"), new String[] { "AaaPassword:password_id:2", "AaaAccount:account_id:2", "AaaLogin:login_id:2", "AaaUser:user_id:2" }, QueryConstants.IN));
		if(!doo.isEmpty()){
			LOGGER.log(Level.INFO, "inside updateAuthConf");
		    DataAccess.delete("UVHValues", new Criteria(new Column("UVHValues", "PATTERN"), new String[] { "AaaPassword:password_id:1", "AaaAccount:account_id:1", "AaaLogin:login_id:1", "AaaUser:user_id:1","AaaContactInfo:contactinfo_id:1" }, QueryConstants.IN));
			Iterator<Row> itr = doo.getRows("UVHValues");
			while(itr.hasNext()){
				Row r = (Row)itr.next();
				String pattern = (String)r.get("PATTERN");
				// replaceAll treats ":2" as a regex and replaces every occurrence in the pattern,
				// not just the trailing one.
				pattern = pattern.replaceAll(":2", ":1");
				r.set("PATTERN", pattern);
				doo.updateRow(r);
			}
			DataAccess.update(doo);
			boolean success = rename(PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "aaa_auth-conf.xml",
					                 patch_loc + "Authentication" + File.separator + "auth-conf.xml");
			// The UVHValues changes are already saved when this exception is thrown.
			if (!success) {
				throw new Exception("Problem while moving auth-conf.xml");
			}  
			LOGGER.log(Level.INFO, "aaa_auth-conf renamed successfully");
		}
	}

	/**
	 * Removes the first ConfFile url="auth-policy.xml" element from the live FirewallAnalyzer
	 * conf-files.xml, together with its leading whitespace, and rewrites the file. Nothing is
	 * written if the file or the element is absent.
	 */
	private void disableFwaAuthPolicy() throws Exception {
		File fwaAuth_Policy = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator + "conf-files.xml");
		if (fwaAuth_Policy.exists()) {
			DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
			dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuild = dBuildFac.newDocumentBuilder();
			Document doc = dBuild.parse(fwaAuth_Policy);
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile("//ConfFile[@url = 'auth-policy.xml']").evaluate(doc, XPathConstants.NODESET);
			if (nodeList.getLength() > 0) {
				Node authNode = nodeList.item(0);
				Node prevNode = authNode.getPreviousSibling();
				if (prevNode != null && (prevNode.getNodeType() == Node.TEXT_NODE)) {
					prevNode.getParentNode().removeChild(prevNode);
				}
				authNode.getParentNode().removeChild(authNode);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(fwaAuth_Policy);
				transformer.transform(source, result);
			}
		}
	}
	
	/**
	 * Deletes only entries in server/tmp whose names start with "upload_", ignoring each delete's
	 * result, then removes the lib/FirewallService directory; errors are printed so installChanges
	 * continues.
	 */
	private void deleteImportTmpFiles() {
		try {
			File tmpLoc = new File(PureUtils.rootDir + File.separator + "server" + File.separator + "tmp");
			if (tmpLoc.exists()) {
				for (String file : tmpLoc.list()) {
					if (file.startsWith("upload_")) {
						new File(tmpLoc + File.separator + file).delete();
					}
				}
			}
			PostInvocationUtil.getInstance().deleteDirectory(PureUtils.rootDir + File.separator + "lib" + File.separator + "FirewallService");
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	/**
	 * Sets ISDISABLED to false on the first AdToResourceMapping row whose RESOURCES is
	 * EndUserMonitoring; other matching rows are untouched.
	 */
	private void disableEndUser(){
		try{
	    	DataObject doo = DataAccess.get("AdToResourceMapping", new Criteria(new Column("AdToResourceMapping", "RESOURCES"), "EndUserMonitoring", QueryConstants.EQUAL));
	    	if(!doo.isEmpty()){
	    		Row r = doo.getFirstRow("AdToResourceMapping");
	    		r.set("ISDISABLED", false);
	    		doo.updateRow(r);
	    		DataAccess.update(doo);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	/**
	 * Writes the Authpolicy_Change marker with the current build number; a failure is only
	 * printed, so updateAuthPolicy cannot tell that the marker is missing.
	 */
	private void insertSystemProp(){
		try{
			Row row = new Row("SystemConfigurations");
			row.set("CONF_NAME", "Authpolicy_Change");
			row.set("CONF_VALUE", PostInvocationUtil.getInstance().getCurrentBuildNumber());
			DataObject dobj =  DataAccess.constructDataObject();
			dobj.addRow(row);
			DataAccess.add(dobj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts CONF_NAME Migration = "12200" into SystemConfigurations, printing any failure.
	 */
	private void insertEndUserProp(){
		try{
			Row row = new Row("SystemConfigurations");
			row.set("CONF_NAME", "Migration");
			row.set("CONF_VALUE", "12200");
			DataObject dobj =  DataAccess.constructDataObject();
			dobj.addRow(row);
			DataAccess.add(dobj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads databasename from conf/database_params.conf and, for mssql only, swaps in
	 * reportconfigurations_mssql.xml. If the file cannot be read, dbProps is null, and the
	 * exception this causes is caught and printed, so no rename happens.
	 */
	private void dbSpecificFileHandling(){
		try{
			File rootDir = new File(PureUtils.rootDir);
			Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath()+File.separator+"conf"+File.separator+"database_params.conf");
			String dbType = (String)dbProps.get("databasename");
			if("mssql".equalsIgnoreCase(dbType)){
				String fa_path = PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer"+File.separator;
				renameFile("postgres","mssql",fa_path+"reportconfigurations",".xml");
			}
		}
		catch(Exception x){
			x.printStackTrace();
		}
	}

	/**
	 * Two passes bring the database's UVHValues PATTERN values in line with the given XML. The
	 * first pass covers report building blocks named in rbbList, joined by GENVALUES = ORDERID.
	 * The second covers every group in rbbgList, joined by GENVALUES = RBBGID. A differing row is
	 * replaced: the old row is deleted and a clone carrying the XML pattern is added. Each pass is
	 * saved only after its loop ends.
	 */
	private void updateReportConf(Properties p,String faRptConf){
		try{
			DataObject xmlObj = Xml2DoConverter.transform(faRptConf);
			DataObject doo = DataAccess.constructDataObject();
			Table table1 =new Table("UVHValues");
			Table table2 =new Table("ReportBuildingBlock");
			SelectQuery dbQuery = new SelectQueryImpl(new Table("UVHValues"));
			dbQuery.addSelectColumn(new Column("UVHValues", "*"));
			dbQuery.addSelectColumn(new Column("ReportBuildingBlock", "*"));
			Join join1 = new Join(table1,table2,new String[]{"GENVALUES"}, new String[]{"ORDERID"}, Join.INNER_JOIN);
			dbQuery.addJoin(join1);
			Criteria criteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), "ReportBuildingBlock", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ReportBuildingBlock", "RBBNAME"),rbbList.toArray(),QueryConstants.IN));
			dbQuery.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(dbQuery);
			for(String entry : rbbList) {
				Row r = xmlObj.getRow("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), entry, QueryConstants.EQUAL));
				// The XML's UVHValues row is matched by GENVALUES equal to the XML block's own
				// ORDERID, not the database's.
				Row uvhRow = xmlObj.getRow("UVHValues", new Criteria(new Column("UVHValues", "GENVALUES"), r.get("ORDERID"), QueryConstants.EQUAL));
				Row dbRow = dataObject.getRow("UVHValues", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), entry, QueryConstants.EQUAL), join1);
				if(!dbRow.get("PATTERN").equals(uvhRow.get("PATTERN"))){
					Row r1 = (Row)dbRow.clone();
					r1.set("PATTERN",uvhRow.get("PATTERN"));
					dataObject.deleteRow(dbRow);
					doo.addRow(r1);
				}
			}
			// Applies the deletions first; the replacement rows are inserted by the add that
			// follows.
			DataAccess.update(dataObject);
			DataAccess.add(doo);
			rbbList =  null;
			
           DataObject dObj = DataAccess.constructDataObject();
			Table table_1 =new Table("UVHValues"); 
			Table table_2 =new Table("ReportBuildingBlockGroup");
			SelectQuery db_Query = new SelectQueryImpl(new Table("UVHValues"));
			db_Query.addSelectColumn(new Column("UVHValues", "*"));
			db_Query.addSelectColumn(new Column("ReportBuildingBlockGroup", "*"));
			Join join_1 = new Join(table_1,table_2,new String[]{"GENVALUES"}, new String[]{"RBBGID"}, Join.INNER_JOIN);
			db_Query.addJoin(join_1);
			// This query filters only by TABLE_NAME, so it fetches UVHValues rows for all groups;
			// the loop then picks each row by RBBGNAME.
			Criteria crit_1 = new Criteria(new Column("UVHValues", "TABLE_NAME"), "ReportBuildingBlockGroup", QueryConstants.EQUAL);
			db_Query.setCriteria(crit_1);
			DataObject data_Object = DataAccess.get(db_Query);
			for(String entry : rbbgList) {
				Row row = xmlObj.getRow("ReportBuildingBlockGroup", new Criteria(new Column("ReportBuildingBlockGroup", "RBBGNAME"),entry,QueryConstants.EQUAL));
				Row uvh_Row = xmlObj.getRow("UVHValues", new Criteria(new Column("UVHValues", "GENVALUES"), row.get("RBBGID"),QueryConstants.EQUAL));
				Row db_Row = data_Object.getRow("UVHValues", new Criteria(new Column("ReportBuildingBlockGroup", "RBBGNAME"),entry , QueryConstants.EQUAL),join_1);
				if(!db_Row.get("PATTERN").equals(uvh_Row.get("PATTERN"))){
					Row r_1 = (Row)db_Row.clone();
					r_1.set("PATTERN",uvh_Row.get("PATTERN"));
					data_Object.deleteRow(db_Row);
					dObj.addRow(r_1);
				}
			}
			DataAccess.update(data_Object);
			DataAccess.add(dObj);
			rbbgList = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs raw SQL through RelationalAPI; errors are printed and not thrown, so callers cannot
	 * tell whether the statement succeeded.
	 */
	private void executeQuery(String qry){  
		try{
			RelationalAPI rel= RelationalAPI.getInstance();
			rel.execute(qry);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}  

	/**
	 * Returns null when the file cannot be opened or parsed, logging the path and the message at
	 * INFO level; callers must expect that null.
	 */
	private Properties getConfigurationProps(String confFile) {
		Properties prop =null;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(new File(confFile));
			prop = new Properties();
			prop.load(fis);
		}catch(Exception e){	
			LOGGER.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[]{confFile, e.getMessage()});
		}finally{
			try{
				if(fis !=null)fis.close();
			}catch (Exception e){}
		}
		return prop;
	}

	/**
	 * With oldExt "postgres", newExt "mssql", filePath ".../reportconfigurations" and ".xml": if
	 * reportconfigurations_mssql.xml exists, the current reportconfigurations.xml becomes
	 * reportconfigurations_postgres.xml, replacing an older one, and the _mssql file takes its
	 * name. After that no _mssql file is left, so a second call does nothing.
	 */
	private static void renameFile(String oldExt,String newExt,String filePath,String fileExtension) throws Exception {
		File fileObj = new File(filePath + fileExtension);
		File renameExists = new File(filePath + "_" + oldExt + fileExtension);
		File modifiedFile = new File(filePath + "_" + newExt + fileExtension);
		if (modifiedFile.exists()) {
			if (fileObj.exists()) {
				if (renameExists.exists()){
					renameExists.delete();
				}
				fileObj.renameTo(new File(filePath + "_" + oldExt + fileExtension));
			}
			// Deletes the target before renaming because File.renameTo may fail when the
			// destination already exists.
			renameExists = new File(filePath + fileExtension);
			if (renameExists.exists()){
				renameExists.delete();
			}
			modifiedFile.renameTo(new File(filePath + fileExtension));
		}
	}
	
	/**
	 * Copies rather than moves, so the source stays; an existing destination is overwritten. It
	 * returns false when the source is missing or the copy throws, and true otherwise.
	 */
	private static boolean rename(String sourceFile, String destFile) throws Exception {
		try {
			File srcfileObj = new File(sourceFile);
			File dstfileObj = new File(destFile);
			if(!srcfileObj.exists()){
				return false;
			}
			// copy the contents to destination file
			Files.copy(srcfileObj.toPath(), dstfileObj.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Acts only on Windows, when no trayIconStatus row exists and proType is FIREWALL. It sets
	 * trayDisplayName in DefaultBrandProps.properties, runs trayIcon.bat with "-r 1", deletes the
	 * old tray executable, then runs it with "-shortcut 4". Only a true result from that last run
	 * stores trayIconStatus, which stops later runs.
	 */
	private void installTrayIcon(){
		FileOutputStream defaultRebrandOutput = null;
		try {
		    String osName = System.getProperty("os.name");
		    DataObject obj = DataAccess.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "trayIconStatus", QueryConstants.EQUAL));
		    if(osName.startsWith("Win") && obj.isEmpty()){
		    	String edition = System.getProperty("proType");
		    	String productHome = PureUtils.rootDir+File.separator;
		    	if(edition.equals("FIREWALL")){
		    		File defaultRebrandFile = new File(productHome+"conf"+File.separator+"OpManager"+File.separator+"DefaultBrandProps.properties");
					Properties defaultBrandProps = new Properties();
					defaultBrandProps.load(new FileInputStream(defaultRebrandFile));
					int trayIconType = 4;//type for FA
					defaultBrandProps.setProperty("trayDisplayName", "Contoso Traffic Monitor");
					defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
					defaultBrandProps.store(defaultRebrandOutput, null);
					runCommand("\""+productHome + "bin" + File.separator + "trayIcon.bat\" -r 1", productHome + "bin");
					deleteFile(productHome+"bin"+File.separator+"OpManagerTrayIcon.exe");
					boolean result = runCommand("\""+productHome+"bin"+File.separator+"trayIcon.bat\" -shortcut " + trayIconType,productHome+"bin");
					if(result){
						//write status to DB
						Row row = new Row("SystemConfigurations");
						row.set("CONF_NAME", "trayIconStatus");
						row.set("CONF_VALUE", "true");
						DataObject dobj =  DataAccess.constructDataObject();
						dobj.addRow(row);
						DataAccess.add(dobj);
					} else{
						System.err.println("Error installing tray icon");
					}
		    	}
		    }
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			try{
				if(defaultRebrandOutput != null)defaultRebrandOutput.close();
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts the command in workingDir, closes its error stream, and polls every 10 ms until it
	 * exits. After 90 s (1000 × 90 ms) it destroys the process on each poll until the process
	 * ends. It returns true once the process is gone, whatever its exit code or whether it was
	 * killed, and false only if starting it or sleeping throws.
	 */
	private boolean runCommand(String command,String workingDir){
		try {
			System.out.println("Running command " + command);
			Process p = Runtime.getRuntime().exec(command, (String[]) null, new File(workingDir));
			p.getErrorStream().close();
			long now = System.currentTimeMillis();
			long timeoutInMillis = 1000L * 90;
			long finish = now + timeoutInMillis;
			while (isAlive(p)) {
				Thread.sleep(10);
				if (System.currentTimeMillis() > finish) {
					p.destroy();
				}
			}
			return true;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
	}		
	
	/**
	 * Process.exitValue throws IllegalThreadStateException while the process is still running, so
	 * this gives a check that does not block.
	 */
	public boolean isAlive(Process p) {
		try {
			p.exitValue();
			return false;
		} catch(IllegalThreadStateException e) {
			return true;
		}
	}
	
	/**
	 * File.delete reports failure through its return value, which is ignored here; the catch only
	 * reports exceptions such as a denied security check.
	 */
	private void deleteFile(String file){
		try{
			new File(file).delete();
		}catch(Exception e){
			System.err.println("Unable to delete file : "+file);
		}
	}
	
	/**
	 * Renames two VENDOR_TYPE values on RESOURCES and sets a matching LOG_FORMAT for each. Each
	 * update is issued only after a read finds at least one row with the old value.
	 */
	private void updateVendorType(){
		try{
			DataObject dobj = DataAccess.get("Resources", new Criteria(new Column("Resources", "VENDOR_TYPE"), "Firesight", QueryConstants.EQUAL));
			if(!dobj.isEmpty()){
				UpdateQueryImpl uq = new UpdateQueryImpl("RESOURCES");
				Criteria crit = new Criteria(new Column("RESOURCES", "VENDOR_TYPE"), "Firesight", QueryConstants.EQUAL);
				uq.setCriteria(crit);
				uq.setUpdateColumn("VENDOR_TYPE","Firepower");
				uq.setUpdateColumn("LOG_FORMAT","WELF Format");
				DataAccess.update(uq);
			}
			dobj = DataAccess.get("Resources", new Criteria(new Column("Resources", "VENDOR_TYPE"), "Cyberoam Native", QueryConstants.EQUAL));
			if(!dobj.isEmpty()){
				UpdateQueryImpl uq2 = new UpdateQueryImpl("RESOURCES");
				Criteria crit2 = new Criteria(new Column("RESOURCES", "VENDOR_TYPE"), "Cyberoam Native", QueryConstants.EQUAL);
				uq2.setCriteria(crit2);
				uq2.setUpdateColumn("VENDOR_TYPE","Sophos XG");
				uq2.setUpdateColumn("LOG_FORMAT","Sophos XG");
				DataAccess.update(uq2);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When archiveTime_Basic exists and the previous build is below 123309, deletes all four
	 * *_Basic index settings in one query; the archive value is only logged.
	 */
	private void removeIndexParam(Properties p) {
		try {
			DataObject dobj = DataAccess.get("IndexConfigurations",new Criteria(new Column("IndexConfigurations", "CONF_NAME"), "archiveTime_Basic", QueryConstants.EQUAL));
			if (!dobj.isEmpty()) {
				Object val = dobj.getFirstValue("IndexConfigurations", "CONF_VALUE");
				int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"), p.getProperty("patchversion"));
				LOGGER.log(Level.INFO, " preBuildNo value {0}", preBuildNo);
				if (preBuildNo < 123309) {
					LOGGER.log(Level.INFO," IndexConfigurations value {0}", val);
					DeleteQuery del = new DeleteQueryImpl("IndexConfigurations");
					del.setCriteria(new Criteria(new Column("IndexConfigurations", "CONF_NAME"), new String[] { "archiveTime_Basic",
							"maxDocLimit_Basic", "mergeFactor_Basic",
							"maxBuffDocs_Basic" },
							QueryConstants.IN));
					DataAccess.delete(del);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
