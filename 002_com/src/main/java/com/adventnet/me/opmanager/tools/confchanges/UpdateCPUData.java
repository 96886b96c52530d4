/*
 * Marks the stored statistics for one CPU OID with an instance of -1, as a database migration
 * step. executeUpdate collects the PolledData ids for that OID. getStatsTable lists the STATSDATA
 * tables other than statsdata_html. updateDB then rewrites INSTANCE in each of those tables for
 * the ids, in batches built by getStringList. Each method takes its own statement from
 * DBConnection and closes it; exceptions are printed and swallowed, so a failure just ends that
 * step.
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

public class UpdateCPUData implements DBMigrationIfc {

  private Connection conn=null;
  private DBParamsParser parser=null;

  public UpdateCPUData () {
  }

  /**
   * Sets INSTANCE to -1 in every STATSDATA table for the rows polled
   * with the CPU OID .1.3.6.1.4.1.2021.11.9.0.
   */
  public void executeUpdate(Hashtable prop)
  {
    Statement stmt=null;
    ResultSet rs = null;
    try
    {
      // The pattern has no wildcard characters, so LIKE matches only this exact OID string.
      String query="select id from PolledData where OID like '.1.3.6.1.4.1.2021.11.9.0'";
      stmt= DBConnection.getInstance().getStatement();
      rs=stmt.executeQuery(query);
      Vector idList=new Vector();
      while(rs.next())
      {
        int  id=rs.getInt("ID");
        // Ids are kept as strings because getStringList quotes and joins them for the IN clause.
        idList.addElement(id+"");
      }
      // With no matching ids or no stats tables, no update is issued.
      if(idList.size()>0)
      {
        Vector tabVec=getStatsTable();
        if(tabVec.size()>0)
        {
          updateDB(tabVec,idList);
        }
      }
    }catch(Exception e)
    {
      e.printStackTrace();
    }finally
    {
      if(rs!=null)
      {
        try
        {
          rs.close();
        }catch(Exception exp)
        {
          exp.printStackTrace();
        }
      }
      if(stmt!=null)
      {
        try
        {
          stmt.close();
        }catch(Exception e)
        {
        }
      }
    }
  }
  
  /**
   * Returns true if the query yields at least one row; a failing query yields false.
   */
  private boolean checkData(String query){
    boolean flag=false;
    Statement stmt=null;
    ResultSet rs =null;
    try{
    stmt=DBConnection.getInstance().getStatement();
         rs=stmt.executeQuery(query);
     if(rs.next())
     {
       flag=true;
     }
  }catch(Exception e){
      e.printStackTrace();
    }finally
    {
      if(rs!=null)
      {
        try
        {
          rs.close();
        }catch(Exception exp)
        {
          exp.printStackTrace();
        }
      }
      if(stmt!=null)
      {
        try
        {
          stmt.close();
        }catch(Exception e)
        {
        }
      }
    }
     return flag;
  }

  private void  updateDB(Vector tables,Vector ids)
  {
     Statement stmt=null;
     ResultSet rs =null;
    try
    {
      ArrayList strList=getStringList(ids);
      stmt=DBConnection.getInstance().getStatement();
      String query="";
     // Runs one UPDATE per table per id batch. An exception stops all remaining updates, and
     // statements already run are not undone here.
     for(int i=0;i<tables.size();i++)
     {
       Iterator itr=strList.iterator();
       while(itr.hasNext())
       {
         String idListStr=(String)itr.next();
         query="UPDATE "+tables.elementAt(i)+" set INSTANCE='-1' where pollid in ("+idListStr+")";
         stmt.executeUpdate(query);
       }
     }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }finally
    {
      if(rs!=null)
      {
        try
        {
          rs.close();
        }catch(Exception exp)
        {
          exp.printStackTrace();
        }
      }
      if(stmt!=null)
      {
        try
        {
          stmt.close();
        }catch(Exception e)
        {
        }
      }
    }
  }
  
  private Vector getStatsTable()
  {
    Statement stmt=null;
    ResultSet rs =null;
    Vector tables=new Vector();
    try
    {
      // SHOW TABLES LIKE is MySQL syntax, and column 1 of each row holds the table name.
      String query="SHOW tables like 'STATSDATA%'";
      stmt=DBConnection.getInstance().getStatement();
      rs=stmt.executeQuery(query);
      while(rs.next())
      {
        // The comparison ignores case, so statsdata_html is skipped however it is cased.
        if(!rs.getString(1).toLowerCase().equals("statsdata_html"))
        {
          tables.addElement(rs.getString(1));
        }
      }
    }catch(Exception e)
    {
      e.printStackTrace();
    }finally
    {
      if(rs!=null)
      {
        try
        {
          rs.close();
        }catch(Exception exp)
        {
          exp.printStackTrace();
        }
      }
      if(stmt!=null)
      {
        try
        {
          stmt.close();
        }catch(Exception e)
        {
        }
      }
    }
    return tables;
  }

  /**
   * Joins the values into quoted, comma-separated strings of at most 499 values each. count starts
   * at 2 after the first value, and a batch closes once count reaches 500. For example, 1000 ids
   * give batches of 499, 499 and 2, while null or empty input gives an empty list.
   */
  private ArrayList getStringList(Vector values)
  {
    final int maxObjectsInQuery = 500;
    ArrayList toReturn = new ArrayList();
    if(values == null)
    {
      return toReturn;
    }
    int size =0;
    if((size = values.size()) == 0)
    {
      return toReturn;
    }
    StringBuffer sb = null;
    int count = 2; //First object is added separately, start from second
    sb = new StringBuffer("'");
    sb.append((String)values.elementAt(0)).append("'");
    for(int i=1; i<size; i++)
    {
      if(count < maxObjectsInQuery)
      {
        sb.append(",'").append((String)values.elementAt(i)).append("'");
        count ++;
      }
      else
      {
        // Closes the full batch and starts the next one with the current value.
        toReturn.add(sb.toString());
        sb = new StringBuffer("'");
        sb.append((String)values.elementAt(i)).append("'");
        count = 2;
      }
    }
    // The last batch is never empty, since size is at least one by this point.
    toReturn.add(sb.toString());
    return toReturn;
  }

  public void executeRevert(Hashtable prop) {
  }

}
