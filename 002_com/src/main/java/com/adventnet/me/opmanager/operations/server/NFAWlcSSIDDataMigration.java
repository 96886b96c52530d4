/*
 * Migrates wireless-controller conversation data into per-SSID aggregation tables and keeps the
 * related metadata and progress rows up to date. getWlcDataspace finds the dataspaces that have
 * WLC routers, and getConvTables lists their conversation tables from WlcMetaTable. The
 * WlcSSIDDataDump runnable, started by startSSIDDump, walks those tables. For each one it
 * registers new SSIDs through uniqueSSIDs, creates the SSID table from a templated DDL string,
 * records it in WlcMetaTable and fills it with dumpToSSIDAggTables. The static ssidHash/unqID pair
 * (PPM path) or NetFlowUtil.ssidHash (other path) is the SSID-to-id cache shared by these steps.
 * Dump progress lives in the SYSTEM_PROPERTIES row WLC_SSID_DUMP, which holds '0' when inserted,
 * then the last finished table, then "1".
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Reached through getInstance. Every database access opens its own connection from RelationalAPI
 * and closes it before returning.
 */
public class NFAWlcSSIDDataMigration {
	
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static NFAWlcSSIDDataMigration nfaWlcSSIDDataMigration=null;
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(NFAPatchChangesForPostProcessor.class.getName());

