/*
 * Command-line utility that clears NetFlow data from a database. main takes the database type from
 * its first argument, loads connection settings into the shared dbHash and opens the drop-table
 * log. It then drops every table listed in the meta tables' LOOKUP_TABLENAME column along with
 * fixed NBA tables, empties the meta tables, reruns the base-table SQL scripts for non-mysql
 * types, and clears or drops billing tables. Each helper opens its own connection through
 * getMssqlConn, which reads dbHash, so getDBDetails must run before any database call. Most errors
 * are printed and swallowed, so later steps still run after a failure.
 */
package com.adventnet.netflow.dbutils;

import com.adventnet.mfw.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class DropDataTablesMssql{

	/**
	 * Holds CONURL, DRIVER, USER and PASSWORD; getDBDetails fills it and getMssqlConn reads it for
	 * every new connection.
	 */
	private static Hashtable dbHash = new Hashtable();
	/**
	 * Each of these tables is queried for LOOKUP_TABLENAME, and every name it returns is dropped
	 * as a data table.
	 */
	private static String[] metaTblList = {"NFA_MetaTable","RawMetaTable","NBAR_MetaTable","QOS_MetaTable"};
	/**
	 * Same meta tables plus FileMetaTable; their rows are deleted but they are never scanned for
	 * tables to drop.
	 */
	private static String[] delTblList = {"NFA_MetaTable","RawMetaTable","NBAR_MetaTable","QOS_MetaTable","FileMetaTable"};
	private static String[] nbaTblList = {"NBA_FE_SDAgg","NBA_FE_Util","NBA_FE","NbaEngineWatchBoard"};
	/**
	 * Script names are resolved under server.home/troubleshooting by readSqlFile and run in array
	 * order, create before populate.
	 */
	private static String[] sqlFileList = { "createBaseTables_Postgres.sql","populateMetaTablePostgres.sql"};
	private static String[] sqlFileListmssql = { "createBaseTables_Mssql.sql","populateMetaTblMssql.sql"};
	/**
	 * Overwritten by initDropTable from args[0]; it is compared case-insensitively.
	 */
	private static String dbType="postgres";
	private static String nfaDropTblLog = System.getProperty("server.home")+ File.separator+"logs"+File.separator+"NFADropTable.log";
	/**
	 * Stays null until initDropTable succeeds; the drop loops write to it.
	 */
	private static BufferedWriter dropTLogger = null;

	public static void enableAllConstraints(){
		String query = "exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'";
		// The result is false only when executeUpdate caught an exception, including failing to
		// obtain a connection.
		boolean result = executeUpdate(query);
		System.out.println("Enable :" + result);
	}	
	public static void disableAllConstraints(){
		String query = "exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'";
		boolean result = executeUpdate(query);
		System.out.println("Disable :" + result);
	}	

	/**
	 * Chooses the script list by dbType; for any type other than postgres or mssql fileList stays
	 * null and nothing runs. Each file is sent as a single statement, and the boolean result is
	 * ignored, so the populate script still runs if the create script failed.
	 */
	public static void createAndPopulateTbls(){
		String createAndPopulate = "";
                String[] fileList = null;
                if(dbType.equalsIgnoreCase("postgres")) {
                     fileList = sqlFileList.clone();
                }
                else if(dbType.equalsIgnoreCase("mssql")) {
                     fileList = sqlFileListmssql.clone();
                }
		if(fileList != null){
			for(int i = 0 ;i < fileList.length;i++){
				createAndPopulate = readSqlFile(fileList[i]);	
				executeUpdate(createAndPopulate);
			}
		}
	}

	/**
	 * Runs every drop on one connection. For mssql it first turns off constraint checks and
	 * triggers on all tables, and for mysql it turns off session foreign key checks, so that
	 * referencing tables do not block a drop. The finally block turns them back on. Only the
	 * LOOKUP_TABLENAME queries open separate connections.
	 */
	public static void dropTblsInMetatable(){
		String metaDropProc = "";
                Connection conn = null;
                Statement stmt = null;
                boolean ispsql  = false;
                int dbTypeVal = ConnectionUtil.checkDBType(dbType);
                try {
                   conn = getMssqlConn();
                   stmt = conn.createStatement();

                   switch (dbTypeVal) {
                       case 0: // postgres
                          ispsql = true;
                          break;
                       case 1: // mssql
			  	stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
                                stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                              break;
                       case 2: // mysql
                               stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                               break;
                   }

                   String dropTblSql = null;

                   for(int i=0;i<metaTblList.length;i++){
                              metaDropProc = "SELECT LOOKUP_TABLENAME FROM "+metaTblList[i];
                              // getMetaTblList opens and closes its own connection per meta table
                              // and returns an empty vector if the query fails.
                              Vector tblList = getMetaTblList(metaDropProc);
                              for(int j = 0;j<tblList.size();j++){
				   String tblName = (String)tblList.get(j);
				   dropTblSql = ConnectionUtil.getDropTblQuery(tblName, dbTypeVal);
				   // A failed drop is logged as failed and continue skips the success lines, so
				   // each table gets exactly one log entry.
				   try { stmt.executeUpdate(dropTblSql); }
				   catch(Exception dropEx){ dropEx.printStackTrace(); dropTLogger.write(" Drop Table failed : " + tblName + "\n"); continue; }
                                  dropTLogger.write(" Drop Table : " + tblName + "\n");
                                  ConsoleOut.println(" Drop Table : " + tblName + "\n");    
                            }

			}
			// NBA tables are dropped by fixed name whether or not any meta table lists them.
			for(int i = 0 ; i < nbaTblList.length;i++){
				dropTblSql = ConnectionUtil.getDropTblQuery(nbaTblList[i], dbTypeVal);
                                    try { stmt.executeUpdate(dropTblSql); }
                                    catch(Exception dropEx){ dropEx.printStackTrace(); dropTLogger.write(" Drop Table failed : " + nbaTblList[i] + "\n"); continue; }
                                  dropTLogger.write(" Drop Table : " + nbaTblList[i] + "\n");
                                  ConsoleOut.println(" Drop Table : " + nbaTblList[i] + "\n");
                        }

		}catch(Exception ex){ex.printStackTrace();}
                finally {
                  try {
                      // The inner try lets the statement and connection still be closed when
                      // restoring triggers or constraints fails. With conn null nothing was turned
                      // off, so nothing is restored.
                      try {
                     if(conn != null) {
                     switch (dbTypeVal) {
                        case 1: // mssql
                                    stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                                    stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                                break;
                        case 2: // mysql
                              stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                               break;
                   }
                   }
                   } catch(Exception eee) {eee.printStackTrace();}
		   if (stmt != null) { stmt.close(); }
		   if (conn != null) { conn.close(); }
                  } catch(Exception ex1) {   ex1.printStackTrace(); }
                }
	}


	/**
	 * Disables user triggers on the table, runs the given query, and re-enables them in finally,
	 * so the triggers come back even when the query fails.
	 */
	private static void handleDropPSQLTable(Statement stmt, String tableName, String query){
		try{
		    stmt.executeUpdate("ALTER TABLE "+tableName+" DISABLE TRIGGER USER ");
			stmt.executeUpdate(query);
		}catch(Exception eex){eex.printStackTrace();} 
		finally{
			try{
				stmt.executeUpdate("ALTER TABLE "+tableName+" ENABLE TRIGGER USER ");
			}catch(Exception esx){esx.printStackTrace();}
		}

	}

	public static void delEntriesInMetatable(){
		String delEntriesSql = "";

		// Each DELETE uses its own connection, and a failure on one table does not stop the rest.
		for(int i = 0; i<delTblList.length;i++){
			delEntriesSql = "DELETE FROM "+ delTblList[i] ;
			executeUpdate(delEntriesSql);
		}

	}

	public static String readSqlFile(String fileName){
		 StringBuffer buffer = new StringBuffer();
		 // Relative to server.home; if that property is unset the path begins with the text
		 // "null".
		 String confFile = System.getProperty("server.home")+ File.separator+ "troubleshooting" +File.separator+ fileName;
		 BufferedReader reader = null;
		 try{
			 reader = new BufferedReader(new FileReader(confFile));
			 String temp = null;
			// Lines are appended without any separator, so the whole script becomes one string
			// with no line breaks.
			while((temp = reader.readLine()) != null){
				buffer.append(temp);
			}
		 }catch(Exception ee){ee.printStackTrace();}
		 finally{
			 // If opening the file failed, reader is null and close throws; that is caught here,
			 // and whatever was read so far is returned.
			 try{reader.close();}catch(Exception eee){eee.printStackTrace();}
		 }

		 return buffer.toString();
	}

	/**
	 * Collects column 1 of every row as a string; on any error it returns the rows gathered before
	 * the failure.
	 */
	public static Vector getMetaTblList(String query){
		Vector wholeVector = new Vector();
		 ResultSet rs = null;
		 Connection conn = null;
                 Statement stmt = null;
		 try {
			 conn = getMssqlConn();
			 stmt = conn.createStatement();
			 rs = stmt.executeQuery(query);
			 while(rs.next()){
				 wholeVector.addElement(rs.getString(1));
			 }

		 }catch(Exception e){e.printStackTrace();}
		 finally{
			 try{
				 if(rs != null) { rs.close();}
                                 if(stmt != null) { stmt.close();}
				 if(conn != null) { conn.close();}
			 }catch(Exception e){
			
			}
		 }
		return wholeVector;
	}

	/**
	 * Returns false on any exception, including the NullPointerException raised when getMssqlConn
	 * returns null. Close failures are ignored.
	 */
	public static boolean executeUpdate(String query){
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = getMssqlConn();
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try{
				if(stmt != null) {stmt.close();}
				if(conn != null ) {conn.close();}
			}catch(Exception e){
			}
		}
		return true;
	}


	/**
	 * Reads connection details through ConnectionUtil, replacing a null user or password with an
	 * empty string before storing them. The check for conf/database_params.conf runs after dbHash
	 * is filled, so a missing file throws but leaves the stored values in place.
	 */
	public static void getDBDetails() throws Exception {
        	String separator = File.separator;
        	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        	docFactory.newDocumentBuilder();
        	String dbfile = System.getProperty("server.home");
        	dbfile = dbfile + separator + "conf" + separator + "database_params.conf";
                ConnectionUtil.parseDSFile();
                String connectionUrl = ConnectionUtil.getConnectionURL();
                String userName = ConnectionUtil.getUserName();
                String pwd = ConnectionUtil.getPassword();
                String driverName = ConnectionUtil.getDriverName();
                if(userName == null) {userName ="";}
                if(pwd == null) {pwd="";}

        	dbHash.put("CONURL", connectionUrl);
        	dbHash.put("DRIVER", driverName);
        	if(userName != null)
            		dbHash.put("USER", userName);
        	dbHash.put("PASSWORD", pwd);

        	File fi = new File(dbfile);
        	if (!fi.isFile())
            		throw new Exception("datasource file not found [" + dbfile + "]");
    	}

    	/**
    	 * Loads the driver class named in dbHash and opens a new connection each call; returns
    	 * null on any failure. Callers own the connection and must close it.
    	 */
    	public static Connection getMssqlConn() {
        	Connection con = null;
        	try {
                       String driverName = (String)dbHash.get("DRIVER");
                       String url = (String)dbHash.get("CONURL");
                       String username = (String)dbHash.get("USER");
                       String password = (String)dbHash.get("PASSWORD");
			   Class.forName(driverName);
			   con = DriverManager.getConnection( url ,username,password);
        	} catch (Exception ex) {
            		ex.printStackTrace();
                }
            return con;
    	}
	/**
	 * For each BillMetaTable row, END_INDEX of -1 empties the named table and keeps it, and any
	 * other value drops it. The result set stays open on stmt while stmt1 runs the modifications.
	 */
	public static void deleteBillMetaTableInfo(){
		String query = "SELECT * FROM BillMetaTable";
		ResultSet rs = null;
		Connection conn = null;
                Statement stmt = null;
                Statement stmt1 = null;
		boolean tables = false;
		try {
                        conn = getMssqlConn();
                        stmt = conn.createStatement();
                        stmt1 = conn.createStatement();
                        rs =stmt.executeQuery(query);
			while(rs.next()){
			    	// getLong returns 0 for SQL NULL, so a row with no END_INDEX has its table
			    	// dropped.
			    	Long endIndex = rs.getLong("END_INDEX");
				String tableName     = rs.getString("TABLE_NAME");
				if(endIndex == -1){
					String delQuery  = "DELETE FROM "+tableName;
					System.out.println("Table "+tableName+"entries deleted");
                                        stmt1.executeUpdate(delQuery);
				}
				else {
					String dropQuery = "DROP TABLE "+tableName;
                                        stmt1.executeUpdate(dropQuery);
				}
			}
			// Only rows above zero go: a row with END_INDEX 5 is removed, while rows with -1 (kept
			// tables) or 0 (dropped table) stay in BillMetaTable.
			String delMetaEntry = "DELETE FROM BillMetaTable WHERE END_INDEX > 0";
			System.out.println("The delMetaEntry query is "+delMetaEntry);
                        stmt1.executeUpdate(delMetaEntry);
		}catch(Exception e){
			System.out.println("The exception occoured while deleting the metatable entries "+e.getMessage());
			e.printStackTrace();
		}
		finally{
			try{
				if(rs != null) { rs.close();}
                                if(stmt != null) { stmt.close();}
                                if(stmt1 != null) { stmt1.close();}
				if(conn != null) { conn.close();}
			}catch(Exception e){
				System.out.println("The exception occoured while closing the database connection deleting the metatable entries ");
				e.printStackTrace();
			}
		}
	}
        /**
         * Exceptions are only printed, so dropTLogger can stay null and the first write in main
         * then throws.
         */
        private static void initDropTable(String[] params){
                try{
                    dbType = params[0];
                    getDBDetails();
                    File file = new File(nfaDropTblLog);
                    dropTLogger = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                }catch(Exception ex){ex.printStackTrace();}
        }
	public static void main(String args[]){
                try{
                     // Exits with status 1 when no database type is given.
                     if (args.length == 0){
                       ConsoleOut.println(" Usage : dropDataTables.bat <DATABASE TYPE>");
                       System.exit(1);
                     }
                     initDropTable(args);
                     dropTLogger.write("\n\t\t\t Drop Data Tables in NetFlow Analyzer started : \n\n");
		     // Order matters: tables are dropped by the names in the meta tables before those
		     // tables are emptied.
		     dropTblsInMetatable();
		     delEntriesInMetatable();
		     // For mysql the base tables are not recreated.
		     if (!dbType.equalsIgnoreCase("mysql")){
                       ConsoleOut.println(" Recreating Base Tables :\n");
		       createAndPopulateTbls();
                     }
			deleteBillMetaTableInfo();
                        dropTLogger.write("\n\t\t\t Drop Data Tables Completed successfully\n\n");
                        if (dropTLogger != null) {dropTLogger.flush();}
                       ConsoleOut.print("\nDropTable Logs available in File : "+ nfaDropTblLog +"\n");
		}catch(Exception ex){
                            System.out.println("Exception occoured while deleting the database");
			    ex.printStackTrace();
			}
                        finally{
                            try{
                               // Closing also flushes, so the log is written even when an earlier
                               // step threw.
                               if(dropTLogger  != null){
                                   dropTLogger.close();
                                }
                            }catch(Exception e){}
                    }
		}
 }
