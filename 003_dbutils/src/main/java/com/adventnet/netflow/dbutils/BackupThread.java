/*
 * Backs up a MySQL database into a directory on disk. run clears the output directory and moves
 * any ConfigBackup.sql files into it. It then copies the license file, the per-subdirectory data
 * files and a few configuration files. Next it exports the meta-table rows that fall inside the
 * raw and aggregate windows as text files. Finally it runs mysqldump once for each table in the
 * shared static tables list, which only getTableList fills; getTableList also estimates the needed
 * space through getRequiredSpace. Connection details, periods, output directory and OS name are
 * instance fields shared by all these steps.
 */
package com.adventnet.netflow.dbutils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The Backup Thread determines the set of tables that needs to be backed up and uses mysqldump command to do it.
 */

public class BackupThread implements Runnable
{
	private String port ;
	private String hostName  ;
	private String userName  ;
	private String password ;
	private String urlName ; 
	private String databaseName ;
	private String mysqlHomeForDump = "";
	private Connection conn = null;
	/**
	 * Set nowhere else in this class and read by none of its methods.
	 */
	private String backupOption = "B"; //default backup all data
	/**
	 * Days of raw data to keep, parsed with Long.parseLong; "0" drops RawMetaTable from the table
	 * list.
	 */
	private String rawPeriod = "3";
	/**
	 * Days of aggregated data to keep; "0" drops the four aggregate meta tables from the table
	 * list.
	 */
	private String aggrPeriod = "30";	
	private String outDir = "";	
	/**
	 * Replaced by the lower-cased os.name only when establishMySQLConnection succeeds; until then
	 * non-Windows socket handling is skipped.
	 */
	private String osName = "windows";
	private HashMap optionMap = new HashMap();
	public int counter=0;
	/**
	 * Static, so every instance shares it: getTableList rebuilds it and startDataDump iterates
	 * over it.
	 */
	private static ArrayList tables = new ArrayList();   
	/**
	 * Collects each table that startDataDump has attempted, whether or not its dump succeeded.
	 */
	private static ArrayList completedMysqldumpTables = new ArrayList();
	public static boolean mysqlDumpActive = true;  
	private int tableSize=0;
	private Vector metaVector = new Vector();
	private double sizeRequired=0.0;
	/**
	 * Filled with "tableSize" (Integer) and "sizeRequired" (Double) for the caller of
	 * getTableList.
	 */
	private Hashtable returnHash = new Hashtable();
	private String displayMode = "";
	/**
	 * getTableList can replace this array with a subset, and run later passes the current array to
	 * getMetaTableEntries.
	 */
	private String tableName[] = {"NFA_MetaTable","RawMetaTable","BillMetaTable","NBAR_MetaTable","QOS_MetaTable"};
	/**
	 * Shared log of mysqldump output, opened in append mode by startDataDump and written by both
	 * ProcessStreamThread instances.
	 */
	private File errFile = new File(System.getProperty("java.home") + File.separator + ".." +File.separator+"conf"+File.separator+"netflow"+File.separator+"logs"+File.separator+"BackupErr.txt");
	private FileOutputStream fos = null;

	// Constructor
	public BackupThread(HashMap opMap) {

		// Connection settings are fixed here; only the periods, output directory and display mode
		// come from the map.
		this.port = "13310";
		this.hostName = "localhost";
		this.userName = "root";
		this.password = "";
		this.urlName = "jdbc:mysql://localhost:13310/"; 
		this.databaseName = "netflow";
		// The map is expected to hold String values under the keys raw, aggr, outDir and
		// displayMode.
		rawPeriod = (String)opMap.get("raw");
		aggrPeriod = (String)opMap.get("aggr");
		outDir = (String)opMap.get("outDir");
		// All output goes into a mysql4DataBackUp subfolder of the requested directory, which run
		// deletes first.
		outDir = outDir+File.separator+"mysql4DataBackUp";
		this.mysqlHomeForDump = ".." +File.separator+"mysql";
		displayMode = (String)opMap.get("displayMode");
	}

