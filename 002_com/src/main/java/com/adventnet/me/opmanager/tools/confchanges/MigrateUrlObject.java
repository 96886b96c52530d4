/*
 * Converts the PASSWORD column of every UrlObject row as a database migration step. executeUpdate
 * passes each stored value through Coding.convertToNewBase, and executeRevert passes it through
 * Coding.convertFromBase. Both read every row first, then run one UPDATE per row keyed by NAME on
 * the connection behind the shared DBConnection statement. The configuration-upgrade hooks report
 * success without doing any work.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class MigrateUrlObject implements DBMigrationIfc{
    
    /**
     * The args table is not read. Any exception is printed and ends the loop, so rows updated
     * before the failure keep their converted value.
     */
    public void executeUpdate(Hashtable args)
    {
        ResultSet rs = null;
    	
    	try
    	{
            Statement stmt = DBConnection.getInstance().getStatement();
            String query = "select NAME,PASSWORD from UrlObject";
            rs= stmt.executeQuery(query);
    		// All NAME/PASSWORD pairs are copied out before any UPDATE runs, so the updates on the
    		// same connection never interleave with reading the open ResultSet.
    		Vector v= new Vector();
    		while(rs.next())
    		{
                HashMap toPut = new HashMap();
                toPut.put("NAME",rs.getString(1));
                toPut.put("PASSWORD",rs.getString(2));
                v.addElement(toPut);
            }
                
            for (int i=0; i<v.size(); i++)
            {
                HashMap h = (HashMap)v.get(i);
                String urlobjectname = (String)h.get("NAME");
                String pwd =(String)h.get("PASSWORD");
                // Null or empty passwords are left as they are and never reach the conversion.
                if(pwd==null || pwd.equals(""))
                    continue;
                String encryptedpwd = com.adventnet.security.authorization.Coding.convertToNewBase(pwd);
                // Rows are matched by NAME. If two rows share a name, both end up with the value
                // converted from whichever of them is processed last.
                PreparedStatement ps = stmt.getConnection().prepareStatement("UPDATE UrlObject SET PASSWORD=? where NAME=?");
                ps.setString(1, encryptedpwd);
                ps.setString(2, urlobjectname);
                ps.executeUpdate();
                ps.close();
            }
            rs.close();
            stmt.close();
            System.out.println("[executeUpdate] UrlObject migration completed");
        }
        catch(Exception ex)
        {
			ex.printStackTrace();
    	}
    } 

    /**
     * Mirrors executeUpdate step for step, but passes each non-empty stored value through
     * Coding.convertFromBase. args is likewise ignored.
     */
    public void executeRevert(Hashtable args)
    {
        ResultSet rs = null;
    	
    	try
    	{
            Statement stmt = DBConnection.getInstance().getStatement();
            String query = "select NAME,PASSWORD from UrlObject";
            rs= stmt.executeQuery(query);
    		Vector v= new Vector();
    		while(rs.next())
    		{
                HashMap toPut = new HashMap();
                toPut.put("NAME",rs.getString(1));
                toPut.put("PASSWORD",rs.getString(2));
                v.addElement(toPut);
            }
                
            for (int i=0; i<v.size(); i++)
            {
                HashMap h = (HashMap)v.get(i);
                String urlobjectname = (String)h.get("NAME");
                String encryptedpwd = (String) h.get("PASSWORD");
                if(encryptedpwd==null || encryptedpwd.equals(""))
                    continue;
                String pwd = com.adventnet.security.authorization.Coding.convertFromBase(encryptedpwd);
                PreparedStatement ps = stmt.getConnection().prepareStatement("UPDATE UrlObject SET PASSWORD=? where NAME=?");
                ps.setString(1, pwd);
                ps.setString(2, urlobjectname);
                ps.executeUpdate();
                ps.close();
            }
            rs.close();
            stmt.close();
            System.out.println("[executeRevert] UrlObject migration completed");
        }
        catch(Exception ex)
        {
			ex.printStackTrace();
    	}
    }

    /**
     * Both configuration hooks return true unconditionally and ignore their arguments, so callers
     * always see this step as done.
     */
    public boolean isNodeUpdated(){
        return true;
    }
    
    public boolean updateChanges(ConfNode confnode, File productConfHome, File productHome, File backupDir)
        throws ConfUpgradeException
    {
        return true;
    }
}
