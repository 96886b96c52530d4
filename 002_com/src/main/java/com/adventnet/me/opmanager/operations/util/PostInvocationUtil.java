/*
 * Gathers helpers for patch handling: database probes, build-number checks, file copy, move,
 * delete and backup, locale setup and external command runs. A single lazily created instance
 * builds a class loader over the patch and installed jars in its constructor, and the reflective
 * helpers and getConnection load server classes and the configured database driver through it.
 * isServerRunning chains these pieces: it opens a connection, looks for the failover table, and
 * reads the primary and standby host and port. It probes each one with a length-prefixed socket
 * exchange that serializeData and sendPdu write and receiveDataFromServer reads back.
 * checkForRunning refreshes the static role prefix before each probe, so the static message
 * returned by getErrorMessage names the role that was current when a server answered. Most methods
 * print and swallow their errors and return a fallback value instead of throwing.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbc.CreateWebNmsDB;

/**
 * Shares one instance through getInstance; the class loader jfl and the two static strings are the
 * state carried between calls.
 */
public class PostInvocationUtil {

	/**
	 * Created on the first getInstance call, which is also the only time loadPath runs.
	 */
	private static PostInvocationUtil handle;
	/**
	 * Only stored by setBackupDir and returned by getBackupDir; no other method here reads it.
	 */
	String patchBackupDir;
	/**
	 * Built by loadPath and replaceable through setJCFLoader; if loadPath failed it stays null,
	 * and every reflective lookup then lands in its catch and returns its failure value.
	 */
	URLClassLoader jfl = null;
	/**
	 * Action codes that allowDBChanges compares against its action argument.
	 */
	public static final int APPLY_PPM = 1;
	public static final int REVERT_PPM = 0;

    private String fs = File.separator;
    
    /**
     * Role prefix for the running-server message; setServerRole may replace it, and once it is
     * replaced no later call sets it back.
     */
    public static String serverRoleStr = "OpManager ";
    /**
     * Read by getErrorMessage; isServerRunning overwrites it only when a server answers, so
     * otherwise it keeps its previous value.
     */
    public static String serverRunningStr = "Server";

	private PostInvocationUtil() {

		loadPath();
	}

	/**
	 * Lazy single instance; the first caller triggers loadPath, and later callers share the same
	 * loader and state.
	 */
	public static PostInvocationUtil getInstance() {

		if (handle == null) {
			handle = new PostInvocationUtil();
		}

		return handle;
	}

