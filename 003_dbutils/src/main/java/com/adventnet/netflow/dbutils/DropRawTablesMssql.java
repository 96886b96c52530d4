/*
 * Drops raw flow tables whose names are stored in LOOKUP_TABLENAME rows of one or more meta
 * tables, optionally filtered by device ID and a cutoff time. main reads the arguments,
 * getDBDetails fills the static connection settings and chooses the meta table list, then
 * dropTblsInRawMetatable deletes each matching meta row and drops the table it names. The three
 * static fields are shared state: getDBDetails must run before anything that calls getMssqlConn,
 * because every connection is built from dbHash. Most helpers open and close their own connection,
 * while the drop loop reuses one Statement.
 */
package com.adventnet.netflow.dbutils;

import com.adventnet.mfw.ConsoleOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

@SuppressWarnings({"rawtypes","unchecked"})
public class DropRawTablesMssql {

    // Connection settings under the keys CONURL, DRIVER, USER and PASSWORD, written by
    // getDBDetails and read by getMssqlConn on every connection.
    private static Hashtable dbHash = new Hashtable();
    // Set from the connection URL in getDBDetails and read only by getMssqlConn to decide whether
    // to retry; it is separate from the int dbType parameter that selects SQL in
    // dropTblsInRawMetatable.
    private static String dbType = "postgres";
    // Comma-separated meta table names; an empty string means no list has been chosen yet, which
    // lets getDBDetails fill it after main.
    private static String rawTblNames = "";

    // sp_MSforeachtable substitutes each user table for the ? placeholder, so constraint checking
    // is turned back on for every table over a fresh connection.
    public static void enableAllConstraints()    {
        String query = "exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'";
        executeUpdate(query);
    }

    public static void disableAllConstraints() {
        String query = "exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'";
        executeUpdate(query);
    }

