// Stand-in for the platform's FileConstants: the product home's files and folders (folders end with a separator),
// taken from PureUtils.rootDir when the class is first used.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

	private static final String S = File.separator;
	private static final String R = PureUtils.rootDir;

	public static String CONF_DIR = R + "conf" + S;
	public static String CONF_DO_DIR = CONF_DIR + "do" + S;
	public static String CONF_APPLICATION_DIR = CONF_DIR + "application" + S;
	public static String CONF_OPM_DIR = CONF_DIR + "OpManager" + S;
	public static String CONF_BACKUP_DIR = R + "backup" + S;
	public static String BIN_DIR = R + "bin" + S;
	public static String LIB_DIR = R + "lib" + S;
	public static String LIC_KEYBKP_DIR = R + "lib" + S + "licbackup" + S;
	public static String HTML_DIR = R + "html" + S;
	public static String ANCILLARY_DIR = R + "ancillary" + S;
	public static String MYSQL_DIR = R + "mysql" + S;
	public static String USERS_DIR = R + "users" + S;
	public static String DEFAULTS_TO_NEWUSER_DIR = USERS_DIR + "defaultsToNewUser" + S;
	public static String OIDTYPE_DATA = CONF_OPM_DIR;
	public static String MAPICON_DATA = CONF_OPM_DIR;
	public static String LISTICON_DATA = CONF_OPM_DIR;

	public static String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
	public static String DATABASE_SCHEMA_CONF = CONF_DIR + "database_schema.conf";
	public static String SERVERPARAMETERS_CONF = CONF_DIR + "serverparameters.conf";
	public static String CLIENT_PARAMETERS_CONF = CONF_DIR + "clientparameters.conf";
	public static String NMSPROCESSESBE_CONF = CONF_DIR + "NmsProcessesBE.conf";
	public static String WRAPPER_CONF = CONF_DIR + "wrapper.conf";
	public static String POLLING_CONF = CONF_DIR + "Polling.conf";
	public static String SECURITY_DB_XML = CONF_DIR + "security-db.xml";
	public static String NOCSERVERDETAILS_XML = CONF_DIR + "NOCServerDetails.xml";
	public static String CONF_FILES_XML = CONF_OPM_DIR + "conf-files.xml";
	public static String SERVER_XML = R + "tomcat" + S + "conf" + S + "server.xml";
	public static String SEREVR_XML_BKP = CONF_DIR + "server.xml";
	public static String SSL_SEREVR_XML_BKP = CONF_DIR + "ssl_server.xml";
	public static String WIN_SSL_SEREVR_XML_BKP = CONF_DIR + "win_ssl_server.xml";
	public static String ABOUT_PROPERTIES = CONF_OPM_DIR + "About.properties";
	public static String PORT_PROPERTIES = CONF_OPM_DIR + "Ports.properties";
	public static String STARTUP_PROPERTIES = CONF_OPM_DIR + "Startup.properties";
	public static String PING_PROPERTIES = CONF_OPM_DIR + "Ping.properties";
	public static String THRESHOLD_CONF = CONF_OPM_DIR + "threshold.conf";
	public static String SMSSERVER_CONF = CONF_OPM_DIR + "smsserver.conf";
	public static String PRIMARYSERVER_PROPERTIES = CONF_OPM_DIR + "PrimaryServer.properties";
	public static String DEFAULTBRANDPROP_PROPERTIES = CONF_OPM_DIR + "brandprops.properties";
	public static String OPMANAGER_PROCESSINFO_XML = CONF_DIR + "opmanager_processinfo.xml";
	public static String INTF_TEMPLATE = CONF_OPM_DIR + "IntfTemplate.xml";
	public static String BCP_EXE = BIN_DIR + "bcp.exe";
	public static String BCP_RLL = BIN_DIR + "bcp.rll";
}
