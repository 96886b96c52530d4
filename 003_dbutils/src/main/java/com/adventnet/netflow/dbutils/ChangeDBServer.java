/*
 * Switches the program's database backend between the server types "mssql", "mysql" and
 * "postgres". It does this by rewriting configuration files and by probing servers over JDBC.
 * updateRemoteDBParams rewrites a key-value text file line by line. createDB and isDBServerRunning
 * build a server-level JDBC URL for the chosen type, connect, and report the outcome as a string
 * instead of throwing connection errors. updateDataSourceFile and setPersistence edit XML
 * configuration through DOM and write it back with a Transformer. setPersistence then swaps
 * server-specific XML variants into place by renaming files.
 */
package com.adventnet.netflow.dbutils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ChangeDBServer {
	/**
	 * Path separator used by updateDataSourceFile to build the conf directory path.
	 */
	private String separator=File.separator;
	/**
	 * Receives the exception message when getPort cannot parse a port number.
	 */
	private PrintWriter log =null;	
	
	public ChangeDBServer() {		
		
	}
		
	/**
	 * Reads the whole file into memory, then overwrites the same file. Each recognised key line is
	 * replaced by a new value line followed by the old line prefixed with '#'. For example,
	 * "username=admin" with user "nf" becomes "username nf" then "#username=admin". The per-server
	 * keys such as mysqluser or mssqlpwd are rewritten only when server names that type. Returns
	 * true on success; any failure ends the JVM with status 6.
	 */
	public static boolean updateRemoteDBParams(String server, String password, String fileNameWithAbsolutePath, String user,String host, String port, String db, boolean isWinAuthType, String domain, String instanceName) throws Exception{
		
		File remotemysqldsPath = new File(fileNameWithAbsolutePath);
	
		// A missing file stops the whole process with exit status 6 rather than throwing to the
		// caller.
		if(!remotemysqldsPath.exists()) System.exit(6);
		
		StringBuffer remoteBuffer = new StringBuffer();
		String str = null;
		
		
		BufferedReader rembr = null;
		BufferedWriter rembw = null;
		
		try{
			
			rembr = new BufferedReader(new FileReader(remotemysqldsPath));
			str = rembr.readLine();
			
			// A null password is written as an empty value, giving a line such as "password ".
			if(password == null) password = "";
			
			while(str != null){
				
				// Trimming here means every line written back, even untouched ones, loses its
				// leading and trailing whitespace.
				str = str.trim();
				
				// matches() must cover the whole line: the key, then '=' or a space, then
				// anything. A bare "drivername" with no separator is copied unchanged. If server
				// is none of the three types, no new driver line is appended and the old line is
				// dropped.
				if(str.matches("(drivername)(=| )(.*)"))
				{
					if(server.equalsIgnoreCase("mssql")){
						remoteBuffer.append("drivername net.sourceforge.jtds.jdbc.Driver\n");
						remoteBuffer.append("#" + str + "\n");
					}
					if(server.equalsIgnoreCase("mysql")){
						remoteBuffer.append("drivername org.gjt.mm.mysql.Driver\n");
						remoteBuffer.append("#" + str + "\n");
					}
					if(server.equalsIgnoreCase("postgres")){
						remoteBuffer.append("drivername org.postgresql.Driver\n");
						remoteBuffer.append("#" + str + "\n");
					}
				}
				else if(str.matches("(username)(=| )(.*)")){
					remoteBuffer.append("username " + user + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mysqluser)(=| )(.*)") && server.equalsIgnoreCase("mysql")){
					remoteBuffer.append("mysqluser " + user + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mssqluser)(=| )(.*)") && server.equalsIgnoreCase("mssql")){
					remoteBuffer.append("mssqluser " + user + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(postgresuser)(=| )(.*)") && server.equalsIgnoreCase("postgres")){
					remoteBuffer.append("postgresuser " + user + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(password)(=| )(.*)")){
					remoteBuffer.append("password " + password + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mysqlpwd)(=| )(.*)") && server.equalsIgnoreCase("mysql")){
					remoteBuffer.append("mysqlpwd " + password + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mssqlpwd)(=| )(.*)") && server.equalsIgnoreCase("mssql")){
					remoteBuffer.append("mssqlpwd " + password + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(postgrespwd)(=| )(.*)") && server.equalsIgnoreCase("postgres")){
					remoteBuffer.append("postgrespwd " + password + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(url)(=| )(.*)")){
					if(server.equalsIgnoreCase("mysql")){
						remoteBuffer.append("url jdbc:mysql://"+host+":"+port+"/"+db+"\n");
					}
					if(server.equalsIgnoreCase("mssql")){
						if(isWinAuthType==false) {
							remoteBuffer.append("url jdbc:jtds:sqlserver://"+host+":"+port+";DatabaseName="+db+";instanceName="+instanceName+";Tds=8.0;PrepareSql=3;XaEmulation=false;\n");
						} else {
							remoteBuffer.append("url jdbc:jtds:sqlserver://"+host+":"+port+";DatabaseName="+db+";instanceName="+instanceName+";Tds=8.0;PrepareSql=3;XaEmulation=false;Domain="+domain+";\n");
						}
					}
					if(server.equalsIgnoreCase("postgres")){
						remoteBuffer.append("url jdbc:postgresql://"+host+":"+port+"/"+db+"\n");
					}					
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mysql)(=| )(.*)") && server.equalsIgnoreCase("mysql")){
					remoteBuffer.append("mysql jdbc:mysql://"+host+":"+port+"/"+db+"\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(mssql)(=| )(.*)") && server.equalsIgnoreCase("mssql")){
					if(isWinAuthType==false) {
						remoteBuffer.append("mssql jdbc:jtds:sqlserver://"+host+":"+port+";DatabaseName="+db+";instanceName="+instanceName+";Tds=8.0;PrepareSql=3;XaEmulation=false;\n");
					} else {
						remoteBuffer.append("mssql jdbc:jtds:sqlserver://"+host+":"+port+";DatabaseName="+db+";instanceName="+instanceName+";Tds=8.0;PrepareSql=3;XaEmulation=false;Domain="+domain+";\n");
					}
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(postgres)(=| )(.*)") && server.equalsIgnoreCase("postgres")){
					remoteBuffer.append("postgres jdbc:postgresql://"+host+":"+port+"/"+db+"\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else if(str.matches("(databasename)(=| )(.*)")){
					remoteBuffer.append("databasename " + server + "\n");
					remoteBuffer.append("#" + str + "\n");
				}
				else remoteBuffer.append(str+"\n");
				
				str = rembr.readLine();
			}
			// The writer is opened only after reading finishes, because FileWriter truncates the
			// file it opens.
			rembw = new BufferedWriter(new FileWriter(remotemysqldsPath));
			rembw.write(remoteBuffer.toString());
		}
		catch(Exception ex){
			ex.printStackTrace();
			System.exit(6);
			return true;
		}
		finally{
			if(rembr != null) rembr.close();
			if(rembw != null) rembw.close();
		}
		
		return true;
	}
	
	//doubles every "\" character in the given string.
	public String escapeBackslash(String str){
		// Works through an insertion index rather than through i. Each time the loop meets a
		// backslash, indexOf from index finds the next unprocessed backslash, inserts a second one
		// before it, and skips past both. Input a\b gives a\\b, and a\b\c gives a\\b\\c. When no
		// further backslash exists, the loop stops early.
		StringBuffer s = new StringBuffer(str);
		int index = 0;
		String bck = "/";
		for(int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			if(c == '\\') bck = "\\";
			else bck = "/";
			
			if(bck.equals("\\")){
				index = s.indexOf(bck, index);
				if(index < 0) break;
				s.insert(index, '\\');
				index += 2;
			}
		}
		return s.toString();
	}
	
	/**
	 * Connects at server level with no database in the URL, then issues CREATE DATABASE. Returns
	 * the success text, or the exception message if the connection or statement fails. For an
	 * unknown stype, dbUrl stays null, getConnection fails, and its message is returned.
	 */
	public static String createDB(String stype,String server,String port,boolean isWinAuthType,String domain,String user,String pword,String dbName) throws Exception {

		String message = "Database successfully created !!!";
		String dbUrl = null;
		
		Connection conn = null;
		Statement stmt = null;

		try {

			if("mssql".equalsIgnoreCase(stype)) {
				// With Windows authentication, the domain goes into the jTDS URL and user and
				// pword are passed as that domain's account.
				if(isWinAuthType) {
					dbUrl="jdbc:jtds:sqlserver://"+server+":"+port+";Domain="+domain+";Tds=8.0;PrepareSql=3;XaEmulation=false;";
				}else {
					dbUrl="jdbc:jtds:sqlserver://"+server+":"+port+";Tds=8.0;PrepareSql=3;XaEmulation=false;";
				}
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
			}else if("mysql".equalsIgnoreCase(stype)) {
				dbUrl="jdbc:mysql://"+server+":"+port+"/";
				Class.forName("org.gjt.mm.mysql.Driver");
			}else if("postgres".equalsIgnoreCase(stype)) {
				dbUrl="jdbc:postgresql://"+server+":"+port+"/";
				Class.forName("org.postgresql.Driver");
			}
			conn = DriverManager.getConnection(dbUrl, user, pword);
			stmt = conn.createStatement();
			// dbName is concatenated into the SQL text as given, so it must already be a valid
			// database identifier for the target server.
			stmt.executeUpdate("create database "+dbName);
		}
		catch(Exception e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		finally {
			// The statement and connection are closed only when a connection was opened and is
			// still open.
			if(conn != null && !conn.isClosed()) {
				stmt.close();
				conn.close();
			}
		}
		return message;
	}
	
	/**
	 * Rewrites serverdir/conf/netflow/datasource-configuration.xml in place. It puts the adapter
	 * class, the adapter name, and the JNDI and SQL-generator values for the chosen server into
	 * the file. The file must declare a DOCTYPE, because its public and system ids are copied to
	 * the output.
	 */
	public void updateDataSourceFile(String dbserver, String serverdir) throws Exception{
		String server_path=serverdir+separator+"conf"+separator+"netflow"+separator;
		String conf_path=server_path+"datasource-configuration.xml";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// Any external entity, such as the declared DTD, is answered with the file localhost.dtd
		// in the working directory. That file is created empty if absent, so parsing reads it
		// instead of the declared DTD.
		docBuilder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                try {
                    new File("localhost.dtd").createNewFile();
                    return new InputSource(new FileInputStream("localhost.dtd"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
		Properties prop=new Properties();
		prop.setProperty("DBSERVER",dbserver);
		// Only "mysql" and "mssql" fill in the JNDI, generator and adapter values; any other type
		// leaves them unset.
		if ("mysql".equalsIgnoreCase(dbserver)) {
			prop.setProperty("JNDINAME","MySqlDS");
			prop.setProperty("SQLGENERATOR","com.adventnet.nfaee.db.generator.NFAEEMySQLGenerator");
			prop.setProperty("DBADAPTOR","com.adventnet.db.adapter.mysql.MysqlDBAdapter");
			prop.setProperty("STARTDBSERVER","true");
		}
		else if ("mssql".equalsIgnoreCase(dbserver)) {
			prop.setProperty("JNDINAME", "MSSQLDS");
			prop.setProperty("SQLGENERATOR","com.adventnet.nfaee.db.generator.NFAEEMsSQLGenerator");
			prop.setProperty("DBADAPTOR","com.adventnet.db.adapter.mssql.MssqlDBAdapter");
			prop.setProperty("STARTDBSERVER","false");
		}
		Document doc = docBuilder.parse(new FileInputStream(conf_path));
		updateProperties(doc,prop);
		DocumentType dt=doc.getDoctype();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Reusing the parsed doctype ids keeps the rewritten file pointing at the same DTD as
		// before.
		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,dt.getPublicId());
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,dt.getSystemId());
		StreamResult result = new StreamResult(new File(conf_path));
		DOMSource source =new DOMSource(doc);
		transformer.transform(source, result);
	}
	
	/**
	 * Edits only the first adapter element: it sets its classname and name attributes, then walks
	 * three levels of element children. At the innermost level, name holds the text of the
	 * previous element. When that text is "jndiname" or "sqlgenerator", the current element's text
	 * is replaced. For example, a name element reading jndiname followed by a value element makes
	 * that value MySqlDS for mysql.
	 */
	private void updateProperties(Document doc,Properties prop){
		String jndiname=prop.getProperty("JNDINAME");
		String sqlgenerator=prop.getProperty("SQLGENERATOR");
		String dbadaptor=prop.getProperty("DBADAPTOR");
		String dbserver=prop.getProperty("DBSERVER");
		
		NodeList adapter=doc.getElementsByTagName("adapter");
		Element ele =(Element) adapter.item(0);
		ele.setAttribute("classname",dbadaptor);
		ele.setAttribute("name",dbserver);
		NodeList adapter_child = adapter.item(0).getChildNodes();
		int len=adapter_child.getLength();
		for (int i=0;i<len;i++){
			Node property = adapter_child.item(i);
			// Node type 3 is a text node, so the whitespace between elements is skipped at each
			// level.
			if (property.getNodeType() != 3){
				NodeList property_child=property.getChildNodes();
				int len_pro=property_child.getLength();
				for (int j=0;j<len_pro;j++){
					Node property_chd=property_child.item(j);
					if (property_chd.getNodeType()!=3){
						NodeList name_value=property_chd.getChildNodes();
						int len_name_val=name_value.getLength();
						String name=null;
						for(int k=0;k<len_name_val;k++)
						{
							Node nv_chd=name_value.item(k);
							if(nv_chd.getNodeType()!=3){
								if("jndiname".equals(name))
									nv_chd.getFirstChild().setNodeValue(jndiname);
								else if("sqlgenerator".equals(name))
									nv_chd.getFirstChild().setNodeValue(sqlgenerator);
								// name is read after any replacement, so the next sibling sees the
								// new text as its name.
								name=nv_chd.getFirstChild().getNodeValue();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Falls back to a default when port_number does not parse: 1433 for "mssql" and 13310
	 * otherwise. For example, "abc" with "mssql" yields 1433.
	 */
	private int getPort(String server, String port_number) {
		int port=13310;
		try {
			port=Integer.parseInt(port_number);
		} catch(Exception e) {
			log.println(e.getMessage());
			if ("mssql".equalsIgnoreCase(server)) {
				port=1433;
			}
			else if ("mysql".equalsIgnoreCase(server)) {
				port=13310;
			}
			else if ("postgres".equalsIgnoreCase(server)) {
				port=13310;
			}
		}
		return port;
	}
	
	/**
	 * Returns "yes" when a connection opens; otherwise returns a readable hint picked from the
	 * exception message. Driver loading sits outside the try block, so a missing driver class
	 * propagates to the caller instead of becoming a message.
	 */
	public static String isDBServerRunning(String stype,String server,String port,boolean isWinAuthType,String domain,String user,String pword) throws Exception{
		
		String isRunning = "yes";

		String dbUrl = null;
		
		if("mssql".equalsIgnoreCase(stype)) {
			if(isWinAuthType) {
				dbUrl="jdbc:jtds:sqlserver://"+server+":"+port+";Domain="+domain+";Tds=8.0;PrepareSql=3;XaEmulation=false;";
			}else {
				dbUrl="jdbc:jtds:sqlserver://"+server+":"+port+";Tds=8.0;PrepareSql=3;XaEmulation=false;";
			}
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		}else if("mysql".equalsIgnoreCase(stype)) {
			dbUrl="jdbc:mysql://"+server+":"+port+"/";
			Class.forName("org.gjt.mm.mysql.Driver");
		}else if("postgres".equalsIgnoreCase(stype)) {
			dbUrl="jdbc:postgresql://"+server+":"+port+"/";
			Class.forName("org.postgresql.Driver");
		}
		
		Connection conn = null;
		
		try {
			
			conn = DriverManager.getConnection(dbUrl,user,pword);
			
		} catch(Exception e) {
			System.out.println("--------------------------------------------------");
			System.out.println(e.getMessage());
			System.out.println("--------------------------------------------------");
			// The checks run in order and match substrings of the message. For "refused", a match
			// at position 0 is not counted. For a refused connection, every type other than mssql
			// gets the postgres hint text.
			if(e.getMessage().indexOf("refused")>0) {
				if("mssql".equalsIgnoreCase(stype)) {
					isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. \nThere may be a number of reasons why this could happen:\n\n" +
							"1)  The server name is misspelled or the port number is incorrect. \n" +
							"2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL Server's Network Utility app. \n" +
							"3)  There is a firewall blocking port 1433 on the server. To check whether TCP/IP is enabled and \nthe port is not blocked you can use \"telnet <server_host> 1433\"\n";
				}else {
					isRunning = "Please verify the following\n\n" +
							"1)  Please check the postgres server is running or not\n" +
							"2)  The server name is misspelled or the port number is incorrect.\n" +
							"3)  If the postgres server is remote machine may be the firewall blocking the port number you have entered\n" +
							"4)  If none of the root causes matches please contact your system administrator";
				}
			}else if(e.getMessage().toLowerCase().indexOf("access denied") >= 0) {
				isRunning = "Access denied :-( please check the User name and password";
			}else if(e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
				isRunning = "Out of range :-( Invalid port number";
			}else if(e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
				isRunning = "Unknown Host "+server+" : Please check the server name you have entered";
			}else
				isRunning = e.getMessage();

		}finally{
			if(conn != null && !conn.isClosed()) {
				conn.close();
			}
		}
		return isRunning;
	}
	
	/**
	 * Edits customer-config.xml in the conf directory. Every configuration element must carry a
	 * name attribute; those named DBName, StartDBServer or DSAdapter get their value attribute
	 * replaced when the property is present. Under the element named mssql, the first property
	 * named masterkey.password receives masterPassword. Errors are printed, not thrown.
	 */
	private static void writeDBConfFile(Properties dbProp) {

		String confDir = NFInstallUtil.getConfDir();

		String dbPath = confDir + File.separator + "customer-config.xml";

		try {

			File confFile = new File(dbPath);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			// The leading // selects configuration elements at any depth in the document.
			XPathExpression expr = xpath.compile("//configuration");
			Document doc = createDocument(dbPath, false);

			NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			if (nl != null) {
				for (int i = 0; i < nl.getLength(); ++i) {
					Node n = nl.item(i);
					NamedNodeMap nmap = n.getAttributes();

					String nodeName = nmap.getNamedItem("name").getNodeValue();

					if (nodeName.equals("DBName") && dbProp.getProperty("DBName") != null) {
						nmap.getNamedItem("value").setNodeValue(dbProp.getProperty("DBName"));
					} else if (nodeName.equals("StartDBServer") && dbProp.getProperty("StartDBServer") != null) {
						nmap.getNamedItem("value").setNodeValue(dbProp.getProperty("StartDBServer"));
					} else if (nodeName.equals("DSAdapter") && dbProp.getProperty("DSAdapter") != null) {
						nmap.getNamedItem("value").setNodeValue(dbProp.getProperty("DSAdapter"));
					} else if (nodeName.equals("mssql") && dbProp.getProperty("masterPassword") != null) {
						Element ele = (Element) n;
						NodeList mssqlNodes = ele.getElementsByTagName("property");

						for (int j = 0; j < mssqlNodes.getLength(); j++) {
							Node childNode = mssqlNodes.item(j);
							NamedNodeMap propNode = childNode.getAttributes();
							String propNodeName = propNode.getNamedItem("name").getNodeValue();

							if (propNodeName.equals("masterkey.password")) {
								propNode.getNamedItem("value")
										.setNodeValue(dbProp.getProperty("masterPassword"));
								break;
							}
						}
					}

				}
				// The file is saved even when no element matched, which still rewrites its
				// formatting.
				saveDocument(doc, confFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty document when fileName is null, and returns null if parsing fails.
	 * Synchronized on the class, so only one call builds a document at a time.
	 */
	private static synchronized Document createDocument(String fileName, boolean validating) {
		Document doc = null;

		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setValidating(validating);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			if (fileName == null) {
				doc = builder.newDocument();
			} else {
				File file = new File(fileName);
				doc = builder.parse(file);
				doc = builder.parse(file);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return doc;
	}
	
	/**
	 * Serialises only the root element, so the doctype is rebuilt from the original system id via
	 * getDTDName. Output uses ISO-8859-1 encoding. Failures are printed and the file may be left
	 * unwritten.
	 */
	private static void saveDocument(Document doc, File f) {
		try {

			String dtdName = null;

			DocumentType docType = doc.getDoctype();
			if (docType != null) {
				dtdName = getDTDName(docType.getSystemId());
			}

			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();

			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

			if (dtdName != null) {
				trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdName);
			}

			DOMSource domSource = new DOMSource(doc.getDocumentElement());

			StreamResult result = new StreamResult(f.toURI().getPath());
			trans.transform(domSource, result);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a relative DTD path from the last "../" onward, and otherwise keeps only the last path
	 * segment. For example, conf/../dtd/x.dtd gives ../dtd/x.dtd, and dtds/data.dtd gives
	 * data.dtd. A backslash is used as the separator only when no forward slash occurs.
	 */
	private static String getDTDName(String fileName) {
		int index = fileName.lastIndexOf("../");
		if (index >= 0) {
			fileName = fileName.substring(index);
			return fileName;
		}

		index = fileName.lastIndexOf("/");
		if (index < 0) {
			index = fileName.lastIndexOf("\\");
		}

		if (index >= 0) {
			fileName = fileName.substring(index + 1);
		}

		return fileName;
	}
	
	/**
	 * Same as the two-argument form with no master password, so the masterkey.password property is
	 * left as it is.
	 */
	public static void setPersistence(String server) {
		setPersistence(server, null);
	}
	
	/**
	 * Sets both DBName and DSAdapter to the server string. StartDBServer is false only for
	 * "mssql". A null or empty master password is left out, so the existing one stays. After
	 * writing the XML, it swaps the server-specific variant files.
	 */
	public static void setPersistence(String server, String masterPassword){
		try{
			Properties prp = new Properties();
			prp.setProperty("DBName", server);
			prp.setProperty("DSAdapter", server);
			
			if (!server.equalsIgnoreCase("mssql")) {
				prp.setProperty("StartDBServer", "true");
			}
			else {
				prp.setProperty("StartDBServer", "false");
			}
			
			if(masterPassword != null && !"".equals(masterPassword)) {
				prp.setProperty("masterPassword", masterPassword);
			}
			
			prp.setProperty("home", ".");
			
			writeDBConfFile(prp);
			
			
			updateFirewallXmlConfFiles(server);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only "postgres" selects the postgres variants; every other type, including "mysql", selects
	 * the mssql variants and parks the postgres ones.
	 */
	private static void updateFirewallXmlConfFiles(String dbType){
		String newDBServer = "mssql", oldDBServer = "postgres";
		
		if("postgres".equalsIgnoreCase(dbType)) {
			newDBServer = "postgres";
			oldDBServer = "mssql";
		}
		
		String home=NFInstallUtil.getProductHomeDir();
		String server_conf=home+File.separator+"server"+File.separator+"conf"+File.separator;
		String la_path=home+File.separator+"conf"+File.separator+"LogAnalyzer"+File.separator;
		String fa_path=home+File.separator+"conf"+File.separator+"FirewallAnalyzer"+File.separator;
		try{
			// Each call swaps one base file with its variant for the new server type.
			renameFile(oldDBServer, newDBServer, la_path + "report-configuration", ".xml");
			renameFile(oldDBServer, newDBServer, fa_path + "AdvancedSearch", ".xml");
			renameFile(oldDBServer, newDBServer, fa_path + "reportconfigurations", ".xml");
			renameFile(oldDBServer, newDBServer, fa_path + "SearchGroups", ".xml");
			renameFile(oldDBServer, newDBServer, fa_path + "SearchViews", ".xml"); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the command and copies its standard output byte by byte into logs/changeDB.log,
	 * overwriting that file. Reading ends when the output stream closes; standard error is not
	 * captured.
	 */
	private static void executeCommand(String command) throws Exception {
		BufferedReader in = null;
		FileOutputStream fos = new FileOutputStream(NFInstallUtil.getProductHomeDir()+File.separator+"logs"+File.separator+"changeDB.log");
		
		Process p = Runtime.getRuntime().exec(command);
		
		try {
			in = new BufferedReader (new InputStreamReader (p.getInputStream ()));
			int c;
			while ((c = in.read()) != -1) {
				fos.write(c);
			}
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception exp) {}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (Exception exp) {}
			}
		}
	}
	
	/**
	 * Swaps variants by renaming. With base X, new postgres and old mssql: if both X.xml and
	 * X_postgres.xml exist, X.xml becomes X_mssql.xml and then X_postgres.xml becomes X.xml. If no
	 * file for the new type exists, nothing moves. The results of renameTo are not checked.
	 */
	private static void renameFile(String oldDBServer, String newDBServer, String filePath, String fileExtension) throws Exception {
		File fileObj = new File(filePath + fileExtension);
		
		if(fileObj.exists() && new File(filePath + "_" + newDBServer + fileExtension).exists()) fileObj.renameTo(new File(filePath + "_" + oldDBServer + fileExtension));

		fileObj = new File(filePath + "_" + newDBServer + fileExtension);
		if(fileObj.exists()) fileObj.renameTo(new File(filePath + fileExtension));
	}
}
