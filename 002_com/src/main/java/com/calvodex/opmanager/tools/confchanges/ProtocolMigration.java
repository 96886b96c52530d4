/*
 * Migrates the web server's server.xml onto a bundled template while keeping the old settings.
 * executeUpdate first reads the port from the first Connector of the current file, plus the
 * keystore file and password when HTTPS is on. It writes that port into the ports properties file
 * and moves the current file to a fixed backup path. It then copies a template chosen by HTTPS and
 * OS over server.xml, writes the saved values into every Connector, and saves the result.
 * executeRevert moves the backup back into place.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.OpmStartupUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProtocolMigration implements DBMigrationIfc {
	/**
	 * Static flag shared by all instances; executeUpdate must set it before getOldServerProps
	 * runs, because that method reads it to decide whether to collect keystore values.
	 */
	private static Boolean isHTTPS = false;

	@Override
	public void executeUpdate(Hashtable args) {
		OpManagerLogger.printLog(1, "Migrating Connector protocol in server.xml");
		isHTTPS = OpmStartupUtil.getInstance().isHttpsEnabled();
		
		File srcFile = new File(FileConstants.SERVER_XML);
		// Must run before the rename below, since afterwards this path holds the template; if
		// parsing fails the returned Properties are empty and every getProperty yields null.
		Properties oldProps = getOldServerProps(srcFile);
		updatePortProperties(oldProps.getProperty("webPort"));
		OpManagerLogger.printLog(1, "Port number ::" + oldProps.getProperty("webPort"));
		
		// Same fixed path that executeRevert looks for; mkdirs creates the server_xml_bkp
		// directory if absent.
		File bkpFile = new File(PureUtils.rootDir + File.separator + "server_xml_bkp" + File.separator + "server_12200.xml");
		bkpFile.getParentFile().mkdirs();
		srcFile.renameTo(bkpFile);
		// HTTPS on an OS whose lowercased name contains "windows" picks the WIN_SSL template,
		// HTTPS elsewhere picks the SSL one, and plain HTTP picks the non-SSL one.
		File serverNewFile = new File(isHTTPS.booleanValue() ? (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ? FileConstants.WIN_SSL_SEREVR_XML_BKP : FileConstants.SSL_SEREVR_XML_BKP) : FileConstants.SEREVR_XML_BKP);
		copyFile(serverNewFile, new File(FileConstants.SERVER_XML));
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			Document document = factory.newDocumentBuilder().parse(new File(FileConstants.SERVER_XML));
			Element rootElement = document.getDocumentElement(); 
			NodeList connNodeList = rootElement.getElementsByTagName("Connector");
			// Every Connector in the template gets the old port, not only the first one.
			for(int i=0;i<connNodeList.getLength();i++) {
				Element connEle = (Element) connNodeList.item(i);
				connEle.setAttribute("port", oldProps.getProperty("webPort"));
				if(isHTTPS) {
					// On Windows the keystore values go onto each Certificate nested in each
					// SSLHostConfig; on other systems they go straight onto the Connector as
					// keystoreFile and keystorePass.
					if(System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
						NodeList sslNodeList = connEle.getElementsByTagName("SSLHostConfig");
						for(int j=0;j<sslNodeList.getLength();j++) {
							Element sslEle = (Element) sslNodeList.item(j);
							NodeList certificateList = sslEle.getElementsByTagName("Certificate");
							for(int k=0;k<certificateList.getLength();k++) {
								Element cerEle = (Element) certificateList.item(k);
								OpManagerLogger.printLog(1, "keyStoreFile ::" + oldProps.getProperty("keyFile"));
								OpManagerLogger.printLog(1, "keyStorePass :: ******");
								cerEle.setAttribute("certificateKeystoreFile", oldProps.getProperty("keyFile"));
								cerEle.setAttribute("certificateKeystorePassword", oldProps.getProperty("keyPass"));								
							}
						}
					} else {
						connEle.setAttribute("keystoreFile", oldProps.getProperty("keyFile"));
						connEle.setAttribute("keystorePass", oldProps.getProperty("keyPass"));
					}
					
				}
			}
			// A default Transformer writes the edited DOM back over server.xml, replacing the
			// plain template copy.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    StreamResult result = new StreamResult(new File(FileConstants.SERVER_XML));
		    DOMSource source = new DOMSource(document);
		    transformer.transform(source, result);
		    OpManagerLogger.printLog(1, "Successfully protocol upgraded");
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(1, "Exception while upgrading protocol");
		}
	}

	/**
	 * Acts only if the properties file exists; it loads all existing keys, replaces WEBSERVER_PORT
	 * and stores the whole set, so other entries survive. A null port makes setProperty throw,
	 * which the catch only prints.
	 */
	private void updatePortProperties(String portNumber) {
			OutputStream os = null;
			try {
				String portPropertiesFileName = FileConstants.PORT_PROPERTIES;
				if(new File(portPropertiesFileName).exists()) {
					Properties props = new Properties();
					props.load(new FileInputStream(portPropertiesFileName));
					// Opened only after load, because opening the output stream truncates the
					// file.
					os = new FileOutputStream(new File(portPropertiesFileName));
					props.setProperty("WEBSERVER_PORT", portNumber);
					props.store(os, null);
				}
				OpManagerLogger.printLog(1, "Successfully updated ports.properties file");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
	}
	
	/**
	 * Reads only the first Connector; getAttribute returns an empty string for a missing
	 * attribute, and a file without Connector makes item(0) null, so the caught exception leaves
	 * the Properties empty.
	 */
	private Properties getOldServerProps(File srcFile) {
		Properties oldProps = new Properties();
		
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            Document doc = builder.parse(srcFile);
            Element ele = (Element) doc.getElementsByTagName("Connector").item(0);
            oldProps.setProperty("webPort", ele.getAttribute("port"));
            if(isHTTPS) {
				oldProps.setProperty("keyFile", ele.getAttribute("keystoreFile"));
				oldProps.setProperty("keyPass", ele.getAttribute("keystorePass"));
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oldProps;
	}
	@Override
	public void executeRevert(Hashtable args) {
		File srcFile = new File(PureUtils.rootDir + File.separator + "server_xml_bkp" + File.separator + "server_12200.xml");
		File destFile = new File(FileConstants.SERVER_XML);
		// Nothing is deleted unless a backup exists; the log line below is printed either way.
		if(srcFile.exists()) {
			destFile.delete();
			srcFile.renameTo(new File(FileConstants.SERVER_XML));
		}
		OpManagerLogger.printLog(1, "server.xml file reverted successfully");
	}
	
	/**
	 * Returns WEBSERVER_PORT from the ports file, null when the key is absent, or "80" when
	 * loading fails for any reason.
	 */
	private String getServerPort() {
		Properties tempProp = new Properties();
		String portNumber;
		try {
			tempProp.load(new FileInputStream(new File(FileConstants.PORT_PROPERTIES)));
			portNumber = tempProp.getProperty("WEBSERVER_PORT");
		} catch (Exception exc) {
			portNumber =  "80";
			exc.printStackTrace();
		}
		return portNumber;
	
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1; an IOException is only printed, so dst may
	 * be left partly written.
	 */
	private void copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException eex) {
			eex.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException erx) {
				erx.printStackTrace();
			}
		}
	}
}
