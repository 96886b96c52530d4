/*
 * Runs a patch's post-processing inside the update installer through the lifecycle hooks it
 * overrides: preInstall, installPatch and postInstall on install, and preRevert and revertPatch on
 * revert. preInstall (or preRevert) has to run first, because it stores the previous build number
 * in buildNumber, and later steps compare that number with build thresholds to pick the one-time
 * fixes that apply. Configuration changes always run, while database changes, record keeping and
 * self-monitoring repairs run only when allowDBChanges permits them. The static migrationProps
 * collects the start and end times and the status that end up in InstalledPatchDetails, and
 * patchDir, set during installPatch, is where postInstall moves stray jar and zip files. Most
 * steps catch and print their own exceptions so later steps still run, but failures in the
 * superclass install and in database migration propagate.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.FwaMigrationHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.netutils.fw.OpUtilsPostProcessor;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.cp.TxMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class OpmPatchPostProcessor extends DefaultPostProcessor{

	private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

	/**
	 * Previous build number, set by preInstall or preRevert from the patch version and context. It
	 * is 0 until then, which storeCurrentPPMDetailsInDB treats as unknown and skips, and which
	 * passes every "older than" build check in this class.
	 */
	private int buildNumber;
	/**
	 * Mode string from the patch properties; preRevert compares it with "true" to decide whether
	 * to show a Swing warning dialog.
	 */
	private static String mode = null;
	/**
	 * Computed once from os.name by a case-insensitive search for "windows". It selects
	 * Windows-only handling such as backslash path conversion and skipping the script permission
	 * change.
	 */
	private static boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0 ;
	/**
	 * Shared for the whole run: loaded from PPMMigrationStatus.properties in preInstall, then
	 * given PostProcessStartedAt, PostProcessCompletedAt and Status, which
	 * storeCurrentPPMDetailsInDB folds into the patch history row.
	 */
	private static Properties migrationProps = new Properties();
	/**
	 * Per-patch directory under home/Patch, ending in a separator, built by setPatchDir during
	 * installPatch and read by compareFileList during postInstall; it is null if installPatch has
	 * not run.
	 */
	private static String patchDir = null;

	/**
	 * Treats this server as secondary exactly when the primary-server properties file exists; any
	 * exception while checking yields false.
	 */
	@Deprecated
	private boolean isSecondaryOpManagerServer(){
		try {
			String primaryConf = FileConstants.PRIMARYSERVER_PROPERTIES;
			File primaryConfFile = new File(primaryConf);
			if(!primaryConfFile.exists()){
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * On a secondary server, sets META_DD_XML_CHANGES_DONE to true before delegating, so the flag
	 * is already a system property while the superclass initializes and applies data-dictionary
	 * changes.
	 */
	@Override
	protected boolean initMickeyAndApplyMedataDDChanges() throws Exception{
		if(isSecondaryOpManagerServer()){
			LOGGER.log(Level.INFO, "Going to set the system property META_DD_XML_CHANGES_DONE to true.");
			System.setProperty("META_DD_XML_CHANGES_DONE", "true");
		}
		return super.initMickeyAndApplyMedataDDChanges();
	}


	/**
	 * Prepares the run: it loads earlier migration status, records the post-process start time,
	 * sets the system properties later steps read, resolves buildNumber from patchversion and
	 * context (default BE), and sets the server role before the superclass pre-install runs.
	 */
	@Override
	public int preInstall(Properties p) throws Exception {
		LOGGER.log(Level.INFO,"Entering Into :: OpmPatchPostProcessor :: preInstall");
		// Loading comes before PostProcessStartedAt is set, so keys already in the status file,
		// including the PreProcess times read later by storeCurrentPPMDetailsInDB, stay next to
		// the new one.
		loadPPMMigrationProperties();
		SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
		String postStartTime = sf.format(new Date());
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor :: PreInstall started at : "+postStartTime);
		migrationProps.setProperty("PostProcessStartedAt", postStartTime);
		mode = p.getProperty("mode");
		System.setProperty("JAVAHOME", "dummy");
		System.setProperty("skipOpmPreProcessor", "true");
		String subProductName = UpdateManager.getSubProductName("conf");
		if(subProductName !=null){
			System.setProperty("subProductName", subProductName);
		}
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor Properties ::::"+p );
		String patchVersion = p.getProperty("patchversion");
		String context = p.getProperty("context", "BE");
		// Must be resolved here, because installPatch and its helpers choose build-specific steps
		// from this value.
		buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor buildNumber ::::"+buildNumber );
		// Processor-based migration is attempted with all-null arguments; a failure is printed and
		// does not stop the pre-install.
		try{
			new ProcessorBasedMigration().updateChanges(null,null,null,null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));

		// The role is set before installPatch runs, because updateSMPolledData later reads
		// NmsUtil.getServerRole() to decide on the central-server cleanup.
		initializeServerRole();
		return super.preInstall(p);
	}

	/**
	 * Reads Patch/PPMMigrationStatus.properties under the install root into the shared
	 * migrationProps. A missing or unreadable file is printed and leaves the properties as they
	 * were.
	 */
	private void loadPPMMigrationProperties() {
		FileInputStream fis = null;
		try{
			String propFilePath = PureUtils.rootDir+File.separator+"Patch"+File.separator+"PPMMigrationStatus.properties";
			File propsFile = new File(propFilePath);
			fis = new FileInputStream(propsFile);
			migrationProps.load(fis);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fis != null){
				try{
					fis.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps the serverRole implementation class named in the interfaces list to a numeric role. The
	 * probe initializer gives 2 and the central initializer gives 1. Anything else, including a
	 * missing entry, gives 0, logged as standalone.
	 */
	private void initializeServerRole() {
		Properties p = NmsUtil.loadInterfacesList();
		String serverRoleImpl = p.getProperty("serverRole");
		if("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)){ 
			LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Probe");
			NmsUtil.setServerRole(2);
		}
		else if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)){
			LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Central");
			NmsUtil.setServerRole(1);
		}
		else{
			LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager StandAlone");
			NmsUtil.setServerRole(0);
		}
	}

	/**
	 * Order matters here. The previous-build check and the patch directory come first.
	 * Configuration files are backed up and migrated even when database changes are refused, and
	 * only then does the database branch run. When allowDBChanges says no, only the server status
	 * is written, and the file-level steps after the branch still run.
	 */
	@Override
	public void installPatch(Properties p) throws Exception {
		//audit changes
		PPMAuditUtil.getInstance().addPPMAudit("confChanges - Going to start");

		// Passed 1 here, against 0 in revertPatch; the decision is evaluated once and reused for
		// the whole method.
		boolean allowDBChanes = PostInvocationUtil.getInstance().allowDBChanges(1, buildNumber, new Properties());
		setPatchDir(p);
		// The conf-files.xml backup is taken before doConfMigration changes any configuration
		// file.
		copyConfFileXML();
		doConfMigration(p);

		PPMAuditUtil.getInstance().addPPMAudit("confChanges - Completed successfully");

		LOGGER.log(Level.INFO,"allowDBChanes : " + allowDBChanes);


		// The transaction timeouts are raised first, so the table deletion, dictionary changes and
		// migrations that follow all run under the longer limits.
		if(allowDBChanes){
			((TxMgr) DataAccess.getTransactionManager()).setDefaultTxnTimeout(1500000);
			LOGGER.log(Level.INFO,"The transaction timeout is increased to 1500000 seconds for thread local");
			((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(1800000);
			LOGGER.log(Level.INFO,"The transaction timeout is increased to 1800000 seconds for both transaction global and current");
			OpmPostInvocationUtil.getInstance().deleteTables();
			FwaMigrationHandler.getInstance().installChanges(p);

			PPMAuditUtil.getInstance().addPPMAudit("MickeyLite dataDictionary changes - Going to start");

			PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Going to start");

			// On failure the message is parsed for a table name so the user is told which module
			// to contact. The original exception is then rethrown, so the installer still sees the
			// failure and nothing below runs.
			try{
				super.installPatch(p);
			}catch (Exception ex) {
				String message = ex.getMessage();
				getExceptionModuleName(message, p);
				throw ex;
			}
			// Builds older than 125117 get the RelationalCriteria column size reset; the same
			// threshold gates storeUserCheckDetails and updateSMPolledData.
			if(buildNumber < 125117){
				revertRelCriColSize();
			}
			// Database migration runs after the superclass has applied the data-dictionary
			// changes. It throws on failure, which skips everything below, including the SUCCESS
			// status and the history row.
			doDataBaseMigration();
			PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Completed successfully");
			FwaMigrationHandler.getInstance().postInstallChanges(p);
			installPostPostProcessChanges(allowDBChanes);
			OpmPostInvocationUtil.getInstance().checkDOMigrationProperties();
			SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
			String preEndTime = sf.format(new Date());
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor :: Install Completed at : "+preEndTime);
			// The completion time and the SUCCESS status go into migrationProps just before
			// storeCurrentPPMDetailsInDB reads them into the history description.
			migrationProps.setProperty("PostProcessCompletedAt", preEndTime);
			migrationProps.setProperty("Status", "SUCCESS");
			storeCurrentPPMDetailsInDB(p);
			updateCurrentBuildDetails(p);
			updateSMPolledData();
			storeUserCheckDetails();
			checkDBPrepopulatelist();
		}else{
			updateStatus(7);
		}
		//Audit entry updation
		PPMAuditUtil.getInstance().updatePatchEntry("SUCCESS");
		OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
		// On Windows the bin/opmanager_systemd.conf file is removed when present.
		if(isWindows) {
			File systemdConfFile = new File(PureUtils.rootDir+File.separator+"bin"+File.separator+"opmanager_systemd.conf");
			if(systemdConfFile.exists()){
				systemdConfFile.delete();
			}
		}
        updateLicenseAgreement(p);
        
        // NFA file changes receive the previous build number and the platform flag, and run after
        // the license copy.
        NFAPatchChangesForPostProcessor.getInstance().handleFileChanges(buildNumber, isWindows);
	}

	/**
	 * Stores the encrypted skipUserCheck flag in SystemSettings.
	 */
	private void storeUserCheckDetails() throws Exception {
		// Only builds older than 125117 get the row. The flag is true unless proType is OPUTILS in
		// any case or isSubscriptionUser is explicitly "false"; an unset isSubscriptionUser counts
		// as not false. Both values are encrypted with the USERCHECK_KEY module key, and any
		// failure while adding is printed and ignored.
		try {
			if(buildNumber >= 125117) {
				return;
			}
			String productType = System.getProperty("proType","");
			String isSubscriptionUser = System.getProperty("isSubscriptionUser", "");
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.storeUserCheckDetails() :: Product Type :: "+productType);
			ITOMSecurityUtil itomSecUtil = ITOMSecurityUtil.getInstance();
			String key = itomSecUtil.getModuleSpecificEARKey("USERCHECK_KEY");
			DataObject dataObj = DataAccess.constructDataObject();
			Row row = new Row("SystemSettings");
			row.set("PROPNAME", "skipUserCheck");
			if(!productType.equalsIgnoreCase("OPUTILS") && !"false".equalsIgnoreCase(isSubscriptionUser)) {
				row.set("PROPVAL", itomSecUtil.encryptWithKey(key, "true"));
			} else {
				row.set("PROPVAL", itomSecUtil.encryptWithKey(key, "false"));
			}
			dataObj.addRow(row);
			DataAccess.add(dataObj);
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.storeUserCheckDetails() :: SystemSettings->skipUserCheck property saved successfully");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the given status to STATUS in ServerStatus. The update query is given no criteria,
	 * its SQL is generated through the database adapter and executed directly, and errors are
	 * printed rather than thrown.
	 */
	private void updateStatus(int status) throws Exception {
		try {
			UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
			uq.setUpdateColumn("STATUS", status);
			RelationalAPI rel =  RelationalAPI.getInstance();
			String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(), uq.getUpdateColumns(), uq.getCriteria());
			rel.execute(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Chooses the license text by the proType system property and copies it from the backup
	 * directory's PreInstall/licenses folder over LICENSE_AGREEMENT in the install root. For
	 * example NCMEE selects NCMLICENSE_AGREEMENT and FWASTD selects FWALICENSE_AGREEMENT. Failures
	 * are logged only at FINE.
	 */
	private void updateLicenseAgreement(Properties prop){
		String productType = System.getProperty("proType","");
		LOGGER.log(Level.INFO,"Updating License Agreement");
		try{
			String sourceFile = ""; 
			String destFile = "LICENSE_AGREEMENT";
			LOGGER.log(Level.INFO,"Copying new License agreement for Product Type : "+ productType);
			if(productType.equals("Essential") || productType.equals("Professional") || 
					productType.equals("Enterprise") || productType.equals("OPMPLUS") || productType.equals("Standard")){
				sourceFile = "OPMLICENSE_AGREEMENT";	
			}
			else if(productType.equals("FIREWALL") || productType.equals("FWADE") || productType.equals("FWASTD")){
				sourceFile = "FWALICENSE_AGREEMENT";	
			}
			else if(productType.equals("NFADE") || productType.equals("NETFLOW")){
				sourceFile = "NFALICENSE_AGREEMENT";	
			}
			else if(productType.equals("NCM") || productType.equals("NCMEE")){
				sourceFile = "NCMLICENSE_AGREEMENT";	
			}
			else if(productType.equals("OPUTILS")){
				sourceFile = "OpUtilsLICENSE_AGREEMENT";	
			}
			copyFile((new File(UpdateManagerUtil.getBackUpDir()+"PreInstall"+File.separator+"licenses"+File.separator+sourceFile)),
					(new File(PureUtils.rootDir+destFile)));
		}catch (Exception ex) {
			LOGGER.log(Level.FINE,"Exception occured while updating license agreement",ex.getMessage());
		}
	}

	/**
	 * Keeps BuildDetails as one row holding the current build. An empty table gets a new row;
	 * otherwise the first row returned is updated in place. The local buildNumber here is the
	 * current build, not the previous one held in the field.
	 */
	private void updateCurrentBuildDetails(Properties p) {
		try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
			selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
			Long buildNumber = (long)PostInvocationUtil.getInstance().getCurrentBuildNumber();
			DataObject dObject = DataAccess.get(selectQuery);
			if(dObject.isEmpty()){
				DataObject dataObj = DataAccess.constructDataObject();
				Row row = new Row("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", buildNumber);
				dataObj.addRow(row);
				DataAccess.add(dataObj);
			}else{
				Row row = dObject.getRow("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", buildNumber);
				dObject.updateRow(row);
				DataAccess.update(dObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds one InstalledPatchDetails row only when the previous build is known (non-zero) and
	 * older than the audit-release build number from PPMAuditUtil.
	 */
	private void storeCurrentPPMDetailsInDB(Properties p) {
		if(this.buildNumber != 0 && this.buildNumber < PPMAuditUtil.getInstance().ppmAuditReleasedBuildNo){
			LOGGER.log(Level.INFO,"Storing currently Applied PPM detail in DB");
			try{
				long ppmBuildNumber = Long.valueOf(PostInvocationUtil.getInstance().getCurrentBuildNumber());
				String patchDescription = p.getProperty("patchversion");
				// The description joins patchversion with the four phase timestamps. Any missing
				// one is written as "null", so when the status file had no pre-process keys both
				// PreProcess parts read "null".
				patchDescription = patchDescription +" -- PreProcess Started at :: "+migrationProps.getProperty("PreProcessStartedAt","null")+
						" -- PreProcess Completed at :: "+migrationProps.getProperty("PreProcessCompletedAt","null")+
						" -- PostProcess Started at :: "+migrationProps.getProperty("PostProcessStartedAt","null")+
						" -- PostProcess Completed at :: "+migrationProps.getProperty("PostProcessCompletedAt","null");
				Timestamp appliedDate = new Timestamp(System.currentTimeMillis());
				String status = migrationProps.getProperty("Status");
				DataObject dataObj = DataAccess.constructDataObject();
				// Status is SUCCESS when called from installPatch and FAILURE from revertPatch,
				// and the build type defaults to Hotfix.
				dataObj.addRow(addRecord(((long)this.buildNumber), ppmBuildNumber, patchDescription, appliedDate, status, p.getProperty("build.type","Hotfix")));
				DataAccess.add(dataObj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the InstalledPatchDetails row. A failure while setting the core columns is printed,
	 * and the partly filled row is returned, or null if the Row could not be created.
	 */
	private Row addRecord(Long buildNumber, Long ppmBuildNo, String description,
			Timestamp updatedDate, String status,String buildType) {
		Row row = null;
		try {
			row = new Row("InstalledPatchDetails");
			row.set("BUILD_NUMBER", buildNumber);
			row.set("DESCRIPTION", description);
			row.set("APPLIED_DATE", updatedDate);
			row.set("STATUS", status);
			row.set("BUILD_TYPE", buildType);
			// When findColumn throws, PPM_BUILD_NUMBER is left unset and the row is still
			// returned, so a table without that column still receives the record.
			try{
				row.findColumn("PPM_BUILD_NUMBER");
				row.set("PPM_BUILD_NUMBER", ppmBuildNo);
			}catch (Exception ex) {
				LOGGER.log(Level.INFO,"Exception thrown while adding PPM_BUILD_NUMBER in the table InstalledPatchDetails with error message : "+ex.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * Repairs self-monitoring polled data for builds older than 125117. On a central server (role
	 * 1) it first removes SM_POLL rows with IDs above 10000000000 and their thresholds. It then
	 * inserts any of the eleven standard monitors not already present.
	 */
	private void updateSMPolledData(){
		if(buildNumber >= 125117) {
			return;
		}
	    Connection conn = null; 
		Statement stmt = null;
		ResultSet rs = null;
		try{
			RelationalAPI rel =  RelationalAPI.getInstance();
			conn = rel.getConnection();
			stmt = conn.createStatement();
			if(NmsUtil.getServerRole() == 1){
				// Thresholds are deleted first, because their names are selected from the very
				// PolledData rows that the next statement removes.
				stmt.execute("Delete from ThresholdObjects where NAME in(Select THRESHOLDLIST from PolledData where PROTOCOL = 'SM_POLL' and ID > 10000000000)");
				stmt.execute("Delete from PolledData where PROTOCOL='SM_POLL' and ID > 10000000000");
				LOGGER.log(Level.INFO,"Removed duplicate SMPolledData from central if any..");
			}
			String[] pdNames = {"SystemCpuUtilization","JavaCpuUtilization","PgsqlCpuUtilization","DiskSpaceMonitor","SystemMemoryUtilization",
					"JavaMemoryUtilization","PgsqlMemoryUtilization","FreeJavaHeapSpace","DBConnectionCount","ThreadCount","BCPLogFull"};
			List<String> pdNameList = new ArrayList<String>(Arrays.asList(pdNames));
			// Each name found is removed from the expected list, so what remains is missing. For
			// example, if only SystemCpuUtilization and ThreadCount exist, the other nine are
			// added. Names outside the list are ignored.
			rs = stmt.executeQuery("Select NAME from PolledData where PROTOCOL='SM_POLL'");
			while(rs.next()){
				pdNameList.remove(rs.getString("NAME"));
			}
			if(!pdNameList.isEmpty()){
				LOGGER.log(Level.INFO,"Updating missing SelfMonitoring PolledData.."+pdNameList);
				addSMPollDataAndThreshold(pdNameList.toArray(new String[pdNameList.size()]));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Inserts one PolledData row per name, and a ThresholdObjects row when a default threshold
	 * exists, using hand-built SQL. The PolledData INSERT has no column list, so the order of the
	 * appended values must match the table's column order exactly.
	 */
	private void addSMPollDataAndThreshold(String[] pdNames){
	    Connection conn = null; 
		Statement stmt = null;
		ResultSet rs = null;
		String QUOTE="'";
		String OPEN_QUOTE=",'";
		String CLOSE_QUOTE="',";
		String SEPERATOR="','";
		String TRUE="true";
		String FALSE="false";
		String EMPTY=" ";
		int ZERO=0;
		int ONE=1;
		String NULL_STRING="NULL";
		String NULL_VAL=null;		
		try{
			StringBuilder sb = new StringBuilder("2.2.1");
			String oid = sb.append(".16").toString();
			String hostName= InetAddress.getLocalHost().getHostName();

			RelationalAPI rel =  RelationalAPI.getInstance();
			conn = rel.getConnection();
			stmt = conn.createStatement();
			// New IDs continue from the current maximum: with max(ID) 500 and three names the rows
			// get 501, 502 and 503. An empty table leaves the start at 0, so the first row gets 1.
			String maxPollIdQry = "select max(ID) from PolledData";
			rs = stmt.executeQuery(maxPollIdQry);
			Long id=0L;
			while(rs.next()){
				if(rs.getString(1) != null){
					id=Long.parseLong(rs.getString(1));
				}
			}
			// The localized resource bundle is loaded before any row is built.
			loadancillaryFiles();
			// Existing self-monitoring rows that still hold the plain community are switched to
			// the encrypted value first, and new rows use the same ciphertext. A failure of that
			// update is printed without stopping the inserts.
			String cipherCommunity = ITOMSecurityUtil.getInstance().encrypt("TOPOLOGY_COMMUNITY","public");
			try {
				LOGGER.log(Level.INFO, "Going to execute query to encrypt Selfmonitoring community ");
				rel.execute("UPDATE PolledData SET COMMUNITY='" + cipherCommunity+ "' WHERE COMMUNITY='public' and PROTOCOL='SM_POLL'");
			}
			catch (Exception eex) {
				eex.printStackTrace();
			}	
			for(String monitorName : pdNames){
				String oidType=null;
				int consecTime=1;
				id= id+1;
				Properties thres = SelfMonitoringUtil.getInstance().getDefaultThreshold(monitorName);
				StringBuilder pdQrySb= new StringBuilder();
				pdQrySb.append("INSERT INTO POLLEDDATA VALUES (");
				pdQrySb.append(QUOTE+monitorName+CLOSE_QUOTE);
				pdQrySb.append(id+OPEN_QUOTE);
				pdQrySb.append("localhost"+SEPERATOR);
				pdQrySb.append(cipherCommunity+CLOSE_QUOTE);
				// Polling interval by monitor: 3600 for disk space, thread and connection counts,
				// 300 for CPU, 900 for memory and free heap, and 21600 for BCPLogFull. Only
				// DiskSpaceMonitor takes an oidType from its threshold; for the others it stays
				// null, so the threshold insert writes an unquoted SQL null.
				if(monitorName.matches("DiskSpaceMonitor|ThreadCount|DBConnectionCount")){
					if(monitorName.equals("DiskSpaceMonitor")){
						if(thres!=null){
							oidType="'"+thres.getProperty("oidType")+"'";
						}
					}
					pdQrySb.append("3600"); 
				}
				else if(monitorName.matches("SystemCpuUtilization|JavaCpuUtilization|PgsqlCpuUtilization")){
					pdQrySb.append("300");
				}
				else if(monitorName.matches("JavaMemoryUtilization|SystemMemoryUtilization|PgsqlMemoryUtilization|FreeJavaHeapSpace")){
					pdQrySb.append("900"); 
				}else if(monitorName.matches("BCPLogFull")){
					pdQrySb.append("21600");
				}
				pdQrySb.append(OPEN_QUOTE+TRUE+SEPERATOR);
				pdQrySb.append(oid+SEPERATOR);
				pdQrySb.append(FALSE+SEPERATOR);
				pdQrySb.append(EMPTY+SEPERATOR);
				// BCPLogFull alone gets false in this slot. In the next slot the memory, heap,
				// thread and connection monitors get false and the rest get true.
				pdQrySb.append((monitorName.matches("BCPLogFull")?FALSE:TRUE)+SEPERATOR);
				if(monitorName.matches("JavaMemoryUtilization|SystemMemoryUtilization|PgsqlMemoryUtilization|FreeJavaHeapSpace|ThreadCount|DBConnectionCount")){
					pdQrySb.append(FALSE+SEPERATOR);
				}else{
					pdQrySb.append(TRUE+SEPERATOR);	 
				}
				pdQrySb.append(FALSE+SEPERATOR);
				pdQrySb.append("5"+CLOSE_QUOTE);
				pdQrySb.append(ONE+OPEN_QUOTE);
				pdQrySb.append(FALSE+SEPERATOR);
				pdQrySb.append(FALSE+SEPERATOR);
				pdQrySb.append("161"+SEPERATOR);
				pdQrySb.append(NULL_STRING+SEPERATOR);
				pdQrySb.append("default"+CLOSE_QUOTE);
				pdQrySb.append(ZERO+",");
				pdQrySb.append(ZERO+",");
				// The first poll is scheduled 120000 ms, two minutes, after the current time.
				pdQrySb.append(System.currentTimeMillis()+120000L+OPEN_QUOTE);
				pdQrySb.append("SelfMonitoring"+SEPERATOR);
				// With a default threshold, its name fills this column and its consecutiveTime
				// replaces the default of 1. Without one, a blank is written and the consecutive
				// time stays 1.
				if(thres!=null){
					pdQrySb.append(thres.getProperty("THRESHOLDNAME")+SEPERATOR);
					consecTime=Integer.parseInt(thres.getProperty("consecutiveTime"));
				}else{
					pdQrySb.append(EMPTY + SEPERATOR);
				}
				pdQrySb.append(hostName+SEPERATOR);
				pdQrySb.append(EMPTY+SEPERATOR);
				pdQrySb.append(EMPTY+SEPERATOR);
				pdQrySb.append(EMPTY+CLOSE_QUOTE);
				pdQrySb.append(ZERO+",");
				pdQrySb.append(consecTime+OPEN_QUOTE);
				pdQrySb.append(NULL_STRING+SEPERATOR);
				pdQrySb.append("localhost"+SEPERATOR);
				pdQrySb.append("SM_POLL"+CLOSE_QUOTE);
				pdQrySb.append(ONE+",");
				pdQrySb.append(ZERO+OPEN_QUOTE);
				pdQrySb.append(FALSE+SEPERATOR);
				pdQrySb.append("v1',");
				// NULL_VAL concatenates as the text null, giving unquoted SQL nulls for these two
				// columns.
				pdQrySb.append(NULL_VAL+",");
				pdQrySb.append(NULL_VAL+",'");
				pdQrySb.append("5"+CLOSE_QUOTE);
				pdQrySb.append(ZERO+OPEN_QUOTE);
				pdQrySb.append(EMPTY+QUOTE);
				pdQrySb.append(")");
				String pdQuery=pdQrySb.toString();
				LOGGER.log(Level.INFO, "Going to execute query ::::"+pdQuery);
				rel.execute(pdQuery);
				// The threshold row is added only when defaults exist, and its name matches the
				// threshold name just written into the polled row. Trigger and reset severities
				// are fixed at -1 and 5.
				if(thres!=null){
					String thresQuery="INSERT INTO THRESHOLDOBJECTS (Name,kind,severity,triggerseverity,resetseverity,thresholdtype,category,thresholdvalue,rearmvalue,mmessage,clearmessage,sendclear,oidtype) VALUES ('" + thres.getProperty("THRESHOLDNAME")
					+ "','long','" + thres.getProperty("severity")
					+ "',-1,5,'" + thres.getProperty("thresholdType")
					+ "','" +thres.getProperty("category")
					+ "','"+thres.getProperty("thresholdValue")
					+ "','"+thres.getProperty("rearmValue")
					+ "','"+thres.getProperty("message")
					+ "','"+thres.getProperty("clrMessage")
					+ "','true',"+oidType+")";
					LOGGER.log(Level.INFO, "Going to execute query ::::"+thresQuery);
					rel.execute(thresQuery); 
				}	
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Initializes the resource bundle from
	 * <ancillary>/<folder>/html/EnglishToNative_<LANGUAGE>_<COUNTRY>.properties. The folder is en
	 * for countries us and in, and the lowercased country otherwise; for example LANGUAGE ja and
	 * COUNTRY JP read jp/html/EnglishToNative_ja_JP.properties. Errors are printed.
	 */
	private void loadancillaryFiles(){
		FileInputStream fis = null;
		try{
			NmsUtil.readServerParams();
			String country = NmsUtil.getParameter("COUNTRY").toLowerCase();
			String folderName = "en";
			if(country != null && !country.equals("us") && !country.equals("in")){
				folderName = country;
			}
			fis = new FileInputStream(FileConstants.ANCILLARY_DIR+folderName+File.separator+"html"+File.separator+
					"EnglishToNative_"+NmsUtil.getParameter("LANGUAGE")+
					"_"+NmsUtil.getParameter("COUNTRY")+".properties");
			NmsUtil.initializeResourceBundle(fis);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{fis.close();}catch(Exception e){}
		}
	}

	/**
	 * Has no build-specific cases: every buildNumber reaches the default branch and is logged at
	 * SEVERE.
	 */
	private void installPrePostProcessChanges() {
		NFAPatchChangesForPostProcessor.getInstance();
		switch (buildNumber) {
		default:{
			LOGGER.log(Level.SEVERE,"Invalid build number reached : "+buildNumber);		
		}
		}	
	}
	
	/**
	 * Runs after database migration. It installs tray icons for each module and syncs UIPages. It
	 * then runs one-time steps for builds older than 125109 (traffic report schedule and custom
	 * DNS row) and for builds older than 125115 (AS row in the backup table).
	 */
	private void installPostPostProcessChanges(boolean allowDBChanes) throws Exception{
		
		NFAPatchChangesForPostProcessor nfaPatchChanges =  NFAPatchChangesForPostProcessor.getInstance();
		
		LOGGER.log(Level.SEVERE,"Build number in installPostPostProcessChanges : "+buildNumber);

		nfaPatchChanges.installTrayIcon();
		OpUtilsPostProcessor.getInstance().installOpUtilsTrayIcon();
		NCMPatchPostProcess.getInstance().installTrayIcon();
		handleUIPagesChanges();
		if(buildNumber < 125109) {
			nfaPatchChanges.handleScheduleTrafficReport();
			nfaPatchChanges.addCustomDNSRow();
		}
		
		if(buildNumber < 125115) {
			nfaPatchChanges.addASRowInBackupTable();
		}
		
	}

	/**
	 * Finishing steps in order: remove old script files, back up the database configuration, start
	 * the tray icon, create the ppm-applied.txt marker, move jars and zips not listed for this
	 * build into the patch directory, flag the table population checker, and, off Windows, change
	 * permissions on bin/JREMigration.sh before the superclass post-install.
	 */
	@Override
	public void postInstall(Properties p, int returnVal) throws Exception {
		deleteFilesAndFolders();
		backupDBFiles();
		OpmPostInvocationUtil.getInstance().trayIcon("start");
		File ppmApplied = new File(PureUtils.rootDir + "ppm-applied.txt");
		ppmApplied.createNewFile();
		removeJarList();
		updateTablePopulationCheck();
		if(!isWindows) {
			OpmPostInvocationUtil.getInstance().changeFilePermission(PureUtils.rootDir + 
					File.separator + "bin", "JREMigration.sh");
		}
		super.postInstall(p, returnVal);
	}

	/**
	 * Finds the highest value of a column within one ID batch, bounded below by batchStartID and
	 * above by batchStartID + 10000000000 - 100000, and rounds it up to the next multiple of 300.
	 * Returns 0 when the batch is empty or its maximum is not positive, and -1 on any error.
	 */
	protected long getColumnMaxValue(String tableName, String columnName, long batchStartID) throws Exception{
		long maxValue = 0;
		try{
			Long maxBatchID = batchStartID + 10000000000L - 100000L;
			Table table = Table.getTable(tableName);
			SelectQuery sq = new SelectQueryImpl(table);
			Criteria crit = new Criteria(new Column(tableName,columnName), maxBatchID, 7);
			crit = crit.and(new Criteria(new Column(tableName,columnName), Long.valueOf(batchStartID), 5));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
			Connection c = null; 
			DataSet ds = null;
			try{
				RelationalAPI rel =  RelationalAPI.getInstance();
				c = rel.getConnection();
				ds = rel.executeQuery(sq, c);
				while(ds.next()){
					Object maxVal = ds.getValue(1);
					if(maxVal != null && Long.parseLong(maxVal.toString()) > 0L){
						// Rounding always moves past the value: 1234 gives (4 + 1) * 300 = 1500,
						// and an exact 1200 also gives 1500, not 1200.
						maxValue = ((Long.parseLong(maxVal.toString())/300L) + 1) * 300L;
					}
				}
			}finally{
				if(ds != null){
					ds.close();
				}
				if(c != null){
					c.close();
				}
			}
		}catch (Exception ex) {
			maxValue = -1L;
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor error while getting max for ::::"+tableName);
			ex.printStackTrace();
		}
		return maxValue;
	}

	/**
	 * Copies conf-files.xml from the server's conf tree under server.dir to the same relative path
	 * inside the backup directory; errors are printed.
	 */
	private void copyConfFileXML() {
        try {
            String serverDir = System.getProperty("server.dir");
            String srcPath = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
            String destPath = serverDir + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
            OpmPostInvocationUtil.getInstance().copyFile(srcPath, destPath, true);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

	/**
	 * Runs configuration-file changes on a clone of the installer properties, so the caller's copy
	 * is untouched. mode is forced to "false" only when the key exists, so an absent mode stays
	 * absent. Errors are printed, not thrown, so installPatch continues.
	 */
	private void doConfMigration(Properties props) {
		try {
			Properties prp = (Properties)props.clone();
			if (prp.getProperty("mode") != null) {
				prp.setProperty("mode","false");
			}
			LOGGER.log(Level.INFO,"ConfMigration Properties ::::"+props);
			new ConfFileChanges().updateChanges(this.buildNumber, prp);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Reads databasename from conf/database_params.conf, lowercased and trimmed, and runs the
	 * database migration for the previous build against that type. Unlike the configuration step,
	 * it wraps any failure in a RuntimeException, which aborts installPatch.
	 */
	private void doDataBaseMigration() {
		try {
			File rootDir = new File(PureUtils.rootDir);
			Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
			String dbType = (String)dbProps.get("databasename");
			new DatabaseMigration().updateChanges(this.buildNumber, dbType.toLowerCase().trim());
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		}
	}

	/**
	 * Records the failed run first with a FAILURE history row and audit entry. When database
	 * changes are allowed for a revert, it undoes the database work: migration revert, table
	 * deletion, FWA revert, then the superclass revert. Configuration reversal runs in every case
	 * and comes last.
	 */
	@Override
	public void revertPatch(Properties p) throws Exception {
		migrationProps.setProperty("Status", "FAILURE");
		storeCurrentPPMDetailsInDB(p);
		PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
		if(PostInvocationUtil.getInstance().allowDBChanges(0, buildNumber, new Properties())){
			((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(600000);
			LOGGER.log(Level.INFO,"The transaction timeout is increased to 600000 seconds for both transaction global and current");
			revertDataBaseMigration();
			OpmPostInvocationUtil.getInstance().deleteTables(); 
			FwaMigrationHandler.getInstance().revertChanges(p);
			super.revertPatch(p);
			revertPostPostProcessChanges();
		}
		revertConfMigration(p);
	}

	/**
	 * Only obtains the NFA changes instance; no revert step runs here.
	 */
	private void revertPostPostProcessChanges() throws Exception{
		NFAPatchChangesForPostProcessor.getInstance();
	}

	/**
	 * Mirrors doConfMigration, including the clone and the mode override, but calls revertChanges.
	 */
	private void revertConfMigration(Properties props) {
		try {
			Properties prp = (Properties)props.clone();
			if (prp.getProperty("mode") != null) {
				prp.setProperty("mode","false");
			}
			LOGGER.log(Level.INFO,"RevertConfMigration Properties ::::"+props);
			new ConfFileChanges().revertChanges(this.buildNumber, prp);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Same lookup as doDataBaseMigration, but failures are only printed, so the revert goes on to
	 * table deletion and the superclass revert.
	 */
	private void revertDataBaseMigration() {
		try {
			File rootDir = new File(PureUtils.rootDir);
			Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
			String dbType = (String)dbProps.get("databasename");
			new DatabaseMigration().revertChanges(this.buildNumber, dbType.toLowerCase().trim());
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Refuses to revert while the server runs: the message is logged, shown as a warning dialog
	 * when mode is "true", and the process exits with -1. Otherwise buildNumber is resolved the
	 * same way as in preInstall, and the superclass decides the return value. Any exception
	 * returns 1.
	 */
	@Override
	public int preRevert(Properties p) {
		try{
			mode = p.getProperty("mode", "false");
			String rootDir = PureUtils.rootDir;
			String serverRunMsg = "";
			if(PostInvocationUtil.getInstance().isServerRunning(rootDir)) {
				try {
					String localMsg = PostInvocationUtil.getInstance().getErrorMessage();
					serverRunMsg = "Kindly uninstall the patch after shutting down the " +localMsg;
					LOGGER.log(Level.INFO,serverRunMsg);  
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(mode != null && mode.equals("true")){
					JOptionPane.showMessageDialog(null,serverRunMsg,"Warning",JOptionPane.WARNING_MESSAGE);
				}
				System.exit(-1);
			}
			// Redirection comes after the running-server check and before the revert work, so
			// later printStackTrace output lands in the log at INFO.
			redirectOutErrLog();
			System.setProperty("JAVAHOME", "dummy");
			String context = p.getProperty("context", "BE");
			buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, p.getProperty("patchversion"));
			System.setProperty("skipOpmPreProcessor", "true");
			return super.preRevert(p);

		}catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.log(Level.INFO,"Error while reverting");
			return 1;
		}
	}

	/**
	 * Each standard stream gets its own LoggingOutputStream at INFO, wrapped in an autoflushing
	 * PrintStream.
	 */
	private void redirectOutErrLog(){
		LoggingOutputStream los = new LoggingOutputStream(LOGGER,Level.INFO);	
		System.setOut(new PrintStream(los, true));
		LoggingOutputStream los1 = new LoggingOutputStream(LOGGER,Level.INFO);	
		System.setErr(new PrintStream(los1, true));
	}

	/**
	 * Loads a properties file and returns null, not an empty Properties, when the file cannot be
	 * opened. The database steps then fail inside their own catch blocks.
	 */
	private Properties getConfigurationProps(String confFile) {
		Properties prop = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(confFile));
			prop = new Properties();
			prop.load(fis);
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO,"Failed to read the {0} file...{1}", new Object[] { confFile, e.getMessage() });
		}
		finally { 
			try { 
				if (fis != null ) {
					fis.close();
					fis = null;
				}
			} catch ( Exception e ) {
			}	
		}
		return prop;
	}

	/**
	 * Copies one file, replacing the destination; a missing source is logged and skipped.
	 * Files.copy needs the destination directory to exist, which is why backupDBFiles and
	 * compareFileList create parents first.
	 */
	private void copyFile(File sourcePath, File destPath) {
		try{
			LOGGER.log(Level.INFO,"Src File Path : "+sourcePath+" Destination File Path : "+destPath);
			if(sourcePath.exists()){
				LOGGER.log(Level.INFO,"Copying files from "+sourcePath+" to "+destPath);
				Files.copy(sourcePath.toPath(), destPath.toPath(),StandardCopyOption.REPLACE_EXISTING);
			}else{
				LOGGER.log(Level.INFO,sourcePath+" does not exists");
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Guesses the failing table from an exception message by trying six patterns in turn; flag
	 * stops the search at the first pattern that yields a name. It then maps the table to its
	 * module and tells the user which support mailbox to contact, in a dialog when mode is "true"
	 * and on the console otherwise.
	 */
	private void getExceptionModuleName(String message, Properties p){
			try{
			String tableName = null;
			String substring="";
			int flag = 0;
			
			// Bracketed names: in "... [Foo.Bar] ..." group 1 gives Foo, and when several
			// bracketed pairs appear, the last one found wins.
			if (Pattern.matches("^(.*\\[[a-zA-Z]*.[a-zA-Z]*\\].*)$", message)) {
				Pattern pattern = Pattern.compile(" \\[([a-zA-Z_0-9]+)\\.([a-zA-Z_0-9]+)\\] ");
				Matcher match = pattern.matcher(message);
				while(match.find()) {
				    tableName = match.group(1);
				    flag = 1;
				}
			}
			// For "Table with name Foo ..." the name is the text up to the next whitespace, here
			// Foo.
			if(flag == 0 && Pattern.matches("(.*)(Table with name )(.+?)(\\s)(.*)", message)){
				Pattern pattern = Pattern.compile("((Table with name )(.+?)(\\s))");
				Matcher match = pattern.matcher(message);
				while(match.find()) {
				    tableName = match.group(3);
				    flag = 1;
				}
			}
			// For "ERROR: cannot drop constraint pk_x on table foo because ...", group 7 gives
			// foo. That name may differ in case from the dictionary, so getTableNameFromDD
			// restores the dictionary spelling.
			if (flag == 0 && Pattern.matches("(ERROR: )(cannot drop constraint |constraint \")(.+?)((.|\\n)*)", message)){
				Pattern pattern = Pattern.compile("(ERROR: )(cannot drop constraint |constraint \")(.+?)(_)(.*)(on table |\" of relation \")(.+?)( because|\" does)((.|\\n)*)");
				Matcher match = pattern.matcher(message);
				if(match.find()){
					tableName = match.group(7);
					tableName = getTableNameFromDD(tableName);
					flag=1;
				}
			}
			// XML-style messages: a closing tag </Foo> gives Foo. Failing that, the next check
			// takes the first opening tag name up to whitespace, and the last one reads the
			// Element type "Foo" wording.
			if(flag == 0 && Pattern.matches("(.*)(</)(.+?)(>)(.*)", message)){
				Pattern pat = Pattern.compile("(</)(.+?)(>)");
				Matcher mat = pat.matcher(message);
				if(mat.find()){
					tableName = mat.group(2);
					flag = 1;
				}
			}
			if(flag == 0 && Pattern.matches("(.*)(<)(.*)(\\s)(.*\\R)*", message)){
				Pattern pat = Pattern.compile("(<)(.+?)(\\s)");
				Matcher mat = pat.matcher(message);
				if(mat.find()){
					tableName = mat.group(2);
					flag = 1;
				}
			}
			if(flag == 0 && Pattern.matches("(.*)(Element type \")(.+?)(\")(.*)", message)){
				Pattern pat = Pattern.compile("(Element type \")(.+?)(\")(.*)");
				Matcher mat = pat.matcher(message);
				if(mat.find()){
					tableName = mat.group(2);
					flag = 1;
				}
			}
			
			// Support mailbox per module name. A module outside these five, or a null module,
			// falls back to the generic "support." ending.
			HashMap<String, String> supportMail = new HashMap<String, String>();
			supportMail.put("FirewallAnalyzer", "firewall-desk@helpdesk.example");
			supportMail.put("ncm", "config-desk@helpdesk.example");
			supportMail.put("netflow", "traffic-desk@helpdesk.example");
			supportMail.put("OpManager", "monitor-desk@helpdesk.example");
			supportMail.put("Oputils", "ipam-desk@helpdesk.example");
			String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
			String supportMailID = supportMail.get(moduleName);
			String errorMessage = "An error has occurred while applying PPM. Kindly contact ";
			if (moduleName != null && supportMailID != null) {
				errorMessage = errorMessage + supportMailID;
				LOGGER.log(Level.INFO,
						"OpmPatchPostProcessor.getExceptionModuleName() - Exception occured in Module :::: "
								+ moduleName);
				LOGGER.log(Level.INFO,
						"OpmPatchPostProcessor.getExceptionModuleName() - Table with error ::: " + tableName);
			} else {
				errorMessage = errorMessage + "support.";
			}
			LOGGER.log(Level.INFO,
					"OpmPatchPostProcessor.getExceptionModuleName() - Exception :::: " + message);
			// This local mode, read from p, shadows the static field.
			String mode = p.getProperty("mode");
			if (mode != null && mode.equals("true")) 
				JOptionPane.showMessageDialog(null, errorMessage, "Alert", JOptionPane.WARNING_MESSAGE);
			else {
				ConsoleOut.println(errorMessage);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Syncs the UIPages rows with the UIPages.xml file under server.home. The XML is converted to
	 * a DataObject, the stored rows matched by a PAGE_ID criterion on 0 are fetched, and their
	 * diff is passed to update. Exceptions propagate to installPatch.
	 */
	private void handleUIPagesChanges() throws Exception{
		String uiPagesFilePath = System.getProperty("server.home") + File.separator+"conf"+File.separator+
				"OpManager"+File.separator+"do"+File.separator+"UIPages.xml";
		File uiPagesFile = new File(uiPagesFilePath);
		new Xml2DoConverter();
		DataObject newDataObj = Xml2DoConverter.transform(uiPagesFile.getAbsolutePath());
		DataObject oldDataObject = DataAccess.get("UIPages",new Criteria(new Column("UIPages", "PAGE_ID"), Integer.valueOf(0), 4));
		DataObject dObjToUpdate = oldDataObject.diff(newDataObj);
		DataAccess.update(dObjToUpdate);
	}

	/**
	 * Builds <home>/Patch/<patchversion>/<context>/. A missing property appears in the path as the
	 * text null.
	 */
	private void setPatchDir(Properties prop) {
		patchDir = prop.getProperty("home")+File.separator+"Patch"+File.separator+prop.getProperty("patchversion")+File.separator+prop.getProperty("context")+File.separator;
	}

	/**
	 * Looks up a table name case-insensitively in each module's conf/<module>/data-dictionary.xml,
	 * in the listed order, and returns the dictionary's spelling from the first match; for example
	 * foo against a definition Foo returns Foo. With no match, or on error, the input is returned
	 * unchanged.
	 */
	private String getTableNameFromDD(String tableName) {
		String[] modules={"OpManager","FirewallAnalyzer","ncm","netflow","Oputils"};
		boolean isTableIdentified = false;
		try {
			for(String module: modules){
				DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(PureUtils.rootDir+ "conf"+ File.separator +module+File.separator+"data-dictionary.xml").toURL());
				if(dd!=null){
					List<TableDefinition> tableDefinitions = dd.getTableDefinitions();
					for (TableDefinition tableDefinition : tableDefinitions) {
						if(tableDefinition!=null){
							String tdTableName = tableDefinition.getTableName();
							if (tdTableName.equalsIgnoreCase(tableName)) {
								tableName=tdTableName;
								isTableIdentified=true;
								break;
							}
						}
					}
				}else{
					LOGGER.log(Level.INFO,"OpmPatchPostProcessor.getExceptionModuleName() ::: DataDictionary for "+module+"is null.......");
				}
				if(isTableIdentified)
					return tableName;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tableName;
	}

	/**
	 * Removes three old jQuery script files from apiclient/fluidicv2/javascript/jquery.
	 */
	private void deleteFilesAndFolders() {
		PostInvocationUtil.getInstance().removeUnwantedFilesAndFolder(
				new File(PureUtils.rootDir+File.separator+"apiclient"+File.separator+"fluidicv2"+File.separator+"javascript"+File.separator+
						"jquery"+File.separator+"jquery-2.1.1.min.js"));
		PostInvocationUtil.getInstance().removeUnwantedFilesAndFolder(
				new File(PureUtils.rootDir+File.separator+"apiclient"+File.separator+"fluidicv2"+File.separator+"javascript"+File.separator+
						"jquery"+File.separator+"jquery-migrate-1.2.1.min.js"));
		PostInvocationUtil.getInstance().removeUnwantedFilesAndFolder(
				new File(PureUtils.rootDir+File.separator+"apiclient"+File.separator+"fluidicv2"+File.separator+"javascript"+File.separator+
						"jquery"+File.separator+"jquery-1.9.0.min.js"));
	}

	/**
	 * Keeps copies of customer-config.xml and database_params.conf in the backup directory under
	 * conf. Copying is skipped only when both copies exist; if either is missing, both are copied
	 * again, overwriting the one already present.
	 */
	@Deprecated
	private void backupDBFiles() {
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Entered into backupDBFiles");
		try{
			String bkpPath = PureUtils.rootDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+
					"POSTGRESQL"+File.separator+"backup";
			File custConfSrc = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"customer-config.xml");
			File custConfDes = new File(bkpPath+File.separator+"customer-config.xml");
			File dbParamsSrc = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"database_params.conf");
			File dbParamsDes = new File(bkpPath+File.separator+"database_params.conf");
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: backup file exist customer-config.xml :: {0} | database_params.conf :: {1}",
					new Object[] { custConfDes.exists(), dbParamsDes.exists() });
			if(custConfDes.exists() && dbParamsDes.exists()){
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Backup already exist");
			}else{
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Going to backup files");
				File bkpDir = new File(bkpPath);
				if(!bkpDir.exists()){
					LOGGER.log(Level.INFO,
							"OpmPatchPostProcessor.backupDBFiles() :: Going to create backup directory, Path :: {0} | creation status :: {1}",
							new Object[] { bkpDir.getAbsolutePath(),  bkpDir.mkdirs() });
				}
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Going to backup :: {0} to :: {1}",
						new Object[] { custConfSrc.getAbsolutePath(), custConfDes.getAbsolutePath() });
				copyFile(custConfSrc, custConfDes);
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Going to backup :: {0} to :: {1}",
						new Object[] { dbParamsSrc.getAbsolutePath(), dbParamsDes.getAbsolutePath() });
				copyFile(dbParamsSrc, dbParamsDes);
			}
		}catch (Exception e) {
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.backupDBFiles() :: Exception occured while trying to backup db related files ",e);
		}
	}

	/**
	 * Ensures TablePopulationChecker.properties exists, then sets schedulePopulationChecker and
	 * deletePreviousDBEntries to true while keeping the file's other keys. If the file cannot be
	 * created, the method returns without writing.
	 */
	private void updateTablePopulationCheck()
    {
        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "TablePopulationChecker.properties");
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
                LOGGER.log(Level.INFO, "TablePopulationChecker.properties created.");
            }
            catch (IOException e)
            {
                LOGGER.log(Level.INFO, "Failed to create TablePopulationChecker.properties.", e);
                return;
            }
        }
        Properties tablePopulationChecker = new Properties();
        try
        {
            // Read before opening the writer, which truncates the file
            try (FileReader fileReader = new FileReader(file))
            {
                tablePopulationChecker.load(fileReader);
            }
            tablePopulationChecker.setProperty("schedulePopulationChecker", "true");
            tablePopulationChecker.setProperty("deletePreviousDBEntries", "true");
            try (FileWriter fileWriter = new FileWriter(file))
            {
                tablePopulationChecker.store(fileWriter, null);
            }
            LOGGER.log(Level.INFO, "TablePopulationChecker.properties updated.");
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Failed to update TablePopulationChecker.properties", ex);
        }
    }
	
	/**
	 * Adds an isFreshStart row with ISPREPOPULATED "false" to DBPrepopulatedDetails only when none
	 * exists; an existing row is left alone whatever its value.
	 */
	private void checkDBPrepopulatelist(){
		try {
			String moduleName = "isFreshStart";
			SelectQuery selectQuery = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
			selectQuery.addSelectColumn(new Column("DBPrepopulatedDetails", "*"));
			Criteria criteria = new Criteria(new Column("DBPrepopulatedDetails",  "MODULE_NAME"), moduleName, 0);
			selectQuery.setCriteria(criteria);
			DataObject dObject = DataAccess.get(selectQuery);
			if(dObject.isEmpty()){
				DataObject dataObj = DataAccess.constructDataObject();
				Row row = new Row("DBPrepopulatedDetails");
				row.set("MODULE_NAME", moduleName);
				row.set("ISPREPOPULATED","false");
				dataObj.addRow(row);
				DataAccess.add(dataObj);
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.checkDBPrepopulatelist() ::: isFreshStart entry addded in DBPrepopulatedDetails...");
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * For each of .jar and .zip, compares the files on disk under classes, lib and WEB-INF with
	 * the build's list and moves files not in the list out of the install. A missing list file
	 * skips that extension, and an empty set on either side skips the comparison, so nothing is
	 * moved then.
	 */
	private void removeJarList() {
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeJarList() :: Entered into removeJarList");
		String[] jarDirName = {PureUtils.rootDir+File.separator+"classes", PureUtils.rootDir+File.separator+"lib", PureUtils.rootDir+File.separator+"WEB-INF"}; 
		String[] extensions = {".jar",".zip"};
		for(String extension :extensions){
			// substring(1) drops the dot, so .jar reads conf/jarfiles.txt and .zip reads
			// conf/zipfiles.txt.
			String fileName= PureUtils.rootDir+File.separator+"conf"+File.separator+extension.substring(1)+"files.txt";
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeJarList() :: Going to check for file {0}",fileName);
			if(new File(fileName).exists()){
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeJarList() :: File {0} exist",fileName);
				HashSet<String> fileListFromFolder = fileFromFolder(jarDirName,extension);
				HashSet<String> fileListFromBuild = fileToSet(fileName);
				if(!fileListFromFolder.isEmpty() && !fileListFromBuild.isEmpty()){
					compareFileList(fileListFromFolder, fileListFromBuild);
				}
			}else{
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.removeJarList() :: File {0} doesn't exist",fileName);
			}
		}
	}

	/**
	 * Collects matching files from each root and its direct subdirectories only, not deeper
	 * levels. Paths are kept relative to the install root so they can be compared with the build
	 * list.
	 */
	private HashSet<String> fileFromFolder(String[] folderDirName, String extension) {
		HashSet<String> fileList = new HashSet<String>();
		try{
			for(int i = 0;i<folderDirName.length; i++){
				String folderName = folderDirName[i];
				File folder = new File(folderName);
				File[] subDirectories = folder.listFiles(File::isDirectory);
				for(File dir: subDirectories){
					if(!dir.getAbsolutePath().contains("fix")){ //Subfolders whose path contains "fix" are skipped
						listFiles(dir,fileList,extension);
					}
				}
				listFiles(folder,fileList,extension);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}

	/**
	 * Reads the build list, one entry per line. On Windows every forward slash becomes a
	 * backslash, so lib/a.jar becomes lib\a.jar and can match the paths from listFiles. A read
	 * error returns whatever was collected so far.
	 */
	private HashSet<String> fileToSet(String fileName)
	{
		HashSet<String> fileList = new HashSet<String>();
		String line = null;
		try{
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			while ((line = br.readLine()) != null) {
				if(isWindows){
					line = line.replaceAll("/", "\\\\");
				}
				fileList.add(line);
			}                  
		}catch (Exception e) {
			e.printStackTrace();
		}
		return fileList;
	}

    /**
     * Adds the files in one directory whose lowercased name ends with the extension, so Foo.JAR
     * matches .jar. Each path is cut to the part after the install root prefix.
     */
    public void listFiles(File folder, HashSet<String> fileList, String extension){
		File[] files = folder.listFiles(new FilenameFilter() {					
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(extension);
			}
		});
		for(File file:files){
			fileList.add(file.getAbsolutePath().substring(PureUtils.rootDir.length()));
		}
	}

	/**
	 * For every on-disk file missing from the build list, creates its parent directory under
	 * patchDir, copies the file there, then removes it from the install through
	 * removeUnwantedFilesAndFolder. A failure for one file is logged and the remaining files are
	 * still handled.
	 */
	private void compareFileList(HashSet<String> hashSetBase, HashSet<String>hashSetComparator) {
		String[] dirs={"classes","lib","WEB-INF"+File.separator+"lib"};
		try{
			for(String dir : dirs) {
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		for(String file:hashSetBase){
			if(!hashSetComparator.contains(file)){
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.compareFileList() ::: Trying to Move "+file);
				try {
					File srcParentFile = new File(patchDir+file).getParentFile();
					if(!srcParentFile.exists()) {
						LOGGER.log(Level.INFO,"OpmPatchPostProcessor.compareFileList() - Trying to create directory inside patch "+srcParentFile.getAbsolutePath()+" "+srcParentFile.mkdirs());
					}
					File sourceFile = new File(PureUtils.rootDir+File.separator+file);
					copyFile(sourceFile, new File(patchDir+file));
					PostInvocationUtil.getInstance().removeUnwantedFilesAndFolder(sourceFile);
				} catch (Exception ex) {
					LOGGER.log(Level.INFO,"OpmPatchPostProcessor.compareFileList() - Exception while moving "+file+". Exception Message :"+ex.getMessage()); 
				}
			}
		}
	}

	/**
	 * Sets MAX_SIZE to -1 in the ColumnDetails metadata row for RelationalCriteria.VALUE, and the
	 * MAX_SIZE != -1 condition makes a repeated run change nothing. It is called only for builds
	 * older than 125117, and errors are logged, not thrown.
	 */
	@Deprecated
	private void revertRelCriColSize() {
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor.revertRelCriColSize() :: Going to make changes for reverting size of the column VALUE for the table RelationalCriteria");
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			String query = "Update ColumnDetails set MAX_SIZE = -1 where COLUMN_NAME = 'VALUE' and TABLE_ID = (select TABLE_ID from TableDetails where TABLE_NAME = 'RelationalCriteria') and MAX_SIZE != -1";
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.revertRelCriColSize() :: Going to execute the query : {0}",query);
			stmt = conn.prepareStatement(query);
			stmt.execute();
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor.revertRelCriColSize() :: Exception occured while trying to revert size of the column VALUE for the table RelationalCriteria ",e);
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.revertRelCriColSize() :: Exception occured while trying to close the statement ",e);
			}
			try {
				if(conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"OpmPatchPostProcessor.revertRelCriColSize() :: Exception occured while trying to close the connection ",e);
			}
		}
	}
}
