/*
 * Command-line installer step that writes database configuration for MySQL or Microsoft SQL Server
 * and ends the JVM with a numeric exit code. For MYSQL it only copies the bundled conf/MYSQL tree
 * over the conf directory. For MSSQL it can first copy the bcp utility, then checks the login
 * against the master database through the jTDS driver and creates the target database. After that
 * it copies the MicrosoftSQL templates and rewrites database_params.conf with host, port, name,
 * user, encrypted password and domain. When the caller passes return value "5", the existing
 * database is dropped before storing again. A static flag carries NTLMv2 state: a connection that
 * succeeds only on the useNTLMv2=true retry sets it, and the later parameter rewrite adds the same
 * option to the stored URL.
 */
package com.adventnet.me.opmanager.util;

import com.adventnet.netflow.dbutils.ChangeDBServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.install.OpManagerInstallUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class saveDBConnection {

    /**
     * Set by tryNTLMv2 once a connection succeeds only with the NTLMv2 option, and read by
     * storeDBConnection afterwards. Nothing resets it, so it stays set for the rest of the
     * process.
     */
    private static boolean useNTLMv2 = false;
    /**
     * URL property appended after a semicolon, both to the retry URL in tryNTLMv2 and to the url
     * line written by editDBParams.
     */
    private static String setNTLMv2 = "useNTLMv2=true";
    private static final Logger LOGGER = Logger.getLogger(saveDBConnection.class.getName());
 
    /**
     * args[0] picks the database type, and the exit code carries the result of storeDBConnection
     * or dropDB, so callers read failures from the exit status. For MYSQL no other argument is
     * read, and main returns normally without calling System.exit.
     */
    public static void main(String args[]) {		
        System.setProperty("server.home",PureUtils.rootDir);
        String dbName = args[0];
        saveDBConnection cmc = new saveDBConnection();
        if(dbName.equals("MYSQL")){     //NO I18N			
            String src=FileConstants.CONF_DIR+"MYSQL";   //NO I18N
            String dest=FileConstants.CONF_DIR;
            // Copies everything under conf/MYSQL into conf, replacing existing files because
            // override is true.
            cmc.copyDirectory(src, dest,true);	
        }
        else if(dbName.equals("MSSQL")){    //NO I18N
            // Argument layout for MSSQL: args[1] to args[5] are host, port, database name, user
            // and password; args[6] says whether a bcp executable path follows.
            String dbHost=args[1];
            String dbPort=args[2];
            String databaseName=args[3];
            String dbUserName=args[4];
            String dbPassword=args[5];
            String domainName = null;
            // Default status; every branch below overwrites it before exiting.
            int i = 2;
            String bcp = args[6];
            // With bcp enabled the positions shift by one: args[7] is the bcp.exe path, args[8]
            // the return value and args[9] an optional Windows domain.
            if("true".equals(bcp)){                                
                String bcpexe = args[7];
                String dbreturnvalue=args[8];
                if(args.length > 9) {
                    domainName = args[9];  
                }
                // A value of "5" drops the database first; 5 is also what testConnection returns
                // for error 1801, database already exists.
                if((dbreturnvalue!=null) && (dbreturnvalue.equals("5"))){
                    int d = cmc.dropDB(dbHost,dbPort,databaseName,dbUserName,dbPassword,domainName);
                    // After a successful drop the store runs without the bcp path, so bcp is not
                    // copied on this route; a non-zero drop result such as 14 becomes the exit
                    // code.
                    if(d==0)
                    {
                        i=cmc.storeDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,domainName);
                        System.exit(i);
                    }
                    else
                    {
                        System.exit(d);
                    }
                }
                // Regular route: copy bcp, then test and store; exit code 13 means the bcp copy
                // failed.
                i=cmc.storeDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,bcpexe,domainName);
                System.exit(i);
            }else{
                // Without bcp, args[7] is the return value and args[8] the optional domain.
                String dbreturnvalue=args[7];
                if(args.length > 8) {
                    domainName = args[8];  
                }
                if((dbreturnvalue!=null) && (dbreturnvalue.equals("5"))) {
                    int d=cmc.dropDB(dbHost,dbPort,databaseName,dbUserName,dbPassword,domainName);
                    if(d==0)
                    {
                        i=cmc.storeDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,domainName);
                        System.exit(i);
                    }
                    else
                    {
                        System.exit(d);
                    }
                }
                i=cmc.storeDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,domainName);
                System.exit(i);
            }			
        }else if(dbName.equals("MSSQLEXPRESS")){
            String dbHost=args[1];
            String dbPort=args[2];
            String databaseName=args[3];
            String dbUserName=args[4];
            String dbPassword=args[5];
            int i = 2;
            // The server role comes from the properties returned by NmsUtil.loadInterfacesList;
            // only the exact role string below selects the branch that passes args[7] on.
            Properties p = NmsUtil.loadInterfacesList();
            String serverRole = (String)p.get("serverRole");

            if(serverRole != null &&  serverRole.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")){
                String bcpexe = args[7];
                cmc.storeMSSQLEXPRESSDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,bcpexe);
                // Both express branches exit with 0, because storeMSSQLEXPRESSDBConnection returns
                // no status.
                System.exit(0);
            }
            else{
                cmc.storeMSSQLEXPRESSDBConnection(dbHost,dbPort,databaseName,dbUserName,dbPassword,null);
                System.exit(0);    
            }				
        }

    }
	
    /**
     * Connects to the master database of the given SQL Server and returns 0 on success or a
     * numeric failure code. With compatability false, qry runs as a plain statement
     * (storeDBConnection passes sp_databases) to prove the login works; with true, qry is the name
     * of a database to create. Codes: 1 driver not loadable, 2 refused or timed out, 3 unknown
     * host, 4 login failed, 5 database exists, 6 server paused, 7 other connection error, 9, 11
     * and 12 create failures, 10 account disabled.
     */
    public int testConnection(String hostName,String portNo,String userName,String passWord,String qry,boolean compatability,String domainName){
        Statement stmt;
        Connection conn;
        ResultSet rs;
        String masterQry;
        String createQry;
        int j = 0;
        try
        {
            // The jTDS driver class is loaded by name so DriverManager can resolve jdbc:jtds URLs;
            // if that fails the method ends with code 1.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();        //NO I18N
            stmt=null;
            conn=null;
            rs	=null;
            masterQry="exec sp_helpfile 'master'"; //NO I18N
            createQry="";            //NO I18N
        }
        catch(Exception e){
            System.out.println("Unable to load the Driver Class");        //NO I18N
            e.printStackTrace();
            return 1;
        }
        try
        {                        
            boolean hasDomain = false;
            String url = "jdbc:jtds:sqlserver://"+hostName+":"+portNo+"/master";
            if(domainName != null && !domainName.trim().equals("")){
                url = url + ";Domain="+domainName;
                hasDomain = true;
            }
            try
            {
                conn=DriverManager.getConnection(url,userName,passWord);    //NO I18N
            }
            catch(SQLException e){
                // Without a domain there is no NTLMv2 retry. With one, tryNTLMv2 may return a
                // connection; a null result rethrows the original exception, so its code is mapped
                // below.
                if(!hasDomain){//no domain name means raise the error
                    throw e;
                }
                else{
                    conn = tryNTLMv2(e,url,userName,passWord);
                    if(conn == null){
                        throw e;
                    }
                }                
            }
            stmt=conn.createStatement();
            if(compatability){
                try
                {
                    // sp_helpfile on master lists its files; column 2 is the physical file name,
                    // used to place the new files in the same directory.
                    rs=stmt.executeQuery(masterQry);
                    if(rs.next())
                    {						
                        String fileName = rs.getString(2);
                        int fIndex = fileName.indexOf("master.mdf"); //NO I18N
                        // Example: C:\MSSQL\DATA\master.mdf gives the prefix C:\MSSQL\DATA\, so a
                        // database OpDB gets C:\MSSQL\DATA\OpDB.mdf and OpDB.ldf, with the log
                        // capped at 2 GB. If the name lacks master.mdf, indexOf is -1, substring
                        // throws, and the generic catch turns that into code 12.
                        String filePath = fileName.substring(0, fIndex);
                        createQry="CREATE DATABASE "+qry+" ON ( NAME = "+qry+"_dat, FILENAME = "+"'"+filePath+qry+".mdf'"+")"+"  LOG ON ( NAME = "+qry+"_log, FILENAME = "+"'"+filePath+qry+".ldf'"+","+"MAXSIZE = 2 GB"+")"; //NO I18N
                    }else {
                        // With no row from sp_helpfile, the server chooses the file locations
                        // itself.
                        createQry="CREATE DATABASE "+qry; //NO I18N
                    }
                    stmt.execute(createQry);
                    // Recovery is set to SIMPLE right after creation; a failure here also lands in
                    // the catch below, even though the database now exists.
                    stmt.execute("ALTER DATABASE " + qry + " SET RECOVERY SIMPLE"); //NO I18N
                }
                catch (SQLException rec) {
                    int errorCode = rec.getErrorCode();
                    String errorMsg = rec.getMessage();
                    System.out.println("DB ERROR CODE = > " + errorCode); //NO I18N
                    System.out.println("DB ERROR MESSAGE => " + errorMsg); //NO I18N
                    // The permission text is checked before the error codes, so it wins even when
                    // the code would also match a branch below.
                    if(errorMsg.indexOf("CREATE DATABASE permission denied") != -1)//NO I18N
                    {
                        System.out.println("CREATE DATABASE permission denied");    //NO I18N
                        rec.printStackTrace();
                        return 11;
                    }else if (errorCode == 1801) //NO I18N  
                    {
                        System.out.println("OpManagerDB database already exists. Drop the database and connect again");//NO I18N
                        rec.printStackTrace();
                        return 5;
                    } else if (errorCode == 1802) //NO I18N  
                    {
                        System.out.println("Unable to create the Database. Kindly check the SQL Server or proceed the installation MYSQL database ");//NO I18N
                        rec.printStackTrace();
                        return 9;
                    } else {
                        rec.printStackTrace();
                        return 12;
                    }                    
                }catch(Exception excp){
                    excp.printStackTrace();
                    return 12;
                }finally{
                    if(rs!=null){
                        rs.close();
                    }
                }
            }
            else{
                stmt.execute(qry);
                System.out.println("Database Connection Successfull.................");    //NO I18N
            }
        }
        catch(SQLException e){			
            int errCode = e.getErrorCode();
            String msg = e.getMessage();
            System.out.println("ERROR CODE ====== " + errCode); //NO I18N
            System.out.println("ERROR MESSAGE ==== " + msg); //NO I18N
            // Message text is checked before error codes: refused and timed-out connections both
            // give 2, and an unknown host gives 3.
            if(msg.indexOf("Network error IOException: Connection refused") != -1) //NO I18N
            {
                System.out.println("Given Host Name or Port Number is incorrect");    //NO I18N
                e.printStackTrace();
                return 2;
            }
            else if(msg.indexOf("Network error IOException: Connection timed out") != -1) //NO I18N
            {
                System.out.println("Given HostName or Port Number is incorrect");
                e.printStackTrace();
                return 2;
            }
            else if(msg.indexOf("Unknown server host name") != -1) //NO I18N
            {
                System.out.println("Given Host Name is Invalid or Not reachable");    //NO I18N
                e.printStackTrace();
                return 3;
            }
            int err = e.getErrorCode();
            // Codes 18456 and 18452 both map to 4; 18452 is also the code tryNTLMv2 retries on, so
            // reaching here with it means the retry failed or no domain was given.
            if((err == 18456)||(err == 18452))
            {
                System.out.println("Login Failed. Verify the UserName and Password");    //NO I18N
                e.printStackTrace();
                return 4;
            }
            else if(err==17142)
            {
                System.out.println("SQL Server has been Paused. Unable to connect to Database"); //NO I18N
                return 6;
            }
            else if(err==18470)
            {
                System.out.println("Login failed for the user.  Reason - The account is disabled");    //NO I18N
                return 10;
            }
            else
            {
                System.out.println("Error in database connection. Verify the error code == "+e.getErrorCode());	    //NO I18N
                e.printStackTrace();
                return 7;
            }
        }
        finally{
            // Closing in the finally releases the statement and connection on every return above,
            // including the create-failure codes; close failures are only printed.
            try{
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }
            catch(Exception se){
                se.printStackTrace();
            }
        }
        // Reached only when no catch returned a code.
        return 0; 
    }




    /**
     * Overload without bcp; it passes null, so copybcp is skipped.
     */
    public int storeDBConnection(String hostName,String portNumber,String databaseName,String userName,String passWord, String domainName){
        return storeDBConnection(hostName,portNumber, databaseName, userName, passWord,null,domainName);
    }
	
    /**
     * Runs the full MSSQL store: an optional bcp copy (13 if it fails), a login check with
     * sp_databases, then database creation, returning the first non-zero code met. Config files
     * are written only when creation returns 0 or 5, so an existing database is reused instead of
     * being treated as an error.
     */
    public int storeDBConnection(String hostName,String portNumber,String databaseName,String userName,String passWord,String bcpLocation, String domainName){
        String src=FileConstants.CONF_DIR+"MicrosoftSQL";//NO I18N
        String dest=FileConstants.CONF_DIR;
        if(bcpLocation!=null){
            boolean fileCopyFlag = copybcp(bcpLocation);
            if(!fileCopyFlag){
                return 13;
            }
        }
        int j= testConnection(hostName,portNumber,userName,passWord, "sp_databases",false, domainName);//NO I18N
        if(j==0){
            int x= testConnection(hostName,portNumber,userName,passWord, databaseName,true, domainName);
            if(x==0 || x==5)
            {						
                // copyDBDirectory skips database_params.conf. The next two calls handle that file:
                // they write it to the rootDir conf path, then regenerate it from the template
                // with the connection values.
                copyDBDirectory(src, dest,true);
                copyFile(src+File.separator+"database_params.conf",PureUtils.rootDir+"conf"+File.separator+"database_params.conf",true);//NO I18N
                // useNTLMv2 is read here, after both testConnection calls, so it reflects whether
                // either of them needed the NTLMv2 retry.
                editDBParams(src+File.separator+"database_params.conf",PureUtils.rootDir+"conf"+File.separator+"database_params.conf",hostName,portNumber,databaseName,userName,passWord,domainName,useNTLMv2);//NO I18N
            }
            return x;
        }
        return j;
    }
	
    /**
     * Writes config for the express route without any connection test: it copies conf/MSSQL into
     * rootDir/conf and rewrites database_params.conf. No domain is passed, so the URL gets no
     * Domain or NTLMv2 part.
     */
    public void storeMSSQLEXPRESSDBConnection(String hostName,String portNumber,String databaseName,String userName,String passWord,String bcpLocation){		
        String src=FileConstants.CONF_DIR+"MSSQL";	//NO I18N
        String dest=PureUtils.rootDir+"conf";
        copyDBDirectory(src, dest,true);		
        editDBParams(src+File.separator+"database_params.conf", dest+File.separator+"database_params.conf", hostName,portNumber,databaseName,userName,passWord);
    }
	
    private int checkCompatabilityAndChangeIfNeeded(Connection conn,String dbName)throws SQLException{
        DatabaseMetaData dbMetaData= conn.getMetaData();
        int majVersion=dbMetaData.getDatabaseMajorVersion();
        if(majVersion<8){
            System.out.println("It seems you are using older version of MSSQL. OpManager to work properly you should use MSSQL 2000 or above or start the Server with MYSQL Database");//NO I18N
            return 8;
        }
        return 0;
    }
	
    /**
     * Overload with no domain and NTLMv2 off.
     */
    public void editDBParams(String src,String des,String hostname,String port,String dbName,String username,String passwd){
        editDBParams(src, des,hostname, port, dbName, username, passwd, null);
    }

    /**
     * Overload with NTLMv2 off.
     */
    public void editDBParams(String src,String des,String hostname,String port,String dbName,String username,String passwd, String domainName){
        editDBParams(src, des,hostname, port, dbName, username, passwd, domainName, false);
    }
	
    /**
     * Builds the target database_params.conf line by line from the template src. It replaces the
     * url, AppModules, drivername, username and password lines and copies all other lines
     * unchanged. It returns silently when either path is null or the template is not a readable,
     * writable file. Errors while rewriting are printed, and the writer is still flushed and
     * closed.
     */
    public void editDBParams(String src,String des,String hostname,String port,String dbName,String username,String passwd, String domainName, boolean isNTLMv2){
        if(src == null || des==null)
            return;
        File source = new File(src);
        File dest = new File(des);
        if((!source.exists()) || (!source.isFile()) || (!source.canRead()) || (!source.canWrite()))
                        return;
        new ChangeDBServer();
        // ChangeDBServer.setPersistence gets "mssql", plus a "Master_"-prefixed encrypted password
        // when one is given.
        if(passwd!=null){
            ChangeDBServer.setPersistence("mssql","Master_"+OpManagerInstallUtil.encryptPassword(passwd));	   //No i18N
        }
        else{
            ChangeDBServer.setPersistence("mssql");  //No i18N
        }
        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try
        {
            bufferedreader = new BufferedReader(new FileReader(source));
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String line;
            while((line = bufferedreader.readLine()) != null) 
            {
                // A line counts as active only if it has no '#' anywhere, and matching is by
                // substring, so branch order decides the result: a line containing both url and
                // username is treated as the url line.
                if((line.trim().indexOf("url")!= -1) && line.trim().indexOf("#") == -1)//NO I18N
                {
                    String url = "url jdbc:jtds:sqlserver://"+hostname+":"+port+"/"+dbName;//NO I18N
                    if(domainName != null && !domainName.trim().equals("")){
                        url = url+";Domain="+domainName;
                        if(isNTLMv2){
                            url += ";" + setNTLMv2;
                        }
                    }
                    printwriter.println(url);
                }
                else if((line.trim().indexOf("AppModules")!= -1) && line.trim().indexOf("#") == -1)
                {
                    String modules = "AppModules TopoDB-MapDB-EventDB-AlertDB-PollDB-PolicyDB-USERSTORAGEDB";//NO I18N
                    printwriter.println(modules);
                }
                else if(line.trim().indexOf("#") == -1 && line.trim().indexOf("drivername")!= -1)//NO I18N
                {
                    String uname = "drivername net.sourceforge.jtds.jdbc.Driver";//NO I18N
                    printwriter.println(uname);
                }
                else if(line.trim().indexOf("#") == -1 && line.trim().indexOf("username")!= -1)//NO I18N
                {
                    String uname = "username "+username;//NO I18N
                    printwriter.println(uname);
                }
                else if(line.trim().indexOf("#") == -1 && line.trim().indexOf("password")!= -1)//NO I18N
                {
                    // An empty or blank password writes a commented placeholder instead of an
                    // encrypted empty value.
                    if(passwd.trim().length()==0){
                        printwriter.println("#password dbpasswd");//NO I18N
                        continue;
                    }
                    String password = OpManagerInstallUtil.encryptPassword(passwd);
                    printwriter.println("password "+password);//NO I18N
                }
                else
                    printwriter.println(line);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(bufferedreader!=null){
                try{
                    bufferedreader.close();
                }catch(Exception e){}
            }
            if(printwriter!=null){
                printwriter.flush();
                printwriter.close();
            }
        }
    }
	
    /**
     * Same as copyDirectory except that database_params.conf at the top level is left out, so the
     * caller can write that file itself. Nested directories go through copyDirectory, which skips
     * nothing.
     */
    public void copyDBDirectory(String srcDir,String dstDir,boolean override){
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        // mkdir creates only the last path element, so the parent of dstDir must already exist.
        if(!destFile.exists())
                destFile.mkdir();
        try
        {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            String [] listOfFiles = srcFile.list();
            for (int j=0;j<listOfFiles.length;j++)
            {	
                if(!"database_params.conf".equals(listOfFiles[j])){				//NO I18N
                    File f = new File(srcRootDir+listOfFiles[j]);
                    if (f.isDirectory())
                    {
                        copyDirectory(srcRootDir + listOfFiles[j],destRootDir+listOfFiles[j],override);
                    }
                    else if(f.isFile())
                    {
                        copyFile(srcRootDir + listOfFiles[j], destRootDir+listOfFiles[j],override);			
                    }
                }
            }
            System.out.println("Files Copied successfully..............");    //NO I18N
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Recursively copies every file and subdirectory of srcDir into dstDir through copyFile,
     * creating directories as it goes; errors are printed, not thrown.
     */
    public void copyDirectory(String srcDir,String dstDir,boolean override){
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        if(!destFile.exists())
                destFile.mkdir();
        try
        {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            String [] listOfFiles = srcFile.list();
            for (int j=0;j<listOfFiles.length;j++)
            {	
                File f = new File(srcRootDir+listOfFiles[j]);
                if (f.isDirectory())
                {
                    copyDirectory(srcRootDir + listOfFiles[j],destRootDir+listOfFiles[j],override);
                }
                else if(f.isFile())
                {
                    copyFile(srcRootDir +listOfFiles[j], destRootDir+listOfFiles[j],override);			
                }			
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Copies a text file line by line. println writes the platform line separator, so line endings
     * may change, which is why binary files go through copyBinaryFile. With override false an
     * existing target is kept; a missing, unreadable or non-writable source is skipped silently.
     */
    public void copyFile(String src,String des,boolean override){
        if(src == null || des==null)
            return;
        File source = new File(src);
        File dest = new File(des);
        if(!override && dest.exists())
            return;
        if((!source.exists()) || (!source.isFile()) || (!source.canRead()) || (!source.canRead()) || (!source.canWrite()))
            return;
        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try
        {
            bufferedreader = new BufferedReader(new FileReader(source));
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String line;
            while((line = bufferedreader.readLine()) != null) 
            {					
                printwriter.println(line);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(bufferedreader!=null){
                try{
                    bufferedreader.close();
                }catch(Exception e){}	
            }
            if(printwriter!=null){
                printwriter.flush();
                printwriter.close();
            }
        }
    }
	
    /**
     * Makes bcp.exe and bcp.rll available at FileConstants.BCP_EXE and BCP_RLL, returning true at
     * once if both already exist. Success is judged by checking both files afterwards, because
     * copyBinaryFile prints its errors instead of throwing.
     */
    private boolean copybcp(String bcpexe){		
        String dest= FileConstants.BCP_EXE;
        String dest1=FileConstants.BCP_RLL;
        if((new File(dest)).exists()&&(new File(dest1)).exists())
            return true;
        try{			
            copyBinaryFile(bcpexe, dest);
            // Example: C:\Tools\Binn\bcp.exe gives the directory C:\Tools\Binn\, and bcp.rll is
            // taken from there or else from C:\Tools\Binn\Resources\1033\. A path without bcp.exe
            // makes indexOf return -1, substring throws, and the method returns false.
            String src1 = bcpexe.substring(0,bcpexe.indexOf("bcp.exe"));
            if((new File(src1+"bcp.rll")).exists()){
                copyBinaryFile(src1+"bcp.rll", dest1);
            }else{
                src1 = src1 + "Resources"+File.separator+"1033"+File.separator+"bcp.rll";
                copyBinaryFile(src1, dest1);
            }				
        }
        catch(Exception ee){
            ee.printStackTrace();
            return false;
        }
        if((new File(dest)).exists()&&(new File(dest1)).exists())
            return true;
        else
            return false;
    }
	
    /**
     * Byte-for-byte copy with a 1024-byte buffer. A missing source, or a source that is the same
     * file as the target, returns without copying; an existing target is overwritten.
     */
    private void copyBinaryFile(  String src, String dest )
    {
        System.out.println("in copy binary file");
        System.out.println("src = "+src);
        System.out.println("dest = "+dest);
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (!srcFile.exists()) {
            System.err.println(src.toString()+" does not exists");
            return;
        }
        if (srcFile.getAbsolutePath().equals(destFile.getAbsolutePath()))
            return;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try{
            if( !destFile.exists() )
            {
                // When createNewFile returns false, nothing is copied.
                if( !destFile.createNewFile() )
                {
                    System.err.println( "Cannot create file : "+destFile );
                }
                else
                {
                    fis = new FileInputStream(srcFile);
                    fos = new FileOutputStream(destFile);			
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = fis.read(buf)) != -1) {
                        fos.write(buf, 0, i);
                    }			
                }
            }
            else
            {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFile);			
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }			
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }finally{
            try{
                fis.close();
                fos.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
	
    /**
     * Drops databaseName through a master connection, using the same URL and NTLMv2 fallback as
     * testConnection. Only SQL error 3702 yields 14. A driver load failure, any other SQLException
     * or any other exception is printed or ignored, and the method still returns 0, so main goes
     * on to store.
     */
    public int dropDB(String hostName,String portNo,String databaseName,String userName,String passWord,String domainName){        
        try
        {
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();    //NO I18N
        }
        catch(Exception e){
            e.printStackTrace();
        }
        Statement stmt=null;
        Connection conn=null;
        try
        {
            boolean hasDomain = false;
            String url = "jdbc:jtds:sqlserver://"+hostName+":"+portNo+"/master";
            if(domainName != null && !domainName.trim().equals("")){
                url = url + ";Domain="+domainName;
                hasDomain = true;
            }
            try
            {
                conn=DriverManager.getConnection(url,userName,passWord);    //NO I18N
            }
            catch(SQLException e) {
                if(!hasDomain){//no domain name means raise the error
                    throw e;
                }
                else{
                    conn = tryNTLMv2(e,url,userName,passWord);
                    if(conn == null){
                        throw e;
                    }
                }                
            }
            stmt = conn.createStatement();
            String dropQuery = "DROP DATABASE "+databaseName;
            stmt.execute(dropQuery);
        }
        catch(SQLException rec){
            int errorCode = rec.getErrorCode();
            String errorMsg = rec.getMessage();
            if(errorCode == 3702)
            {
                rec.printStackTrace();
                return 14; 
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }
            catch(Exception se){
                se.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Retries a failed login with useNTLMv2=true appended to the URL when the message names an
     * untrusted domain or the error code is 18452, and returns the new connection. It returns null
     * if neither condition holds or the retry throws, letting the caller rethrow the original
     * exception.
     */
    public Connection tryNTLMv2(SQLException e,String url,String userName,String passWord){
        Connection conn = null;
        try{
            String msg = e.getMessage();
            int err = e.getErrorCode();
            LOGGER.log(Level.INFO, "Error Code : "+err);
            LOGGER.log(Level.INFO, "Error message : "+msg);
            // && binds tighter than ||, so error code 18452 alone triggers the retry even when the
            // message is null.
            if((msg!=null) && msg.indexOf("The login is from an untrusted domain and cannot be used with Windows authentication")!=-1 ||
                                                                                                 (err == 18452)){
                LOGGER.log(Level.INFO, "Trying to establish NTLMv2 connection with the MSSQL Server..");
                url = url+";"+setNTLMv2;
                conn = DriverManager.getConnection(url,userName,passWord);
                LOGGER.log(Level.INFO, "Successfully established NTLMv2 connection with the MSSQL Server..");
                // Recorded only after the retry succeeds, so editDBParams later adds the same
                // option to the stored URL.
                useNTLMv2 = true;
                return conn;
            }else{
                LOGGER.log(Level.INFO, "Error message doesn't correspond to NTLMv2 connection error.");
                e.printStackTrace();
            }        
        }catch(SQLException ex){
            LOGGER.log(Level.INFO, "Exception while establishing NTLMv2 connection with the MSSQL Server.");
            ex.printStackTrace();
        }
        return null;
    }
}