	//To start the database backup in a separate thread.
	public void run()
	{
		File backupFile = new File(outDir);
		// The result is false when the directory did not exist, because File.delete then fails.
		boolean deleDir = deleteBackupDir(backupFile);
		System.out.println("The directory already exixts but now deleted : "+deleDir);
		try
		{
			copyConfigFile(new File(mysqlHomeForDump +File.separator+".."+File.separator));
		}
		catch(Exception rr)
		{
			rr.printStackTrace();
		}
		backupLicenseFile();
		backupOneminFiles();
		
		// Exports the meta-table rows as text before the per-table mysqldump runs.
		getMetaTableEntries(tableName);
		startDataDump();			
	}

	//To delete the existing Backup Directory
	public boolean deleteBackupDir(File dir) {

		try
		{
			// Depth-first: children are deleted before their parent, and the first failure stops
			// the walk and returns false.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i=0; i<children.length; i++) {
					boolean success = deleteBackupDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
			// The directory is now empty so delete it
			return dir.delete();
		}  
		catch(Exception ee)
		{
			ee.printStackTrace();
			return false;
		}
	}

	//Method to establish database connection
	public Connection establishMySQLConnection() { 


		try {

			// load the JDBC driver for MySQL
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			conn = DriverManager.getConnection(urlName + databaseName, userName, password); 
			Properties prop = System.getProperties();
			// On failure the exception is only printed, so callers may get a null or earlier
			// connection back.
			osName = prop.getProperty("os.name").toLowerCase();
		}

		catch (Exception e) { 
			// handle exceptions here
			System.out.println("Exception in Backup is " + e.getMessage());
		}

		return conn;
	}

