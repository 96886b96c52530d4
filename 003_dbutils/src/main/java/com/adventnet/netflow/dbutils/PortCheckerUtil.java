/*
 * Reads and rewrites web server and listener port settings, and tests whether ports are free.
 * parseXml loads a server XML document into rootElement and records its path in fileName.
 * changePort then edits the Connector elements of that tree, copies the new web port into two
 * properties files under conf, and writes the tree back to fileName, so parseXml must run first.
 * The listener port lives in the properties file named by NFInstallUtil.getNFPropertiesFile and is
 * read or written there directly. getPort and getWebServerPort read ports back from the parsed
 * tree while locking on rootElement, and checkPortAvailability and checkPorts test ports by
 * binding sockets.
 */
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {

	/**
	 * Root of the document parsed by parseXml. It is null until a parse succeeds, and while it is
	 * null getPort returns "-1" and getWebServerPort returns an empty map.
	 */
	Element rootElement = null;
	/**
	 * Path that was actually parsed, which may be the fallback server.xml; changePort writes the
	 * edited tree back to this path.
	 */
	String fileName = null;
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static PortCheckerUtil pcUtil = null;
	private String fileLoc = null;
	
	public void setInstallLoc(String installLoc){
		this.fileLoc = installLoc;
	}
	
	public static PortCheckerUtil getInstance() {
		if (pcUtil == null) {
			pcUtil = new PortCheckerUtil();
		}
		return pcUtil;
	}

	public void parseXml(String filePath) {
		try {
			// fileName is set before parsing, so after a failed parse it names the new path while
			// rootElement still holds any earlier tree.
			this.fileName = filePath;

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); // No I18N
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); // No I18N
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // No I18N
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);

			File portFile = new File(filePath);

			// If the given path is missing, server.xml in NFInstallUtil's conf directory is used
			// instead, and fileName records it so a later write goes to the same file.
			if (!portFile.exists()){
				fileName = NFInstallUtil.getConfDir() + File.separator + "server.xml"; // No I18N
				portFile = new File(fileName);
			}


			Document document = factory.newDocumentBuilder().parse(portFile);

			this.rootElement = document.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(" Error reading/parsing file " + filePath); // No I18N
		}
	}

	/**
	 * Check the given Port availability
	 * 
	 * @param portNum
	 * @param tcp
	 *            -- true if the Port is tcp
	 * @return true if the given port is available
	 */

	public boolean checkPortAvailability(int portNum, boolean tcp) {
		// A negative number is rejected at once. Otherwise the port counts as free only if a
		// socket can bind to it and then close. Any bind failure reports false, whether the port
		// is in use or, for example, 70000, which the socket constructors reject. Port 0 binds an
		// ephemeral port and reports true.
		if (portNum < 0) {
			return false;
		}
		try {
			if (tcp) {

				ServerSocket sock = new ServerSocket(portNum);

				sock.close();

			} else {

				DatagramSocket ds = new DatagramSocket(portNum);

				ds.close();
			}

			return true;
		} catch (Exception ex) {
			System.out.println("Port " + portNum + " occupied"); // No I18N
			return false;
		}

	}

	/**
	 * Updates the web server and netflow listener ports from the given properties
	 * 
	 * @param p
	 *            -- the new port values
	 * @param exclServerXML
	 *            -- true to leave the web server ports unchanged
	 * @return true if any port was updated
	 */

	public synchronized boolean changePort(Properties p, boolean exclServerXML) {

		boolean result = false;
		try {
			// Web ports are changed only when they are not excluded and at least one Connector
			// changed. Only in that case are the two properties files updated and the XML saved.
			if(!exclServerXML &&  setWebServerPort(p)) {
				updateOPMPortProps(p);
				updateStartupProperties(p);
				System.out.println(" Port Protocol Updated successfully"); // No I18N
				NFInstallUtil.writeXML(this.fileName, this.rootElement);
				result = true;
			} 			
			
			// On a reporting server the listener port is skipped. Elsewhere any
			// NETFLOW_LISTENER_PORT value is written, and result becomes true even when no web
			// port changed.
			if(!NFInstallUtil.isReportingServer()){
				String nfaPort = p.getProperty("NETFLOW_LISTENER_PORT"); // No I18N
				if(nfaPort != null){
					setNetFlowPort(nfaPort);
					result = true;
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception during changing the prot"); // No I18N
			ex.printStackTrace();
			// Any failure, including a failed listener-port write, makes the call return false,
			// but files written before the failure stay changed.
			result = false;
		}

		return result;

	}

	/**
	 * Copies the new web port into WEBSERVER_PORT in Ports.properties under conf, with HTTPS
	 * taking priority over HTTP. If neither is given, the file is stored again with its values
	 * unchanged. A missing file is skipped.
	 */
	private void updateOPMPortProps(Properties p) {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			String portPropsFile = System.getProperty("user.dir");
			// When started from a bin directory, the path steps up one level so conf resolves
			// against its parent; for example, /x/bin becomes /x/bin/.. before /conf is added.
			if (portPropsFile.endsWith("bin")) {
				portPropsFile = portPropsFile + File.separator + "..";
			}

			portPropsFile = portPropsFile + File.separator + "conf"
					+ File.separator + "OpManager" + File.separator
					+ "Ports.properties";

			File opmPortProps = new File(portPropsFile);
			
			if (opmPortProps.exists()) {
				Properties prop = new Properties();
				fis = new FileInputStream(opmPortProps);
				prop.load(fis);
				String httpPort = p.getProperty("HTTP_PORT");
				String httpsPort = p.getProperty("HTTPS_PORT");
				if(httpsPort != null){
					prop.setProperty("WEBSERVER_PORT", httpsPort);
				}else if(httpPort != null){
					prop.setProperty("WEBSERVER_PORT", httpPort);
				}
				
				fos = new FileOutputStream(opmPortProps);
				prop.store(fos, new Date().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(fis != null) {
					fis.close();
				}
				if(fos!= null) {
					fos.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like updateOPMPortProps but on Startup.properties. An HTTPS value sets
	 * ACTUAL_HTTPS_PORT, and HTTP sets ACTUAL_HTTP_PORT only when HTTPS is absent, so one call
	 * never updates both keys.
	 */
	private void updateStartupProperties(Properties p) {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			String portPropsFile = System.getProperty("user.dir");
			if (portPropsFile.endsWith("bin")) {
				portPropsFile = portPropsFile + File.separator + "..";
			}

			portPropsFile = portPropsFile + File.separator + "conf"
					+ File.separator + "OpManager" + File.separator
					+ "Startup.properties";

			File startupProps = new File(portPropsFile);
			
			if (startupProps.exists()) {
				Properties prop = new Properties();
				fis = new FileInputStream(startupProps);
				prop.load(fis);
				String httpPort = p.getProperty("HTTP_PORT");
				String httpsPort = p.getProperty("HTTPS_PORT");
				if(httpsPort != null){
					prop.setProperty("ACTUAL_HTTPS_PORT", httpsPort);
				}else if(httpPort != null){
					prop.setProperty("ACTUAL_HTTP_PORT", httpPort);
				}
				
				fos = new FileOutputStream(startupProps);
				prop.store(fos, new Date().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(fis != null) {
					fis.close();
				}
				if(fos!= null) {
					fos.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Connectors that have a scheme attribute take HTTPS_PORT. The others take HTTP_PORT, plus
	 * redirectPort set to HTTPS_PORT when it is given. For example, HTTP_PORT=8080 alone, with one
	 * Connector of each kind, changes only the plain one and returns true.
	 */
	private boolean setWebServerPort(Properties p)
			throws Exception {
		
			try {
				String httpPort = p.getProperty("HTTP_PORT");
				String httpsPort = p.getProperty("HTTPS_PORT");

				System.out.println("HttpPort :" + httpPort + " httpsPort : "
						+ httpsPort + " Protocol = " + p.getProperty("Protocol")); // No I18N

				// rootElement must already be set by parseXml; otherwise the exception raised here
				// is rethrown to changePort.
				NodeList connNodeList = this.rootElement
						.getElementsByTagName("Connector");
				Element connEle = null;
				
				boolean httpUpdated = false;
				boolean httpsUpdated = false;
				
				for (int i = 0; i < connNodeList.getLength(); i++) {
					connEle = (Element) connNodeList.item(i);
					if (connEle.hasAttribute("scheme")) { // No I18N
						if(httpsPort != null){
							connEle.setAttribute("port", httpsPort); //No I18N
							httpsUpdated = true;
						}
					} else {
						if(httpPort != null){
							connEle.setAttribute("port", httpPort); //No I18N
							if(httpsPort != null){			
								connEle.setAttribute("redirectPort", httpsPort); //No I18N
							}
							httpUpdated = true;
						}
					}
				}
				System.out.println("httpUpdated = "+httpUpdated +" httpsUpdated = "+httpsUpdated);
				return httpUpdated || httpsUpdated;
			} catch (Exception nfex) {
				nfex.printStackTrace();
				throw nfex;
			}
	
	}

	/**
	 * Replaces NETFLOW_LISTENER_PORT in the listener properties file, keeps every other key, and
	 * stores the file without a header comment. Errors are printed and rethrown, so changePort
	 * returns false.
	 */
	private void setNetFlowPort(String nfaPort) throws Exception {
			
		if(nfaPort == null){
			return ;
		}
		
		String nfaPropFile = NFInstallUtil.getNFPropertiesFile();
		File propFile = new File(nfaPropFile);
		Properties p = new Properties();
		try {
			p.load(new FileInputStream(propFile));
			p.setProperty("NETFLOW_LISTENER_PORT", nfaPort); // No I18N
			p.store(new FileOutputStream(propFile), null);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("couldnt able to set the netflow listener port " + e); // No I18N
			throw e;
		}

	}

	public String getPort(String serviceName, boolean flag) {
		// "-1" is returned when nothing is parsed or no Connector matches. The flag argument is
		// only logged.
		String portValue = "-1"; // No I18N
System.out.println("PortCheckerUtil.getPort : serviceName :"+serviceName +" Flag : "+flag);
		// Only the exact-case name NETFLOW_LISTENER_PORT is read from the properties file; other
		// names are matched against Connectors, ignoring case.
		if (!serviceName.equals("NETFLOW_LISTENER_PORT")) { // No I18N
			if (this.rootElement == null) {
				return portValue;
			}
			
			synchronized(this.rootElement){
				NodeList nlist = this.rootElement.getElementsByTagName("Connector");  // No I18N 
				for (int j = 0; j < nlist.getLength(); j++) {
					Element portEle = (Element) nlist.item(j);
					// WEBSERVER_PORT takes the first Connector in document order, whatever its
					// kind; HTTPS_PORT takes the first Connector with scheme, and HTTP_PORT the
					// first without. Unknown names fall through to "-1", and a Connector with no
					// port attribute yields an empty string.
					if ((serviceName.equalsIgnoreCase("WEBSERVER_PORT") || serviceName
							.equalsIgnoreCase("HTTPS_PORT"))
							&& portEle.hasAttribute("scheme")) {
						portValue = portEle.getAttribute("port");
						break;
					} else if ((serviceName.equalsIgnoreCase("WEBSERVER_PORT") || serviceName
							.equalsIgnoreCase("HTTP_PORT"))
							&& !portEle.hasAttribute("scheme")) {
						portValue = portEle.getAttribute("port");
						break;
					}
				}
					return portValue;
			}
		} else {
			portValue = getNetFlowPort();
			return portValue;
		}
	}
	
	/**
	 * When several Connectors are of the same kind, the last one wins; empty port attributes are
	 * skipped.
	 */
	public HashMap getWebServerPort() {
		HashMap webPortMap = new HashMap();
		if (this.rootElement == null) {
			return webPortMap;
		}
		
		synchronized(this.rootElement){
			NodeList nlist = this.rootElement.getElementsByTagName("Connector"); // No I18N
			int connSize = 	nlist.getLength();
			NFInstallUtil.isReportingServer();
			if(connSize > 0){
				for (int i = 0; i < connSize; i++) {
					Element connEle = (Element) nlist.item(i);
					if (connEle.hasAttribute("scheme")) { // No I18N
						String httpsPort = connEle.getAttribute("port");
						
						if(httpsPort != null && (!httpsPort.equals(""))){
							webPortMap.put("HTTPS_PORT", httpsPort); // No I18N
							
						}
					} else {
						String httpPort = connEle.getAttribute("port");
						if(httpPort != null && (!httpPort.equals(""))){
							webPortMap.put("HTTP_PORT", httpPort);  // No I18N
						}
						
					}
					
				}
			}
			
		}
		return webPortMap;
	}
	
	/**
	 * Also publishes the value as a system property. The result is "-1" if the key is absent or
	 * the file cannot be read.
	 */
	public static String getNetFlowPort() {
		
		String portValue = "-1"; 
		
		try {
			File propFile = new File(NFInstallUtil.getNFPropertiesFile());
			System.out.println("NFAPropFile :"+propFile.getPath());
			Properties p = new Properties();
			p.load(new FileInputStream(propFile));

			if (p.getProperty("NETFLOW_LISTENER_PORT") != null) { // No I18N
				portValue = p.getProperty("NETFLOW_LISTENER_PORT"); // No I18N
				System.setProperty("NETFLOW_LISTENER_PORT", portValue); // No I18N
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		System.out.println("PortValue is : " +portValue);
		return portValue;
	}
	
	
	/**
	 * Tests each comma-separated entry as a UDP port and returns the entries that fail, joined by
	 * commas, or an empty string when all are free. A non-numeric entry throws
	 * NumberFormatException, which is rethrown.
	 */
	public static String checkPorts(String ports) throws Exception {
		try{	
			
			System.out.println("PortCheckerUtil.checkPorts :"+ports);
			
			String[] portList = ports.split(",");
			
			String unavailablePortList = "";
			for(int i=0;i<portList.length;i++){
				int port = Integer.parseInt(portList[i].trim());
				if(!getInstance().checkPortAvailability(port, false)){
					// The untrimmed entry is appended, so its original spacing survives.
					unavailablePortList = unavailablePortList+","+portList[i];
				}
			}
			if(!unavailablePortList.equals("")){
				// Each hit adds a leading comma, so the first character is dropped; for example,
				// ",9995, 1514" becomes "9995, 1514".
				unavailablePortList = unavailablePortList.substring(1);
			}
			return unavailablePortList;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
