/*
 * Migrates stored element states during a configuration upgrade: each ManagedObject row gets a
 * STATE derived from its OpManagerObject debouncecount, its managed flag and whether it is listed
 * in MaintenanceDevices, and that state is pushed down to the device's interfaces, ports and
 * services. executeUpdate hands off to updateChanges, which opens the shared dbCon connection,
 * picks the SQL dialect with getDatabaseName and runs its passes in a fixed order. Every per-row
 * helper writes through updateNode on the same connection. Once all states are settled, the
 * current time is inserted into availability start tables so durations are measured from the
 * migration onward.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.topodb.ElementState;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Acts as both an upgrade step (AbstractConfChanges) and a DB migration (DBMigrationIfc); no
 * ElementState constants are referenced, so every state is written as a literal number.
 */
public class StateMigration extends AbstractConfChanges implements DBMigrationIfc, ElementState
{
    /**
     * Shared by every private helper and assigned only in updateChanges, so the helpers must not
     * run before it; autocommit is on, so each update is committed as it runs.
     */
    private Connection dbCon = null;
    /**
     * Reused for successive queries; under JDBC, running a new query on a Statement closes its
     * previous ResultSet, so each result set is fully consumed before the next query is issued.
     */
    Statement statemt = null;

    /**
     * Unconditionally reports that the node was updated, whatever updateChanges returned.
     */
    public boolean isNodeUpdated ()
    {
        return true;
    }
    /**
     * The ConfNode and the backup directory are not read here, so executeUpdate can pass a null
     * node. Returns false if any step throws. The steps before the failure remain committed
     * because autocommit is on.
     */
    public boolean  updateChanges (ConfNode confnode, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        try
        {
            productHome.toString();

            try
            {
                // If no connection could be made this is null, createStatement then throws
                // NullPointerException and the method returns false.
                dbCon = getDatabaseConnection();

                ResultSet rs5 = null;
                ResultSet rs6 = null;
                ResultSet rs7 = null;

                statemt=dbCon.createStatement();

                // A missing "databasename" key yields null, so equalsIgnoreCase throws and the
                // migration stops with false.
                String dbType = getDatabaseName();
                if (dbType.equalsIgnoreCase("MySQL"))
                {
                    // MySQL multi-table UPDATE syntax; the else branch uses UPDATE ... FROM, the
                    // join form for the non-MySQL database that getDatabaseConnection reaches
                    // through the jTDS driver.
                    statemt.executeUpdate("update ManagedObject,OpManagerObject set ManagedObject.STATE=2 where  ManagedObject.name=OpManagerObject.name and OpManagerObject.debouncecount > 0");
                }
                else 
                {
                    statemt.executeUpdate("update ManagedObject set ManagedObject.STATE=2 From OpManagerObject where  ManagedObject.name=OpManagerObject.name and OpManagerObject.debouncecount > 0");
                }

                // Picks the same devices as the update just above, so their interfaces, ports and
                // services get state 6 while the device itself holds 2.
                rs5 = statemt.executeQuery("select ManagedObject.name from ManagedObject,OpManagerObject where OpManagerObject.name=ManagedObject.name and OpManagerObject.debouncecount>0");
                // Managed children receive 6, unmanaged interfaces and ports receive 4, and
                // InetService children receive 6 regardless of their managed flag.
                updateChildNodes(rs5, 6);

                if (dbType.equalsIgnoreCase("MySQL"))
                {
                    // Rows with debouncecount -1 get 3, and their children are given the same 3
                    // below.
                    statemt.executeUpdate("update ManagedObject,OpManagerObject set ManagedObject.STATE=3 where ManagedObject.name=OpManagerObject.name and OpManagerObject.debouncecount = -1");
                }
                else
                {
                    statemt.executeUpdate("update ManagedObject set ManagedObject.STATE=3 From OpManagerObject where ManagedObject.name=OpManagerObject.name and OpManagerObject.debouncecount = -1");
                }

                rs6 = statemt.executeQuery("select ManagedObject.name from ManagedObject,OpManagerObject where OpManagerObject.name=ManagedObject.name and OpManagerObject.debouncecount = -1");
                updateChildNodes(rs6, 3);

                // debouncecount 0 rows go through the managed/maintenance branch instead; the
                // Managed column is read as a string and anything other than "false" counts as
                // managed.
                rs7 = statemt.executeQuery("select ManagedObject.name,ManagedObject.Managed from ManagedObject,OpManagerObject where OpManagerObject.name=ManagedObject.name and OpManagerObject.debouncecount=0");
                updateChildNodes(rs7);

                // Example: a managed row with STATE 1 and STATUS 4 becomes 2; STATUS 3 or any
                // STATUS of 5 or more leaves it at 1. It runs after the propagation passes, so it
                // also catches children those passes set to 1.
                statemt.executeUpdate("update ManagedObject set STATE=2 where  ManagedObject.STATUS<5 and ManagedObject.STATE=1 and ManagedObject.MANAGED='true' and ManagedObject.STATUS != 3");

                // Only rows still holding 0 are stamped with the migration time; nonzero uptimes
                // are kept.
                statemt.executeUpdate("update availability_statistics set UPTIME="+System.currentTimeMillis()+" where UPTIME=0");

                // One timestamp is shared by all five inserts so every start table records the
                // same moment; these inserts must come last because they read the STATE values set
                // above.
                long currTime = System.currentTimeMillis();
                statemt.executeUpdate("insert into DownTimeStart select MOID,"+currTime+" from ManagedObject,AvailabilityElementID where STATE=2 and MOID=ELEMENTID");
                statemt.executeUpdate("insert into DependentUnavailableStart select MOID,"+currTime+" from ManagedObject,AvailabilityElementID where STATE=3 and MOID=ELEMENTID");
                // States 4 and 7 both open an OnHoldStart row.
                statemt.executeUpdate("insert into OnHoldStart select MOID,"+currTime+" from ManagedObject,AvailabilityElementID where STATE IN (4,7) and MOID=ELEMENTID");
                statemt.executeUpdate("insert into MaintenanceStart select MOID,"+currTime+" from ManagedObject,AvailabilityElementID where STATE=5 and MOID=ELEMENTID");
                statemt.executeUpdate("insert into ParentDownStart select MOID,"+currTime+" from ManagedObject,AvailabilityElementID where STATE=6 and MOID=ELEMENTID");
            }
            catch(Exception exps)
            {
                exps.printStackTrace();
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
	public void executeRevert(Hashtable args){
	}

	/**
	 * Entry point for the migration framework. It ignores args, treats PureUtils.rootDir as both
	 * product home and conf home, and discards the boolean result of updateChanges.
	 */
	public void executeUpdate(Hashtable args){
		try{
		 String homeDir = PureUtils.rootDir;
         File productHome = new File(homeDir);
         File productConfHome = new File(homeDir);
         File backupDir = new File(FileConstants.CONF_BACKUP_DIR);
         ConfNode node = null;
         
         updateChanges(node,productConfHome,productHome,backupDir);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}

    /**
     * The MySQL driver class comes from the DBParamsParser settings, and any other database name
     * loads the jTDS driver. The URL and credentials come from the same parser. On failure it
     * prints the error and returns null rather than throwing.
     */
    private Connection getDatabaseConnection() 
    {
        Connection dbCon = null;
        try 
        {
            DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            if (dbParser.getDatabaseName().equalsIgnoreCase("MySQL")) 
            {
                Class.forName(dbParser.getDriverName());    
            }
            else
            {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            dbCon = DriverManager.getConnection(dbParser.getURL(),dbParser.getUserName(), dbParser.getPassword());
            dbCon.setAutoCommit(true);
        }
        catch (Exception e) 
        {
            System.err.println("Error while trying to obtain the connection " + e.getMessage());
            e.printStackTrace();
            try 
            {
                if (dbCon != null) 
                {
                    dbCon.close();
                }
            } 
            catch (SQLException sqe)
            {
                System.err.println("Error has occurred while closing the database connecion ");
            }
        }
        return dbCon;
    }

    /**
     * Calls updateInterfaces and then updateServicesAndPorts for the device name in column 1 of
     * every row. A failure stops the loop, and any rows after it are skipped.
     */
    private void updateChildNodes(ResultSet rs5, int elementState) 
    {
        try
        {
            while(rs5.next())
            {
                String deviceName = rs5.getString(1);
                updateInterfaces(deviceName, elementState);
                updateServicesAndPorts(deviceName, elementState);
            }
        } 
        catch(Exception ex) 
        {
            System.out.println("Error while updating child nodes."+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The state number is concatenated into the SQL text and only the name is bound. Errors are
     * printed and swallowed, so one failed row does not stop its caller's loop.
     */
    private void updateNode(String moName, int elementState) 
    {
        PreparedStatement statement = null;
        try 
        {
            statement = dbCon.prepareStatement("update ManagedObject SET state="+elementState+" where ManagedObject.name=?");
            statement.setString(1, moName);
            statement.executeUpdate();
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException sqe)
            {
                sqe.printStackTrace();
            }
        }
    }

    /**
     * Handles the debouncecount 0 devices by reading name and Managed from each row.
     */
    private void updateChildNodes(ResultSet rs) 
    {
        try 
        {
            while(rs.next())
            {
                updateDeviceChildNodes(rs.getString(1), !rs.getString(2).equalsIgnoreCase("false"));
            }
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Example: an unmanaged device whose name matches an MD_NAME gets 5 and its children are
     * handled with 5. An unmanaged device not in MaintenanceDevices gets 4 and its children with
     * 4. A managed device gets 1 and its children are then set by managed flag alone.
     */
    private void updateDeviceChildNodes(String deviceName, boolean isManaged) 
    {
        try 
        {
            ResultSet rs = null;
            ResultSet rs1 = null;

            // Parameter 2 is bound once and reused by whichever branch sets parameter 1 and
            // executes. The bare name passed to LIKE matches itself exactly unless it contains %
            // or _.
            PreparedStatement statement = dbCon.prepareStatement("update ManagedObject set STATE=? where name like ?");
            statement.setString(2, deviceName);
            if(!isManaged) 
            {
                PreparedStatement maintenanceQuery = dbCon.prepareStatement("select MD_NAME from MaintenanceDevices where MD_NAME like ?");
                maintenanceQuery.setString(1, deviceName);
                rs = maintenanceQuery.executeQuery();
                if(rs.next()) 
                {
                    statement.setInt(1, 5);
                    statement.executeUpdate();
                    updateisManagedParentAndChild(deviceName,5);
                } 
                else 
                {
                    statement.setInt(1, 4);
                    statement.executeUpdate();
                    updateisManagedParentAndChild(deviceName,4);
                }
            } 
            else 
            {
                statement.setInt(1, 1);
                statement.executeUpdate();
                updateActiveParentAndChild(deviceName);
            }
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Example with elementState 4: managed interfaces and ports get 7, unmanaged ones get 4, and
     * every InetService child gets 7. With elementState 5, managed interfaces and ports and every
     * service get 5, and unmanaged interfaces and ports still get 4.
     */
    private void updateisManagedParentAndChild(String deviceName, int elementState) 
    {
        ResultSet rs = null;
        ResultSet rs1 = null;
        try 
        {
            PreparedStatement statement = dbCon.prepareStatement("select IpAddress.name,ManagedObject.managed from IpAddress,ManagedObject where IpAddress.parentnode like ? and ManagedObject.name=IpAddress.name");
            statement.setString(1, deviceName);
            rs = statement.executeQuery();
            while(rs.next()) 
            {
                if(rs.getString(2).equalsIgnoreCase("true")) 
                {
                    if(elementState==4)
                        updateNode(rs.getString(1),( 7));
                    else
                        updateNode(rs.getString(1),elementState);//No I18N
                } 
                else 
                {
                    updateNode(rs.getString(1),( 4));
                }
            }

            // Ports whose status is 3 are left unchanged here, while services below are not
            // filtered by status.
            PreparedStatement portStatement = dbCon.prepareStatement("select name,managed from ManagedObject where parentkey like ? and status !=3 and CLASSNAME='PortObject'"); //No I18N
            portStatement.setString(1, deviceName);
            rs1 = portStatement.executeQuery();
            while(rs1.next()) 
            {
                if(rs1.getString(2).equalsIgnoreCase("true")) 
                {
                    if(elementState==4)
                        updateNode(rs1.getString(1),( 7));
                    else
                        updateNode(rs1.getString(1),elementState);
                } 
                else 
                {
                    updateNode(rs1.getString(1),( 4));
                }
            }
            PreparedStatement serviceStatement = dbCon.prepareStatement("select name,managed from ManagedObject where parentkey like ? and CLASSNAME='InetService'"); //No I18N
            serviceStatement.setString(1, deviceName);
            rs1 = serviceStatement.executeQuery();
            while(rs1.next()) 
            {
                if(elementState==4)
                    updateNode(rs1.getString(1),( 7));
                else
                    updateNode(rs1.getString(1),elementState);
            }
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Children of a managed device get 4 when their own managed flag is "false", otherwise 1.
     */
    private void updateActiveParentAndChild(String deviceName) 
    {
        ResultSet rs = null;
        ResultSet rs1 = null;
        try 
        {
            PreparedStatement intStatement = dbCon.prepareStatement("select IpAddress.name,ManagedObject.managed from IpAddress,ManagedObject where IpAddress.parentnode like ? and ManagedObject.name=IpAddress.name");
            intStatement.setString(1, deviceName);
            rs = intStatement.executeQuery();
            while(rs.next()) 
            {
                if(rs.getString(2).equalsIgnoreCase("false")) 
                {
                    updateNode(rs.getString(1),4);
                } 
                else 
                {
                    updateNode(rs.getString(1),1);
                }
            }

            // Unlike the other child queries, this one has no CLASSNAME or status filter, so every
            // ManagedObject under this parentkey is reset, including ports with status 3.
            PreparedStatement childStatement = dbCon.prepareStatement("select name,managed from ManagedObject where parentkey like ?");
            childStatement.setString(1, deviceName);
            rs1 = childStatement.executeQuery();

            while(rs1.next()) 
            {
                if(rs1.getString(2).equalsIgnoreCase("false")) 
                {
                    updateNode(rs1.getString(1),4);
                } 
                else 
                {
                    updateNode(rs1.getString(1),1);
                }
            }
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Interfaces are IpAddress rows whose parentnode matches the device. Managed ones take the
     * passed state, and all others are set to 4.
     */
    private void updateInterfaces(String deviceName, int elementState) 
    {
        ResultSet rs30 = null;
        try
        {
            PreparedStatement intStatement = dbCon.prepareStatement("select mo.name,managed from IpAddress,ManagedObject mo where parentnode like ? and mo.NAME=IpAddress.NAME");
            intStatement.setString(1, deviceName);
            rs30 = intStatement.executeQuery();
            while(rs30.next()) 
            {
                String test = rs30.getString(1);
                if(rs30.getString(2).equalsIgnoreCase("true")) 
                {
                    updateNode(test,elementState);
                } 
                else 
                {
                    updateNode(test,( 4));
                }
            }
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ports take the passed state only when managed, and ports with status 3 are skipped. Services
     * always take the passed state, whatever their managed flag.
     */
    private void updateServicesAndPorts(String deviceName, int elementState) 
    {
        ResultSet rs5 = null;
        try
        {
            PreparedStatement serStatement = dbCon.prepareStatement("select name,managed from ManagedObject where parentkey like ? and status !=3 and CLASSNAME='PortObject'"); //No I18N
            serStatement.setString(1, deviceName);
            rs5 = serStatement.executeQuery();
            while(rs5.next()) 
            {
                String test22 = rs5.getString(1);
                if(rs5.getString(2).equalsIgnoreCase("true")) 
                {
                    updateNode(test22,elementState);
                } 
                else 
                {
                    updateNode(test22,( 4));
                }
            }
            PreparedStatement inetStatement = dbCon.prepareStatement("select name from ManagedObject where parentkey like ? and CLASSNAME='InetService'"); //No I18N
            inetStatement.setString(1, deviceName);
            rs5 = inetStatement.executeQuery();
            while(rs5.next()) 
            {
            	updateNode(rs5.getString(1),elementState);
            }
        } 
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }
    
    
    
    /**
     * Reads the "databasename" property straight from the DB params file. The result is an empty
     * string when the file cannot be read and null when the key is absent.
     */
    public String getDatabaseName()
    {
    	String dbType="";
    	Properties prop = new Properties();
    	String fileName = FileConstants.DBPARAMS_CONF;
    	try{
    		prop.load( new FileInputStream(new File(fileName)) );
    		dbType  = prop.getProperty("databasename");
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return dbType;
    }

}
