/*
 * Rewrites Alert and Event rows whose ENTITY uses an older text form so that they refer to
 * PolledData IDs. executeUpdate handles entities ending in ':'. For each, it parses the alert
 * message for the current and threshold values, finds a poll ID through getPollId, finds an
 * instance in the current day's STATSDATA table, and then calls updateAlert. After that it runs
 * executeUpdateForURL, which rewrites URL entities and moves their source to the parent managed
 * object. Every query opens its own Statement from DBConnection and closes it in a finally block,
 * and failures are printed or ignored rather than thrown.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class  UpdateAlertData implements DBMigrationIfc{


    private Connection conn = null;
    
    /**
     *
     * Make all the required changes here
     * If you want to undo the changes in the DB, write your code in executeRevert
     * @param  prop is the input to the updation.,
     *
     */
    public void executeUpdate(Hashtable prop){

	// Delegates with isUpdate set to true, so the two-argument form carries out the whole
	// migration.
	executeUpdate(prop, true);
    }

    public void executeUpdate(Hashtable hash, boolean isUpdate) {
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
    
	    // Rows are copied into a Vector before any work, so this ResultSet is fully read before
	    // the per-row lookups and updates open their own statements.
	    String query = "select SOURCE, MMESSAGE,ENTITY from Alert where ENTITY like '%:'";
	    stmt=DBConnection.getInstance().getStatement();
	    rs = stmt.executeQuery(query);

	    Vector v = new Vector();

	    while (rs.next()) {
		Properties prop = new Properties();
		prop.setProperty("SOURCE",rs.getString("SOURCE"));
		prop.setProperty("MMESSAGE",rs.getString("MMESSAGE"));
		prop.setProperty("ENTITY",rs.getString("ENTITY"));

		v.addElement(prop);
	    }

	    // Instance lookups only search the stats table named after the current day, built from
	    // getTableName as STATSDATA followed by month_day_year.
	    String statTableName = "STATSDATA" + getTableName(System.currentTimeMillis());

	    if (v.size() > 0) {
		for (int i = 0; i < v.size(); i++) {
		    Properties p = (Properties)v.elementAt(i);
		    String msg = p.getProperty("MMESSAGE"); 
		    String agent = p.getProperty("SOURCE"); 
		    String entity = p.getProperty("ENTITY"); 

		    // For the message "Current Value=85 Threshold Value=80", index is 0 and index2 is 17.
		    // value becomes substring(14, 16), which is "85", and thresValue becomes
		    // substring(33), which is "80".
		    int index = msg.indexOf("Current Value=");
		    int index2 = msg.indexOf("Threshold Value=");
		    int lastIndex = 0;
		    String value = null;
		    String thresValue = null;

		    if (index != -1) {
			if (index2 == -1) {
			    lastIndex = msg.length();
			}
			else {
			    lastIndex = index2 - 1;
			}

			// 14 is the length of "Current Value=". The value runs from there to the character
			// before "Threshold Value=", or to the end of the message when there is no threshold
			// label.
			value = msg.substring(index + 14, lastIndex);
		    }

		    if (index2 != -1) {
			// 16 is the length of "Threshold Value=", so thresValue is everything after that label
			// up to the end of the message.
			thresValue = msg.substring(index2+16, msg.length());
			thresValue.trim();
		    }

		    // Takes the text between the first "_ " and the last two characters. For "node1_ CPU
		    // :", indexOf gives 5, so the start is 7 and the end is 10, which yields "CPU".
		    String pdName = entity.substring(entity.indexOf("_ ") + 2, entity.length() - 2);

		    // Names with '/' that do not start with '/' get backslashes, so "C:/data" becomes
		    // "C:\data". Names starting with '/' keep their forward slashes.
		    if (!pdName.startsWith("/") && (pdName.indexOf("/") != -1)) {
			pdName = pdName.replace('/','\\');

		    }

		    // getPollId returns 0 when no row matches and -1 when the query throws. In either case
		    // the lookup is retried by agent and name alone among threshold-enabled rows.
		    int pollid = getPollId(agent, pdName, thresValue);

		    if (pollid == 0 || pollid == -1) {
			pollid = getPollId(agent, pdName, null);
		    }

		    if (pollid != 0) {
			String instance = null;
   
			// Polled data named "stat" also require the instance to appear in the poll's
			// THRESHOLDLIST. Other names take the first distinct instance whose VAL equals the
			// current value.
			if (pdName.equalsIgnoreCase("stat")) {
			    instance = getPollInstanceForStat(pollid, value == null ? null : value.trim(), statTableName);
			}
			else {
			    instance = getPollInstance(pollid, value == null ? null : value.trim(), statTableName);
			}

			// The new entity is the poll ID alone, or the ID plus "_" plus the instance. For
			// example, poll 42 with instance 2 gives "42_2". A null result, the text "null" or
			// "-1" all count as no instance.
			String newentity = pollid+"";
			if (instance == null || instance.equalsIgnoreCase("null") || instance.equals("-1"))  {
			    //do nothing poll id is alone enough
			}
			else {
			    newentity = newentity +"_"+instance;
			}

			// Rewrites every Alert and Event row with this source and old entity to the new
			// entity.
			updateAlert(newentity, agent, entity);
		    }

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
	// Runs once the first pass's statements are closed, whether or not that pass threw an
	// Exception.
	executeUpdateForURL();

    }

    /**
     * Returns an instance from the given stats table that belongs to the poll, has VAL equal to
     * value and is also named in the poll's THRESHOLDLIST. Any exception makes the result null.
     */
    private String getPollInstanceForStat(int pollid, String value, String tableName) {
        ResultSet rSet=null;
        ResultSet rSet2=null;
        Statement st=null;
        Statement st2=null;
        PreparedStatement ps2=null;
        try
        {
	 
	    Vector serVec = new Vector();
            String query = "SELECT THRESHOLDLIST FROM PolledData where ID="+pollid;
            st=DBConnection.getInstance().getStatement();
            rSet = st.executeQuery(query);

            String thresholdList = null;

            if (rSet.next() ) {
		thresholdList = rSet.getString("THRESHOLDLIST");
            }

	    // A THRESHOLDLIST of "a=1:b=2" gives the names a and b, and a list without ':' is taken as
	    // one entry. A missing PolledData row (null list) or a token with no '=' throws, so the
	    // method returns null.
	    if (thresholdList.indexOf(":") != -1) {
		StringTokenizer stk = new StringTokenizer(thresholdList, ":");

		while (stk.hasMoreElements()) {
		    String serv = stk.nextToken();
		    serv = serv.substring(0, serv.indexOf("="));
		    serVec.addElement(serv);
		}
	    }else {
		String serv = thresholdList;
		serv = serv.substring(0, serv.indexOf("="));
		serVec.addElement(serv);		
	    }


	    // The poll ID is concatenated into the SQL while the value is bound as a parameter. Every
	    // row is scanned, so the last matching INSTANCE that is also in serVec wins, and the
	    // result is null if none matches.
	    query = "select distinct INSTANCE from "+tableName+" where POLLID="+pollid + " AND VAL=?";
        
	    st2 = DBConnection.getInstance().getStatement();        
	    ps2 = st2.getConnection().prepareStatement(query);
	    ps2.setString(1, value);
	    rSet2 = ps2.executeQuery();
            String val=null;

            while (rSet2.next() ) {
		if (serVec.contains((rSet2.getString("INSTANCE")))) {
		    val = rSet2.getString("INSTANCE");
		}
            }

	    return val;

        }
        catch(Exception e){
            return null;
        }
        finally
        {
            if (rSet!=null){
                try{
                    rSet.close();
                    rSet=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (st!=null){
                try{
                    st.close();
                    st=null;
                }
                catch(Exception e){}
            }
	    if (rSet2!=null){
                try{
                    rSet2.close();
                    rSet2=null;
                }
                catch(Exception exp){
                    exp.printStackTrace();
                }
            }
            if (ps2!=null){
                try{
                    ps2.close();
                    ps2=null;
                }
                catch(Exception e){}
            }
            if (st2!=null){
                try{
                    st2.close();
                    st2=null;
                }
                catch(Exception e){}
            }
        }

    } 
	
    /**
     * Converts URL alert entities to "<pollid>_Url" and reassigns their source. Rows without a
     * usable poll ID are skipped.
     */
    private void executeUpdateForURL() {
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
    
	    // In LIKE, '_' matches any single character, so this selects every entity that ends in
	    // "Url" after at least one character.
	    String query = "select SOURCE, MMESSAGE,ENTITY from Alert where ENTITY like '%_Url'";
	    stmt=DBConnection.getInstance().getStatement();
	    rs = stmt.executeQuery(query);

	    Vector v = new Vector();

	    while (rs.next()) {
		Properties prop = new Properties();
		prop.setProperty("SOURCE",rs.getString("SOURCE"));
		prop.setProperty("MMESSAGE",rs.getString("MMESSAGE"));
		prop.setProperty("ENTITY",rs.getString("ENTITY"));

		v.addElement(prop);
	    }

	    if (v.size() > 0) {
		for (int i = 0; i < v.size(); i++) {
		    Properties p = (Properties)v.elementAt(i);
		    String msg = p.getProperty("MMESSAGE"); 
		    String agent = p.getProperty("SOURCE"); 
		    String entity = p.getProperty("ENTITY"); 

		    // URL alerts are tied to the source's threshold-enabled "stat" polled data. When there
		    // is no match or the lookup fails, the row is left unchanged.
		    int pollid = getPollId(agent, "stat", null);
		    if (pollid == 0 || pollid == -1) {
			continue;
		    }
		    String newentity = pollid + "_Url";
		    updateAlert(newentity, agent, entity);
		
		    // The entity has already been rewritten, so updateAgentForURL must match on newentity
		    // rather than the old entity. The source becomes the PARENTKEY of the ManagedObject
		    // named after the old source, and it is kept when no such object exists.
		    if (getAgentForURL(agent) != null) {
			String newagent = getAgentForURL(agent);
			updateAgentForURL(newagent, agent, newentity);
		    }
		}
	    }
	}
        catch(Exception e){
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
     * Returns the PARENTKEY of the first ManagedObject row whose name equals urlName. It returns
     * null when there is no row or the query throws.
     */
    private String getAgentForURL(String urlName) {
	Statement stmt=null;
        PreparedStatement ps=null;
        ResultSet rs=null;
        String source = null;

	try {
	    String query = "select PARENTKEY from ManagedObject where name=?";

	    stmt=DBConnection.getInstance().getStatement();
	    ps = stmt.getConnection().prepareStatement(query);
	    ps.setString(1, urlName);
	    rs = ps.executeQuery();

	    if (rs.next()) {
		source = rs.getString(1);
	    }
	}
        catch(Exception e){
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
          if (ps!=null){
              try{
                  ps.close();
                  ps=null;
              }
              catch(Exception e){}
          }
          if (stmt!=null){
              try{
                  stmt.close();
                  stmt=null;
              }
              catch(Exception e){}
          }
        }

	return source;
    }

    /**
     * Returns the ID of the first threshold-enabled PolledData row for the agent and name. With a
     * thresValue, the row's THRESHOLDLIST must also name a ThresholdObjects row with that
     * THRESHOLDVALUE. The result is 0 when no row matches and -1 after an exception.
     */
    private int getPollId(String agent, String polldata, String thresValue) {
        Statement stmt=null;
        PreparedStatement ps=null;
        ResultSet rs=null;
	try{
	    String pdName = polldata;
	    int val=0;

	    String query = null;

	    if (thresValue == null) {
		query = "select ID from PolledData where AGENT=? AND NAME=? AND THRESHOLD=\'true\'";
	    }
	    else {
		query = "select PolledData.ID from PolledData, ThresholdObjects where PolledData.THRESHOLD=\'true\' AND PolledData.THRESHOLDLIST=ThresholdObjects.NAME AND PolledData.AGENT=? AND PolledData.NAME=? AND ThresholdObjects.THRESHOLDVALUE=?";
	    }
	
	
	    stmt=DBConnection.getInstance().getStatement();
	    ps = stmt.getConnection().prepareStatement(query);
	    ps.setString(1, agent);
	    ps.setString(2, pdName);
	    // The third placeholder exists only in the join query, so binding it for the plain query
	    // would fail.
	    if (thresValue != null) {
		ps.setString(3, thresValue);
	    }
	    rs = ps.executeQuery();

	    if (rs.next()) {
		val = rs.getInt("ID");
	    }


	    return val;
	}
        catch(Exception e){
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
          if (ps!=null){
              try{
                  ps.close();
                  ps=null;
              }
              catch(Exception e){}
          }
          if (stmt!=null){
              try{
                  stmt.close();
                  stmt=null;
              }
              catch(Exception e){}
          }
        }
	return -1;
    }

    /**
     * Returns the INSTANCE of the first row in the day's stats table with this poll ID and a VAL
     * equal to value. It returns null when no row matches or the query throws.
     */
    private String getPollInstance(int pollid, String value, String tableName) {
	Statement stmt=null;
        PreparedStatement ps=null;
        ResultSet rs=null;
	try{
	    String val=null;

	    String query = "select distinct INSTANCE from "+tableName+" where POLLID="+pollid + " AND VAL=?";
	    stmt=DBConnection.getInstance().getStatement();
	    ps = stmt.getConnection().prepareStatement(query);
	    ps.setString(1, value);
	    rs = ps.executeQuery();

	    if (rs.next() ) {
		val = rs.getString("INSTANCE");
		
	    }
	    return val;
	}
        catch(Exception e){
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
            if (ps!=null){
                try{
                    ps.close();
                    ps=null;
                }
                catch(Exception e){}
            }
            if (stmt!=null){
                try{
                    stmt.close();
                    stmt=null;
                }
                catch(Exception e){}
            }
        }
	return null;
    }
	
    /**
     * Moves Alert rows and then Event rows for one entity from the old source to the new one. If
     * the Alert update throws, the Event update is not run.
     */
    private void updateAgentForURL(String newagent, String oldagent, String oldentity) {
	Statement stmt = null;
	Statement stmt2 = null;
	PreparedStatement ps = null;
	PreparedStatement ps2 = null;


        try {

	    stmt=DBConnection.getInstance().getStatement();
	    stmt2 = DBConnection.getInstance().getStatement();
	    String query = "UPDATE Alert set SOURCE=? where SOURCE=? AND ENTITY=?";
	    
	    ps = stmt.getConnection().prepareStatement(query);
	    ps.setString(1, newagent);
	    ps.setString(2, oldagent);
	    ps.setString(3, oldentity);
	    ps.executeUpdate();
	   
	    String query2 = "UPDATE Event set SOURCE=? where SOURCE=? AND ENTITY=?";
	    ps2 = stmt2.getConnection().prepareStatement(query2);
	    ps2.setString(1, newagent);
	    ps2.setString(2, oldagent);
	    ps2.setString(3, oldentity);
	    ps2.executeUpdate();

	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	finally {
	    if(ps != null){
        	try{ps.close();ps = null;  }catch(Exception e){}
            }
	    if(ps2 != null){
        	try{ps2.close();ps2 = null;  }catch(Exception e){}
            }
	    if(stmt != null){
        	try{stmt.close();stmt = null;  }catch(Exception e){}
            }
	    if(stmt2 != null){
                try{stmt2.close();stmt2 = null;}catch(Exception e){}
            }
        }
    }

    /**
     * Renames the entity in Alert and then in Event for rows matching the source and old entity.
     * An exception in the first update skips the second.
     */
    private void updateAlert(String newentity, String agent, String oldentity) {
	Statement stmt = null;
	Statement stmt2 = null;
	PreparedStatement ps = null;
	PreparedStatement ps2 = null;

        try 
	{
	    stmt=DBConnection.getInstance().getStatement();
	    stmt2 = DBConnection.getInstance().getStatement();
	    String query = "UPDATE Alert set ENTITY=? where SOURCE=? AND ENTITY=?";
	    ps = stmt.getConnection().prepareStatement(query);
	    ps.setString(1, newentity);
	    ps.setString(2, agent);
	    ps.setString(3, oldentity);
	    ps.executeUpdate();	    
	    
	    String query2 = "UPDATE Event set ENTITY=? where SOURCE=? AND ENTITY=?";
	    ps2 = stmt2.getConnection().prepareStatement(query2);
	    ps2.setString(1, newentity);
	    ps2.setString(2, agent);
	    ps2.setString(3, oldentity);
	    ps2.executeUpdate();

	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	finally {
	    if(ps != null){
                try{ps.close();ps = null;}catch(Exception e){}
            }
	    if(ps2 != null){
                try{ps2.close();ps2 = null;}catch(Exception e){}
            }
	    if(stmt != null){
                try{stmt.close();stmt = null;}catch(Exception e){}
            }
	    if (stmt2 != null){
                try{stmt2.close();stmt2 = null;}catch(Exception e){}
            }
        }
    }

    /**
     * Calendar.MONTH counts from 0, so 1 is added. Because the two ints are summed before the
     * first "_" string is appended, month index 0 becomes 1, and the name reads month_day_year.
     */
    private String getTableName(long forTime){
	Calendar cal = Calendar.getInstance();
	cal.setTime(new Date(forTime));
	return cal.get(Calendar.MONTH)+1+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_"+cal.get(Calendar.YEAR);
    }


    /**
     *
     * Revert the changes made by you in executeUpdate, in the DB
     * @param  prop is the input to the reverting.,
     *
     */
    public void executeRevert(Hashtable prop){
        
    }
    
        
    
    }
