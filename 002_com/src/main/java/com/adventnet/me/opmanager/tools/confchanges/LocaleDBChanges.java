/*
 * On Japanese installations backed by MySQL, converts a fixed set of text columns to the utf8
 * character set so that non-ASCII values can be stored; the columns hold commands, paths, user
 * names and criteria. The country comes from the COUNTRY entry of the server parameters file. Any
 * other country or database type leaves the schema alone, and revert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

public class LocaleDBChanges implements DBMigrationIfc{

    public LocaleDBChanges() {
    }
    
    public void executeUpdate(Hashtable hashtable) {
        
       try{
        DBConnection dbCon = DBConnection.getInstance();
        Statement stmt = dbCon.getStatement();
        String databaseName = dbCon.getDatabaseType(); 
        // A missing COUNTRY entry or an unreadable file throws here and lands in the catch below,
        // so no column is altered.
        String country = getLocale();
        if(country.equals("JP")){
        if(databaseName.equalsIgnoreCase("MYSQL")){
        // All statements share one try block, so the first failing ALTER stops the rest and later
        // tables keep their old character set.
        stmt.execute("alter table RunCommandProfile MODIFY column COMMAND varchar(250) CHARACTER SET utf8");
       
        stmt.execute("alter table RunProgramProfile MODIFY column COMMAND varchar(250) CHARACTER SET utf8");

        // NOT NULL is restated because MODIFY replaces the whole column definition, and leaving it
        // out would make the column nullable.
        stmt.execute("ALTER TABLE ProcessDetails MODIFY COLUMN EXECUTABLEPATH varchar(250) CHARACTER SET utf8 NOT NULL");

        stmt.execute("ALTER TABLE ProcessDetails MODIFY COLUMN ARGUMENTS text CHARACTER SET utf8 NOT NULL");
      
        stmt.execute("alter table filemonitors MODIFY column filepath text CHARACTER SET utf8");
       
        stmt.execute("alter table foldermonitors MODIFY column folderpath text CHARACTER SET utf8");

        stmt.execute("alter table WMIPolledData MODIFY column CRITERIA text CHARACTER SET utf8");

        stmt.execute("alter table DCObject MODIFY column ADSTOREFILE varchar(50) CHARACTER SET utf8");

        stmt.execute("alter table WMIClass MODIFY column NAMESPACE varchar(250) CHARACTER SET utf8");

        stmt.execute("alter table CommonCredential MODIFY column USERNAME varchar(100) CHARACTER SET utf8");

        stmt.execute("alter table HRDetails MODIFY column USERNAME varchar(50) CHARACTER SET utf8");
	  
	stmt.execute("ALTER TABLE ProcessTemplates MODIFY COLUMN EXECUTABLEPATH varchar(250) CHARACTER SET utf8 NOT NULL");
	
	stmt.execute("ALTER TABLE ProcessTemplates MODIFY COLUMN ARGUMENTS text CHARACTER SET utf8 NOT NULL");
	
	stmt.execute("ALTER TABLE PolledData MODIFY COLUMN NAME varchar(200) CHARACTER SET utf8 NOT NULL");

        stmt.execute("alter table ALERT MODIFY column ALARMCODE VARCHAR(255) CHARACTER SET utf8");
        }
        }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }
    }

    public void executeRevert(Hashtable hashtable) {
    }
    private String getLocale() throws Exception{
        Properties serverParamProps = new Properties();
        serverParamProps.load(new FileInputStream(new File(FileConstants.SERVERPARAMETERS_CONF)));         
        return serverParamProps.getProperty("COUNTRY").trim();
    }

}
