/*
 * Rebuilds startup properties during an update from the stored mail server settings and the
 * product type, then on Windows deletes the tray icon executable for some product types.
 * updateChanges first reads the proType system property into productType, because setSupportInfo
 * and trayIconChanges branch on that field. The file is loaded, changed in memory by
 * setMailServerDetails and setSupportInfo, and written back once by storeProperties, so keys this
 * update does not touch keep their values. Each step logs and swallows its own errors, so
 * updateChanges returns true whatever happens.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.OpmPAMImpl;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupHandlerConfChanges extends AbstractConfChanges{
	
	private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");
	
	/**
	 * Null until updateChanges sets it; when proType is unset it becomes the empty string, which
	 * matches no branch in setSupportInfo.
	 */
	private String productType = null;

	public boolean updateChanges(ConfNode parsedNodes,File confFolder,File appFolder, File accFolder) throws ConfUpgradeException
	{
		productType = System.getProperty("proType","");
		LOGGER.log(Level.INFO,"StartupHandlerConfChanges.updateChanges() :: productType :: "+productType);
		
		Properties startupProperties = loadProperties();
		setMailServerDetails(startupProperties);
		setSupportInfo(startupProperties);
		// Logging goes through maskedForLog, so the MAIL_SERVER_PSWD value never reaches the log.
		LOGGER.log(Level.INFO,"StartupHandlerConfChanges.updateChanges() :: Before update :: "+maskedForLog(startupProperties));
		storeProperties(startupProperties);
		trayIconChanges();
			return true;
	}
	
	// Copy of the properties with the mail password hidden, for logging
	private static Properties maskedForLog(Properties props) {
		Properties copy = new Properties();
		copy.putAll(props);
		// Checking first keeps a masked password key from being added to the copy when the
		// original has none.
		if(copy.containsKey("MAIL_SERVER_PSWD")) {
			copy.setProperty("MAIL_SERVER_PSWD", "*****");
		}
		return copy;
	}
	
	/**
	 * Copies the MailServer row with SETTINGSID 1 into the MAIL_SERVER_* keys; if that row is
	 * missing, any existing mail keys are left unchanged.
	 */
	public void setMailServerDetails(Properties startupProperties) {
		Statement st = null;
		ResultSet rs = null;
	    try
		{
	    	int mailServertimeOut = 10 * 1000;
		    String sqlString = "select * from MailServer where SETTINGSID = 1";
		    st = DBConnection.getInstance().getStatement();
		    rs = st.executeQuery(sqlString);
		    if(rs.next())
			{
				String mailserver = rs.getString("MAILSERVERNAME");
				int mailport = rs.getInt("MAILSERVERPORT");
				String authuser = rs.getString("AUTHUSERNAME");
				String authpass = rs.getString("AUTHPASSWORD");
				String email = rs.getString("TOEMAILID");
				String fromemail = rs.getString("FROMEMAILID");
				String securemode = rs.getString("SSLENABLED");
				String tlsMode = rs.getString("TLSENABLED");
				String timeout = rs.getString("TIMEOUT");
				// A TIMEOUT of 30 gives 30000 ms; a null or non-numeric value throws here, before
				// any key is set, so no mail key changes.
				int timeOutInMillis = (Integer.parseInt(timeout) * 1000);
				if (timeOutInMillis > mailServertimeOut) {
					mailServertimeOut = timeOutInMillis;
				}
				// A literal null string stored in the column is treated the same as a missing
				// sender address.
				if(fromemail == null || fromemail.equalsIgnoreCase("null")) {
					fromemail = "";
				}
				// The stored password is decoded with Coding.convertFromBase and then encrypted
				// again through OpmPAMImpl; if the decoded value is null or empty,
				// MAIL_SERVER_PSWD is stored as an empty string.
				String crypass = Coding.convertFromBase(authpass);
				
				// Properties rejects null values, so a null server name or recipient throws; keys
				// set before that point stay set, and the catch below logs the exception.
				startupProperties.setProperty("MAIL_SERVER_NAME", mailserver);
				startupProperties.setProperty("MAIL_SERVER_PORT", String.valueOf(mailport));
				startupProperties.setProperty("MAIL_SERVER_USERNAME", (authuser != null?authuser:""));
				String encryptedPswd = "";
				if(crypass != null && !"".equals(crypass))
				{
					encryptedPswd = new OpmPAMImpl().encryptdecryptPassword(crypass,"encrypt");
				}
				
				startupProperties.setProperty("MAIL_SERVER_PSWD",encryptedPswd);
				startupProperties.setProperty("MAIL_SERVER_FROMID", (fromemail != null?fromemail:""));
				startupProperties.setProperty("MAIL_SERVER_TOID", email);
				// Only the exact column value on maps to true; anything else, including null,
				// stores false.
				startupProperties.setProperty("MAIL_SERVER_SSL", (securemode !=null && securemode.equals("on") ? "true" : "false"));
				startupProperties.setProperty("MAIL_SERVER_TLS", (tlsMode !=null && tlsMode.equals("on") ? "true" : "false"));
				// The timeout is stored in seconds, as read from the column, not as the
				// millisecond value computed above.
				startupProperties.setProperty("MAIL_SERVER_TIMEOUT", timeout);
				LOGGER.log(Level.INFO,"StartupHandlerConfChanges.setMailServerDetails() :: Mail server details updated in startup.properties  ");	
			}
		}
	    catch(Exception e){
	    	LOGGER.log(Level.INFO,"StartupHandlerConfChanges.setMailServerDetails() :: Error occured.", e);
		}finally {
			// Close failures are ignored so they cannot interrupt the rest of the update.
			try {
				if(rs != null) {
					rs.close();
				}
				if(st != null) {
					st.close();
				}
			}catch(Exception e) {
				
			}
		}

	}
	/**
	 * Sets SUPPORT_MAIL_ID from productType, keeping the default address for any type not listed.
	 * The first three checks call equals on the constant and accept a null productType, but the
	 * later ones call it on the field, so a call made before updateChanges has set it throws there
	 * and is caught, leaving the key unset.
	 */
	public void setSupportInfo(Properties startupProperties) {
		try {
			String supportMailId = "monitor-support@vendor.example";
			if("FIREWALL".equals(productType) || "FWADE".equals(productType) || "FWASTD".equals(productType))
			{
				supportMailId = "firewall-support@vendor.example";
			}
			else if("NETFLOW".equals(productType) || "NFADE".equals(productType))
			{
				supportMailId = "flow-support@vendor.example";
			}
			else if("NCM".equals(productType) || "NCMEE".equals(productType))
			{
				supportMailId = "config-support@vendor.example";
			}
			else if( productType.equals("OPUTILS"))
			{
				supportMailId = "utils-support@vendor.example";
			}
			else if( productType.equals("OPMPLUS"))
			{
				supportMailId = "monitorplus-support@vendor.example";
			}
			startupProperties.setProperty("SUPPORT_MAIL_ID", supportMailId);
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.setSupportInfo() :: Updated Support mail id props :: "+maskedForLog(startupProperties));
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.setSupportInfo() :: Error occured.", e);
		}

	}
	/**
	 * Overwrites the whole startup properties file; Properties.store adds a timestamp comment line
	 * and keeps neither the original key order nor its comments.
	 */
	public void storeProperties(Properties props)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(FileConstants.STARTUP_PROPERTIES);
			props.store(fos,null);
		}
		catch(Exception e){
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.storeProperties() :: Error occured.", e);
		}finally{
			try{
				if(fos!=null){
					fos.close();
				}
			}catch(Exception ex){
				LOGGER.log(Level.INFO,"StartupHandlerConfChanges.storeProperties() close FOS :: Error occured.", ex);
			}
		}
	}
	
	/**
	 * Returns an empty Properties when the file is missing, so the later store writes a file
	 * holding only the keys set by this update; if loading fails partway, whatever was read before
	 * the error is returned.
	 */
	public Properties loadProperties()
	{
		FileInputStream fs = null;
		Properties props = new Properties();
		try
		{
			File propsFile = new File(FileConstants.STARTUP_PROPERTIES);
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.loadProperties() :: props file exists :: "+propsFile.exists());
			if(propsFile.exists())
			{
				fs = new FileInputStream(propsFile);
				props.load(fs);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.loadProperties() :: Error occured.", e);
		}finally{
			try{
				if(fs!=null){fs.close();}
			}catch(Exception e){
				LOGGER.log(Level.INFO,"StartupHandlerConfChanges.loadProperties() :: Error in fs.close()");
			}
		}
		return props;
	}
	private void trayIconChanges(){
		LOGGER.log(Level.INFO,"StartupHandlerConfChanges.trayIconChanges() ");
		// Non-Windows systems and the four listed product types keep the tray icon; every other
		// product type has it deleted.
		if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")==-1){
			return;
		}
		if(productType.equals("Essential") || productType.equals("Professional") || 
				productType.equals("Enterprise") || productType.equals("OPMPLUS")){
			return;
		}
		File opmanagerTrayIconExeFile = new File(FileConstants.BIN_DIR + "OpManagerTrayIcon.exe");
		try{
			opmanagerTrayIconExeFile.delete();
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.trayIconChanges() OpManagerTrayIcon.exe removed successfully.");
		}catch(Exception e){
			LOGGER.log(Level.INFO,"StartupHandlerConfChanges.trayIconChanges() :: Unable to delete file :: "+opmanagerTrayIconExeFile+" :: "+e.getLocalizedMessage());
		}  
	}
	public boolean isNodeUpdated(){
		return true;
	}
	
}