	/**
	 * The first check skips locking once the instance exists. The second check, inside the class
	 * lock, makes sure that two threads arriving together before creation still end up with a
	 * single instance.
	 */
	public static NFAWlcSSIDDataMigration getInstance() {
        if(nfaWlcSSIDDataMigration!=null) {
            return nfaWlcSSIDDataMigration;
        }
        synchronized (NFAWlcSSIDDataMigration.class) {
            if(nfaWlcSSIDDataMigration==null) {
            	nfaWlcSSIDDataMigration= new NFAWlcSSIDDataMigration();
            }
        }
        return nfaWlcSSIDDataMigration;
    }
	/**
	 * This method is used for getting the wlc Dataspace from Router table.
	 * @return ArrayList 
	 */
    public ArrayList getWlcDataspace() {
        // Returns each dataspace that has at least one router with WLC_STATUS=1, once each because
        // of the GROUP BY. It returns an empty list when there are none and null when the query
        // fails.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ArrayList dataSpace = new ArrayList();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select DATASPACE from NetFlow_Router where WLC_STATUS=1 group by DATASPACE");
            while (rs.next()) {
            	dataSpace.add(rs.getString(1));
            }
            LOGGER.info("getWlcDataspace======" + dataSpace);
            return dataSpace;
        } catch (Exception e) {
            LOGGER.info("getWlcDataspace======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * This method is used for getting the conversation tables from meta table
     * @param isCurrent- flag for checking current or old.Passed as true when current
     * @param dataSpace-wlc dataspace list
     * @return HashMap
     */
    public HashMap getConvTables(boolean isCurrent,ArrayList dataSpace) {
    	// Returns a lookup-table-name to template-name map of WlcConversation tables in the given
    	// dataspaces, or null on any error. An empty or null dataSpace list fails at get(0) inside
    	// the try, so it also yields null.
    	LOGGER.info("getConvTables======");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // A LinkedHashMap keeps the row order of the query, so for old tables the START_INDEX
            // descending order reaches the dump thread, whose resume logic depends on the key
            // order.
            HashMap tables = new LinkedHashMap();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            // Builds a quoted IN list. For ["A","B"] the loop produces 'A','B', and a single
            // dataspace gives just 'A'.
            String ds="'"+(String)dataSpace.get(0)+"'";
            for(int i=1;i<dataSpace.size();i++)
            {
            	ds=ds+",'"+dataSpace.get(i)+"'";
            }
            LOGGER.info("queryyy===" + "select LOOKUP_TABLENAME from WlcMetaTable where (END_INDEX = -1) AND (DATASPACE IN ("+ds+")) AND (TABLE_NAME LIKE '%WlcConversation%') ");
            // With true, only open tables (END_INDEX = -1) are returned. With false, only closed
            // tables are returned, newest START_INDEX first.
            if(isCurrent){
            	rs = stmt.executeQuery("select LOOKUP_TABLENAME,TABLE_NAME from WlcMetaTable where (END_INDEX = -1) AND (DATASPACE IN ("+ds+")) AND (TABLE_NAME LIKE '%WlcConversation%') ");
            }
            else
            {
            	rs = stmt.executeQuery("select LOOKUP_TABLENAME,TABLE_NAME from WlcMetaTable where (END_INDEX NOT IN (-1)) AND (DATASPACE IN ("+ds+")) AND (TABLE_NAME LIKE '%WlcConversation%') order by START_INDEX desc");
            }
            while (rs.next()) {
            	// If the same lookup name appears twice, the later row's template name overwrites
            	// the earlier one.
            	tables.put(rs.getString(1), rs.getString(2));
            }
            LOGGER.info("getConvTables======" + tables);
            return tables;
        } catch (Exception e) {
            LOGGER.info("getConvTables======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * SSID name to id cache for the PPM path, filled by uniqueSSIDs and read by
     * dumpToSSIDAggTables. It is static, so every instance and call shares it.
     */
    public static HashMap<String, Integer> ssidHash = new HashMap<String, Integer>();
    /**
     * Next-id counter used by addToSSIDTable. A value of 0 means it has not yet been loaded from
     * IDGen.
     */
    public static Integer unqID=0;
    /**
     * This method is used for updating  ssid table 
     * @param tableName- table name
     * @param isPPM- flag for checking module
     * 
     */
    public void uniqueSSIDs(String tableName,boolean isPPM) {
    	// Reads the distinct SSIDs of tableName and adds to the chosen cache each one it does not
    	// already hold, writing it to the SSID table first. tableName goes into the SQL text as
    	// is, so it must be a bare table identifier. An exception ends the loop, and the remaining
    	// SSIDs stay unregistered until a later call.
    	LOGGER.info("uniqueSSIDs======" + isPPM + "======" + tableName);
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ArrayList dataSpace = new ArrayList();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select WIRELESS_SSID from "+tableName+" group by WIRELESS_SSID");
            Integer index=0;
            while (rs.next()) {
            	// isPPM picks both the cache and the insert routine: the local ssidHash with
            	// addToSSIDTable, or NetFlowUtil's cache with its own addToSSIDTable.
            	if(isPPM&&!ssidHash.containsKey(rs.getString(1))){
            		index=addToSSIDTable(rs.getString(1));
            		// An id of 0 is treated as "not stored" and is not cached, so that SSID is
            		// tried again the next time it is seen.
            		if(index != 0){
                		ssidHash.put(rs.getString(1), index);
                		LOGGER.info("ssidHash======" + ssidHash);
                	}
            	}
            	else if(!isPPM&&!NetFlowUtil.ssidHash.containsKey(rs.getString(1))){
            		index=NetFlowUtil.getInstance().addToSSIDTable(rs.getString(1));
            		if(index !=0){
            			NetFlowUtil.ssidHash.put(rs.getString(1), index);
            			LOGGER.info("ssidHash======" + ssidHash);
            		}
            	}
            }
        } catch (Exception e) {
            LOGGER.info("uniqueSSIDs======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	/**
	 * This method is used for inserting the given ssid to ssid table
	 * 
	 * @param ssid
	 *            - ssid
	 * @return Integer - ssid id
	 */
    private Integer addToSSIDTable(String ssid) {
        // On the first call the counter is loaded from max(UNQ_ID) in IDGen. It then advances by
        // one, and the advanced value is written and returned. For example, a maximum of 40 sets
        // the counter to 40, and the rows get 41, which is also returned. An empty IDGen loads 0,
        // so the first id is 1.
        if(unqID==0){
        	unqID=getID("select max(UNQ_ID) from IDGen");
        }
        Integer unqID=this.unqID;
        this.unqID++;
        LOGGER.info("addToSSIDTable======" + this.unqID);
        LOGGER.info("Inserting ssid Info of " + ssid + " to DB");
        try {
            DataObject dataObject;
            dataObject = DataAccess.constructDataObject();
            Row idGenRecord = new Row("IDGen");
            idGenRecord.set("UNQ_ID", this.unqID);
            dataObject.addRow(idGenRecord);
            // The id is read back from the IDGen row just added, so column 1 of NetFlow_SSID gets
            // the same value. Columns are set by position: 1 is the id and 2 is the SSID text.
            Object ssidID = dataObject.getFirstRow("IDGen").get("UNQ_ID");
            Row ssidRecord = new Row("NetFlow_SSID");
            ssidRecord.set(1, ssidID);
            ssidRecord.set(2, ssid);
            LOGGER.info("Inserting row to ssid Table" + ssidRecord);
            dataObject.addRow(ssidRecord);
            // Both rows are written in one DataAccess.add call. If it fails, the error is only
            // logged; the counter has already advanced and the new id is still returned.
            DataAccess.add(dataObject);
        } catch (Exception e) {
        	LOGGER.info("addToSSIDTable======" + e.getMessage());
            e.printStackTrace();
        }
        return this.unqID;
    }

	/**
	 * This method is for getting the given query result
	 * @param qry
	 * @return Integer
	 */
    private Integer getID(String qry) {
    	// Returns the first column of the first row as an int. It returns 0 when there is no row,
    	// when the value is SQL NULL (JDBC getInt gives 0), or when the query fails. So max() on
    	// an empty table comes back as 0.
    	LOGGER.info("getMaxID======");
        Integer id =0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ArrayList dataSpace = new ArrayList();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(qry);
            if(rs.next()) {
            	id = rs.getInt(1);
            }
        } catch (Exception e) {
            LOGGER.info("getID======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }
	/**
	 * This method is used for creating WlcSSID##Min aggregation table
	 * @param ds-dataspaces list
	 * @param isMssql-database type
	 * 
	 */
    public void createSSIDAggTables(ArrayList ds,boolean isMssql){
    	// For each dataspace, handles the ten SSID templates. It creates each table through
    	// DataAccess, then drops it and recreates it from the SQL below, and finally adds a
    	// WlcMetaTable row that is open-ended (end -1). An exception stops all remaining tables
    	// and dataspaces.
    	LOGGER.info("createSSIDAggTables======");
        String[] lookUpTable = new String[]{"WlcSSIDIn10Min","WlcSSIDInHourly","WlcSSIDIn6Hour","WlcSSIDIn24Hour","WlcSSIDInWeekly","WlcSSIDOut10Min","WlcSSIDOutHourly","WlcSSIDOut6Hour","WlcSSIDOut24Hour","WlcSSIDOutWeekly"};
        // Several semicolon-separated statements sent in a single executeUpdate. The drop removes
        // the instance DataAccess just created, so the table takes this column layout. 10Min
        // tables get only OCTETS; coarser ones also get MIN/MAX/AVG octets.
        String qry = "drop table "+" $$template_TblName$$;";
        qry = qry + "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,COLLECTION_TIME datetime NOT NULL,SSID_ID bigint NOT NULL, PRIMARY KEY  (ID));";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC_ID);";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( SSID_ID )";
        String qry1 = "drop table "+" $$template_TblName$$;";
        qry1 = qry1 + "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,MIN_OCTETS bigint NOT NULL,MAX_OCTETS bigint NOT NULL,AVG_OCTETS bigint NOT NULL,COLLECTION_TIME datetime NOT NULL,SSID_ID bigint NOT NULL, PRIMARY KEY  (ID));";
        qry1 = qry1 + "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC_ID);";
        qry1 = qry1 + "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( SSID_ID )";
        try {
        	for(int j=0;j<ds.size();j++)
                for (int i = 0; i < lookUpTable.length; i++) {
                    LOGGER.info("create======" + lookUpTable[i]);
                    DataAccess.createTableInstance(lookUpTable[i], (String) ds.get(j), null);
                    if (lookUpTable[i].contains("10Min")){
                    	executeGivenQry(qry, lookUpTable[i] + "_"+(String) ds.get(j), isMssql);
                    }
                    else {
                    	executeGivenQry(qry1, lookUpTable[i] + "_"+(String) ds.get(j), isMssql);
                    }
                    // The start index comes from the sibling conversation table. For
                    // WlcSSIDOutHourly in dataspace D, it is read from WlcConversationOutHourly_D.
                    // A missing meta row gives null.
                    Long sIndex= getStartIndex(lookUpTable[i].replace("SSID", "Conversation")+"_"+(String) ds.get(j));
                	addNewRowInMetaTable((String) ds.get(j), lookUpTable[i], "WlcMetaTable", sIndex,-1l);
                }
        } catch (Exception e) {
            LOGGER.info("createSSIDAggTables======" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Creates fifty tables in dataspace WSG0: ten each of Conversation, Application, SrcIf, DstIf
     * and SSID templates. Only the WlcConversation ones are dropped and recreated with explicit
     * SQL; the rest keep the DataAccess definition. Each one gets a WlcMetaTable row whose start
     * index is the current time in milliseconds.
     */
    public void createSSIDGroupAggTables(){
    	LOGGER.info("createSSIDAggTables======");
        String[] lookUpTable = new String[]{"WlcConversationIn10Min","WlcConversationInHourly","WlcConversationIn6Hour","WlcConversationIn24Hour","WlcConversationInWeekly","WlcConversationOut10Min","WlcConversationOutHourly","WlcConversationOut6Hour","WlcConversationOut24Hour","WlcConversationOutWeekly","WlcApplicationIn10Min","WlcApplicationInHourly","WlcApplicationIn6Hour","WlcApplicationIn24Hour","WlcApplicationInWeekly","WlcApplicationOut10Min","WlcApplicationOutHourly","WlcApplicationOut6Hour","WlcApplicationOut24Hour","WlcApplicationOutWeekly","WLCSrcIfIn10Min","WLCSrcIfInHourly","WLCSrcIfIn6Hour","WLCSrcIfIn24Hour","WLCSrcIfInWeekly","WLCSrcIfOut10Min","WLCSrcIfOutHourly","WLCSrcIfOut6Hour","WLCSrcIfOut24Hour","WLCSrcIfOutWeekly","WLCDstIfIn10Min","WLCDstIfInHourly","WLCDstIfIn6Hour","WLCDstIfIn24Hour","WLCDstIfInWeekly","WLCDstIfOut10Min","WLCDstIfOutHourly","WLCDstIfOut6Hour","WLCDstIfOut24Hour","WLCDstIfOutWeekly","WlcSSIDIn10Min","WlcSSIDInHourly","WlcSSIDIn6Hour","WlcSSIDIn24Hour","WlcSSIDInWeekly","WlcSSIDOut10Min","WlcSSIDOutHourly","WlcSSIDOut6Hour","WlcSSIDOut24Hour","WlcSSIDOutWeekly"};
        String qry = "drop table "+" $$template_TblName$$;";
        qry = qry + "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,APMAC varchar(50) NOT NULL,CLIENTIP varbinary(16) NOT NULL,CLIENTMAC varchar(50) NOT NULL,NBAR_APP_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,IP_DSCP_OUT int  NOT NULL, IP_DSCP int  NOT NULL ,COLLECTION_TIME datetime NOT NULL, PRIMARY KEY  (ID));";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC  );";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( CLIENTMAC );";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX2 ON $$template_TblName$$ ( CLIENTIP )";
        String qry1 = "drop table "+" $$template_TblName$$;";
        qry1 = qry1 + "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,APMAC varchar(50) NOT NULL,CLIENTIP varbinary(16) NOT NULL,CLIENTMAC varchar(50) NOT NULL,NBAR_APP_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,MIN_OCTETS bigint NOT NULL,MAX_OCTETS bigint NOT NULL,AVG_OCTETS bigint NOT NULL,IP_DSCP_OUT int  NOT NULL, IP_DSCP int  NOT NULL ,COLLECTION_TIME datetime NOT NULL, PRIMARY KEY  (ID));";
        qry1 = qry1 + "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC  );";
        qry1 = qry1 + "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( CLIENTMAC );";
        qry1 = qry1 + "CREATE INDEX $$template_TblName$$_IDX2 ON $$template_TblName$$ ( CLIENTIP )";
        try {
                for (int i = 0; i < lookUpTable.length; i++) {
                    LOGGER.info("create======" + lookUpTable[i]);
                    DataAccess.createTableInstance(lookUpTable[i], "WSG0", null);
                    // Passing true as isMssql leaves "datetime" unchanged in the DDL for these
                    // tables.
                    if (lookUpTable[i].contains("WlcConversation")){
                    	if (lookUpTable[i].contains("10Min"))
                    		executeGivenQry(qry, lookUpTable[i] + "_WSG0", true);
                    	else
                    		executeGivenQry(qry1, lookUpTable[i] + "_WSG0", true);
                    }
                    addNewRowInMetaTable("WSG0", lookUpTable[i], "WlcMetaTable", System.currentTimeMillis(), -1l);
                }
        } catch (Exception e) {
            LOGGER.info("createSSIDAggTables======" + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Creates the four Top* tables in WSG0 and registers each in WlcTopStatsMetaTable. Only the
     * TopWlcConversation tables are recreated with the SQL below, whose layout adds RID and has no
     * APMAC_ID.
     */
    public void createSSIDGroupTopStatsTables(){
    	LOGGER.info("createSSIDTopStatsTables======");
        String[] lookUpTable = new String[]{"TopWlcApplicationIn","TopWlcApplicationOut","TopWlcConversationIn","TopWlcConversationOut"};
        String qry = "drop table "+" $$template_TblName$$;";
        qry = qry + "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,RID bigint NOT NULL,CLIENTIP varbinary(16) NOT NULL,CLIENTMAC varchar(50) NOT NULL,APMAC varchar(50) NOT NULL,NBAR_APP_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,IP_DSCP_OUT int  NOT NULL, IP_DSCP int  NOT NULL ,COLLECTION_TIME datetime NOT NULL, PRIMARY KEY  (ID));";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC  );";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( CLIENTMAC );";
        qry = qry + "CREATE INDEX $$template_TblName$$_IDX2 ON $$template_TblName$$ ( CLIENTIP )";
        try {
                for (int i = 0; i < lookUpTable.length; i++) {
                    LOGGER.info("create======" + lookUpTable[i]);
                    DataAccess.createTableInstance(lookUpTable[i], "WSG0", null);
                    if (lookUpTable[i].contains("TopWlcConversation")){
                    	executeGivenQry(qry, lookUpTable[i] + "_WSG0", true);
                    }
                    addNewRowInMetaTable("WSG0", lookUpTable[i], "WlcTopStatsMetaTable", System.currentTimeMillis(), -1l);
                }
        } catch (Exception e) {
            LOGGER.info("createSSIDTopStatsTables======" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when WlcMetaTable already holds a WlcConversationIn10Min row. It returns
     * false when there is none and also when the query fails, for example if the table does not
     * exist.
     */
    public boolean isWlcMetaTableExist(){
    	LOGGER.info("isWlcMetaTable======");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select * from WlcMetaTable where TABLE_NAME='WlcConversationIn10Min'");
            if (rs.next()) {
            	LOGGER.info("isWlcMetaTable======true");
            	return true;
            	}
            else{
            	LOGGER.info("isWlcMetaTable======false");
            	return false;
            	}
        } catch (Exception e) {
        	LOGGER.info("isWlcMetaTable exp======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Returns without doing anything for null or empty SQL. Otherwise it fills the table-name
     * placeholder, adapts the column type and runs the whole string as one update. Errors are
     * logged and swallowed, so callers cannot tell whether the statements succeeded.
     */
    public void executeGivenQry(String qry, String replaceStr,boolean isMssql) {
        if (qry == null || qry.length() == 0) {
            return;
        }
        if (replaceStr != null) {
            // replaceAll treats replaceStr as a regex replacement, so a '$' or '\' in it would be
            // interpreted rather than copied.
            qry = qry.replaceAll("\\$\\$template_TblName\\$\\$", replaceStr);
        }
        // When isMssql is false, every "datetime" becomes "timestamp". For example,
        // COLLECTION_TIME datetime NOT NULL becomes COLLECTION_TIME timestamp NOT NULL.
        if (!isMssql) {
            qry = qry.replaceAll("datetime", "timestamp");
        }
        LOGGER.info("executeGivenQry======" + qry+"==="+isMssql);
        Connection con = null;
        Statement stmt = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(qry);
        } catch (Exception e) {
            LOGGER.info("executeGivenQry======" + qry + "\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                LOGGER.info("executeGivenQry======" + qry + "\n" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes one meta row by column position: 1 is the template, 2 and 3 are the start and end
     * index, and 4 is the lookup name. For example, WlcSSIDIn10Min with instance D gets lookup
     * name WlcSSIDIn10Min_D. A null or empty metaTableName writes nothing.
     */
    public void addNewRowInMetaTable(String instanceid, String templatable, String metaTableName, Long sIndex,Long eIndex) {
    	LOGGER.info("addNewRowInMetaTable======" + instanceid + "============" + templatable + "============" + metaTableName);
        if (metaTableName == null || metaTableName.length() == 0) {
            return;
        }
        try {
            DataObject metaDataObj = DataAccess.constructDataObject();
            String tblname = templatable + "_" + instanceid;
            Row metaTblRecord = new Row(metaTableName);
            metaTblRecord.set(1, templatable);
            metaTblRecord.set(2, sIndex);
            metaTblRecord.set(3, eIndex);
            metaTblRecord.set(4, tblname);
            // The two meta tables place the dataspace differently: column 6 for top-stats tables,
            // column 7 for the others. The others also get 0 in column 5, which
            // addEntryInMetaTable fills with the archived id.
            if ("WlcTopStatsMetaTable".equalsIgnoreCase(metaTableName)) {
                metaTblRecord.set(6, instanceid);
            } else {
            	metaTblRecord.set(5, 0l);
                metaTblRecord.set(7, instanceid);
            }
            metaDataObj.addRow(metaTblRecord);
            DataAccess.add(metaDataObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Runs one INSERT…SELECT per SSID in the chosen cache, including SSIDs cached from other
     * tables. Conversation rows are grouped by AP, SSID and collection time; the new row takes
     * max(ID) and the octet sums, and the cached id becomes SSID_ID. A target name containing
     * "10M" gets the plain layout; the others also sum MIN/MAX/AVG octets. The select order must
     * match the column order of the SSID table DDL.
     */
    public void dumpToSSIDAggTables(String convTbl,String ssidTbl,boolean isPPM){
		String qry="";
		Set<String> keys=null;
		if(isPPM){
			keys=ssidHash.keySet();
		}
		else
		{
			keys = NetFlowUtil.ssidHash.keySet();
		}
		for(String key:keys){
			Integer ssid_id=null;
			if(isPPM){
				ssid_id = ssidHash.get(key);
			}
			else{
				ssid_id = (Integer) NetFlowUtil.ssidHash.get(key);
			}
			// SSIDs may contain quotes, so pass them as a bound parameter
			if(ssidTbl.contains("10M"))
				qry = "insert into "+ssidTbl+" select  max(ID),APMAC_ID,WIRELESS_SSID,sum(OCTETS) as summ,COLLECTION_TIME as cTime,"+ssid_id+" as SSID_ID from "+convTbl+" where WIRELESS_SSID=?  group by APMAC_ID ,WIRELESS_SSID, COLLECTION_TIME";
			else 
				qry = "insert into "+ssidTbl+" select  max(ID),APMAC_ID,WIRELESS_SSID,sum(OCTETS) as summ,sum(MIN_OCTETS) as minsumm,sum(MAX_OCTETS) as maxsumm,sum(AVG_OCTETS) as avgsumm,COLLECTION_TIME as cTime,"+ssid_id+" as SSID_ID from "+convTbl+" where WIRELESS_SSID=?  group by APMAC_ID ,WIRELESS_SSID, COLLECTION_TIME";
			executeUpdateWithParam(qry, key);
		}
	}
	/**
	 * qry must contain exactly one '?' placeholder, which is bound to param as a string. Failures
	 * are logged and not rethrown.
	 */
	private void executeUpdateWithParam(String qry, String param) {
		LOGGER.info("executeGivenQry======" + qry + "===" + param);
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.prepareStatement(qry);
			stmt.setString(1, param);
			stmt.executeUpdate();
		} catch (Exception e) {
			LOGGER.info("executeGivenQry======" + qry + "\n" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.info("executeGivenQry======" + qry + "\n" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies the conversation table's ARCHIVED_ID onto the SSID table's meta row. For 10Min
	 * tables, it also seeds SeqGenState with max(ID)+301. A maximum of 1000 stores 1301, and an
	 * empty table stores 301 because getID returns 0.
	 */
	public void updateArchivedId(String convTbl,String ssidTbl){
		Integer arcId=getID("select ARCHIVED_ID from WlcMetaTable where LOOKUP_TABLENAME='"+convTbl+"'");
		LOGGER.info("updateArchivedId======" + arcId + "======" + ssidTbl);
		executeGivenQry("update WlcMetaTable set ARCHIVED_ID="+arcId+" where LOOKUP_TABLENAME='"+ssidTbl+"'", null, true);
		if(ssidTbl.contains("10Min")){
			Integer maxId=getID("select max(ID) from "+ssidTbl);
			LOGGER.info("updateArchivedId======" + maxId + "======" + ssidTbl);
			updateSeqGen(ssidTbl, maxId+301);
		}
	}
	/**
	 * Adds a new SeqGenState row holding the given value for tblName.
	 */
	private void updateSeqGen(String tblName,Integer maxId){
		LOGGER.info("updateSeqGen======" + maxId + "======" + tblName);
		executeGivenQry("insert into SeqGenState values ('"+tblName+"',"+maxId+")", null, true);
	}
	
	/**
	 * Creates the WLC_SSID_DUMP property with value '0' and PROP_ID set to the current maximum
	 * plus one, or 1 when the table is empty.
	 */
	public void insertSysProp(){
		Integer maxId=getID("select max(PROP_ID) from SYSTEM_PROPERTIES");
		executeGivenQry("insert into SYSTEM_PROPERTIES values ("+(maxId+1)+",'Application','WLC_SSID_DUMP','0')", null, true);
	}
	
	/**
	 * Stores dump progress: a table name after each dumped table, or "1" once the thread finishes.
	 */
	public void updateSysProp(String message){
		executeUpdateWithParam("update SYSTEM_PROPERTIES set PARAMVALUE=? where PARAMETER='WLC_SSID_DUMP'", message);
	}
	
	/**
	 * Registers NetFlow_SSID in CollectorBackUpConfig with the next free ID. isSSIDEntryExist
	 * checks for this row.
	 */
	public void insertCollBackup(){
		Integer maxId=getID("select max(ID) from CollectorBackUpConfig");
		executeGivenQry("insert into CollectorBackUpConfig values ("+(maxId+1)+",'NetFlow_SSID',0)", null, true);
	}
	/**
	 * Returns the WLC_SSID_DUMP value. It returns null when the row is missing or the query fails.
	 */
	public String checkSSIDDumpStatus(){
		LOGGER.info("checkSSIDDumpStatus======");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String res = null;
        try {
            ArrayList dataSpace = new ArrayList();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from System_Properties where PARAMETER='WLC_SSID_DUMP'");
            if (rs.next()) {
            	res=rs.getString(1);
            }
            LOGGER.info("checkSSIDDumpStatus======" + res);
            return res;
        } catch (Exception e) {
            LOGGER.info("checkSSIDDumpStatus exp======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
	}
	
	/**
	 * Runs the dump on a new thread and returns at once. "0" dumps every old conversation table;
	 * any other value resumes after the table of that name.
	 */
	public void startSSIDDump(String tblName){
		new Thread(new WlcSSIDDataDump(tblName)).start();
	}
	/**
	 * Returns START_INDEX for the lookup name. It returns null when there is no row or the query
	 * fails, and 0 when the stored value is SQL NULL.
	 */
	public Long getStartIndex(String tName){
		LOGGER.info("getStartIndex======" + tName);
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long res = null;
        try {
            ArrayList dataSpace = new ArrayList();
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select START_INDEX from WlcMetaTable where LOOKUP_TABLENAME='"+tName+"'");
            if (rs.next()) {
            	res=rs.getLong(1);
            }
            LOGGER.info("getStartIndex======" + res);
            return res;
        } catch (Exception e) {
            LOGGER.info("getStartIndex exp======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
	}
	/**
	 * Returns true only when a CollectorBackUpConfig row exists for NetFlow_SSID. A query failure
	 * also gives false.
	 */
	public boolean isSSIDEntryExist(){
		LOGGER.info("isSSIDEntryExist======");
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select * from CollectorBackUpConfig where TABLE_NAME='NetFlow_SSID'");
            if (rs.next()) {
            	LOGGER.info("isSSIDEntryExist======true");
            	return true;
            	}
            else{
            	LOGGER.info("isSSIDEntryExist======false");
            	return false;
            	}
        } catch (Exception e) {
        	LOGGER.info("isSSIDEntryExist exp======\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
	}
	/**
	 * Inner (non-static) runnable, so it calls the enclosing class's helpers directly. Each run
	 * handles the closed WLC conversation tables once.
	 */
	public class WlcSSIDDataDump implements Runnable{
		 String tblName;
	        /**
	         * Unlike the templates in createSSIDAggTables, these have no leading drop, so creating
	         * a table that already exists makes the statement fail. That failure is logged by
	         * executeGivenQry.
	         */
	        String qry = "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,COLLECTION_TIME datetime NOT NULL,SSID_ID bigint NOT NULL, PRIMARY KEY  (ID));"
	        		+ "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC_ID);"
	        		+ "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( SSID_ID )";
	        String qry1 = "CREATE TABLE "+" $$template_TblName$$ (ID bigint NOT NULL,APMAC_ID bigint NOT NULL,WIRELESS_SSID varchar(50) NOT NULL,OCTETS bigint NOT NULL,MIN_OCTETS bigint NOT NULL,MAX_OCTETS bigint NOT NULL,AVG_OCTETS bigint NOT NULL,COLLECTION_TIME datetime NOT NULL,SSID_ID bigint NOT NULL, PRIMARY KEY  (ID));"
	        		+ "CREATE INDEX $$template_TblName$$_IDX0 ON $$template_TblName$$ (APMAC_ID);"
	        		+ "CREATE INDEX $$template_TblName$$_IDX1 ON $$template_TblName$$ ( SSID_ID )";
		 private java.util.logging.Logger nfLogger =  Logger.getLogger("com.adventnet.netflow");
	        public WlcSSIDDataDump(String tName){
	        	tblName=tName;
	        }
		@Override
		public void run() {
			// If no dataspace or table list can be read, getConvTables returns null and keySet
			// throws. The outer catch then ends the run without setting the status to "1".
			try{
				nfLogger.info("WLC SSID data dump thread started......"+tblName);
				ArrayList dataSpace=getInstance().getWlcDataspace();
				HashMap convTables=getInstance().getConvTables(false,dataSpace);
				Set<String> keys=convTables.keySet();
					// Table names are compared case-insensitively here and in the resume branch.
					if("0".equalsIgnoreCase(tblName)){
						for(String key:keys){
							dumpData(key,(String)convTables.get(key));
							}
					}
					else{
						// Skips keys until one matches tblName, skips that one too (it was already
						// finished, since dumpData records a table only after dumping it), then
						// dumps the rest. With keys A, B, C and tblName B, only C is dumped. With
						// no match, nothing is dumped.
						int tFlag=0;
						for(String key:keys){
							if(tFlag==0&&!tblName.equalsIgnoreCase(key))
								continue;
							if(tblName.equalsIgnoreCase(key))
								tFlag=1;
							else					
								dumpData(key,(String)convTables.get(key));
							}
					}
				// Reached even when some dumpData calls failed, because dumpData catches its own
				// exceptions.
				updateSysProp("1");
				nfLogger.info("SSID data dump over!!!");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Handles one conversation table. It registers its SSIDs in NetFlowUtil's cache, creates
		 * the SSID table named by replacing "Conv" with "SSID", and copies the conversation
		 * table's start/end/archived indices into a new meta row. It then inserts the aggregates
		 * and records the table as the latest finished one.
		 */
		private void dumpData(String tblName,String tName){
			nfLogger.info("Going to dump===="+tblName);
			uniqueSSIDs(tblName, false);
			// The fourth '_'-separated part of the lookup name is used as the dataspace. For
			// X_Y_Z_D it is D. A name with fewer parts throws at tbl[3], which is caught after the
			// table was already created.
			String[] tbl=tblName.split("_");
			try{
			// NetFlowUtil.dbType==1 selects isMssql, so other databases get "timestamp" columns.
			if(tblName.contains("10M"))
            	executeGivenQry(qry, tblName.replace("Conv", "SSID"), NetFlowUtil.dbType==1);
            else 
            	executeGivenQry(qry1, tblName.replace("Conv", "SSID"), NetFlowUtil.dbType==1);
			Long[] index=getIndex(tblName);
            addEntryInMetaTable(tName.replace("Conversation", "SSID"), tblName.replace("Conv", "SSID"), "WlcMetaTable",tbl[3], index[0], index[1],index[2]);
            dumpToSSIDAggTables(tblName, tblName.replace("Conv", "SSID"), false);
            updateSysProp(tblName);
			}
			catch(Exception e){
				nfLogger.info("Going to dump exception===="+tblName+e.getMessage());
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns {START_INDEX, END_INDEX, ARCHIVED_ID} of the given lookup table. If there is no
		 * row or the query fails, every element stays null.
		 */
		private Long[] getIndex(String tName){
			nfLogger.info("getEndIndex======");
	        Connection con = null;
	        Statement stmt = null;
	        ResultSet rs = null;
	        Long[] res = new Long[3];
	        try {
	            ArrayList dataSpace = new ArrayList();
	            con = RelationalAPI.getInstance().getConnection();
	            stmt = con.createStatement();
	            rs = stmt.executeQuery("select START_INDEX,END_INDEX,ARCHIVED_ID from WlcMetaTable where LOOKUP_TABLENAME='"+tName+"'");
	            if (rs.next()) {
	            	res[0]=rs.getLong(1);
	            	res[1]=rs.getLong(2);
	            	res[2]=rs.getLong(3);
	            }
	            nfLogger.info("getEndIndex======" + res[0]+"======"+res[1]+"======"+res[2]);
	            return res;
	        } catch (Exception e) {
	        	nfLogger.info("getEndIndex exp======\n" + e.getMessage());
	            e.printStackTrace();
	        } finally {
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	                if (con != null) {
	                    con.close();
	                }
	                if (rs != null) {
	                    rs.close();
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        return res;
		}
		/**
		 * Like addNewRowInMetaTable, but takes the lookup name and archived id explicitly: the
		 * archived id goes in column 5 and the dataspace in column 7. A null or empty meta table
		 * name writes nothing.
		 */
		private void addEntryInMetaTable(String tName,String lookupTname, String metaTableName, String dSpace,Long sIndex,Long eIndex,Long archID) {
	    	nfLogger.info("addEntryInMetaTable======" + tName + "============" + lookupTname + "============" + metaTableName);
	        if (metaTableName == null || metaTableName.length() == 0) {
	            return;
	        }
	        try {
	            DataObject metaDataObj = DataAccess.constructDataObject();
	            Row metaTblRecord = new Row(metaTableName);
	            metaTblRecord.set(1, tName);
	            metaTblRecord.set(2, sIndex);
	            metaTblRecord.set(3, eIndex);
	            metaTblRecord.set(4, lookupTname);
	            metaTblRecord.set(5,archID);
	            metaTblRecord.set(7, dSpace);
	            metaDataObj.addRow(metaTblRecord);
	            DataAccess.add(metaDataObj);
	        } catch (Exception ex) {
	        	nfLogger.info("addEntryInMetaTable exp======\n" + ex.getMessage());
	            ex.printStackTrace();
	        }
	    }
	}
}
