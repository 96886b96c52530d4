/*
 * Creates the InstanceData table and fills it with one row per polled value that has an interface
 * description, mapping the poll id to a dotted interface index and that description. The
 * MySQL-style create statement runs first, and its failure, for example when the table already
 * exists, is printed and ignored so the fill still runs. The select joins PolledData to IpAddress
 * by agent and to SnmpInterface by name. It keeps the utilization and octet entries and any OID
 * starting with .1.3.6.1.2.1.2.2.1.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class InsertInstanceData implements DBMigrationIfc
{
    private Connection conn = null;
    public void executeUpdate(Hashtable prop) 
    {
        Statement stmt = null;
        Statement createStmt = null;
        PreparedStatement stmt1 = null;
        ResultSet rs = null;
        try
        {
            String createQuery = "create table InstanceData (POLLID bigint(20) NOT NULL ,INSTANCE varchar(150) NOT NULL, VALUE varchar(250) NOT NULL , PRIMARY KEY (POLLID,INSTANCE)) engine=innodb";
            createStmt = DBConnection.getInstance().getStatement();
            try
            {
                createStmt.execute(createQuery);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        	String query = "select SnmpInterface.*,IpAddress.*,PolledData.* from PolledData left join IpAddress on PolledData.AGENT=IpAddress.PARENTNODE left join SnmpInterface on IpAddress.NAME=SnmpInterface.NAME where PolledData.NAME like 'InterfaceOutUtilization' " +
        			   "or PolledData.NAME like 'InterfaceInUtilization' or PolledData.NAME like 'InterfaceOutOctets' or PolledData.NAME like 'InterfaceInOctets' or PolledData.OID like '.1.3.6.1.2.1.2.2.1%'";
        	stmt = DBConnection.getInstance().getStatement();
            rs = stmt.executeQuery(query);
            while(rs.next())
            {
                // Rows whose IFDESCR is null, as when the left joins find no interface, are
                // skipped. A null IFINDEX reads as 0, and index 3 is stored as .3.
                long pollid = rs.getLong("ID");
                int index = rs.getInt("IFINDEX");
                String insertIndex = "."+index;
                String ifDescr = rs.getString("IFDESCR");
                if(ifDescr == null)
                {
                    continue;
                }
                // A new prepared statement is made and closed for each row. An insert that fails,
                // such as a duplicate POLLID and INSTANCE pair, is printed, and the loop goes on
                // to the next row.
                stmt1 = DBConnection.getInstance().getDatabaseConnection().prepareStatement("insert into InstanceData values (?,?,?)");
                stmt1.setLong(1, pollid);
                stmt1.setString(2, insertIndex);
                stmt1.setString(3, String.valueOf(ifDescr));
                try
                {
                    stmt1.executeUpdate();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(stmt1 != null)
                {
                   stmt1.close();
                }                
            }  
        }
        catch(Exception e)
        {
            e.printStackTrace();  
        }      
        finally
        {
            // Each resource is closed in its own try, so one failed close does not stop the rest.
            // stmt1 may already have been closed after the last row.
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
                catch(Exception e)
                {
                    
                }
            }     
            if(createStmt != null)
            {
                try
                {
                    createStmt.close();
                }
                catch(Exception e)
                {
                    
                }
            } 
            if(stmt1 != null)
              {
                  try
                  {
                      stmt1.close();
                  }
                  catch(Exception e)
                  {
                  	
                  }
              } 	
        }
         
    }
    
    public void executeRevert(Hashtable prop) 
    {
        
    }
    
}