	private void loadPath() {

		try {

			String rootDir = PureUtils.rootDir;

			// The patch folder depends on the patchversion and context system properties; if one
			// is unset, string concatenation puts the text null into the path.
			String patchDir = rootDir + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + 
					File.separator + System.getProperty("context") + File.separator + "PreInstall";

			// URLClassLoader searches these entries in array order after its parent loader, so the
			// patch jar is consulted before the installed jars; the bare rootDir entry exposes
			// loose classes and resources under the install root.
			String files[] = { patchDir + File.separator + "classes" +
					File.separator + "OpManagerPatchDependent.jar",
					rootDir, rootDir + File.separator + "classes" + File.separator + "NmsServerClasses.jar",
					rootDir + File.separator + "classes" + File.separator + "OpManagerOperations.jar",
					rootDir + File.separator + "classes" + File.separator + "OpManagerServerClasses.jar",
					rootDir + File.separator + "mysql" + File.separator + "MMMySQLDriver" + File.separator +
					"mysql_connector.jar", rootDir + fs + "classes" + fs + "jta.jar", 
					rootDir + fs + "classes" + fs + "AdventNetSnmp.jar", rootDir + fs + "classes" + fs + "jtds-1.2.2.jar", 
					rootDir + fs + "lib" + fs + "postgresql-42.2.2.jar", rootDir + fs + "lib" + fs + "framework-tools.jar" };

			URL urlarr[] = new URL[files.length];

			for (int i = 0; i < files.length; i++) {

				URL tempURL = new File(files[i]).toURL();
				urlarr[i] = tempURL;
			}

			jfl = new URLClassLoader(urlarr);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the bundled database through CreateWebNmsDB with the URL from the database params
	 * file. It returns without starting anything when the parser is null or the configured name is
	 * mssql in any case. Load or start failures are printed and rethrown.
	 */
	public void startDBConnection(String rootDirectory) throws Exception{           
    	String database_params = FileConstants.DBPARAMS_CONF;
    	String url = "";
    	String dbName = "mysql";
        try { 
        	DBParamsParser parser = DBParamsParser.getInstance(new File(database_params));
            if (parser == null){
            	System.err.println("DBParamsParser is null.");
                return;
            }
            url = parser.getURL();
            if(url==null){
            	// A missing URL or name becomes an empty string, so the comparison and the
            	// argument array below never see null.
            	url = "";
            }
            dbName = parser.getDatabaseName();
            if ( dbName == null ) {
                dbName = "";
            }
		}
		catch(Exception dbexc) {
			System.out.println("problem in loading the class== DBParamsParser");
			dbexc.printStackTrace();
			throw dbexc;
		}
        if(dbName.equalsIgnoreCase("mssql")) {
        	return;
        }
		try { 
			Class cwdClass = Class.forName("jdbc.CreateWebNmsDB"); 
			// Arguments are name and value pairs handed unchanged to the tool's main method.
			String[] strarr={"NMS_HOME",PureUtils.rootDir,"URL",url,"EXIT","false"};
			CreateWebNmsDB cwd=(CreateWebNmsDB)cwdClass.newInstance();		
			CreateWebNmsDB.main(strarr);
		}
		catch(Exception dbexc) {
			System.out.println("problem in loading the class== CreateWebNmsDB");
			dbexc.printStackTrace();
			throw dbexc;
		}
	}
	
	 /**
	  * Reads the SQL Server counter for the percentage of the transaction log in use, matching the
	  * database name as the counter instance; returns -1 when no row matches or the query fails.
	  * Only the statement and result set are closed here, and conn stays open for the caller.
	  */
	 public int getLogSize(Connection conn, String databaseName) {
	        String transLogQry = "SELECT cntr_value AS UsedPercentage FROM MASTER.dbo.sysperfinfo WHERE counter_name ='Percent Log Used' AND "
	                + " instance_name=? " + " GROUP BY cntr_value";
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        int logPercent = -1;
	        try {
	            stmt = conn.prepareStatement(transLogQry);
	            stmt.setString(1, databaseName);
	            rs = stmt.executeQuery();
	            if (rs.next()) {
	                logPercent = rs.getInt(1);
	            }
	        }
	        catch (Exception exc) {
	            exc.printStackTrace();
	        }
	        finally {
	            try {
	                if (rs != null) {
	                    rs.close();
	                }
	                if (stmt != null) {
	                    stmt.close();
	                }
	            }
	            catch (Exception e) {
	            }
	        }
	        return logPercent;

	    }
	
	
	 /**
	  * Returns true only when all three collations were read, the master and the named database
	  * differ, and the master collation equals that of the NAME column of PolledData. Example:
	  * master Latin1_General_CI_AS, database SQL_Latin1_General_CP1_CI_AS and column
	  * Latin1_General_CI_AS give true; an empty value or a failed query gives false.
	  */
	 public boolean isDatabaseCollationChanged(Connection conn, String databaseName) {
	            String masterQry = "SELECT DATABASEPROPERTYEX('master', 'Collation') SQLCollation";
	            String opmDbQry = "SELECT DATABASEPROPERTYEX(?, 'Collation') SQLCollation";
	            String opmTableQry = "SELECT collation_name " +
	                "FROM sys.columns " +
	                "WHERE OBJECT_ID IN " + 
	            	" ( " +
	            	"SELECT OBJECT_ID " +
	            	"  FROM sys.objects " +
	            	" WHERE type = 'U' " +
	            	" AND name = 'PolledData'" +
	            	") " +
	            	"AND name = 'NAME'";
	            
	            Statement stmt = null;
	            PreparedStatement dbStmt = null;
	            ResultSet rs = null;
	            ResultSet rs1 = null;
	            ResultSet rs2 = null;
	            String masterTableCollation = "";
	            String opmDbCollation = "";
	            String opmTableCollation = "";
	            
	            try{
	            stmt = conn.createStatement();
	            rs = stmt.executeQuery(masterQry);
	            if(rs.next()){
	                masterTableCollation = rs.getString(1);
	            }
	            dbStmt = conn.prepareStatement(opmDbQry);
	            dbStmt.setString(1, databaseName);
	            rs1 = dbStmt.executeQuery();
	            if(rs1.next()){
	                opmDbCollation = rs1.getString(1);
	            }
	            // Under JDBC rules, running stmt again closes rs; rs has already been read, so
	            // only its copied value is used afterwards.
	            rs2 = stmt.executeQuery(opmTableQry);
	            if(rs2.next()){
	                opmTableCollation = rs2.getString(1);
	            }
	            if(masterTableCollation.equals("") || opmDbCollation.equals("") || opmTableCollation.equals(""))
	            {
	                return false;
	            }
	            if(!masterTableCollation.equals(opmDbCollation) && masterTableCollation.equals(opmTableCollation))
	            {
	                System.err.println("masterTable Collation == "+masterTableCollation+" OpManager Db Collation == "+opmDbCollation+" OpManager Table Collation == "+opmTableCollation);
	                return true;
	            }
	            }
	            catch (Exception exc) {
	                System.err.println("masterTable Collation == "+masterTableCollation+" OpManager Db Collation == "+opmDbCollation+" OpManager Table Collation == "+opmTableCollation);
	                exc.printStackTrace();
	            }
	            finally {
	                try {
	                    if (rs != null) {
	                        rs.close();
	                    }
	                    if (rs1 != null) {
	                        rs1.close();
	                    }
	                    if (rs2 != null) {
	                        rs2.close();
	                    }
	                    if (dbStmt != null) {
	                        dbStmt.close();
	                    }
	                    if (stmt != null) {
	                        stmt.close();
	                    }
	                }
	                catch (Exception e) {
	                }
	            }
	        return false;

	    }
	    /**
	     * Connects to the MSSQL database through the jTDS driver.
	     * The returned properties hold the connection under "connection",
	     * or the SQL error code and message when connecting fails.
	     */
	    public Properties isDBinRunningState(String filePath,String url,String userName,String password) {
	    	Properties connectionProps=new Properties();
	    	Connection conn = null;
	    	Class driverClass = null;
	    	Object driverInstance = null;
	    	boolean toReturn = false;
	    	/*getting the jtds driver instance*/
	    	try {
	    		
	    		// The 1.0.3 jar is preferred when it exists; otherwise the 1.2.2 path is used
	    		// without an existence check, so a missing jar shows up as the driver-load failure
	    		// below.
	    		File jtdsFileUrl = new File(filePath + File.separator + "classes" + File.separator + "jtds-1.0.3.jar");
	    		if(!jtdsFileUrl.exists()) {
	    			jtdsFileUrl = new File(filePath + File.separator + "classes" + File.separator + "jtds-1.2.2.jar"); 	
	    		}
	    		URL driver_url=jtdsFileUrl.toURL();
	    		URL[] urlArray = new URL[]{driver_url};
	    		URLClassLoader urlClassLoader=new URLClassLoader(urlArray);
	    		driverClass=urlClassLoader.loadClass("net.sourceforge.jtds.jdbc.Driver");

	    		driverInstance = driverClass.newInstance();
	    	}
	    	catch(Exception excp) {
	    		System.err.println("Problem in getting the Driver Instance");
	    		excp.printStackTrace();
	    		connectionProps.put("sqlErrorMsg","Problem in getting the Driver Instance"); 
	    		return connectionProps;
	    	}
	    	try {
	   	              		    		
	    		Properties p = new Properties();	    		
	    		/*Adding the username and password on connection*/
	    		p.setProperty("user",userName);
	    		p.setProperty("password",password);
	    		/*Finally calling the connect method to get the connection.*/
	    		conn = (Connection)driverClass.getMethod("connect", new Class[] {String.class, Properties.class}).invoke(driverInstance, new Object[] {url, p});	    		
	    		connectionProps.put("connection",conn);
	    		return connectionProps;
	    	} catch (Exception sqlexcp) {
	    		System.err.println("Unable to connect to MSSQL Database");
	    		// Reflection wraps the driver's SQLException in InvocationTargetException, so the
	    		// cause chain is walked to the first SQLException to report its vendor code and
	    		// message. If none is found, only the stack trace is printed and the returned
	    		// properties stay empty.
	    		Throwable cause = sqlexcp;
	    		while ( cause != null ) {
	    		    if ( cause instanceof SQLException ) {
	    		        int sqlErrorCode = ((SQLException)cause).getErrorCode();
	    		        String sqlErrorMsg = ((SQLException)cause).getMessage();
	    		        connectionProps.put("sqlErrorCode", sqlErrorCode);
	    		        connectionProps.setProperty("sqlErrorMsg", sqlErrorMsg);
	    		        break;
	    		    }
	    		    cause = cause.getCause();
	    		}
	    		sqlexcp.printStackTrace();
	    		return connectionProps;	    		
	    	} 
	    }
	    
	    public Properties getDBConnectionProps(String filePath){
	    	// Same as the two-argument form with no class name.
	    	return getDBConnectionProps(filePath,null);
	    }
	    
	    /**
	     * Collects url, dbName, databaseName, user and password from the database params file,
	     * leaving out user and password when they are absent; on any failure the properties set so
	     * far are returned.
	     */
	    public Properties getDBConnectionProps(String filePath,String className){
	    	String url = "";
	    	String databaseName = "";
	    	Properties p=new Properties();
	    	try {
	    		DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
	    		
	    		url = dbParser.getURL();   		
    			p.setProperty("url",url);
    			p.setProperty("dbName",dbParser.getDatabaseName());
	            databaseName = url.substring(url.lastIndexOf("/")+1, url.indexOf(";") > -1 ? url.indexOf(";") : url.length());
	            databaseName=databaseName.trim();
	            p.setProperty("databaseName",databaseName);
	            if(dbParser.getUserName()!=null){
	            	p.setProperty("user",dbParser.getUserName());
	            }
	            if(dbParser.getPassword()!=null){
	            	p.setProperty("password",dbParser.getPassword());
	            }
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	return p;
	    }    

	public void setBackupDir(String patchBackupDir) {
		this.patchBackupDir = patchBackupDir;
	}

	public String getBackupDir() {
		return patchBackupDir;
	}
    
	//Retreiving %WINDIR% of the local machine.
	public String getWinDir() {
		// This fallback is returned unchanged only if running cmd fails before dir is reassigned.
		String dir = "C:\\WINDOWS";
		try {
			Process p = Runtime.getRuntime().exec("cmd /C echo %WINDIR%");
			BufferedInputStream is = new BufferedInputStream(p.getInputStream());
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len = -1;
			while( (len=is.read(buffer,0,buffer.length)) != -1 ) {
				boas.write(buffer,0,len);
			}
			dir = boas.toString();
			// Only the first output line is kept; trim strips the carriage return left before the
			// line feed.
			if( dir.indexOf("\n") != -1 ) {
				dir = dir.substring(0,dir.indexOf("\n")).trim();
			}
			StringBuffer buf = new StringBuffer();
			// Each non-empty segment is re-appended followed by two backslashes, which doubles
			// every separator and adds a trailing pair. Example: C:\Windows becomes C:\\Windows\\,
			// and empty output gives an empty string.
			StringTokenizer tok = new StringTokenizer(dir,"\\");
			while( tok.hasMoreTokens() ) {
				String s = (String)tok.nextElement();
				if( s != null && !s.equals("") ) {
					buf.append(s+"\\\\");
				}
			}
			dir = buf.toString();
		}catch( Exception e ) {
			e.printStackTrace();
		}
		return dir;
	}

	/**
	 * copies the source directory contents to
	 * the destination directory
	 */
	public void copyDirectory(String srcDir, String dstDir) {
		// Overwrites destination files that already exist.
		copyDirectory(srcDir, dstDir, true);
	}

	/**
	 * copies the source directory contents to
	 * the destination directory
	 */
	public void copyDirectory(String srcDir, String dstDir, boolean override) {
		// The destination tree is created first, so each recursive call has its parent directory.
		// If srcDir cannot be listed, list returns null, and the resulting exception is printed
		// with nothing copied.
		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		if ( !destFile.exists() ) {
			destFile.mkdirs();
		}
		try {
			String srcRootDir = srcDir + File.separator;
			String destRootDir = dstDir + File.separator;
			String listOfFiles[] = srcFile.list();
			for( int j=0; j<listOfFiles.length; j++ ) {
				File f = new File(srcRootDir+listOfFiles[j]);
				if( f.isDirectory() ){
					copyDirectory(srcRootDir+listOfFiles[j], destRootDir+listOfFiles[j], override);
				}else if( f.isFile() ){
					copyFile(srcRootDir+listOfFiles[j], destRootDir+listOfFiles[j], override);
				}
			}
		}catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * copies the source file contents to
	 * the destination file
	 */
	public void copyFile(String src, String des) {
		copyFile(src, des, true);
	}
    
	/**
	 * copies the source file contents to
	 * the destination file
	 */
	public void copyFile(String src, String des, boolean override) {
		// Null paths are ignored without any message.
		if ( src == null || des == null ) {
			return;
		}
		File source = new File(src);
		File dest = new File(des);
		// With override false, an existing destination is left untouched.
		if ( override || !dest.exists() ) {
			// The source must be an existing regular file that passes the read and write checks;
			// otherwise the call does nothing.
			if( source.exists() && source.isFile() && 
					source.canRead() && source.canRead() && source.canWrite() ) {
				BufferedReader bufferedreader = null;
				PrintWriter printwriter = null;
				try{
					// Copies text line by line in the default charset. PrintWriter.println writes
					// the platform line separator, so line endings are normalised and a final line
					// break is always added; binary content belongs in copyBinaryFile.
					bufferedreader = new BufferedReader(new FileReader(source));
					printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
					String line;
					while( (line = bufferedreader.readLine()) != null ){
						printwriter.println(line);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					if(bufferedreader != null){
						try{
							bufferedreader.close();
						}catch(Exception e){
							//ignore
						}
					}
					if(printwriter != null){
						// The flush before close pushes out the buffered writer; PrintWriter
						// records write errors instead of throwing them, so they are not reported
						// here.
						printwriter.flush();
						printwriter.close();
					}
				}
			}
		} 
	}
	
	/**
	 * Byte-for-byte copy through file channels. It always overwrites des, whose parent directory
	 * must already exist, and it skips sources that fail the same checks as copyFile; IO errors
	 * are printed, not thrown.
	 */
	public void copyBinaryFile(String src, String des ) {
		File source = new File(src);
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		if( source.exists() && source.isFile() && 
				source.canRead() && source.canRead() && source.canWrite() ) {
			try{
				srcChannel = new FileInputStream(src).getChannel();
				dstChannel = new FileOutputStream(des).getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			} catch(IOException ie){
				System.err.println("Error while copying files "+ie.getMessage());
			}finally {
				if( srcChannel != null ){
					try{
						srcChannel.close();
					}catch(IOException e){
						//ignore
					}
				}
				if( dstChannel != null ){
					try{
						dstChannel.close();
					}catch(IOException e){
						//ignore
					}
				}
			}
		} 
	}
	
	public void copyDirectoryInBinaryMode(String srcDir, String dstDir, boolean override) {
		// No extension filter and no skipped directory names.
		copyDirectoryInBinaryMode(srcDir, dstDir, override, null, new ArrayList());    	
	}
	
	/**
	 * When extn is not null, only names ending in a dot plus extn are copied; for example, xml
	 * copies a.xml but not a.xmlx. skipDirList holds bare directory names that are skipped at any
	 * depth.
	 */
	public void copyDirectoryInBinaryMode(String srcDir, String dstDir, boolean override, String extn, List skipDirList) {
		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		if ( !destFile.exists() ) {
			destFile.mkdirs();
		}
		try {
			String srcRootDir = srcDir + File.separator;
			String destRootDir = dstDir + File.separator;
			String listOfFiles[] = srcFile.list();
			for( int j=0; j<listOfFiles.length; j++ ) {
				File f = new File(srcRootDir+listOfFiles[j]);
				if( f.isDirectory() ){
					// When the current source path contains this conf segment between separators,
					// its files are still copied but its subdirectories are not entered.
					if(srcRootDir.contains(File.separator+"conf"+File.separator+"OpManager")) { // skip conf dir under patch
						continue;
					}
					if(skipDirList.contains(listOfFiles[j])) { //skip any specific directory that is needed
						continue;
					}
					copyDirectoryInBinaryMode(srcRootDir+listOfFiles[j], destRootDir+listOfFiles[j], override, extn, skipDirList);
				}else if( f.isFile() ){
					if(extn == null) {
						copyBinaryFile(srcRootDir+listOfFiles[j], destRootDir+listOfFiles[j]);
					}else {
						if(listOfFiles[j].endsWith("."+extn)) {
							copyBinaryFile(srcRootDir+listOfFiles[j], destRootDir+listOfFiles[j]);
						}
					}
				}
			}
		}catch( Exception e ) {
			e.printStackTrace();
		}
    	
	}	
    
	/**
	 * deletes the entire directory
	 * recursively
	 */
	public void deleteDirectory(String path) {
		// Children are removed depth-first before the directory itself, because File.delete cannot
		// remove a non-empty directory. Failures are ignored and nothing is returned, and a path
		// naming a plain file is simply deleted.
		File delDirec = new File(path);
		if(delDirec.exists()) {
			String[] listOfFiles = delDirec.list();
			if(listOfFiles != null) {
				for(int i = 0, length = listOfFiles.length; i < length; i++) {
					String innerFilePath = path + File.separator + listOfFiles[i];
					File innerFile = new File(innerFilePath);
					if(innerFile.isDirectory()) {
						deleteDirectory(innerFilePath);
					}
					innerFile.delete();
				}
			}
			delDirec.delete();
		}
		return;
	}
    
	/**
	 * Replaces the loader used by every reflective lookup and by getConnection.
	 */
	public void setJCFLoader(URLClassLoader jfl) {

		this.jfl = jfl;
	}

	/**
	 * Calls the static MetaDataInfo.getTables through jfl; any failure gives null, which
	 * isServerRunning treats as no failover table.
	 */
	private Vector getTables(Connection conn) {

		try {

			Class metaDataInfoClass = jfl.loadClass("com.adventnet.nms.store.relational.MetaDataInfo");

			if (metaDataInfoClass == null) {
				System.out.println(" Failed loading the class MetaDataInfo");
				return null;
			}

			Method method = metaDataInfoClass.getMethod("getTables", new Class[] { Connection.class });
			return (Vector) method.invoke(null, new Object[] { conn });

		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns BUILD_NUMBER from the first element child of the client parameters XML root, or 0
	 * when there is no such child. A missing attribute or non-numeric value throws to the caller.
	 */
	public int getBuildNumber() {
		String rootDir = System.getProperty("user.dir");
		String f = FileConstants.CLIENT_PARAMETERS_CONF;
		XMLDataReader reader = new XMLDataReader(f, false);
		Vector v = reader.getRootChildNodes();
		int buildNumber = 0;
        for (int i = 0; i < v.size(); i++) {
            XMLNode node = (XMLNode)v.get(i);
            // 1 is the element node type
            if (node.getNodeType() == 1) {
                String number = ((String) node.getAttribute("BUILD_NUMBER")).trim();
                buildNumber = Integer.parseInt(number.trim());
                break;
            }
        }
        return buildNumber;
	 }
	
	/**
	 * Resolves the stored column name for a field through RelationalUtil.getAlias; on null,
	 * isServerRunning falls back to the field name itself.
	 */
	private String getAlias(String fieldN) {

		try {

			Class relationalUtilClass = jfl.loadClass("com.adventnet.nms.store.relational.RelationalUtil");

			if (relationalUtilClass == null) {
				System.out.println(" Failed loading the class RelationalUtil");
				return null;
			}

			Method method = relationalUtilClass.getMethod("getAlias", new Class[] { String.class });
			return (String) method.invoke(null, new Object[] { fieldN });

		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the static int SERVER_TYPE through jfl; -1 signals any failure and makes
	 * checkForRunning give up before connecting.
	 */
	private int getGenID() {

		try {

			Class genericConstantsClass = jfl.loadClass("com.adventnet.nms.startnms.GenericConstants");

			if (genericConstantsClass == null) {
				System.out.println(" Failed loading the class GenericConstants");
				return -1;
			}
			return genericConstantsClass.getField("SERVER_TYPE").getInt(null);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return -1;
		}
	}

	/**
	 * Decides whether a primary or standby server answers. It needs a connection and a befailover
	 * entry in the table list, then probes the primary and tries the standby only if the primary
	 * is silent; any missing step gives false.
	 */
	public boolean isServerRunning(String rootDir) {

		Connection conn = null;

		try {
			conn = getConnection(rootDir);
		} catch (Exception ex) {
			System.out.println("error message===>" + ex.getMessage());
			ex.printStackTrace();
		}

		if (conn == null) {
			return false;
		}

		Vector tables = getTables(conn);

		// Table names are compared as the exact lowercase string befailover.
		if (tables != null && tables.contains("befailover")) {

			String svrRole = "SERVERROLE";
			String aliasN = getAlias(svrRole);

			if (aliasN == null) {
				aliasN = svrRole;
			}

			// The resolved alias goes straight into the SQL text, and only the first matching row
			// is used.
			String queryForPrimary = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'PRIMARY'";

			PreparedStatement ps = null;
			ResultSet rs = null;

			String priServerHostName = null;
			int priServerBEPort = 0;

			try {

				ps = conn.prepareStatement(queryForPrimary);
				rs = ps.executeQuery();

				if (rs.next()) {
					priServerHostName = rs.getString(1);
					priServerBEPort = rs.getInt(2);
				}

			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				try {
					if (ps != null) 
						ps.close();
					if (rs != null)
						rs.close();
				} catch (Exception e) {
					// ignore
				}
			}

			// Without a primary row, the standby is never tried.
			if (priServerHostName == null) {
				return false;
			}

			if (checkForRunning(priServerHostName, priServerBEPort)) {
				// checkForRunning has just refreshed serverRoleStr, so the message carries the
				// current role prefix.
				serverRunningStr = serverRoleStr + "Server";
				return true;
			}

			String queryForStandBy = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'STANDBY'";

			String staServerHostName = null;
			int staServerBEPort = 0;

			try {

				ps = conn.prepareStatement(queryForStandBy);
				rs = ps.executeQuery();

				if (rs.next()) {
					staServerHostName = rs.getString(1);
					staServerBEPort = rs.getInt(2);
				}

			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				try {
					if (ps != null) 
						ps.close();
					if (rs != null)
						rs.close();
				} catch (Exception e) {
					// ignore
				}
			}

			if (checkForRunning(staServerHostName, staServerBEPort)) {
				serverRunningStr = serverRoleStr + "Standby Server";
				return true;
			}

			return false;

		} else
			return false;
	}

    /**
     * Picks the role prefix from the serverRole entry of the interfaces list: either of the two
     * initializer class names switches it to the central or probe label, and any other value or a
     * load failure leaves it as it was.
     */
    private void setServerRole() {
        try {
            String roleImpl = NmsUtil.loadInterfacesList().getProperty("serverRole","");
            if(roleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
                serverRoleStr="OpManagerCentral ";
            }
            else if(roleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
                serverRoleStr="OpManagerProbe ";
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	private boolean checkForRunning(String hostName, int port) {
	    // Runs before every probe, so the prefix that isServerRunning puts into its message
	    // matches the current interfaces list.
	    setServerRole(); 
		boolean toRet = false;
		Socket sock = null;
		ByteArrayOutputStream bArr = null;
		DataOutputStream dStream = null;
		try {
			bArr = new ByteArrayOutputStream();
			dStream = new DataOutputStream(bArr);
			int genID = getGenID();
			if (genID == -1) {
				System.err.println("Unable to get genID");
				return false;
			}
			dStream.writeInt(genID);

			// Frame example: writeUTF of GENERIC_ID takes 12 bytes, writeUTF of 1 takes 3, the
			// length int 4 and the genID int 4, so sendPdu sends a 4-byte length of 23 followed by
			// those 23 bytes.
			byte[] toSend = serializeData("GENERIC_ID", "1", bArr.toByteArray());
			sock = new Socket(hostName, port);
			sendPdu(sock, toSend);
			// Only a reply string of BE counts as running; any connect, read or timeout failure
			// lands in the catch and leaves toRet false.
			toRet = receiveDataFromServer(sock).equals("BE") ? true : false;
		} catch (Exception e) {
			System.out.println(" Error in receiving data " + e.getMessage());
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}
				if (bArr != null) {
					bArr.close();
				}
				if (dStream != null) {
					dStream.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}

		return toRet;
	}

	/**
	 * Prefixes the frame with its length as a 4-byte big-endian int; an empty array sends nothing
	 * at all.
	 */
	private void sendPdu(Socket sock, byte[] bArr) throws Exception {

		DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
		int len = bArr.length;

		if (len > 0) {
			dos.writeInt(len);
			dos.write(bArr, 0, len);
			dos.flush();
		}
	}

	/**
	 * Reverses the framing: it reads the length prefix and the frame, strips the id and unique id
	 * through deSerializeData, skips one int of the payload and returns the UTF string after it.
	 */
	private String receiveDataFromServer(Socket sock) throws Exception {

		DataInputStream dis = new DataInputStream(sock.getInputStream());
		ByteArrayInputStream bais = null;
		DataInputStream dispdu = null;

		// readInt waits for the reply; a peer that closes or stays silent ends the wait
		sock.setSoTimeout(30000);

		// Read data in the form of a byte array

		int len = dis.readInt();
		byte bArr[] = new byte[len];
		dis.readFully(bArr);
		byte data[] = deSerializeData(bArr);

		bais = new ByteArrayInputStream(data);
		dispdu = new DataInputStream(bais);
		dispdu.readInt();
		String res = dispdu.readUTF();
		return res;

	}

	/**
	 * Loads the driver class named in the database params through jfl, so the driver jars listed
	 * in loadPath are reachable, and invokes connect reflectively. It returns null on any failure,
	 * including a driver SQLException wrapped by reflection, and keeps no reference to the
	 * connection it returns.
	 */
	public Connection getConnection(String rootDir) {

		try {

			DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));

			String url = dbParser.getURL();
			String driverName = dbParser.getDriverName();
			String userName = dbParser.getUserName();
			String password = dbParser.getPassword();

			Class driverClass = jfl.loadClass(driverName);

			Properties p = new Properties();

			if (userName != null) {
				p.setProperty("user", userName);
			}

			if (password != null) {
				p.setProperty("password", password);

			}

			return (Connection) driverClass.getMethod("connect", new Class[] { String.class, Properties.class }).invoke(driverClass.newInstance(), new Object[] { url, p });

		} catch (InvocationTargetException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes id and uniqueID as UTF strings with 2-byte length prefixes, then the data length and
	 * the data. length is only the initial buffer size: for the probe it is 19 while 23 bytes are
	 * written, and the stream grows as needed.
	 */
	private byte[] serializeData(String id, String uniqueID, byte[] data) throws Exception {

		int length = id.length();

		length += uniqueID.length();
		length += data.length + 4;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(id);
		dos.writeUTF(uniqueID);

		int dataLength = data.length;
		dos.writeInt(dataLength);
		dos.write(data, 0, dataLength);

		byte barr[] = baos.toByteArray();
		baos.reset();
		baos.close();

		return barr;
	}

	// Method to deSerialize the data
	private byte[] deSerializeData(byte b[]) throws Exception {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		String id = null;
		String uniqueID = null;
		byte data[] = null;

		id = dis.readUTF();
		uniqueID = dis.readUTF();
		int length = dis.readInt();
		data = new byte[length];
		dis.readFully(data, 0, length);

		return data;
	}
	
	public boolean isLocalInterfaceAddress(String ipaddress) {
		boolean localDB = false;
		try
		{
	  InetAddress dbhostIP = InetAddress.getByName(ipaddress); // Gets IP address of the given hostname
	 
	  if (dbhostIP != null && dbhostIP.isAnyLocalAddress() || dbhostIP.isLoopbackAddress())     // Check whether it is a wildcard or loopback address.
	  {
	    localDB = true;
	  }
	  else       // Other Ip address
	  {
	    localDB = false;
	  }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	  return localDB;
	}
	
	/**
	 * Moves each listed entry from source to des by rename; when rename returns false, it falls
	 * back to copyDirectoryInBinaryMode with override and leaves the source where it was. Returns
	 * false only when an exception escapes the loop.
	 */
	public boolean moveDirectory(String source, String des,ArrayList dirList){
		try {
			for(int j=0;j<dirList.size();j++){
				File mysql4dir = new File(source+fs+(String)dirList.get(j));
				System.out.println("The directory or file "+mysql4dir+" is copied..");
				if(!mysql4dir.renameTo(new File(des+fs+(String)dirList.get(j)))){
					getInstance().copyDirectoryInBinaryMode(source+fs+(String)dirList.get(j), des+fs+(String)dirList.get(j), true);
				}
			}
		} catch(Exception ex) {
			System.out.println(" Exception in moveDirectory :: "+ ex);
			return false;
		}
		return true;
	}

	public String getErrorMessage() {
		// The message last set by isServerRunning, or the initial value if no server has answered.
		return serverRunningStr;
	}
	
	
	
	/**
	 * Reads the build stored in BuildDetails over a RelationalAPI connection and closes that
	 * connection afterwards; returns -1 when there is no row or the query fails.
	 */
	public int getPreviousBuildNumber(){
	    int build=-1;
	    ResultSet rs = null;
        Statement stmt = null;
        Connection conn = null;
        
        String query = "Select CURRENT_BUILD_VERSION from BuildDetails";

        try{
        	conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                build = rs.getInt(1);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            try {
                if(rs!=null)
                    rs.close();
                if(stmt!=null)
                    stmt.close();
                if(conn!=null)
                	conn.close();
            } catch(Exception e) {
                //ignoring
            }
        }
	    return build;
	}
	
	/**
	 * Starts from true and lets a database build number veto the action; the shared DBConnection
	 * statement is closed afterwards. With no row, or when the query fails, the action is allowed.
	 */
	public boolean allowDBChanges(int action, int currentBuild, Properties p) {
	    boolean flag = true;
	    ResultSet rs = null;
        Statement stmt = null;
        
        String query = "Select CURRENT_BUILD_VERSION from BuildDetails";

        String home = p.getProperty("home");
        try{
            stmt = DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                int build = rs.getInt(1);
                System.out.println("Build number in DB:"+build);
                // Example: with database build 125 and currentBuild 124, apply is refused; with
                // both at 124, revert is refused, and revert is allowed only when the database
                // build is above currentBuild.
                if(action == APPLY_PPM && build > currentBuild) {
                    flag = false;
                } else if(action == REVERT_PPM && build <= currentBuild) {
                    flag = false;
                }
            }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            try {
                if(rs!=null)
                    rs.close();
                if(stmt!=null)
                    stmt.close();
            } catch(Exception e) {
                //ignoring
            }
        }
	    return flag;
	}
	
	/**
	 * BUILD_NUMBER from html/About.properties under the install root; 0 when the file is missing
	 * or the value is absent or not numeric, since parseInt runs inside the try.
	 */
	public int getCurrentBuildNumber() {
        int buildNumber = 0;
        String fileName = PureUtils.rootDir + File.separator +"html"+ File.separator +"About.properties";        
        Properties prop = new Properties();
        try(FileInputStream fistream = new FileInputStream(new File(fileName));){
            prop.load(fistream);
            String buildNo=prop.getProperty("BUILD_NUMBER");
            buildNumber=Integer.parseInt(buildNo);
        }
        catch (Exception ex) {
            ex.printStackTrace();             
        } 
        return buildNumber;
    }
	
	/**
	 * Reads the patch copy of About.properties by a path relative to the working directory, such
	 * as ./Patch/<patchVersion>/<context>/html/About.properties. A missing file keeps the default
	 * 0, while parsing sits outside the try, so an absent or non-numeric value throws to the
	 * caller.
	 */
	public int getPreviousBuildNumber(String context,String patchVersion) {
        String buildNo = "0";
        String fileName = "." + File.separator + "Patch" + File.separator + patchVersion + File.separator + context + File.separator + "html" + File.separator + "About.properties";
        Properties prop = new Properties();
        try(FileInputStream fistream = new FileInputStream(new File(fileName));){
            prop.load(fistream);
            buildNo = prop.getProperty("BUILD_NUMBER");
        } 
        catch (Exception ex) {
            ex.printStackTrace();            
        }
        int buildNumber = Integer.parseInt(buildNo);
        return buildNumber;
    }
	
	/**
	 * Runs the WMI query through the script and returns the wrapper executable path from the
	 * output, or null when no line mentions it or the script reports an error.
	 */
	public String checkWrapperPath(String query) throws Exception{
		Vector outputVec = new Vector();
		String wrapperProcessID = null;
		boolean executeCmd = executeWMICommand("localhost", "", "", "wmiget.vbs", outputVec, query);
		if(executeCmd) {
			Enumeration e = outputVec.elements();
			while(e.hasMoreElements()) {
				String outputVecStr = (String) e.nextElement();
				if(outputVecStr.contains("wrapper.exe")){
					// Keeps the text up to and including the last wrapper.exe on the line, and a
					// later matching line replaces an earlier one. Example: C:\App\bin\wrapper.exe
					// -c conf gives C:\App\bin\wrapper.exe.
					wrapperProcessID = outputVecStr.substring(0,outputVecStr.lastIndexOf("wrapper.exe")+("wrapper.exe").length());
				}
			}
		}
		return wrapperProcessID;
	}
	private boolean executeWMICommand(String host, String username, String password, String commandName, Vector outputVec, String query) throws Exception {
		boolean toRet = true;
		BufferedReader br = null;
		Process p= null;
		String nameSpace = "ROOT\\CIMV2";
		// The script name is resolved under the conf application scripts folder of the install
		// root.
		commandName = PureUtils.rootDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+"application"+File.separator+"scripts"+File.separator+commandName;
		try {
			String scriptExecute = "cscript  "+commandName+" "+host+" \""+username+"\" \""+password+"\" "+nameSpace+" \""+query+"\"";
			p = Runtime.getRuntime().exec(scriptExecute);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String line = null;
			int i=0;
			while((line = br.readLine()) != null) {
				// Blank lines are ignored, and the first three non-blank lines are dropped before
				// any output is collected.
				if((line.trim()).equals("")) { continue; }
				i++;
				if(i <= 3) { continue; }
				// A line containing Error # stops reading and makes the result false; lines
				// collected before it stay in outputVec.
				if(line.indexOf("Error #") == -1)
				{
					outputVec.add(line);
				}
				else
				{
					toRet = false; 
					break;
				}
			}
			// waitFor runs only after the output has been drained, so the child cannot stall on a
			// full output pipe during the wait.
			p.waitFor();
			
		} catch(Exception ex)
		{ 
			ex.printStackTrace();
			toRet = false;
		} finally
		{
			try{
				if(br != null) {
					br.close();
					br=null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return toRet; 
	}

	public void setLocaleParameters() {
	  // Uses the server parameters file.
	  this.setLocaleParameters(FileConstants.SERVERPARAMETERS_CONF);
	}
	
	/**
	 * Starts from the JVM default locale and lets LANGUAGE and COUNTRY lines in the file override
	 * it, then publishes the result as three system properties; a read failure keeps the defaults.
	 */
	public void setLocaleParameters(String fileName) {
	  String language = Locale.getDefault().getLanguage();
	  String country = Locale.getDefault().getCountry();
      try {
        File txtfile         = new File(fileName);
        BufferedReader reader      = new BufferedReader(new InputStreamReader(new FileInputStream(txtfile)));
        String line        = null;
        while ( (line = reader.readLine()) != null ) {
          // Skip lines starting with # and blank lines
          if(!line.startsWith("#") && !line.trim().equals("")) {
            // A line splits at its first space, or at its first tab if it has no space, and lines
            // with neither are skipped. Example: COUNTRY US gives parameter COUNTRY and value US.
            int space = line.indexOf(" ");
            if (space == -1) {
              space = line.indexOf("\t");
            }
            if (space == -1) {
              continue;
            }
            String parameter = line.substring( 0, space);
            String value = line.substring(space).trim(); 
            // An empty value or the word NULL in any case is ignored, keeping the current value.
            if (value == null || value.equalsIgnoreCase("") ||
                value.equalsIgnoreCase("NULL")) {
              continue;
            }
            if( parameter.equalsIgnoreCase("LANGUAGE")) {
              language = value;
            } else if( parameter.equalsIgnoreCase("COUNTRY") ) {
              country = value;
            }
          }
          
        }//end of while-loop
      } catch (IOException e) {
        e.printStackTrace();
      }
      System.out.println(" Setting the Locale Parameters - Language : "+language+" \t Country : "+country);
      // Example: LANGUAGE en and COUNTRY US give LOCALE en_US.
      System.setProperty("LOCALE_LANGUAGE", language);
      System.setProperty("LOCALE_COUNTRY", country);
      System.setProperty("LOCALE", language+"_"+country);
	}
	
	/**
	 * Reports whether STATSDATA_DAILY has any rows; if the count query fails, it returns true as
	 * if data were present.
	 */
	public boolean isDataInStatsDaily(Connection conn) {
		Statement stmt = null;
        ResultSet rs = null;
        try {
        	stmt = conn.createStatement();
        	String qry = "select count(*) from STATSDATA_DAILY";
        	rs = stmt.executeQuery(qry);
        	int count = 0;
        	if(rs.next()) {
        		count = rs.getInt(1);
        	}
        	System.out.println("Rows in STATSDATA_DAILY table : "+count);
        	return count > 0;
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }
        }
        return true;
	}
	
	/**
	 * True when the POLLID column of the daily or the hourly stats table is nullable, with the
	 * daily table checked first; false when neither is nullable or a query fails.
	 */
	public boolean checkStatsDataNullableColumn(Connection conn) {
		Statement stmt = null;
        ResultSet rs = null;
        try {
        	stmt= conn.createStatement();
            String qry = "select is_nullable from sys.columns where object_id = object_id('STATSDATA_DAILY') and name = 'POLLID'";
            rs = stmt.executeQuery(qry);
            String isnullable = "false";
            if(rs.next()) {
                isnullable = rs.getString(1);
            }
            // is_nullable is a SQL Server bit, and getString may return it as true or as 1
            // depending on the driver, so both forms are accepted.
            if("true".equals(isnullable) || "1".equals(isnullable)) {
            	return true;
            }
            System.out.println("PostInvocationUtil STATSDATA_DAILY table doesn't have nullable PK: ");
            qry = "select is_nullable from sys.columns where object_id = object_id('STATSDATA_HOURLY') and name = 'POLLID'";
            // Under JDBC rules, running stmt again closes the previous result set before rs is
            // reassigned.
            rs = stmt.executeQuery(qry);
            isnullable = "false";
            if(rs.next()) {
                isnullable = rs.getString(1);
            }
            if("true".equals(isnullable) || "1".equals(isnullable)) {
            	return true;
            }
            System.out.println("PostInvocationUtil STATSDATA_HOURLY table doesn't have nullable PK: ");
        }
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }
        }
        return false;
	}
	
	/**
	 * Matches the name case-insensitively; names other than MYSQL and POSTGRESQL do nothing, and a
	 * load failure is printed, not thrown.
	 */
	public void stopDBConnection(String dbName){
		try{
			Class cwdClass = Class.forName("jdbc.CreateWebNmsDB");
			CreateWebNmsDB cwd=(CreateWebNmsDB)cwdClass.newInstance();
			if (dbName.equalsIgnoreCase("MYSQL")) {
				CreateWebNmsDB.stopMysqld();
			} else if (dbName.equalsIgnoreCase("POSTGRESQL")) {
				CreateWebNmsDB.stopPgsqld();
				System.out.println("Postgres killed!!");
			}
		}
		catch(Exception dbexc)
		{
			System.out.println("problem in loading the class== CreateWebNmsDB");
			dbexc.printStackTrace();
		}
	}
	
	
	
	   /**
     * Returns true if the port of a localhost PostgreSQL URL is already in use,
     * found by trying to bind a server socket on it.
     * @param url
     * @return
     */
    public boolean isDBPortOccupied(String url) {
        String dbPattern = "jdbc:postgresql://(.*?):(\\d+)/";
        Pattern pattern = Pattern.compile(dbPattern);
        Matcher matcher = pattern.matcher(url);
        String host = null;
        String port = null;
        if (matcher.find()) {
            host = matcher.group(1);
            port = matcher.group(2);
        }
        if (host != null && host.trim().equals("localhost")) {
            ServerSocket sock = null;
            try {
                // Binding works only on a free port, so success means not occupied; finally still
                // closes the socket before false is returned. Any bind failure falls through to
                // true.
                sock = new ServerSocket(new Integer(port));
                return false;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (sock != null) {
                    try {
                        sock.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a directory tree or a single file. When a file cannot be deleted now, it is
     * scheduled for deletion when the JVM exits; directories get no such fallback.
     */
    public void removeUnwantedFilesAndFolder(File path) {
        if ((path != null) && path.exists()) {
            Boolean isDirectory = path.isDirectory();
            if (isDirectory) {
                if (deleteDirectory(path)) {
                    System.out.println(path.getAbsolutePath() + " is deleted successfully.");
                } else {
                    System.out.println(path.getAbsolutePath() + " is not deleted successfully.");
                }
            } else {
                if (deleteFile(path)) {
                    System.out.println(path.getAbsolutePath() + " is deleted successfully.");
                } else {
                    deleteFileOnExit(path);
                    System.out.println(path.getAbsolutePath() + " is not deleted successfully. Trying to delete the file on exit.");
                }
            }
        }
    }

    private boolean deleteFile(File filePath) {
        return filePath.delete();
    }    

    private void deleteFileOnExit(File filePath) {
        filePath.deleteOnExit();
    }    
    
    /**
     * Depth-first delete that returns false at the first child it cannot remove and leaves the
     * rest in place; for a plain file it is a single delete.
     */
    private boolean deleteDirectory(File dirPath) {
        if (dirPath.isDirectory()) {
            File[] children = dirPath.listFiles();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(children[i]);
                if (!success) {
                    return false;
                }
            }
        }

        return dirPath.delete();
    }
    
    /**
     * Copies the file next to itself with an added extension, replacing an older copy unless
     * ignoreIfExists is set. Returns false when the source is missing or the copy fails.
     */
    public boolean backupFile(String sourceFilePath, String fileExtension, boolean ignoreIfExists){
        try{
            File sourceFile = new File(sourceFilePath);
            if ( ! sourceFile.exists() ){
                System.out.println("PostInvocationUtil.backupFile() file - "+sourceFilePath+" does not exists.");
                return false;
            }
            if (fileExtension == null) {
                fileExtension = "bkp";
            }
            // Example: /opt/app/a.conf with a null extension gives /opt/app/a.conf.bkp.
            File bkpFile = new File(sourceFilePath+"."+fileExtension);
            if (ignoreIfExists && bkpFile.exists()) {
                System.out.println("PostInvocationUtil.backupFile() file - "+bkpFile.getCanonicalPath()+" already exists.");
                return true;
            }
            Files.copy(sourceFile.toPath(), bkpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            System.out.println("PostInvocationUtil.backupFile() Backup file - "+bkpFile.getCanonicalPath()+" created successfully.");
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

}
