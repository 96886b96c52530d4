/*
 * Finds the poll IDs of CLI "CPU Utilization" data collected from linux objects and sets INSTANCE
 * to 'CPU' on those rows in each STATSDATA table except the HTML one. executeUpdate gathers the
 * IDs and asks getStatsTable for the tables. updateDB then runs one UPDATE per table and ID chunk,
 * using getStringList to split the IDs into bounded IN-lists. Errors are printed and swallowed, so
 * the migration always returns normally, possibly with only part of the rows updated.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.DBParamsParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class  UpdateCPUCLIData implements DBMigrationIfc{


    private Connection conn = null;
    private DBParamsParser parser = null;
    
    /**
     *
     * Make all the required changes here
     * If you want to undo the changes in the DB, write your code in executeRevert
     * @param  prop is the input to the updation.,
     *
     */
    public void executeUpdate(Hashtable prop){
	
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
	    // The join links each PolledData row to its device through OpManagerObject.name =
	    // PolledData.agent, so only linux devices qualify.
	    String query = "select id from PolledData, OpManagerObject where OpManagerObject.name=PolledData.agent and OpManagerObject.os=\'linux\' and PolledData.protocol=\'CLI\' and PolledData.oid=\'CPU Utilization\'";
	    stmt=DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(query);
   
            Vector v = new Vector();
            while (rs.next()) {
	
                // IDs are kept as strings because getStringList casts each element to String when
                // building the IN-lists.
                v.addElement(rs.getInt("ID") + "");
            }

            // Nothing is written unless at least one matching ID and at least one stats table
            // exist.
            if (v.size() > 0) {
                Vector tabVec = getStatsTable();

                if (tabVec.size() > 0) {
                    updateDB(tabVec, v);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	finally
	{
            // The result set is closed before its statement, and a failed close does not stop the
            // statement from being closed.
            if (rs!=null){
                try{
                    rs.close();
                    rs=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (stmt!=null){
                try{
                    stmt.close();
                    stmt=null;
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Returns true when the query yields at least one row, and false on no rows or on any error.
     */
    private boolean checkData(String query) {
        boolean flag = false;
        Statement stmt=null;
        ResultSet rs=null;
        try {
	    stmt=DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                flag = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	finally
	{
            if (rs!=null){
                try{
                    rs.close();
                    rs=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (stmt!=null){
                try{
                    stmt.close();
                    stmt=null;
                }
                catch(Exception e){}
            }
        }
        return flag;
    }
	  
    /**
     * Every table is updated with every ID chunk. Because the try surrounds both loops, one
     * failing UPDATE skips all later tables and chunks.
     */
    private void updateDB(Vector tables, Vector ids) {
        Statement stmt=null;
        ResultSet rs=null;        
        try {

	    ArrayList strList = getStringList(ids);
	    stmt=DBConnection.getInstance().getStatement();

	    for (int i = 0; i < tables.size(); i++) {

		Iterator itr = strList.iterator();

		while (itr.hasNext()) {
		    String idListStr = (String)itr.next(); 

		    // Each ID sits in quotes in the IN-list, for example pollid in ('12','15').
		    String query = "UPDATE " + tables.elementAt(i) + " set INSTANCE=\'CPU\' where pollid in (" + idListStr + ")";
		    stmt.executeUpdate(query);
		}
	    }
	}
        catch (Exception e) {
            e.printStackTrace();
        }
	finally
	{
            if (rs!=null){
                try{
                    rs.close();
                    rs=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (stmt!=null){
                try{
                    stmt.close();
                    stmt=null;
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Uses MySQL's SHOW TABLES LIKE pattern and returns an empty vector if the query fails.
     */
    private Vector getStatsTable() {
        Statement stmt=null;
        ResultSet rs=null;
        Vector v = new Vector();
        try {
            String query = "SHOW tables like \'STATSDATA%\'";
	    stmt=DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                // The comparison is made in lower case, so the HTML table is excluded whatever the
                // case of its name.
                if (!rs.getString(1).toLowerCase().equals("statsdata_html")) {
                    v.addElement(rs.getString(1));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	finally
	{
            if (rs!=null){
                try{
                    rs.close();
                    rs=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (stmt!=null){
                try{
                    stmt.close();
                    stmt=null;
                }
                catch(Exception e){}
            }
        }

        return v;
    }

    /**
     * Joins the IDs into comma-separated quoted strings of at most 499 IDs each. Returns an empty
     * list for a null or empty input.
     */
    private ArrayList getStringList(Vector v) {
	int maxObjectsInQuery = 500;
        ArrayList toReturn = new ArrayList();
        int size = 0;
        // j is one more than the number of IDs in the current chunk, so j < 500 lets a chunk grow
        // to 499. For example, 1000 IDs give chunks of 499, 499 and 2.
        int j = 2;
        if (v == null || ((size = v.size()) == 0)) {
            return toReturn;
        }
        StringBuffer sb = null;
        sb = new StringBuffer("\'"); 

        sb.append((String) v.elementAt(0)).append("\'");
        for (int i = 1; i < size; i++) {
            if (j < maxObjectsInQuery) {
              sb.append(",\'").append((String) v.elementAt(i)).append("\'");
              j++;
            } 
	    else {
                // The full chunk is stored, and the current ID starts the next chunk with j reset
                // to match one entry.
                toReturn.add(sb.toString());
                sb = new StringBuffer("\'");

                sb.append((String) v.elementAt(i)).append("\'");
                j = 2;
            }
        }
        // The last chunk, which is never empty, is added after the loop.
        toReturn.add(sb.toString());
        return toReturn;
    }

    /**
     *
     * Revert the changes made by you in executeUpdate, in the DB
     * @param  prop is the input to the reverting.,
     *
     */
    public void executeRevert(Hashtable prop){/*will not revert*/}
    }
