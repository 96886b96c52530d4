/*
 * Builds a criteriaoptions.xml document with one CriteriaOptions element per alarm criterion,
 * covering fixed status-poll codes, supported services, NT service names and event-log rule IDs,
 * and saves it under the DO conf directory. The constructor must run first because it creates the
 * root element; updateRules then fills the document in a fixed order and writes it. The four fill
 * methods share the running count, so rule IDs are sequential across tasks, and each one records a
 * task-to-(alarm code → ID) map in critProp.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This File is used to update the new File named criteriaoptions.xml.
 * which contains the new Criteria propeties(ONE_POLL,THREE POLL,DEVICE_DOWN...)
 * for different alarms created(Status Poll, Port check, Eventlog Alarms...)
 * 
 */

public class UpdateCriteriaRule
{
	/**
	 * Static, so each new instance's constructor replaces the document that every instance appends
	 * to.
	 */
	private static Document rulesDoc		= null; //No I18N
	String rulesDocPath						= ""; //No I18N
	String rootDir							= PureUtils.rootDir;
	String statPoll[]						= {"ONE POLL","THREE POLL","DEVICE DOWN","ONE-POLL-CLEAR","THREE-POLL-CLEAR","DEVICE-DOWN-CLEAR"}; //No I18N
	/**
	 * Next rule ID; it starts at 1 and is never reset, so status poll gets IDs 1–6 and services
	 * continue from 7.
	 */
	int count								= 1;
	/**
	 * Maps each task name to a Properties of alarm code to rule ID as a string; it stays empty
	 * until the update methods run.
	 */
	Properties critProp						= new Properties();

	public UpdateCriteriaRule()
	{
		rulesDoc = XmlUtil.createDocument();
		Element root = rulesDoc.createElement("Default_Criteria"); //No I18N
		rulesDoc.appendChild(root);
		rulesDocPath = FileConstants.CONF_DO_DIR+"criteriaoptions.xml"; //No I18N
	}

	public void updateRules()
	{
		// This call order sets the ID ranges, so reordering these calls renumbers every rule in
		// the saved file.
		updateStatusPoll();
		updateServices();
		updateNTServices();
		updateEventlog();
		XmlUtil.saveDocument(rulesDoc,rulesDocPath);
	}

	public void updateStatusPoll()
	{
		Properties p = new Properties();
		for(int i=0;i<statPoll.length;i++)
		{
			Element rootElt = rulesDoc.createElement("CriteriaOptions"); //No I18N
			rootElt.setAttribute("id", "CriteriaOptions:RULEID:"+count); // No I18N
			rootElt.setAttribute("task", "STATUSPOLL"); // No I18N
			rootElt.setAttribute("alarmcode", statPoll[i]); // No I18N
			rulesDoc.getDocumentElement().appendChild(rootElt);
			// On a fresh instance, "ONE POLL" maps to "1" and "DEVICE-DOWN-CLEAR" maps to "6".
			p.setProperty(statPoll[i],count+"");
			count++;
		}
		critProp.put("STATUSPOLL",p); // No I18N
	}

	public void updateServices()
	{
		Properties supportedServices = getSupportedServices();
		Properties p = new Properties();
		// Hashtable key order is unspecified, so which ID a given service gets can differ between
		// runs, though the IDs stay contiguous.
		Enumeration e = supportedServices.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			Element rootElt = rulesDoc.createElement("CriteriaOptions"); //No I18N
			rootElt.setAttribute("id", "CriteriaOptions:RULEID:"+count); // No I18N
			rootElt.setAttribute("task", "SERVICES"); // No I18N
			rootElt.setAttribute("alarmcode", key); // No I18N
			rulesDoc.getDocumentElement().appendChild(rootElt);
			p.setProperty(key, count+"");
			count++;
		}
		critProp.put("SERVICES",p); // No I18N
	}

	public void updateNTServices()
	{
		Statement stmt = null;
		ResultSet rs = null;
		Properties p = new Properties();
		try
		{
			String query = "select name from NTServicesDefinition"; // No I18N
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				Element rootElt = rulesDoc.createElement("CriteriaOptions"); //No I18N
				rootElt.setAttribute("id","CriteriaOptions:RULEID:"+count); // No I18N
				rootElt.setAttribute("task","NTSERVICES"); // No I18N
				rootElt.setAttribute("alarmcode", rs.getString(1)); // No I18N
				rulesDoc.getDocumentElement().appendChild(rootElt);
				// A repeated name gets two elements, but the map keeps only the later ID, since
				// setProperty overwrites.
				p.setProperty(rs.getString(1),count+"");
				count++;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			if(stmt != null)
				try
				{
					stmt.close();
				}
				catch(Exception e){}
		}

		critProp.put("NTSERVICES",p); // No I18N
	}

	public void updateEventlog()
	{
		String query = "select ID from EventLogRule"; // No I18N
		Statement stmt = null;
		ResultSet rs = null;
		Properties p = new Properties();
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				Element rootElt = rulesDoc.createElement("CriteriaOptions"); //No I18N
				rootElt.setAttribute("id","CriteriaOptions:RULEID:"+count); // No I18N
				rootElt.setAttribute("task","EVENTLOG"); // No I18N
				// The alarm code reads the ID column as an int, while the map key below reads the
				// same column as a string.
				rootElt.setAttribute("alarmcode", rs.getInt(1)+""); // No I18N
				rulesDoc.getDocumentElement().appendChild(rootElt);
				p.setProperty(rs.getString(1),count+"");
				count++;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{
					exp.printStackTrace();
				}
			if(stmt != null)
				try
				{
					stmt.close();
				}
				catch(Exception e){}
		}

		critProp.put("EVENTLOG",p); // No I18N
	}
	public Properties getCriteriaRules()
	{
		return critProp;
	}

	public Properties getSupportedServices()
	{
		return ServicesUtil.getInstance().getSupportedServices();
	}

	public static void main(String a[])
	{
	}

}
