/*
 * Renames WMI performance class names for MSSQL named instances whose names contain "_", "$" or
 * "#", as one database migration step. The update entry point reads the distinct instance names
 * and keeps those containing any of the three symbols. It closes that query before running
 * anything else. Then, for each kept name, it rewrites every WMIClass row whose CLASSNAME starts
 * with the original class prefix, using the cleaned name. Failures are printed or logged and never
 * thrown to the caller.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SpecialNamedInstanceUpdate implements DBMigrationIfc
{

    public void executeUpdate(Hashtable hash)
    {
        try 
        {
            // This catch keeps the migration from propagating anything the helper lets escape.
            UpdateSpecialSymbolMSSQLInstance();
        }catch(Exception eee)
        {
            eee.printStackTrace();
        }
    }
    /**
     * Revert does nothing, so renamed class names are not restored.
     */
    public void executeRevert(Hashtable hash)
    {
    }
    
    /* Following are the DB changes for Named Instance
    WmiClassName = Win32_PerfRawData_MSSQL<NamedInstanceName>_MSSQL<NamedInstanceName>

    DB Changes are
    1. remove the _ . [Like Instance1_Instance2 to Instance1Instance2]
    2. $ symbol will be removed. [Like Instance1$Instance2 to Instance1Instance2]
    3. # symbol will be removed and Number will be added. [Like Instance1#Instance2 to Instance1NumberInstance2]
    */
    private void UpdateSpecialSymbolMSSQLInstance()
    {
        String query = "select DISTINCT(NamedInstanceName) from NamedInstanceObject";
        try {
            Statement st = null;
            ResultSet rs = null;
            // Names are collected first so the reading statement is closed before any update opens
            // its own statement.
            ArrayList<String> distInstList = new ArrayList<>();

            try {
                st = DBConnection.getInstance().getStatement();

                rs = st.executeQuery(query);
                while (rs.next()) {
                    String instVal = rs.getString(1);
                    // Names with none of the three symbols already match the cleaned form and are
                    // skipped.
                    if((instVal.indexOf("_") > -1) || (instVal.indexOf("$") > -1) || (instVal.indexOf("#") > -1)) {//checking any special symbols like _,$,#
                        distInstList.add(instVal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStatement(st);
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                }
            }
            
            OpManagerLogger.printLog(1,"Distinct Named Instance List ::"+distInstList);
            Iterator insItr = distInstList.iterator();
            while(insItr.hasNext())
            {
                String instanceName = (String) insItr.next();
                // The "$" is escaped because replaceAll takes a regex, while "_" and "#" are
                // literal there; for example, "SQL_EX$1#" becomes "SQLEX1Number".
                String modiInstanceName = instanceName.replaceAll("_", "").replaceAll("\\$", "").replaceAll("#","Number");
                String likeStr = "like";
                // PostgreSQL's LIKE is case-sensitive, so ilike is used there to match the prefix
                // regardless of case.
                if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
                    likeStr = "ilike";
                }
                //Win32_PerfRawData_MSSQLSQLEXPR01_MSSQLSQLEXPR01
                String replaceOrg = "Win32_PerfRawData_MSSQL"+instanceName+"_MSSQL"+instanceName;
                String replaceWith = "Win32_PerfRawData_MSSQL"+modiInstanceName+"_MSSQL"+modiInstanceName;
                // The WHERE clause limits the update to names starting with the original prefix,
                // and REPLACE swaps that prefix for the cleaned one inside each matching name.
                query = "UPDATE WMIClass set CLASSNAME=REPLACE(CLASSNAME, '"+replaceOrg+"', '"+replaceWith+"') where CLASSNAME "+likeStr+" '"+replaceOrg+"%'";
                OpManagerLogger.printLog(1,"Distinct Named Instance List instance:"+instanceName+" query ::"+query);
                // If one instance's update fails, the error is printed and the loop goes on to the
                // next name.
                executeUpdate(query);                
            }            
        }catch(Exception e)
        {
            OpManagerLogger.printErr(1, "Error while updating the SpecialNamedInstance...", e);
            e.printStackTrace();
        }
    }
    /**
     * Each query gets a fresh statement, which the finally block closes even when execution fails.
     */
    private void executeUpdate(String qry)
    {
        Statement st = null;
        try
        {
           st = DBConnection.getInstance().getStatement();
           st.executeUpdate(qry);
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            closeStatement(st);
        }
    }
    /**
     * Errors while closing are ignored so cleanup never masks the caller's flow.
     */
    private void closeStatement(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (Exception e) {
        }
    }
    }
