/*
 * Runs post-patch steps for the flow-analysis edition, reached through one lazily created shared
 * instance. For scheduled traffic reports, it reads each traffic report joined to its schedule and
 * the first Schedule_Properties row, builds one ScheduleReportOptions row per schedule, and saves
 * them in one update. Other steps add default rows to System_Properties and CollectorBackUpConfig,
 * install a Windows tray icon via a batch script, and run a cleanup script for builds below a
 * threshold. Generic JDBC helpers run raw select and update SQL. handleScheduleTrafficReport,
 * addASRowInBackupTable and installTrayIcon print exceptions and continue, while addCustomDNSRow,
 * handleFileChanges and the two SQL helpers let them propagate.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAPatchChangesForPostProcessor {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static NFAPatchChangesForPostProcessor nfaPatchChangesForPostProcessor = null;

    private static final Logger LOGGER = Logger.getLogger(NFAPatchChangesForPostProcessor.class.getName());

    /**
     * -1 means the mode is not yet known; getWorkingMode returns this field directly whenever it
     * holds anything else.
     */
    private int workingMode = -1;

    /**
     * The unlocked check skips synchronization once the instance exists; the second check inside
     * the class lock stops two threads that race on the first call from each creating an instance.
     */
    public static NFAPatchChangesForPostProcessor getInstance() {
        if(nfaPatchChangesForPostProcessor != null) {
            return nfaPatchChangesForPostProcessor;
        }
        synchronized(NFAPatchChangesForPostProcessor.class) {
            if(nfaPatchChangesForPostProcessor == null) {
                nfaPatchChangesForPostProcessor = new NFAPatchChangesForPostProcessor();
            }
        }
        return nfaPatchChangesForPostProcessor;
    }

    public boolean isNetFlow() {
        // A missing proType property gives false, because equals is called on the constant strings
        // and so tolerates null.
        String edition = System.getProperty("proType");
        if ("NETFLOW".equals(edition) || "NFADE".equals(edition)) {
            return true;
        }
        return false;
    }

    public void handleScheduleTrafficReport() {
        try {
            // Both queries run before the update, and any failure in them or in the update is
            // printed here rather than passed to the caller.
            addTrafficReportInReportOptions(getTrafficReportDetails(), getScheduleProperties());
        } catch (Exception excep) {
            excep.printStackTrace();
        }
    }

    /**
     * Method to get traffic report details joined with the ScheduleDetails table
     *
     * @return Map of schedule id to graph option
     * @throws DataAccessException
     */
    private Map<Long, String> getTrafficReportDetails() throws DataAccessException {

        // Inner join of ReportDetails.SCHEDULE_ID to ScheduleDetails.ID, keeping only rows whose
        // REP_TYPE is "traf".
        SelectQuery sq = new SelectQueryImpl(new Table("ReportDetails"));
        sq.addSelectColumn(new Column("ReportDetails", "*"));
        sq.addSelectColumn(new Column("ScheduleDetails", "*"));
        sq.addJoin(new Join("ReportDetails", "ScheduleDetails", new String[]{"SCHEDULE_ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ReportDetails", "REP_TYPE"), "traf", QueryConstants.EQUAL, false));

        // Keyed by schedule id, so if two traffic reports share a schedule, the later row's
        // GRAPH_OPTION replaces the earlier one.
        HashMap<Long, String> map = new HashMap<Long, String>();
        DataObject dObj = DataAccess.get(sq);
        Iterator iter = dObj.getRows("ReportDetails");
        Row row = null;

        while (iter.hasNext()) {
            row = (Row) iter.next();
            map.put((Long) row.get("SCHEDULE_ID"), (String) row.get("GRAPH_OPTION"));
        }
        return map;
    }

    /**
     * Method to get the schedule properties details from the Schedule_Properties table
     *
     * @return Row
     * @throws DataAccessException
     */
    private Row getScheduleProperties() throws DataAccessException {

        String scheduleProperties = "Schedule_Properties";
        // Only the first row is used as the shared source of defaults; an empty table yields null,
        // which makes the caller skip the update.
        SelectQuery ss = new SelectQueryImpl(new Table(scheduleProperties));

        ss.addSelectColumn(new Column(scheduleProperties, "*"));

        DataObject qDataObj = DataAccess.get(ss);
        Iterator iter = qDataObj.getRows(scheduleProperties);

        if (iter.hasNext()) {
            return (Row) iter.next();
        }
        return null;
    }

    /**
     * Method to update default properties for schedule traffic reports
     *
     * @param trafficReportDetails  Map
     * @param scheduleProperties    Row
     * @throws DataAccessException
     */
    private void addTrafficReportInReportOptions(Map<Long, String> trafficReportDetails, Row scheduleProperties) throws DataAccessException {

        // With no traffic reports or no properties row, nothing is written and only a log line
        // records why.
        if (trafficReportDetails == null || trafficReportDetails.isEmpty()) {
            LOGGER.info("Schedule -  trafficReportDetails is empty");
            return;
        }
        if (scheduleProperties == null) {
            LOGGER.info("Schedule -  scheduleProperties is empty");
            return;
        }
        LOGGER.info("Schedule -  trafficReportDetails:" + trafficReportDetails);
        LOGGER.info("Schedule -  scheduleProperties:" + scheduleProperties);

        DataObject dObj = DataAccess.constructDataObject();
        long scheduleId;
        String trafRepGraphOption;
        int graphType;
        for (Map.Entry<Long, String> entry : trafficReportDetails.entrySet()) {
            scheduleId = entry.getKey();
            trafRepGraphOption = entry.getValue();
            // Case-insensitive mapping to a numeric graph type: "Packets" gives 3, "volume" gives
            // 2, "SPEED" gives 1, and null or any other text stays 0.
            graphType = 0;
            if ("packets".equalsIgnoreCase(trafRepGraphOption)) {
                graphType = 3;
            } else if ("volume".equalsIgnoreCase(trafRepGraphOption)) {
                graphType = 2;
            } else if ("speed".equalsIgnoreCase(trafRepGraphOption)) {
                graphType = 1;
            }
            dObj.addRow(getReportOptionsRow(scheduleId, graphType, scheduleProperties));
        }
        // A single update call saves every built row together; it is reached only with at least
        // one entry in the map.
        if (!dObj.isEmpty()) {
            LOGGER.info("Schedule -  Updating ScheduleReportOptions:" + dObj);
            DataAccess.update(dObj);
        }
    }


    /**
     * Method to build a ScheduleReportOptions row from the schedule properties
     *
     * @param schId  id of the corresponding schedule
     * @return Row
     * @throws DataAccessException
     */
    private Row getReportOptionsRow(Long schId, int graphType, Row scheduleProperties) throws DataAccessException {
        // Every schedule gets the same IP_DNS, ZIP_PDF and QOS_OPTION values from the properties
        // row. PDF_COUNT is filled from that row's ENTRY column, and SPEED_UTILIZATION holds the
        // graph type code.
        Row repRow = new Row("ScheduleReportOptions");
        repRow.set("SCHEDULE_ID", schId);
        repRow.set("IP_DNS", scheduleProperties.get("IP_DNS"));
        repRow.set("SPEED_UTILIZATION", graphType);
        repRow.set("ZIP_PDF", scheduleProperties.get("ZIP_PDF"));
        repRow.set("PDF_COUNT", scheduleProperties.get("ENTRY"));
        repRow.set("QOS_OPTION", scheduleProperties.get("QOS_OPTION"));
        return repRow;
    }

    /**
     * <b>Method adds CUST_DNS_CHECK parameter in the system_properties table.</b>
     * <p>It sets the param value as 0 and adds in system_properties table.
     */
    public void addCustomDNSRow() throws DataAccessException {
        final String systemProperties = "System_Properties";
        Row sysPropCustDNS = new Row(systemProperties);
        sysPropCustDNS.set("CATEGORY", "Application");
        sysPropCustDNS.set("PARAMETER", "CUST_DNS_CHECK");
        sysPropCustDNS.set("PARAMVALUE", "0");
        // A DataAccessException from the update goes to the caller instead of being caught.
        DataObject sysDataObj = DataAccess.constructDataObject();
        sysDataObj.addRow(sysPropCustDNS);
        DataAccess.update(sysDataObj);
    }

    public void addASRowInBackupTable() {
        // Applies only on a collector server; the row registers NetFlow_AS_Map in the backup
        // config with SENT_ID 0.
        if(NFAEEUtil.getInstance().isCollectorServer()){
            try{
                DataObject dObj = DataAccess.constructDataObject();
                Row repRow = new Row("CollectorBackUpConfig");
                repRow.set("TABLE_NAME", "NetFlow_AS_Map");
                repRow.set("SENT_ID", 0);
                dObj.addRow(repRow);
                DataAccess.update(dObj);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    //Reads the WORKING_MODE value from conf/netflow/nfa.properties
    private int getWorkingMode() {    	
    	// Any value other than -1 already in the field is returned without touching the file.
    	if (workingMode != -1) {
    		return workingMode;
    	}
    	LOGGER.info("Getting working mode..!!");
    	int wkMode=-1;
		// Reads WORKING_MODE from conf/netflow/nfa.properties under the product root. A missing
		// file, a missing key (Integer.parseInt(null) throws) or a non-numeric value all leave the
		// result at -1.
		String opmPath = PureUtils.rootDir+ File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties";
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(opmPath);
			Properties p = new Properties();
			p.load(fis);
			wkMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if (fis != null) {
					fis.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		LOGGER.info("WorkMode = "+wkMode);
		return wkMode;
	}

    private boolean isMssql() {
        try {
            // True only when the database name in the DB params file equals "mssql" ignoring case;
            // a null name or an IOException gives false.
            DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            if (dbParser.getDatabaseName() != null && dbParser.getDatabaseName().equalsIgnoreCase("mssql")) {
                return true;
            }
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }

    /**
     * saves a properties table to the given file
     *
     * @param p   A properties table.
     * @param file the file to store the properties table in
     */
    private void saveProperties(Properties p, File file) throws IOException {
        // Errors from opening or storing propagate to the caller; an error while closing is only
        // printed.
        FileOutputStream fr = null;
        try {
            fr = new FileOutputStream(file);
            p.store(fr, "Properties");
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loads properties
     *
     * @param p   the table to store the properties read from the file
     * @param file the file to read the properties from
     */
    private void loadProperties(Properties p, File file) throws IOException {
        // Same error handling as saveProperties: load and open errors propagate, close errors are
        // printed.
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            p.load(fi);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * installTrayIcon to install the tray icon and to update the default config and start the required process.
     */
    public void installTrayIcon() {
        FileOutputStream defaultRebrandOutput = null;
        try {
            String osName = System.getProperty("os.name");
            // The absence of a trayIconStatus row is the marker that the icon has not been
            // installed; the row is added only after a successful install, so later runs skip this
            // block.
            DataObject obj = DataAccess.get("SYSTEM_PROPERTIES", new Criteria(new Column("SYSTEM_PROPERTIES", "PARAMETER"), "trayIconStatus", QueryConstants.EQUAL));
            if (osName.startsWith("Win") && obj.isEmpty()) {
                LOGGER.info("NetFlowTrayIcon.exe is not present in system_properties");
                String productHome = PureUtils.rootDir + File.separator;
                if (isNetFlow()) {
                    // Steps run in a fixed order: rewrite trayDisplayName in the brand properties,
                    // run the script with -r 1, delete the old tray executable, then run the
                    // script with -shortcut and the type value.
                    File defaultRebrandFile = new File(productHome + "conf" + File.separator + "OpManager" + File.separator + "DefaultBrandProps.properties");
                    Properties defaultBrandProps = new Properties();
                    defaultBrandProps.load(new FileInputStream(defaultRebrandFile));
                    int trayIconType = 6;
                    defaultBrandProps.setProperty("trayDisplayName", "CalvoDex NetFlow Analyzer");
                    defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
                    defaultBrandProps.store(defaultRebrandOutput, null);
                    runCommand("\"" + productHome + "bin" + File.separator + "trayIcon.bat\" -r 1", productHome + "bin");
                    deleteFile(productHome + "bin" + File.separator + "OpManagerTrayIcon.exe");
                    boolean result = runCommand("\"" + productHome + "bin" + File.separator + "trayIcon.bat\" -shortcut " + trayIconType, productHome + "bin");
                    // runCommand returns true whenever the process could be started and waited
                    // for, even if it was killed on timeout, so a true result does not prove the
                    // script succeeded.
                    if (result) {
                        Row row = new Row("SYSTEM_PROPERTIES");
                        row.set("CATEGORY", "Application");
                        row.set("PARAMETER", "trayIconStatus");
                        row.set("PARAMVALUE", "true");
                        DataObject dobj = DataAccess.constructDataObject();
                        dobj.addRow(row);
                        DataAccess.add(dobj);
                    } else {
                    	LOGGER.info("Error installing tray icon");
                        System.err.println("Error installing tray icon");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (defaultRebrandOutput != null) {
                    defaultRebrandOutput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

     /**
     * Runs the command in the given directory, destroying it after a 90 second timeout.
     * @param command - The command to be run
     * @param workingDir - The directory to run the command in
     * @return false if the process could not be run.
     */
     private boolean runCommand(String command, String workingDir) {
        try {
            System.out.println("Running command " + command);
            LOGGER.info("command :" + command);
            // A null environment makes the child inherit this process's environment; the child's
            // error stream is closed straight away.
            Process p = Runtime.getRuntime().exec(command, null, new File(workingDir));
            p.getErrorStream().close();
            long now = System.currentTimeMillis();
            long timeoutInMillis = 90000L;
            long finish = now + timeoutInMillis;
            // Polls every 10 ms. Once 90000 ms have passed, destroy is called on every pass until
            // the process ends, so the method returns only after the process has ended.
            while (isAlive(p)) {
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    p.destroy();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

     /**
      * Process.exitValue throws IllegalThreadStateException while the process is still running,
      * which is used here as the liveness test.
      */
     private boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

     /**
     * Used to delete a file
     * @param file - The path to the file to be deleted.
     */
    private void deleteFile(String file) {
        try {
            // File.delete signals an ordinary failure through its boolean result; the catch only
            // sees thrown exceptions such as SecurityException.
            new File(file).delete();
            LOGGER.info("Deleted OpManagerTrayIcon.exe");
        } catch (Exception e) {
            System.err.println("Unable to delete file : " + file);
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when there are no rows or the
     * query fails. The result set, statement and connection are closed in that order.
     */
    private Integer getID(String qry) {
        LOGGER.info("getMaxID======");
        Integer id = 0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(qry);
            if (rs.next()) {
                id = rs.getInt(1); //No I18N
            }
        } catch (Exception e) {
            LOGGER.info("getID======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return id;
    }
    
    public void handleFileChanges(int buildNumber, boolean isWindows) throws Exception{
    	// Cleanup runs only for builds below 125122: 125100 runs removeUnwantedFiles.bat on
    	// Windows or removeUnwanted.sh elsewhere, both from the bin folder, while 125122 or later
    	// does nothing.
    	if(buildNumber < 125122){
    		File nfaFile = new File(PureUtils.rootDir, "bin"+File.separator+(isWindows ? "removeUnwantedFiles.bat" : "removeUnwanted.sh"));
			PostInvocationUtil.getInstance().removeUnwantedFilesAndFolder(nfaFile);    		
    	}
    }
    
    public List<String[]> getListArrResult(String query) throws Exception{
		List<String[]> list = new ArrayList<String[]>();
		ResultSet rs = null;
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			LOGGER.log(Level.INFO,"Selecting : " + query);
			rs = stmt.executeQuery(query);
			// Each row becomes a String array sized to the column count, filled by getString, so
			// SQL NULLs stay null. Rows keep the order of the result set.
			int columnCount =rs.getMetaData().getColumnCount();
			while(rs.next()){
				String[] arr = new String[columnCount];
				for(int i=1; i<=columnCount; i++){
					arr[i-1] = rs.getString(i);
				}
				list.add(arr);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			try{
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		return list;
	}
    
    public void executeUpdate(List<String> qryList) throws Exception{
		// A null or empty list returns without opening a connection.
		if(qryList == null || qryList.isEmpty()){
			return;
		}
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// Statements run in list order on one Statement object. The first failure stops the
			// remaining ones and is rethrown after printing.
			for(String qry : qryList){
				LOGGER.log(Level.INFO,"Executing : "+qry);
				stmt.executeUpdate(qry);
			}			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			try{
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
}