	//To find and list the tables to be backed up
	public Hashtable getTableList() {

		// Starts a fresh list on every call, so tables from a previous call are discarded.
		tables = new ArrayList();

		ResultSet rs = null;
		Statement stmt = null;
		String query = "";
		long startTime = 0;
		long endTime = System.currentTimeMillis();			
		try {
			// A period of "0" removes its group from the field tableName; with both at "0" only
			// FileMetaTable is listed.
			if(aggrPeriod.equals("0") && rawPeriod.equals("0")){
				tableName = new String[0];
			}
			else if(aggrPeriod.equals("0")){
				tableName = new String[] {"RawMetaTable"};
			}
			else if(rawPeriod.equals("0")){
				tableName = new String[] {"NFA_MetaTable","BillMetaTable","NBAR_MetaTable","QOS_MetaTable"};		
			}
			conn = establishMySQLConnection();
			stmt = conn.createStatement();

			for(int i = 0; i < tableName.length; i++) {
				long noOfSecondsToBackup = 0;
				if(tableName[i].equals("NFA_MetaTable") || tableName[i].equals("BillMetaTable") || tableName[i].equals("NBAR_MetaTable") || tableName[i].equals("QOS_MetaTable")){
					// The value is in milliseconds, not seconds: a period of "30" gives
					// 30*86,400,000 = 2,592,000,000 ms before now.
					noOfSecondsToBackup = (Long.parseLong(aggrPeriod)*24*60*60*1000);
					startTime = endTime - new Long(noOfSecondsToBackup);
				}
				else if(tableName[i].equals("RawMetaTable")){
					noOfSecondsToBackup = (Long.parseLong(rawPeriod)*24*60*60*1000);
					startTime = endTime - new Long(noOfSecondsToBackup);
				}			
				// Selects entries that started before now and either end after the window start or
				// are still open (END_INDEX = -1), i.e. any overlap with the window.
				query = "select * from " + tableName[i]+" where START_INDEX < "+endTime+" && (END_INDEX > "+startTime+" OR END_INDEX = -1)";
				rs = stmt.executeQuery(query);

				while(rs.next()) {
					String lookupName = "";
					// BillMetaTable keeps its table names in TABLE_NAME; the other meta tables use
					// LOOKUP_TABLENAME.
					if(tableName[i].equals("BillMetaTable"))
					{
						lookupName = rs.getString("TABLE_NAME");
					}
					else{
						lookupName = rs.getString("LOOKUP_TABLENAME");	
					}
					tables.add(lookupName);
				}

				try {
					if (rs != null)
						rs.close();  
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
			// Added after the loop on every successful run, so it is dumped even when both periods
			// are "0".
			tables.add("FileMetaTable");
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (rs != null)
					rs.close();                            
				if (stmt != null)
					stmt.close();
				if (conn != null)		
					conn.close();
				}
				catch (Exception ee){
					ee.printStackTrace();
				}
		} 
		tableSize = tables.size();
		returnHash.put("tableSize",tableSize);
		// Opens its own connection, since the one used above has just been closed in the finally
		// block.
		getRequiredSpace();
		return returnHash;

	}

	//Start the database backup for all the identified tables.

	public void startDataDump() {

		String command = "";
		String commands[] = null;			
		
		try
		{
			errFile.getParentFile().mkdirs();
			fos = new FileOutputStream(errFile,true);
			for(int i=0;i<tables.size();i++)
			{
				// Static flag reset before each table; nothing else in this class reads or clears
				// it.
				mysqlDumpActive = true;

				String absoluteMysqlHome = null;
				if (!osName.startsWith("windows")) {
					absoluteMysqlHome = mysqlHomeForDump + File.separator + "bin";
					try {
						// On non-Windows hosts this absolute path replaces the value set just
						// above and is used to locate the socket file.
						absoluteMysqlHome = new File(mysqlHomeForDump).getAbsolutePath();
					}
					catch (Exception ioe) {
						System.out.println("Exception while getting absolute path of  mysqlHomeDir is "+ioe.getMessage());
					}
				}
				commands = buildDumpCommand((String)tables.get(i), absoluteMysqlHome);
	
				try
				{
					executeCommand(commands,(String)tables.get(i));			
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
		
				// Reached even when executeCommand fails or throws, so the count and list track
				// attempts, not successes.
				completedMysqldumpTables.add((String)tables.get(i));
				counter++;
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		finally{
			try
			{
			// Closed only after every table has been processed, since the stream threads of each
			// dump write to it.
			if(fos!=null)
				fos.close();
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}

	private String[] buildDumpCommand(String table, String absoluteMysqlHome) {
		ArrayList args = new ArrayList();
		// The executable path is relative to the working directory, for example
		// ../mysql/bin/mysqldump.
		args.add(mysqlHomeForDump + File.separator + "bin" + File.separator + "mysqldump");
		args.add("-u");
		args.add(userName);
		// The password argument is added only when it is non-blank.
		if (password != null && (! password.trim().equals(""))) {
			args.add("--password="+password);
		}
		// The Unix socket is used only on non-Windows hosts and only when the host resolves to a
		// loopback or wildcard address.
		if (absoluteMysqlHome != null && isLocalInterfaceAddress(hostName)) {
			args.add("--socket="+ absoluteMysqlHome + "/tmp/mysql.sock");
		}
		args.add("--add-drop-table");
		args.add("-P");
		args.add(port);
		args.add("-h");
		args.add(hostName);
		// -K disables keys around the inserts, --quick streams rows without buffering whole
		// tables, and --add-drop-table lets a restore replace existing tables.
		args.add("-K");
		args.add("--quick");
		// Tables whose names contain Raw get a z prefix: RawData1 is written as zRawData1.sql.
		String fileName = (table.indexOf("Raw")!=-1) ? "z"+table+".sql" : table+".sql";
		args.add("--result-file="+outDir+File.separator+fileName);
		args.add(databaseName);
		args.add(table);
		// Each option is a separate array element, so Runtime.exec does not split paths or values
		// on spaces.
		return (String[]) args.toArray(new String[args.size()]);
	}

	/**
	 * Appends the same user and password options as buildDumpCommand, but to a single command
	 * string.
	 */
	public String addUserAndPassword(String commandToExecute) {
		commandToExecute +=  " -u " + userName;
		if (password != null && (! password.trim().equals(""))) {
			commandToExecute +=  " --password="+password;
		}

		return commandToExecute;
	}

	private String addMysqlSocket(String commandToExecute, String mysqlHome) {
		boolean isLocalDB = isLocalInterfaceAddress(hostName);
		if(isLocalDB) {
			// Wraps the socket path in double quotes inside the string form of a command.
			commandToExecute = commandToExecute + " --socket=\""+ mysqlHome + "/tmp/mysql.sock\"";
		}
		return commandToExecute;
	}

	public boolean executeCommand(String[] command,String tableName) {
		if (command == null) {
			System.err.println("Command is null");
			Thread.dumpStack();
			return false;
		}
		String cmd;
		try {
			Process proc = null; 
			// A one-element array runs through exec(String), which splits the string on
			// whitespace; longer arrays are passed to exec(String[]) unchanged.
			if (command.length == 1) {
				cmd = command[0];
				proc = Runtime.getRuntime().exec(cmd);
			}
			else {
				proc = Runtime.getRuntime().exec(command);
			}
			// Both output streams are drained on their own threads so the child process cannot
			// block on a full pipe while waitFor waits.
			ProcessStreamThread monitor1 = new ProcessStreamThread(proc.getInputStream(),tableName);
			ProcessStreamThread monitor2 = new ProcessStreamThread(proc.getErrorStream(),tableName);

			monitor1.start();
			monitor2.start();

			int exitCode = proc.waitFor();
			// Only exit code 0 counts as success; an exception also yields false.
			if(exitCode == 0) {
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public boolean isLocalInterfaceAddress(String ipaddress) {
		boolean localDB = false;
		try {
			// For "localhost" this resolves to a loopback address, so the socket option is used; a
			// lookup failure leaves the result false.
			InetAddress dbhostIP = InetAddress.getByName(ipaddress);
			if((dbhostIP != null && dbhostIP.isAnyLocalAddress())||(dbhostIP.isLoopbackAddress())) {
				localDB =  true;
			}	
			else
			{
				localDB = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return localDB;
	}

	// Moves the ConfigBackup.sql files into the backup directory, copying them if renaming fails
	private void copyConfigFile(File filesLocation) {
		if(filesLocation.isDirectory()){
			File file[] = filesLocation.listFiles();
			for(int i=0; i<file.length; i++){
				// Only entries whose names contain ConfigBackup.sql are processed; each one is
				// passed back into this method.
				if(file[i].getName().indexOf("ConfigBackup.sql") != -1){
					copyConfigFile(file[i]);
				}
			}
		}
		else{
			String source = filesLocation.getPath();
			// The file lands in the backup directory with an aaa prefix, e.g. ConfigBackup.sql
			// becomes aaaConfigBackup.sql.
			String backupDir = outDir+File.separator+"aaa"+filesLocation.getName();
			File outFile = new File(outDir);
			if(!outFile.isDirectory())
				outFile.mkdirs();
			if(outFile.isDirectory()){
				File sourceFile = new File(source);
				// Renaming moves the file; copyFile is used when renaming fails, for example
				// across file systems, leaving the source in place.
				boolean renameFile = sourceFile.renameTo(new File(backupDir));
				if(!renameFile){
					copyFile(sourceFile, new File(backupDir));
				}
			}
		}
	}

	// Copies a process output stream into the backup error log
	class ProcessStreamThread extends Thread {
		InputStream in;
		StringBuffer buffer = new StringBuffer();
		String tName="";
		ProcessStreamThread(InputStream in,String tabName) {			
			this.in = in;
			tName=tabName;
		}
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		public void run() {
			try {
				isr = new InputStreamReader(in);
				br = new BufferedReader(isr); 
				int b;
				// Reads characters and writes each one with write(int), which keeps only the low
				// eight bits of each char.
				while((b = br.read()) != -1) {
					if(!errFile.exists())
					{
						errFile.createNewFile();
					}
					fos.write(b);
				}  
			}
			catch (IOException ex) {
				System.out.println("cannot write the error to file");
			}
			finally{
				try
				{
					if(isr!=null)
						isr.close();
					if(br!=null)
						br.close();
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		} 
	}

	//Stop the thread 
	public void stop()
	{	
		// Ends the whole JVM, not just this thread.
		System.exit(0);
	}
	private Container cp ;
	private JLabel label;
	private JFrame frame;

	public void backupOneminFiles(){

		//Backing up one minute data files
		if(displayMode.equalsIgnoreCase("true"))
		{
			frame = new CenteredFrame ("Progress");
			cp = frame.getContentPane();
			cp.add(label = new JLabel ("Backing up one minute data files...", SwingConstants.RIGHT));
			frame.pack();
			frame.setVisible(true);
		}
		else
		{
			System.out.println("Backing up one minute data files...");
		}
		

		//For backing up 1min data files,..
		String oneMinDir = mysqlHomeForDump+File.separator+".."+File.separator+"data";
		File oneMinFile = new File(oneMinDir);
		if(oneMinFile.isDirectory()){
			File file[] = oneMinFile.listFiles();
			for(int i=0; i<file.length; i++){

				// Only subdirectories of data are copied, one level deep; plain files directly in
				// data are skipped.
				if(file[i].isDirectory()){
					File newOneMinDir = new File(outDir+File.separator+"data"+File.separator+file[i].getName());
					newOneMinDir.mkdirs();
					File file1[]=file[i].listFiles();
					for(int k=0; k<file1.length; k++){
						String source = file1[k].getPath();
						String destination = outDir+File.separator+"data"+File.separator+file[i].getName()+File.separator+file1[k].getName();
						File sourceFile = new File(source);
						File destFile = new File(destination);
						// A nested directory here fails to open as a file, so copyFile prints a
						// message and the loop continues.
						copyFile(sourceFile, destFile);
					}
				}

			}

		}

		//For backing up Backup.properties file
		String prop = mysqlHomeForDump+File.separator+".."+File.separator+"Backup.properties";
		File propFile = new File(prop);
		if(propFile.exists()){			
			String destination = outDir+File.separator+propFile.getName();
			File destFile = new File(destination);
			copyFile(propFile, destFile);			
		}

		//For backing up sample-bindings.xml file 	
		String sampBind = mysqlHomeForDump+File.separator+".."+File.separator+"conf"+File.separator+"netflow"+File.separator+"sample-bindings.xml";
		File sampleB = new File(sampBind);
		if(sampleB.exists()){
			File sampDir = new File(outDir+File.separator+"conf"+File.separator+"netflow");
			sampDir.mkdirs();
			String destination = outDir+File.separator+"conf"+File.separator+"netflow"+File.separator+sampleB.getName();
			File destFile = new File(destination);
			copyFile(sampleB, destFile);			
		}

		//For backing up server.xml file 	
		String sXml = mysqlHomeForDump+File.separator+".."+File.separator+"conf"+File.separator+"server.xml";
		File serverXml = new File(sXml);
		if(serverXml.exists()){
			// server.xml goes under conf/NetFlow, while sample-bindings.xml above goes under
			// conf/netflow.
			File serverDir = new File(outDir+File.separator+"conf"+File.separator+"NetFlow");
			serverDir.mkdirs();
			String destination = outDir+File.separator+"conf"+File.separator+"NetFlow"+File.separator+serverXml.getName();
			File destFile = new File(destination);
			copyFile(serverXml, destFile);			
		}	

		// The window is hidden rather than disposed once copying ends.
		if(displayMode.equalsIgnoreCase("true"))
		{
			frame.setResizable(false);
			frame.setVisible(false);
		}			

	}

	//To copy a file.
	public void copyFile(File src, File dst){

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks; an IOException prints a message and leaves any partial
			// destination file behind.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}			
		}
		catch(IOException eex) {
			System.out.println("Could not copy the file :" +src.getName());
		}		
		finally{			
			try
			{
				if(in!=null)
					in.close();
				if(out!=null)
					out.close();
			}
			catch(IOException erx)
			{
				erx.printStackTrace();
			}
		}

	}

	public class CenteredFrame extends JFrame {
		public CenteredFrame (String name) {

			//getting size
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			int screenHeight = screenSize.height;
			int screenWidth = screenSize.width;

			// Sets a half-screen frame at a quarter offset: a 1920x1080 screen gives 960x540 at
			// (480,270).
			setSize (screenWidth / 2, screenHeight / 2);
			setLocation (screenWidth / 4, screenHeight / 4);
		}
	}	

	public void getRequiredSpace() {
		Statement stmt = null;
		ResultSet rs1 = null;
		try {
			conn = establishMySQLConnection();
			stmt = conn.createStatement();
			for(int i = 0; i < tables.size(); i++){					
				try {
					// Table status gives an estimated row count; each row is counted as 150 bytes,
					// so 1,000 rows add 150,000.
					String rowQuery = "show table status like '"+tables.get(i)+"'";
					rs1 = stmt.executeQuery(rowQuery);
					while(rs1.next()) {
						String noOfRows = rs1.getString("Rows");
						// sizeRequired is a field that is not reset here, so repeated calls on one
						// instance add to the earlier total.
						sizeRequired += Double.parseDouble(noOfRows) * 150;
					} 

						try {
							if (rs1 != null)	
								rs1.close();
						}						
						catch (Exception ee)
						{
								ee.printStackTrace();
						}		
						
				}
				catch (Exception e) {
					// A failure on one table is reported and skipped; the remaining tables are
					// still measured.
					System.out.println("Table " + tables.get(i) + " is corrupted.");
				}
			}
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		finally{
			try{			
				if(rs1!=null)
				rs1.close();
				if(stmt!=null)
				stmt.close();
				if(conn!=null)
				conn.close();
			}
			catch(Exception ee){
				ee.printStackTrace();
			}
		}
		returnHash.put("sizeRequired",sizeRequired);
	}
	
	public void getMetaTableEntries(String[] tableName){

		ResultSet rs = null;
		Statement stmt = null;
		long endTime = System.currentTimeMillis();
		long startTime = 0;
		try{
			File outFile = new File(outDir);
			if(!outFile.isDirectory())
				outFile.mkdirs();

			conn = establishMySQLConnection();
			stmt = conn.createStatement();
			for(int i = 0; i < tableName.length; i++) {
				long noOfSecondsToBackup = 0;
				if(tableName[i].equals("NFA_MetaTable") || tableName[i].equals("BillMetaTable") || tableName[i].equals("NBAR_MetaTable") || tableName[i].equals("QOS_MetaTable")){
					noOfSecondsToBackup = (Long.parseLong(aggrPeriod)*24*60*60*1000);
					startTime = endTime - new Long(noOfSecondsToBackup);
				}
				else if(tableName[i].equals("RawMetaTable")){
					noOfSecondsToBackup = (Long.parseLong(rawPeriod)*24*60*60*1000);
					startTime = endTime - new Long(noOfSecondsToBackup);
				}			
				
				String inFile = outDir+File.separator + tableName[i]+".txt"; 			
				// Backslashes are replaced because the path is embedded in a SQL string literal,
				// where a backslash is an escape character.
				inFile = inFile.replace("\\","/");
				// SELECT ... INTO OUTFILE refuses to overwrite an existing file, so any earlier
				// export is removed first; the server writes the file.
				if(new File(inFile).exists())
				{
					new File(inFile).delete();
				}
				
				// Uses the same time window as getTableList, but exports the meta-table rows
				// themselves rather than the table names.
				String query = "select * from " + tableName[i]+" where START_INDEX < "+endTime+" && (END_INDEX > "+startTime+" OR END_INDEX = -1) into outfile '"+inFile+"'";
				stmt.execute(query);
			 
			}
				
		}

		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		finally{
			try {
				if (rs != null)
					rs.close ();                         
				if (stmt != null) 
					stmt.close ();
				if (conn != null)
					conn.close ();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}					

	}
	
	/**
	 * Copies the license file into the backup root only if it exists; nothing is logged when it is
	 * absent.
	 */
	public void backupLicenseFile(){
	//For backing up license file	
		String lic = mysqlHomeForDump+File.separator+".."+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
		File licFile = new File(lic);
		if(licFile.exists()){			
			String destination = outDir+File.separator+licFile.getName();
			File destFile = new File(destination);
			copyFile(licFile, destFile);			
		}			
	}
}
