/*
 * Migrates link trap records in the Event and Alert tables by rewriting their ENTITY to carry the
 * ifIndex parsed from the record text, or by stripping it out again on revert. executeUpdate and
 * executeRevert both call executeUpdate(Hashtable, boolean), and the flag picks the direction for
 * getEntity and detectSeverity. Event rows are rewritten one at a time. Alert rows whose entity
 * holds lowercase "link" are rewritten at once, while those holding "Link" are grouped by agent
 * prefix and handed to updateAlertData, which may delete a duplicate before updating. Each write
 * prepares its query on the connection of a statement from DBConnection.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class UpdateEventAlertData implements DBMigrationIfc{
	private Connection conn = null;
	
	@Override
	public void executeUpdate(Hashtable prop) {
		// Upgrade direction: getEntity adds the index and detectSeverity chooses 5 or 1.
		executeUpdate(prop, true);		
	}
	
	/**
	 * When isUpdate is true, the ifIndex is inserted into each matching entity; when false, it is
	 * removed and "Link" is mapped to LinkUp or LinkDown.
	 */
	public void executeUpdate(Hashtable hash, boolean isUpdate){
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try{
			String query = "select ID,TEXT,ENTITY,SEVERITY from Event where ENTITY like '%link%trap%'";
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			
			while(rs.next()){
				int id = rs.getInt("ID");
				String text = rs.getString("TEXT");
				String entity = rs.getString("ENTITY");
				rs.getInt("SEVERITY");
				
				// Rows without an "ifIndex: " marker are skipped, because getIndex locates the
				// value just after that marker.
				if(text.indexOf("ifIndex: ") != -1){
					Statement stmt1 = DBConnection.getInstance().getStatement();
					String index = getIndex(text);
					entity = getEntity(entity, index,  isUpdate, text);
					// Events are matched by ID, so each update changes only the row just read.
					query = "update Event set ENTITY=? where ID=?";
					
					PreparedStatement ps = stmt1.getConnection().prepareStatement(query);
					try{
						ps.setString(1, entity);
						ps.setInt(2, id);
						ps.executeUpdate();
					}finally{
						ps.close();
					}
		
					if(stmt1 != null){
						stmt1.close();
					}				
				}				
			}
			
			query = "select ENTITY,MMESSAGE,SEVERITY,MODTIME from Alert where ENTITY like '%link%trap%'";
			stmt = DBConnection.getInstance().getStatement();
			rs1 = stmt.executeQuery(query);
			// Maps an agent prefix (the entity text before "Link") to a Vector of Properties, each
			// holding text, entityVal and modTime for one alert.
			Hashtable ht = new Hashtable();
			while(rs1.next()){
				String text = rs1.getString("MMESSAGE");
				String entityVal = rs1.getString("ENTITY");
				rs1.getInt("SEVERITY");
				long modTime = rs1.getLong("MODTIME");
				
				// Lowercase "link" alerts are renamed here. The old entity is used as the LIKE
				// pattern, so every alert with that entity is renamed by one update.
				if(text.indexOf("ifIndex: ") != -1 && entityVal.indexOf("link") != -1){
					Statement stmt1 = DBConnection.getInstance().getStatement();
					String index = getIndex(text);
					String entity = getEntity(entityVal, index, isUpdate, text);
					query = "update Alert set ENTITY = ? where ENTITY like ?";
					
					PreparedStatement ps = stmt1.getConnection().prepareStatement(query);
					try{
						ps.setString(1, entity);
						ps.setString(2, entityVal);
						ps.executeUpdate();
					}finally{
						ps.close();
					}
					
					if(stmt1 != null){
						stmt1.close();
					}				
				}else if(text.indexOf("ifIndex: ") != -1 && entityVal.indexOf("Link") != -1){			
					// For "router_Link (V2c)_trap" the key is "router_", so all alerts from that
					// agent land in the same Vector.
					String agentName = entityVal.substring(0, entityVal.indexOf("Link"));
					
					Vector v = (Vector)ht.get(agentName);
					if(v == null){
						v = new Vector();
					}
					Properties prop = new Properties();
					prop.put("text", text);
					prop.put("entityVal", entityVal);
					prop.put("modTime", new Long(modTime));
					
					v.add(prop);
					ht.put(agentName, v);
				}				
			}
			
			// Grouped alerts are written only after the scan, so two alerts for one agent can be
			// compared before either is changed.
			updateAlertData(ht, isUpdate);			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(Exception exp){
					exp.printStackTrace();
				}				
			}
			
			if(rs1 != null){
				try{
					rs1.close();
				}catch(Exception exp){
					exp.printStackTrace();
				}				
			}
			if(stmt != null){
				try{
					stmt.close();
				}catch(Exception e){					
				}			
			}			
		}		
	}
	
	//Get ifIndex value from the Event/Alert TEXT field
	private String getIndex(String text){
		// Callers check for the marker first. The value ends at the first comma after the marker,
		// or else the first space, or else the end of text; "ifIndex: 12, x" gives "12" and
		// "ifIndex: 7" gives "7".
		String index = "ifIndex: ";
		int start = text.indexOf(index);
		start = start + (index.length());
		
		int val = text.indexOf(",", start);
		if(val == -1){
			val = text.indexOf(" ", start);
		}		
		String nw = "";
	
		if(val == -1){
			nw = text.substring(start, text.length());
		}else{
			nw = text.substring(start, val);
		}
		return nw;
	}
	
	//Construct the Entity value - Upgrade Mode & Reversion Mode
	private String getEntity(String entity, String index, boolean isUpdate, String text){
		// Upgrade example with index 3: "router_link_trap" is cut before "link" to "router_" and
		// becomes "router_3_link_trap". A prefix without a trailing underscore, such as "router",
		// gives "_router3_link_trap". V2c entities are cut before "Link" and end with "_Link
		// (V2c)_trap".
		String entityVal = entity;
		if(isUpdate){
			if(entity.indexOf("V2c") != -1){			
				entityVal = entityVal.substring(0, entityVal.indexOf("Link"));
				if(entityVal.endsWith("_")){				
					entityVal = entityVal + index + "_Link (V2c)_trap";
				}else{
					entityVal = "_"+entityVal+index+"_Link (V2c)_trap";
				}								
			}else{
				entityVal = entityVal.substring(0, entityVal.indexOf("link"));
				if(entityVal.endsWith("_")){
					entityVal = entityVal + index + "_link_trap";
				}else{
					entityVal = "_"+entityVal+index+"_link_trap";
				}
			}			
		}else{
			// On revert, if text contains the OID string .1.3.6.1.6.3.1.1.5.4, every "Link"
			// becomes "LinkUp"; otherwise it becomes "LinkDown". Then "_"+index is removed as a
			// regular expression, so "router_3_link_trap" with index 3 goes back to
			// "router_link_trap".
			if(entityVal.indexOf("Link") != -1){
				if(text.indexOf(".1.3.6.1.6.3.1.1.5.4") != -1){				
					entityVal = entityVal.replaceAll("Link", "LinkUp");
				}else{
					entityVal = entityVal.replaceAll("Link", "LinkDown");
				}	
			}

			String removeSt = "_"+index;			
			entityVal = entityVal.replaceAll(removeSt, "");
		}		
		return entityVal;
	}
	
	/**
	 * A group of one is updated directly. In a group of two with the same ifIndex, the alert with
	 * the larger modTime is kept and updated and the other is deleted; with different indexes,
	 * both are updated. Groups of three or more are left as they are.
	 */
	private void updateAlertData(Hashtable ht, boolean isUpdate) throws Exception{
		Hashtable hash = ht;
		for(Iterator it=hash.keySet().iterator(); it.hasNext();){
			//Alerts collected for the same agent
			Vector v = (Vector)hash.get(it.next());
			if(v.size() == 1){
				Properties prop = (Properties)v.get(0);				
				executeAlertUpdate(prop, isUpdate);
			}else if(v.size() == 2){				
				Properties prop1 = (Properties)v.get(0);
				long modTime1 = ((Long)prop1.get("modTime")).longValue();
				String entity1 = (String)prop1.get("entityVal");				
				String text1 = (String)prop1.get("text");
				//Get the index of the first alert
				String index1 = getIndex(text1);
				
				Properties prop2 = (Properties)v.get(1);
				long modTime2 = ((Long)prop2.get("modTime")).longValue();
				String entity2 = (String)prop2.get("entityVal");
				String text2 = (String)prop2.get("text");				
				//Get the index of the second alert
				String index2 = getIndex(text2);
				
				if(index1.equals(index2)){
					Statement st = DBConnection.getInstance().getStatement();
					// Equal modTimes fall to the else branch, so the second alert is the one kept.
					if(modTime1 > modTime2){
						//Delete the second alert and update the first alert data
						String query = "delete from Alert where ENTITY like ?";
						deleteAlert(st, query, entity2);
						executeAlertUpdate(prop1, isUpdate);
					}else{
						//Delete the first alert and update the second alert data
						String query = "delete from Alert where ENTITY like ?";
						deleteAlert(st, query, entity1);
						executeAlertUpdate(prop2, isUpdate);
					}
				}else{
					executeAlertUpdate(prop1, isUpdate);
					executeAlertUpdate(prop2, isUpdate);			
				}
			}
		}		
	}
	
	/**
	 * Renames the alert and sets its SEVERITY in one statement, matching rows by the old entity
	 * used as a LIKE pattern.
	 */
	private void executeAlertUpdate(Properties p, boolean isUpdate)throws Exception{
		Statement st = DBConnection.getInstance().getStatement();
		String text = (String)p.get("text");
		String index = getIndex(text);
		
		String entityVal = (String)p.get("entityVal");
		String entity = getEntity(entityVal, index, isUpdate, text);
		int severity = detectSeverity(text, isUpdate);
		
		String query = "update Alert set ENTITY = ?,SEVERITY=? where ENTITY like ?";
		PreparedStatement ps = st.getConnection().prepareStatement(query);
		try{
			ps.setString(1, entity);
			ps.setInt(2, severity);
			ps.setString(3, entityVal);
			ps.executeUpdate();
		}finally{
			ps.close();
		}
	}
	
	/**
	 * Removes every Alert whose ENTITY matches the given entity as a LIKE pattern.
	 */
	private void deleteAlert(Statement st, String query, String entity) throws Exception{
		PreparedStatement ps = st.getConnection().prepareStatement(query);
		try{
			ps.setString(1, entity);
			ps.executeUpdate();
		}finally{
			ps.close();
		}
	}
	
	/**
	 * On upgrade, the result is 5 when text contains the OID string .1.3.6.1.6.3.1.1.5.4 and 1
	 * otherwise; on revert it is always 2.
	 */
	private int detectSeverity(String text, boolean isUpdate){
		int severity = 5;
		if(isUpdate){			
			if(text.indexOf(".1.3.6.1.6.3.1.1.5.4") != -1){
				severity = 5;
			}else{
				severity = 1;
			}			
		}else{
			severity = 2;			
		}
		return severity;
	}

	@Override
	public void executeRevert(Hashtable prop) {
		// Revert direction: the index is removed from entities and severity becomes 2.
		executeUpdate(prop, false);
	}	
}
