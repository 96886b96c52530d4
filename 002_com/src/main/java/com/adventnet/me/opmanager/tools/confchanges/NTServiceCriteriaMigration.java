/*
 * Cleans the NTSERVICES rows of CRITERIAOPTIONS in two passes over one JDBC connection, which is
 * opened when the object is built and closed at the end of executeUpdate. The first pass finds
 * alarm codes that have several rule IDs. It keeps the highest rule ID per code, repoints
 * NTServiceRuleList rows from the other IDs to it, and deletes those other criteria rows. The
 * second pass inserts a criteria row for each NTSERVICESDEFINITION ID that has none, numbering the
 * new rules above the current maximum. The private helpers run the SQL, and they print or log
 * failures and carry on.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NTServiceCriteriaMigration implements DBMigrationIfc {

      private static final Logger LOG = Logger.getLogger(NTServiceCriteriaMigration.class.getName());

      /**
       * Opened at construction and shared by every helper; executeUpdate closes it at the end, so
       * one instance serves a single run.
       */
      Connection dbcon=DBConnection.getInstance().getDatabaseConnection();
   
      /*
       * Removes duplicate NTSERVICES criteria entries and adds the missing ones.
       */
      @Override
      public void executeUpdate(Hashtable args) {

          // Rows come grouped by alarm code with the highest RULEID first, which is what lets the
          // loop below keep the first row it sees for each code.
          String queryCheckDuplicateID = "SELECT CO.ALARMCODE,CO.RULEID FROM CRITERIAOPTIONS CO WHERE  CO.TASK ='NTSERVICES' AND " +
                                         "CO.ALARMCODE  IN (SELECT ALARMCODE FROM CRITERIAOPTIONS WHERE  TASK ='NTSERVICES' GROUP BY ALARMCODE HAVING COUNT(*)>1)" +
                                         " ORDER BY CO.ALARMCODE,CO.RULEID DESC";

          ResultSet rs = null;
          Properties toBeRetained = null;
          Properties toBeUpdated =null;
          StringBuilder staleRuleIDs = null;
          boolean isDuplicateEntries = false;
          try{
              LOG.log(Level.INFO,"Checking and removing duplicate ID in CRITERIAOPTIONS table. Query :"+queryCheckDuplicateID);
              
              PreparedStatement checkDuplicateIDStmt=dbcon.prepareStatement(queryCheckDuplicateID);
              rs = checkDuplicateIDStmt.executeQuery();
              toBeRetained = new Properties();
              toBeUpdated =new Properties();
              staleRuleIDs = new StringBuilder("");
              String toBeUpdatedruleID ="";
              String alarmCode = "";
                 
              while(rs.next()){
                  alarmCode = rs.getString("ALARMCODE");
                  toBeUpdatedruleID = rs.getString("RULEID");

                // Example: code 5 with rule IDs 12, 9 and 7 keeps 12, then records 9 and 7 as
                // stale with 9->12 and 7->12 in toBeUpdated, and staleRuleIDs becomes "9,7,".
                if(!toBeRetained.containsKey(alarmCode)){
                    // first entry for this alarm code is retained
                    toBeRetained.setProperty(alarmCode,toBeUpdatedruleID);
                    continue;
                }
                    isDuplicateEntries = true;
                    String sourceID =toBeRetained.getProperty(alarmCode);
                    staleRuleIDs.append(toBeUpdatedruleID).append(",");
                    toBeUpdated.setProperty( toBeUpdatedruleID,sourceID);
              }
              if(isDuplicateEntries){
                  LOG.log(Level.INFO,"CRITERIAOPTIONS Duplicate check - toBeRetained-> :"+toBeRetained);
                  LOG.log(Level.INFO,"CRITERIAOPTIONS Duplicate check - toBeUpdated-> :"+toBeUpdated);

                  // Each stale rule's NTServiceRuleList rows are moved to the retained rule before
                  // the criteria rows are deleted, so no list entry is left pointing at a removed
                  // rule.
                  Enumeration<String> enums = (Enumeration<String>) toBeUpdated.propertyNames();
                  while(enums.hasMoreElements()){
                      toBeUpdatedruleID = enums.nextElement();
                      String sourceRuleID = toBeUpdated.getProperty(toBeUpdatedruleID);
                      String updateQuery = "UPDATE NTServiceRuleList SET RULEID="+sourceRuleID+" WHERE RULEID="+toBeUpdatedruleID;
                      LOG.log(Level.INFO,"UPDATE query for NTServiceRuleList table -> :"+updateQuery);
                      executeQuery(updateQuery);                      
                  }
                  // deleteCharAt drops the trailing comma; isDuplicateEntries is only true after
                  // at least one ID was appended, so the builder is never empty here.
                  String deleteQuery = "DELETE FROM CRITERIAOPTIONS WHERE TASK='NTSERVICES'"+" AND RULEID IN ("+staleRuleIDs.deleteCharAt(staleRuleIDs.length()-1).toString()+")";
                  LOG.log(Level.INFO,"Delete query for CRITERIAOPTIONS table -> :"+deleteQuery);
                  executeQuery(deleteQuery);
                  LOG.log(Level.INFO,"Duplicate Entries are handled in CRITERIAOPTIONS and NTServiceRuleList table");
              } else{
                      LOG.log(Level.INFO,"No Duplicate Entries found in CRITERIAOPTIONS table");
              }
          }
          catch(Exception e){
              // A failure in the duplicate pass is only printed; the missing-entry pass below
              // still runs.
              e.printStackTrace();
          }
          finally{
              if (rs != null) {
                  try {
                      rs.close();
                  }
                  catch (Exception _e) {
                  }
              }
          }
          
          // Second pass, independent of the first: adds criteria rows for NT service definitions
          // that have none.
          try{
              LOG.log(Level.INFO,"CRITERIAOPTIONS - check and add missing NTSERVICES entries");
              // ID is cast to text so it can be compared against the ALARMCODE values taken from
              // CRITERIAOPTIONS.
              String getMissingEntries = "SELECT ID FROM NTSERVICESDEFINITION WHERE (CAST(ID AS VARCHAR))  NOT IN (SELECT ALARMCODE FROM CRITERIAOPTIONS WHERE  TASK ='NTSERVICES')";
              String insertQuery = null;
              String getMaxIDQUery = "SELECT MAX(RULEID) as maxID FROM CRITERIAOPTIONS";
              ArrayList<String> missingIDs = getMissingEntries(getMissingEntries);               
              // This calls getMissingEntries again, so the query runs a second time just for the
              // log.
              LOG.log(Level.INFO,"CRITERIAOPTIONS - missing NTSERVICES entries list : "+getMissingEntries(getMissingEntries));
              if(!missingIDs.isEmpty()){
                  // Example: a current maximum of 250 gives 1250, and because maxID is incremented
                  // before each use, the loop inserts rules 1251, 1252 and so on.
                  long maxID = getMaxRuleID(getMaxIDQUery);                 
                  for (String ntsID : missingIDs) {
                         insertQuery = new StringBuilder().append("INSERT INTO CRITERIAOPTIONS(RULEID,TASK,ALARMCODE) VALUES (").append(maxID+=1).append(",'NTSERVICES',").append(ntsID).append(")").toString();
                         LOG.log(Level.INFO,"CRITERIAOPTIONS - Insert Query for CRITERIAOPTIONS table -> :"+insertQuery);
                         executeQuery(insertQuery);
                  }
                  // Runs the missing-entry query once more so the log shows whether any definition
                  // IDs are still uncovered.
                  LOG.log(Level.INFO,"CRITERIAOPTIONS - rechecking missing entries after addition : "+getMissingEntries(getMissingEntries));
              }
          }
          catch(Exception e){
              e.printStackTrace();
              LOG.log(Level.INFO,"CRITERIAOPTIONS - Exception in adding Missing entries : "+e.getMessage());
          }
          // Closing here ends the shared connection that the helpers use; any later call on this
          // instance would work on a closed connection.
          if(dbcon != null){
              try{
                  dbcon.close();
              }
              catch(Exception e){
                  e.printStackTrace();
                  LOG.log(Level.INFO,"NTServiceCritetiaMigration Error while closing DB Connection : "+e.getMessage());
              }
          }
    }

    @Override
    public void executeRevert(Hashtable args) {
    }
    /**
     * Runs one update, insert or delete statement. Errors are printed and swallowed, so callers go
     * on to their next statement.
     */
    private void executeQuery(String query){
        PreparedStatement statement = null;
        try{
            statement = dbcon.prepareStatement(query);
            statement.executeUpdate();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(statement != null ){
                try{
                    statement.close();
                }catch(Exception e ){
                }
            }
        }
    }
    /**
     * Returns the ID column of each row the query yields, as strings. On error it returns whatever
     * was collected before the failure, which may be an empty list.
     */
    private ArrayList<String> getMissingEntries(String query){
        PreparedStatement statement = null;
        ArrayList<String> missingID = new ArrayList<String>();
        ResultSet rs = null;
        try{
            statement = dbcon.prepareStatement(query);
            rs = statement.executeQuery();
            while (rs.next()) {
             missingID.add(rs.getString("ID"));
            }
            
        }catch(Exception e){
            e.printStackTrace();
            LOG.log(Level.INFO,"CRITERIAOPTIONS - Exception While getting missing CRITERIAOPTIONS entries."+e.getMessage());
        }finally{
            if(statement != null ){
                try{
                    statement.close();
                }catch(Exception e ){
                }
            }
            if(rs != null ){
                try{
                    rs.close();
                }catch(Exception e ){
                }
            }


        }
        return missingID;
    }
    /**
     * Returns the base from which new rule IDs are counted. It is 1000 when the table has no rule
     * IDs or the query fails, and the maximum plus 1000 otherwise.
     */
    private long getMaxRuleID(String query){
        PreparedStatement statement = null;
        long maxID = 1000;
        ResultSet rs = null;
        try{
            statement = dbcon.prepareStatement(query);
            rs = statement.executeQuery();
            if(rs.next()){
            // getLong yields 0 for SQL NULL, which MAX returns on an empty table, so that case
            // falls to 1000.
            maxID = rs.getLong("maxID") == 0 ? 1000 : rs.getLong("maxID")+1000;
            }
        }catch(Exception e){
            e.printStackTrace();
            LOG.log(Level.INFO,"CRITERIAOPTIONS - Exception While getting max ruleid"+e.getMessage());
        }finally{
            if(statement != null ){
                try{
                    statement.close();
                }catch(Exception e ){
                }
            }
            if(rs != null ){
                try{
                    rs.close();
                }catch(Exception e ){
                }
            }
        }
        LOG.log(Level.INFO,"CRITERIAOPTIONS - max ruleID :"+maxID);
        return maxID;
    }
}