    // Reads one line from standard input; an answer of N in any case returns an empty string,
    // meaning all tables, and a read failure also returns an empty string.
    private static String getDevIds() {
        BufferedReader in = null;
        String devIDs = "";
        try {
            in = new BufferedReader (new InputStreamReader(System.in));
            ConsoleOut.print("Please Enter Device IDs (e.g: 1,2,3,4) to Delete Raw Table for. Press N to delete All raw tables : ");
            String ch = in.readLine();
            if (!ch.trim().equalsIgnoreCase("n")) {
                devIDs = ch;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devIDs;
    }

    // Builds one WHERE clause shared by every meta table lookup, collects the lookup table names
    // first, then deletes and drops them over a single connection using the dialect chosen by the
    // int dbType.
    public static void dropTblsInRawMetatable(String devIDs, int dbType, String date) {

        boolean isTable = false;
        String[] devIdList = null;
        int devIdSize = 0;
        StringBuilder whereQry = new StringBuilder();
        boolean addWh = true;
        // An empty value or "all" adds no device filter; for example "1,2" adds " where DEVICE_ID
        // in ( 1,2 ) " and makes any date condition join with " and ".
        if (devIDs != null && devIDs.length() > 0 && !"all".equalsIgnoreCase(devIDs)) {
            whereQry.append(" where DEVICE_ID  in ( ").append(devIDs).append(" ) ");
            addWh = false;
        }
        // getLongMillis returns -1 for a missing or invalid date, so the time filter is simply
        // left out.
        long dateLong = getLongMillis(date);
        if (dateLong > 0) {
            if (addWh) {
                whereQry.append(" where ");
            } else {
                whereQry.append(" and ");
            }
            // Rows whose END_INDEX is -1 are excluded, so the date filter only matches rows with a
            // recorded end.
            whereQry.append("END_INDEX <=").append(dateLong).append(" and END_INDEX != -1");
        }
        String crit = whereQry.toString();
        ConsoleOut.println(" MetaTables :" + rawTblNames);
        String[] tbls = rawTblNames.split(",");
        // One Vector per meta table; each holds at most one element, the full list of table names
        // returned by its lookup.
        Vector rTblList[] = new Vector[tbls.length];

        for (int i=0; i<tbls.length; i++) {
            rTblList[i] = new Vector();
            StringBuilder lookupQry = new StringBuilder();
            // NFA_MetaTable is never queried, so its vector stays empty and only the "no Table
            // available" message is printed for it.
            if (!"NFA_MetaTable".equalsIgnoreCase(tbls[i].trim())) {
                lookupQry.append(" SELECT LOOKUP_TABLENAME FROM ").append(tbls[i].trim()).append(crit);
                rTblList[i].add(getRawMetaTblList(lookupQry.toString()));
            }
        }
        String dropTblSql = "";
        Connection conn = null;
        Statement stmt = null;
        boolean ispsql = false;
        try {
            conn = getMssqlConn();
            stmt = conn.createStatement();
            // 0 takes the PostgreSQL path with CASCADE drops and per-table trigger toggling, 1
            // disables SQL Server constraints and triggers on all tables, and 2 turns off foreign
            // key checks for the session; any other value does no preparation.
            switch(dbType) {
                case 0: 
                    ispsql = true;
                    break;
                case 1: 
                    stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'" );
                    stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                    break;
                case 2: 
                    stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                    break;
            }
            for (int i=0; i < tbls.length; i++) {
                int devTblListSize = rTblList[i].size();
                isTable = false;
                for (int k =0; k < devTblListSize; k++) {
                    Vector tblList = (Vector) rTblList[i].get(k);
                    if (tblList != null) {
                        int tblSize = tblList.size();
                        for (int j=0; j<tblSize; j++) {
                            String tblName = (String) tblList.get(j);
                            StringBuilder delQuery = new StringBuilder(" delete from ");
                            // The meta row is deleted before its table is dropped; both calls only
                            // print failures, so the loop continues with the next table either
                            // way.
                            delQuery.append(tbls[i]).append(" where LOOKUP_TABLENAME='").append(tblName).append("'");
                            dropTblSql = ConnectionUtil.getDropTblQuery(tblName, dbType);
                            if (ispsql) {
                                handleDropPSQLTable(stmt, tbls[i], delQuery.toString());
                                executeUpdate(stmt, tblName, dropTblSql+" CASCADE");
                            } else {
                                executeUpdate(stmt, tbls[i], delQuery.toString());
                                executeUpdate(stmt, tblName, dropTblSql);
                            }
                            ConsoleOut.println("Table "+tblName+" dropped");
                            isTable = true;
                        }
                        if (devIdSize > 0 && !isTable) {
                            ConsoleOut.println("There is no Table in "+tbls[i]+" with the Device ID "+devIdList[k]);
                        }
                    }
                }
                // isTable is reset for each meta table, so this reports meta tables whose lookup
                // returned no names.
                if (!isTable) {
                    ConsoleOut.println("There is no Table available in "+tbls[i]+" to drop");
                }
            } 
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        finally{
            try {
                if(conn != null) {
                    // Undoes the case 1 or case 2 preparation while the connection is still open,
                    // so later sessions see constraints, triggers and key checks enabled again.
                    switch(dbType) {
                        case 1: 
                            stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                            stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'" );
                            break;
                        case 2: 
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                            break;
                    }
                }
            } catch(Exception eee) {
                eee.printStackTrace();
            }
            try {
                if(stmt != null){
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Converts "yyyy-MM-dd/HH:mm" text to epoch milliseconds in the JVM default time zone; returns
    // -1 for null, empty, rejected or unparsable input.
    private static long getLongMillis(String dateString) {
        long ref_time = 0;
        if (dateString == null || dateString.equals("")) {
            return -1L;
        }
        if(!isValidDate(dateString)){
            return -1L;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd/HH:mm");
        try {
            Date date = simpleDateFormat.parse(dateString);
            ref_time = date.getTime();
        } catch (Exception ex) {
            ConsoleOut.println("Enter Valid date");
            ref_time = -1L;
        }
        return ref_time;
    }

    // The pattern checks shape only, so the numeric checks below catch values such as month 13 or
    // minute 75; the caller must not pass null.
    public static boolean isValidDate(String dateString){
        if(!dateString.matches("\\d{4}-\\d{1,2}-\\d{1,2}/\\d{2}:\\d{2}")){
            ConsoleOut.println("Enter valid date format");
            return false;
        }
        String [] dateTime = dateString.split("/");
        String date = dateTime[0];
        String time = dateTime[1];
        String [] timeInHrsMin = time.split(":");
        int hrs = Integer.parseInt(timeInHrsMin[0]);
        int min = Integer.parseInt(timeInHrsMin[1]);
        String [] parts = date.split("-");
        int day = Integer.parseInt(parts[2]);
        int month = Integer.parseInt(parts[1]);
        int year = Integer.parseInt(parts[0]);
        int[] monthLength = {31,28,31,30,31,30,31,31,30,31,30,31};
        // Gregorian leap rule: 2000 gets a 29-day February because it is divisible by 400, while
        // 1900 keeps 28 because it is divisible by 100 but not 400.
        if(((year % 400 == 0) || ((year % 100 !=0) && (year%4 ==0)))){
            monthLength[1]=29;
        }
        // Years outside 1900 to 3000 are rejected, and month is checked before
        // monthLength[month-1] is read, so month 0 cannot index out of range.
        if(!((year >= 1900 && year <= 3000) && (month != 0 && month <= 12) && (day >= 1 && day <= monthLength[month-1]))){
            ConsoleOut.println("Enter valid Date");
            return false;
        }
        if(!((hrs <= 23 && hrs >= 0) && (min <= 59 && min >= 0))){
            ConsoleOut.println("Enter valid Time");
            return false;
        }
        return true;
    }

    // Failures are printed rather than thrown, so one bad delete or drop does not stop the
    // remaining tables.
    private static void executeUpdate(Statement stmt, String tableName, String query){
        try {
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            ConsoleOut.println("Problem while executing query: " + ex.getMessage());
        }
    }

    // Disables user-defined triggers on the meta table so the row delete runs without firing them;
    // the finally block re-enables them even when the delete fails.
    private static void handleDropPSQLTable(Statement stmt, String tableName, final String query){
        try{
            stmt.executeUpdate("ALTER TABLE "+tableName+" DISABLE TRIGGER USER ");
            stmt.executeUpdate(query);
        } catch(Exception eex) {
            eex.printStackTrace();
        }finally{
            try{
                stmt.executeUpdate("ALTER TABLE " + tableName + " ENABLE TRIGGER USER ");
            } catch(Exception esx) {
                esx.printStackTrace();
            }
        }
    }

    // Returns the first column of each result row in order; on any error it returns whatever was
    // read so far, possibly an empty Vector, and the connection is always closed.
    public static Vector getRawMetaTblList(String query) {
        Vector wholeVector = new Vector();
        ResultSet rs = null;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = getMssqlConn();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                wholeVector.addElement(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return wholeVector;
    }

    // Runs one statement on its own connection and returns false after printing the error, true
    // otherwise.
    public static boolean executeUpdate(String query) {
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = getMssqlConn();
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                if(stmt != null) {
                    stmt.close();
                }
                if(conn != null){
                    conn.close();
                }
            } catch(Exception e){
            }
        }
        return true;
    }

    // Populates dbHash from ConnectionUtil, replacing a null user or password with an empty
    // string; the missing-file check comes after dbHash is filled, so the exception leaves
    // settings in place.
    public static void getDBDetails() throws Exception {
        String separator = File.separator;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.newDocumentBuilder();
        String dbfile = System.getProperty("server.home");
        dbfile =   dbfile + separator + "conf" + separator + "database_params.conf";
        ConnectionUtil.parseDSFile();
        String connectionUrl = ConnectionUtil.getConnectionURL();
        String userName = ConnectionUtil.getUserName();
        String pwd = ConnectionUtil.getPassword();
        String driverName = ConnectionUtil.getDriverName();
        if(userName == null) {
            userName = "";
        }
        if(pwd == null) {
            pwd = "";
        }
        dbHash.put("CONURL", connectionUrl);
        dbHash.put("DRIVER", driverName);
        if(userName != null) {
            dbHash.put("USER", userName);
        }
        dbHash.put("PASSWORD",pwd );
        // Only a URL containing "sqlserver" or "postgres" changes the field; any other URL keeps
        // the previous value, initially postgres.
        if(connectionUrl.indexOf("sqlserver") != -1) {
            dbType = "mssql";
        } else if(connectionUrl.indexOf("postgres") != -1) {
            dbType = "postgres";
        }
        if(!(new File(dbfile)).isFile()) {
            throw new Exception("datasource file not found ["+ dbfile +"]");
        }
        File f = new File(NFInstallUtil.getNFPropertiesFile());
        Properties nfaProp = new Properties();
        nfaProp.load(new FileInputStream(f));
        // Priority for the meta table list is arg[3] from main, then the Raw_MetaTable property,
        // then the built-in default list.
        if("".equalsIgnoreCase(rawTblNames) && nfaProp.getProperty("Raw_MetaTable") != null) {
            rawTblNames = nfaProp.getProperty("Raw_MetaTable");
        }
        if("".equalsIgnoreCase(rawTblNames)) {
            rawTblNames = getAllRawMetaTableNames();
        }

    }
    // Default list of seven meta tables; NFA_MetaTable is not among them.
    private static String getAllRawMetaTableNames(){
        StringBuilder tbls = new StringBuilder("RawMetaTable");
        tbls.append(",MEDIANET_MetaTable,APPFLOW_MetaTable,ArtFlow_MetaTable,QoSFlow_MetaTable,QoSDrop_MetaTable,UrlFlow_MetaTable");
        return tbls.toString();
    }

    // Used for every database type despite its name; returns null if the driver cannot be loaded
    // or the connection ultimately fails, since the exception is printed and swallowed.
    public static Connection getMssqlConn()       {
        Connection con = null;
        try{
            String driverName = (String) dbHash.get("DRIVER");
            String url = (String) dbHash.get("CONURL");
            String username = (String) dbHash.get("USER");
            String password = (String) dbHash.get("PASSWORD");
            Class.forName(driverName);
            int count = 0;
            boolean connectionCreated = false;
            while (!connectionCreated){
                try{
                    con = DriverManager.getConnection(url, username, password);
                    connectionCreated = true;
                }
                catch (Exception e){
                    ConsoleOut.println("Exception while connecting to DB : "+e.getMessage());
                    // For postgres the countdown prints 12 down to 1, giving 12 attempts with 11
                    // five-second waits, about 55 seconds, before rethrowing; other types fail on
                    // the first error.
                    if(dbType.equals("postgres")){
                        ConsoleOut.println("Trying to connect to DB. Please wait."+(12-count++));
                        if(count == 12){
                            ConsoleOut.println("Unable to connect to DB for past one minute. Please contact support.");
                            throw e;
                        }
                        Thread.sleep(5000);
                    }else {
                        ConsoleOut.println("Unable to connect to DB. Please contact support.");
                        throw e;
                    }
                }
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return con;
    }

    public static void main(String arg[]) {
        String devIDS = "";
        int dbType = -1;
        String date = null;
        try {
                // Exactly four positional arguments are used: dialect code, device IDs, cutoff
                // date and meta table list; fewer ends the process with status -1.
                if (arg.length < 4) {
                    System.exit(-1);
                } else {
                    dbType = Integer.parseInt(arg[0]);
                    devIDS = arg[1];
                    date = arg[2];
                    // An empty fourth argument keeps rawTblNames empty, so getDBDetails picks the
                    // list from properties or the default.
                    if(!"".equalsIgnoreCase(arg[3])) {
                        rawTblNames = arg[3];
                    }

                }
            // getDBDetails must run first because the drop step opens connections from dbHash and
            // reads rawTblNames.
            getDBDetails();
            dropTblsInRawMetatable(devIDS, dbType, date);
        } catch (Exception ex) {
            ConsoleOut.println("Exception occoured while deleting the database");
            ex.printStackTrace();
        }

    }
}
