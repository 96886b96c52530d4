/*
 * Adds SNMP timeout and retry columns to the credential, PolledData and TopoObject tables and
 * fills them with values read from a process configuration file, or drops those columns on revert.
 * constructQueryList builds the ordered SQL for either direction, picking MSSQL- or MYSQL-specific
 * statements for the credential tables, and executeUpdate and executeRevert run that list through
 * one statement obtained from DBConnection, closing it afterwards. In the forward list the ALTERs
 * come first so the UPDATEs find the new columns. For any other database type only the PolledData
 * and TopoObject statements are produced.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MigrateSnmpTimeoutToPolledData implements DBMigrationIfc {
  /**
   * Read once when the class loads; every query list built afterwards uses this value to choose
   * the dialect.
   */
  private static String dbType = DBConnection.getInstance().getDatabaseType() ;
  
  /**
   * True gives column additions followed by value updates, false gives column drops; the list is
   * run in order, so its order matters.
   */
  private List constructQueryList(boolean isUpdate){
      
      ArrayList<String> queryList= new ArrayList<String>();
      
      if(isUpdate){
          // The configuration file is read only on the update path; if it has no entries the
          // values stay at the defaults "5" and "0".
          HashMap<String,String> snmpMap = getSnmpTimeoutAndRetriesFromNmsProcessesBE();
          
          String timeout = snmpMap.get("timeout");
          String retries = snmpMap.get("retries");
          
          // On MSSQL the defaults are attached through named constraints so the revert path can
          // drop them by name.
          if(dbType.equals("MSSQL")){
              queryList.add("ALTER TABLE SnmpCredentialDetails ADD TIMEOUT INTEGER CONSTRAINT V2_TIMEOUT_CON DEFAULT 5");
              queryList.add("ALTER TABLE SnmpCredentialDetails ADD RETRIES INTEGER CONSTRAINT V2_RETRIES_CON DEFAULT 0");
              
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS ADD TIMEOUT INTEGER CONSTRAINT V3_TIMEOUT_CON DEFAULT 5");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS ADD RETRIES INTEGER CONSTRAINT V3_RETRIES_CON DEFAULT 0");
              
          }else if(dbType.equals("MYSQL")){
              queryList.add("ALTER TABLE SnmpCredentialDetails ADD TIMEOUT INTEGER DEFAULT 5");
              queryList.add("ALTER TABLE SnmpCredentialDetails ADD RETRIES INTEGER DEFAULT 0");
              
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS ADD TIMEOUT INTEGER DEFAULT 5");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS ADD RETRIES INTEGER DEFAULT 0");
          } 
          queryList.add("ALTER TABLE PolledData ADD SNMPTIMEOUT INTEGER"); 
          queryList.add("ALTER TABLE PolledData ADD SNMPRETRIES INTEGER");
          queryList.add("ALTER TABLE TopoObject ADD SNMPTIMEOUT INTEGER"); 
          queryList.add("ALTER TABLE TopoObject ADD SNMPRETRIES INTEGER");
          
          // The strings from the file are placed into the SQL as they are, e.g. timeout "10" and
          // retries "2" give "UPDATE SnmpCredentialDetails SET TIMEOUT=10, RETRIES=2".
          queryList.add("UPDATE SnmpCredentialDetails SET TIMEOUT="+timeout+", RETRIES="+retries);
          queryList.add("UPDATE SNMPV3CREDENTIALDETAILS SET TIMEOUT="+timeout+", RETRIES="+retries);
          queryList.add("UPDATE TopoObject SET SNMPTIMEOUT="+timeout+", SNMPRETRIES="+retries);
          
          queryList.add("UPDATE PolledData SET SNMPTIMEOUT="+timeout+", SNMPRETRIES="+retries);
      }else{
          // Each named default constraint is dropped before its column, since SQL Server refuses
          // to drop a column that still has a default constraint bound to it.
          if(dbType.equals("MSSQL")){
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP CONSTRAINT V3_RETRIES_CON");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP COLUMN RETRIES");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP CONSTRAINT V3_TIMEOUT_CON");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP COLUMN TIMEOUT");
              
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP CONSTRAINT V2_RETRIES_CON");
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP COLUMN RETRIES");
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP CONSTRAINT V2_TIMEOUT_CON");
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP COLUMN TIMEOUT");
              
          }else if(dbType.equals("MYSQL")){
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP COLUMN RETRIES");
              queryList.add("ALTER TABLE SNMPV3CREDENTIALDETAILS DROP COLUMN TIMEOUT");
              
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP COLUMN RETRIES");
              queryList.add("ALTER TABLE SnmpCredentialDetails DROP COLUMN TIMEOUT");
          }
          
          queryList.add("ALTER TABLE TopoObject DROP COLUMN SNMPRETRIES");
          queryList.add("ALTER TABLE TopoObject DROP COLUMN SNMPTIMEOUT");
          
          queryList.add("ALTER TABLE PolledData DROP COLUMN SNMPRETRIES");
          queryList.add("ALTER TABLE PolledData DROP COLUMN SNMPTIMEOUT");

      }
      return queryList;
  }

  public void executeUpdate(Hashtable prop) {
    Statement stmt = null;
    try{
        stmt = DBConnection.getInstance().getStatement();
        ArrayList<String> queryList = (ArrayList)constructQueryList(true);
        
        Iterator<String> qIter = queryList.iterator();
        while(qIter.hasNext()){
            String query = qIter.next();
            // Each statement has its own try, so one failure (for example a column left from an
            // earlier run) is printed and the remaining statements still run.
            try{
                stmt.execute(query);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
      
    }catch(Exception e){
        e.printStackTrace();
    }finally{
        if(stmt!=null){
            try{
                stmt.close();
            }catch(Exception e){
                
            }
        }
    }
  }

  public void executeRevert(Hashtable prop) {
      Statement stmt = null;
      try{
          stmt = DBConnection.getInstance().getStatement();;
          ArrayList<String> queryList = (ArrayList)constructQueryList(false);
          // Here a failing statement throws out of the loop, so every drop after it is skipped for
          // this call.
          for(String query : queryList){
              stmt.execute(query);
          }
      
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          if(stmt!=null){
              try{
                  stmt.close();
              }catch(Exception e){
                  
              }
          }
      }
  }
  
  /**
   * Returns a map with keys "timeout" and "retries", seeded with 5 and 0 and overwritten by
   * whatever the file supplies.
   */
  private HashMap getSnmpTimeoutAndRetriesFromNmsProcessesBE(){
      HashMap snmpMap = new HashMap();
      snmpMap.put("timeout", "5");
      snmpMap.put("retries", "0");
      
      String line = null;
      File nmsProcessFile = new File(FileConstants.NMSPROCESSESBE_CONF);

      BufferedReader br = null;

      try{
          br = new BufferedReader(new FileReader(nmsProcessFile));

          while((line = br.readLine())!=null){
              line = line.trim();

              // Only the first line that starts with "ARGS " and mentions either key is scanned;
              // the break below stops reading, so a later ARGS line is never looked at.
              if(line.startsWith("ARGS ") && (line.indexOf("DATA_COLLECTION_SNMP_TIMEOUT")!=-1 || line.indexOf("DATA_COLLECTION_SNMP_RETRIES")!=-1)){
                  StringTokenizer tokens = new StringTokenizer(line);

                  while (tokens.hasMoreTokens()) {
                      String currentTok = tokens.nextToken().trim();

                      // The token after a key is taken as its value, e.g. "ARGS
                      // DATA_COLLECTION_SNMP_TIMEOUT 10 DATA_COLLECTION_SNMP_RETRIES 2" yields
                      // timeout "10" and retries "2".
                      if(currentTok.equals("DATA_COLLECTION_SNMP_TIMEOUT")){
                          snmpMap.put("timeout",tokens.nextToken().trim());
                      }else if(currentTok.equals("DATA_COLLECTION_SNMP_RETRIES")){
                          snmpMap.put("retries", tokens.nextToken().trim());
                      }
                  }
                  break;
              }
          }

      }catch(Exception e){
          // On a read error the map keeps the defaults plus any value already stored before the
          // failure.
          e.printStackTrace();
      }finally{
          try{
            br.close();
         }catch(Exception e){
            
         }
      }
      return snmpMap;
  }
}
