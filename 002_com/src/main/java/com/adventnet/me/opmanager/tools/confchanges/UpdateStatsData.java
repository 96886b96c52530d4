/*
 * Multiplies by 8, or on revert divides by 8, the VAL column of every STATSDATA table except
 * statsdata_html. It acts only on rows whose pollid belongs to a PolledData entry named
 * InterfaceOutOctets or InterfaceInOctets. executeUpdate collects those IDs, getStatsTable lists
 * the target tables, getStringList splits the IDs into quoted chunks, and updateDB issues one
 * UPDATE per table and chunk.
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

public class UpdateStatsData implements DBMigrationIfc {
    private Connection conn = null;
    private DBParamsParser parser = null;
    
    public UpdateStatsData() {
    }
    
	public void executeUpdate(Hashtable prop) {
		executeUpdate(prop, true);
	}
    
	/**
	 * isUpdate picks the operator: true multiplies by 8 and false divides by 8, so
	 * executeUpdate(Hashtable) passes true and executeRevert passes false.
	 */
	public void executeUpdate(Hashtable prop, boolean isUpdate) {
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = "select ID from PolledData where name='InterfaceOutOctets' or name='InterfaceInOctets'";
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			Vector v = new Vector();
			while(rs.next())
			{
				// Each ID is stored as a String because getStringList casts every element to
				// String when building the IN lists.
				v.addElement(rs.getInt("ID")+"");
			}
			// Nothing is changed unless at least one matching ID and at least one stats table
			// exist.
			if(v.size() > 0)
			{
				Vector tabVec = getStatsTable();
				if(tabVec.size() > 0)
				{
					updateDB(tabVec, v, isUpdate);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e1){}
			}
		}
	}
	
	private boolean checkData(String query)
	{
		boolean flag = false;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			if(rs.next())
			{
				flag = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e1)
				{
				}
			}
		}
		return flag;
	}
	
    /**
     * The loop sits inside one try, so a failing UPDATE stops the remaining tables and chunks
     * while those already run keep their new values.
     */
    private void updateDB(Vector tables, Vector ids, boolean isUpdate) {
		String expreValue = "*";
		if (!isUpdate) {
			expreValue = "/";
		}
        Statement stmt = null;
		ResultSet rs = null;
		try
		{
			ArrayList strList = getStringList(ids);
			stmt = DBConnection.getInstance().getStatement();
			// Each table gets one UPDATE per chunk on the shared Statement; with 3 tables and 1000
			// IDs (chunks of 499, 499 and 2) that is 9 statements.
			for(int i=0; i<tables.size(); i++)
			{
				Iterator itr = strList.iterator();
				while(itr.hasNext())
				{
					String idListStr = (String)itr.next();
                    String query = "UPDATE "+tables.elementAt(i)+" set VAL=VAL"+expreValue+"8 where pollid in ("+idListStr+")";
					stmt.executeUpdate(query);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e1){}
			}
		}
	}
	
	private Vector getStatsTable()
	{
		Statement stmt = null;
		ResultSet rs = null;
		Vector v = new Vector();
		try
		{
			String query = "SHOW tables like 'STATSDATA%'";
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				// The comparison lowercases the table name first, so statsdata_html is skipped
				// whatever its case.
				if(!rs.getString(1).toLowerCase().equals("statsdata_html"))
				{
					v.addElement(rs.getString(1));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e1){}
			}
		}
		return v;
	}
    
    /**
     * Builds comma-separated lists of quoted IDs, at most 499 per string: j starts at 2 with the
     * first ID already written, and a new string begins once j reaches 500. For 1000 IDs this
     * gives strings of 499, 499 and 2 IDs, and null or empty input gives an empty list.
     */
    private ArrayList getStringList(Vector v){
		int maxObjectsInQuery = 500;
		ArrayList toReturn = new ArrayList();
		int size=0;
		int j = 2;
		if((v != null) && ((size = v.size())!=0)){
			StringBuffer sb = null;
			sb = new StringBuffer("'");
			sb.append((String)v.elementAt(0)).append("'");
			for (int i=1;i<size;i++){
				if(j < maxObjectsInQuery){
					sb.append(",'").append((String)v.elementAt(i)).append("'");
					j++;
				}
				else{
					toReturn.add(sb.toString());
					sb = new StringBuffer("'");
					sb.append((String)v.elementAt(i)).append("'");
					j = 2;
				}
			}
			toReturn.add(sb.toString());
		}
		return toReturn;
	}
	
	public void executeRevert(Hashtable prop) {
		 executeUpdate(prop, false);
	}
}
