/*
 * Moves an older SMS gateway configuration, stored as SMSGATEWAYDETAILS rows, into a single
 * GATEWAYSMSSETTINGS row, and repoints notification profiles in ModemSMSProfile by changing their
 * GATEWAYTYPEID. executeUpdate checks for type 4 rows first and then type 2, and writes the
 * matching settings row. Only when that step reports success does it move profiles from type 2 to
 * type 5. executeRevert works in order: profiles go from 5 back to 2, then from 6 to 2 or 3
 * depending on whether type 4 or type 2 rows exist, and finally GATEWAYSMSSETTINGS and
 * SMPPSETTINGS are emptied. The update path never deletes SMSGATEWAYDETAILS rows, which is what
 * lets the revert find them again.
 */
package com.calvodex.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  	Purpose : Migrate Clickatell (Platform / Communicator) to SMS Gateway Settings
 *		Step 1 : Check if Clickatell Platform or Communicator is configured
 *		Step 2 : If configured, migrate the details to SMS Gateway Settings.
 *		Step 3 : Move notification profile Clickatell entries to SMS Gateway Settings (DynamicGateway)
 **/

public class ClickatellMigration implements DBMigrationIfc {

	// SMSGATEWAYDETAILS table => GATEWAYTYPEID, PARAMNAME, PARAMVALUE
	private static final String GATEWAYTYPEID = "GATEWAYTYPEID";
	/**
	 * Read-only source here: each row holds one named parameter of one gateway type, and nothing
	 * in this class deletes from it.
	 */
	private static final String SMS_GATEWAY_DETAILS = "SMSGATEWAYDETAILS";
	
	// GATEWAYSMSSETTINGS table =>  PROTOCOL, URL, METHOD, REQUEST_PARAMETERS, REQUEST_HEADERS
	private static final String GATEWAY_SMS_SETTINGS_TABLE = "GATEWAYSMSSETTINGS";
	
	// Modem SMS Profile Details
	private static final String MODEM_SMS_PROFILE = "ModemSMSProfile";
	
	/**
	 * Errors are logged at INFO like the progress messages, with the stack trace printed
	 * separately.
	 */
	private static final Logger LOGGER = Logger.getLogger(ClickatellMigration.class.getName());
	
	@Override
	public void executeUpdate(Hashtable hash)
	{
		LOGGER.log(Level.INFO, "::::::::::  Going to Migrate Clickatell to SMS Gateway Settings ::::::::::");
		// Stays false when migrateClickatellToSMSGateway throws, which blocks the profile step
		// below.
		boolean migratedToSMSGateway = false;
		String migrationResult = "";
		try{
			migrationResult = migrateClickatellToSMSGateway();
			LOGGER.log(Level.INFO, "::::::::::  Clickatell Migration result  -> "+migrationResult);
			migratedToSMSGateway = true;
		}catch (Exception e) {
			LOGGER.log(Level.INFO, ":::::::::: ERROR - Exception while Clickatell Migration  -> "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		/* If only Clickatell migration is done,
		 * update the existing clickatell notification profiles to corresponding 
		 * clickatell SMS Gateway Profiles */
		if(migratedToSMSGateway && migrationResult != null && migrationResult.startsWith("Successfully")){
			try{
				LOGGER.log(Level.INFO, ":::::::::: Going to Migrate Clickatell Notification Profiles ::::::::::");
				// Profiles are moved from type 2 to type 5 whichever source type was migrated; the
				// "Not Configured" result never reaches here because it does not start with
				// Successfully.
				migrateSMSNotificationProfiles(2, 5 );
				LOGGER.log(Level.INFO, ":::::::::: Successfully Migrated Clickatell to SMS Gateway Notification Profiles ::::::::::");
			}
			catch (DataAccessException e) {
				LOGGER.log(Level.INFO, ":::::::::: ERROR - DataAccessException while Clickatell Notificaiton Profile Migration  -> "+e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of the four steps has its own try block, so a failure in one is logged and the later
	 * steps still run.
	 */
	@Override
	public void executeRevert(Hashtable hash)
	{
		try{
			LOGGER.log(Level.INFO, ":::::::::: Going to Revert Migrated Clickatell Notification Profiles ::::::::::");
			// Reverses the update's move from 2 to 5; every type 5 profile returns to 2, not only
			// those changed by executeUpdate.
			migrateSMSNotificationProfiles(5, 2 );
			LOGGER.log(Level.INFO, ":::::::::: Successfully Reverted SMS Gateway Notification Profiles to Clickatell ::::::::::");
		}
		catch (DataAccessException e) {
			LOGGER.log(Level.INFO, ":::::::::: "
					+ " ERROR - DataAccessException while Reverting Migrated Clickatell Notification Profiles -> "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		try{
			LOGGER.log(Level.INFO, ":::::::::: Going to Migrate SMPP profiles to either Clickatell (or) AppSMS Profiles ::::::::::");
			migrateSMPPProfilesToOthers();
			LOGGER.log(Level.INFO, ":::::::::: Successfully migrated SMPP profiles to either Clickatell (or) AppSMS Profiles ::::::::::");
		}
		catch (DataAccessException e) {
			LOGGER.log(Level.INFO, ":::::::::: "
					+ " ERROR - DataAccessException while migrating SMPP profiles to either Clickatell (or) AppSMS Profiles -> "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		try{
			LOGGER.log(Level.INFO, ":::::::::: Going to Revert / Delete GATEWAYSMSSETTINGS table Entries ::::::::::");
			// No criteria is attached to either delete query, so the whole table is targeted, not
			// just the rows added by executeUpdate.
			DataAccess.delete(new DeleteQueryImpl(GATEWAY_SMS_SETTINGS_TABLE));
			LOGGER.log(Level.INFO, ":::::::::: Successfully Reverted / Deleted GATEWAYSMSSETTINGS table Entries ::::::::::");
		}
		catch (DataAccessException e) {
			LOGGER.log(Level.INFO, ":::::::::: "
					+ " ERROR - DataAccessException while Deleting GATEWAYSMSSETTINGS table Entries -> "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		try{
			LOGGER.log(Level.INFO, ":::::::::: Going to Revert / Delete SMPPSettings table Entries ::::::::::");
			DataAccess.delete(new DeleteQueryImpl("SMPPSETTINGS"));
			LOGGER.log(Level.INFO, ":::::::::: Successfully Reverted / Deleted SMPPSettings table Entries ::::::::::");
		}
		catch (DataAccessException e) {
			LOGGER.log(Level.INFO, ":::::::::: "
					+ " ERROR - DataAccessException while Deleting SMPPSettings table Entries -> "+e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Helper method used to migrate the forward references of the notification profiles
	 * for the specified criteria.
	 */
	private void migrateSMSNotificationProfiles(int criteriaGateWayTypeId, int updatedGateWayTypeId ) throws DataAccessException
	{
		// Loads every ModemSMSProfile row whose GATEWAYTYPEID matches criteriaGateWayTypeId
		// (Criteria comparator 0) and writes them back with the new id. For example, (2, 5) turns
		// every type 2 profile into type 5, and (5, 2) undoes it.
		SelectQuery query = new SelectQueryImpl(new Table(MODEM_SMS_PROFILE));
		query.addSelectColumn(new Column(MODEM_SMS_PROFILE, "*"));
		Criteria criteria = new Criteria(new Column(MODEM_SMS_PROFILE, GATEWAYTYPEID), criteriaGateWayTypeId, 0);
		query.setCriteria(criteria);
		DataObject smsProfilesDO = DataAccess.get(query);
		
		if(!smsProfilesDO.isEmpty())
		{
			Iterator rows = smsProfilesDO.getRows(MODEM_SMS_PROFILE);
			while(rows.hasNext())
			{
				Row smsProfileRow = (Row)rows.next();
				smsProfileRow.set(GATEWAYTYPEID, updatedGateWayTypeId);
				// updateRow only records the change in the DataObject; nothing reaches the
				// database until the single DataAccess.update after the loop.
				smsProfilesDO.updateRow(smsProfileRow);
			}
			DataAccess.update(smsProfilesDO);
		}
		else
		{
			LOGGER.log(Level.INFO, ":::::::::: NO entries found in MODEMSMSPROFILE table. Nothing to migrate here ::::::::::");
		}
	}
	
	/**
	 * Helper method used to move the notification profile entries
	 * from SMPP (6) to another gateway type.
	 * 
	 * If a Clickatell configuration (4 or 2) exists, the entries are updated to 2,
	 * otherwise to 3.
	 **/
	private void migrateSMPPProfilesToOthers() throws DataAccessException{
		
		// The target defaults to 3 when no type 4 or type 2 details exist; if either one has rows
		// the target becomes 2, so with only type 2 rows the type 6 profiles move to 2.
		int otherGatewayId = 3;
		if(!getClickatellDO(4).isEmpty() || !getClickatellDO(2).isEmpty()){
			otherGatewayId = 2;
		}
		LOGGER.log(Level.INFO, ":::::::::: Migrate SMPP profiles to gatewayTypeId ["+otherGatewayId+"] ::::::::::");
		migrateSMSNotificationProfiles(6, otherGatewayId );
	}
	
	
	/**
	 * Type 4 takes priority: when it has rows, type 2 is never checked. The returned text depends
	 * only on which type has rows, not on whether a settings row was written.
	 */
	private String migrateClickatellToSMSGateway() throws Exception{
		
		// Result to define which type of Clickatell configuration is done, and to define whether migration is successfully done or not
		String result = "";
		
		DataObject clickatellPlatformDO = getClickatellDO(4);
		if(!clickatellPlatformDO.isEmpty()){
			// Override with Clickatell platform details
			migrateClickatellPlatformDetails(clickatellPlatformDO);
			result = "Successfully migrated Clickatell Platform SMS Settings to SMS Gateway Settings...";
			return result;
		}else{
			DataObject clickatelCommunicatorDO = getClickatellDO(2);
			if(!clickatelCommunicatorDO.isEmpty()){
				migrateClickatellCommunicatorDetails(clickatelCommunicatorDO);
				result = "Successfully migrated Clickatell Communicator SMS Settings to SMS Gateway Settings...";
				return result;
			}else{
				result = "Clickatell SMS Settings Not Configured..";
				return result;
			}
		}
	}

	/**
	 * Helper method used to migrate the Clickatell SMS Platform Details
	 * by parsing the first row of the Data Object returned by getClickatellDO()
	 * @throws DataAccessException 
	 * 
	 */
	private void migrateClickatellPlatformDetails(DataObject clickatellPlatformDO) throws DataAccessException {
		
		// Only the first row returned is inspected; if it is not the API_ID parameter or its value
		// is empty, no settings row is added.
		Iterator communicator = clickatellPlatformDO.getRows(SMS_GATEWAY_DETAILS);
		if(communicator.hasNext()){
			Row row = (Row)communicator.next();
			String paramName = (String)row.get("PARAMNAME");
			String paramValue = (String)row.get("PARAMVALUE");
			// API Key
			if("API_ID".equals(paramName)){
				if(paramValue != null && !paramValue.isEmpty()){
					// Builds one GATEWAYSMSSETTINGS row for a JSON POST; $recipient and $message
					// stay as literal placeholders in the body template, and the stored API value
					// becomes the Authorization header.
					DataObject gatewaySMSSettingsDO = DataAccess.constructDataObject();
					Row gatewaySMSSettingsRow = new Row(GATEWAY_SMS_SETTINGS_TABLE);
					gatewaySMSSettingsRow.set("PROTOCOL", "https");
					gatewaySMSSettingsRow.set("URL", "https://platform.clickatell.com/messages");
					gatewaySMSSettingsRow.set("METHOD", "POST");
					// A response containing "accepted":true counts as success, while FAILURETEXT
					// is left empty.
					gatewaySMSSettingsRow.set("SUCCESSTEXT", "\"accepted\":true");
					gatewaySMSSettingsRow.set("FAILURETEXT", "");
					gatewaySMSSettingsRow.set("UNICODE", false);
					String platformHttpParams = "{\"to\":[\"$recipient\"],\"content\":\"$message\"}";
					gatewaySMSSettingsRow.set("REQUEST_PARAMETERS", platformHttpParams);
					// Headers are stored one per line as Name:Value, separated by \n.
					String platformHeaders = "Content-Type:application/json\nAccept:application/json\nAuthorization:"+paramValue;
					gatewaySMSSettingsRow.set("REQUEST_HEADERS", platformHeaders);
					gatewaySMSSettingsDO.addRow(gatewaySMSSettingsRow);
					DataAccess.add(gatewaySMSSettingsDO);
				}
			}
		}
		
	}

	/**
	 * Helper method used to migrate the Clickatell SMS Communicator Details
	 * by parsing the Data Object returned by getClickatellDO()
	 * 
	 * */
	
	private void migrateClickatellCommunicatorDetails(DataObject clickatelCommunicatorDO) throws Exception{

		// All rows are scanned. A later non-empty value for the same PARAMNAME overwrites an
		// earlier one, and null or empty values are ignored.
		Iterator communicator = clickatelCommunicatorDO.getRows(SMS_GATEWAY_DETAILS);
		String apiID = null;
		String userName = null;
		String password = null;
		while(communicator.hasNext()){
			Row row = (Row)communicator.next();
			String paramName = (String)row.get("PARAMNAME");
			String paramValue = (String)row.get("PARAMVALUE");
			// API Id 
			if("API_ID".equals(paramName)){
				if(paramValue != null && !paramValue.isEmpty()){
					apiID = paramValue;
				}
			}else if("Username".equals(paramName)){
				if(paramValue != null && !paramValue.isEmpty()){
					userName = paramValue;
				}
			}else if("Password".equals(paramName)){
				if(paramValue != null && !paramValue.isEmpty()){
					password = paramValue;
				}
			}
		}
		
		// All three parameters are required; if any is missing, no settings row is written and the
		// method returns without error.
		if(apiID != null && userName != null && password != null){
			DataObject gatewaySMSSettingsDO = DataAccess.constructDataObject();
			Row gatewaySMSSettingsRow = new Row(GATEWAY_SMS_SETTINGS_TABLE);
			gatewaySMSSettingsRow.set("PROTOCOL", "https");
			gatewaySMSSettingsRow.set("URL", "https://api.clickatell.com/http/sendmsg");
			gatewaySMSSettingsRow.set("METHOD", "POST");
			gatewaySMSSettingsRow.set("SUCCESSTEXT", "");
			gatewaySMSSettingsRow.set("FAILURETEXT", "");
			gatewaySMSSettingsRow.set("UNICODE", false);
			// Each value is URL-encoded as UTF-8 so it can sit in the form body, e.g. a user name
			// "a b" becomes "a+b". The password is first passed through Coding.convertFromBase.
			// The $recipient and $message placeholders are appended unencoded.
			String communicatorParams = "api_id="+URLEncoder.encode(apiID, "UTF-8")+"&user="+URLEncoder.encode(userName, "UTF-8")+"&password="+URLEncoder.encode(Coding.convertFromBase(password), "UTF-8")+"&to=$recipient&text=$message";
			gatewaySMSSettingsRow.set("REQUEST_PARAMETERS", communicatorParams);
			// The request body is form-encoded, while a JSON response is asked for.
			String communicatorHeaders = "Content-Type:application/x-www-form-urlencoded\nAccept:application/json";
			gatewaySMSSettingsRow.set("REQUEST_HEADERS", communicatorHeaders);
			gatewaySMSSettingsDO.addRow(gatewaySMSSettingsRow);
			DataAccess.add(gatewaySMSSettingsDO);
		}
	
	}
	
	
	/**
	 * Helper method used to find the Clickatell details based on the parameter
	 * 
	 * */
	
	private DataObject getClickatellDO(int gateWayTypeId) throws DataAccessException{
		
		// Returns every SMSGATEWAYDETAILS row with the given type id (Criteria comparator 0);
		// callers test isEmpty or iterate the rows by PARAMNAME.
		SelectQueryImpl sqi = new SelectQueryImpl(new Table(SMS_GATEWAY_DETAILS));
		sqi.addSelectColumn(new Column(SMS_GATEWAY_DETAILS, "*"));
		Criteria crit = new Criteria(new Column(SMS_GATEWAY_DETAILS, GATEWAYTYPEID), gateWayTypeId, 0);
		sqi.setCriteria(crit);
		return DataAccess.get(sqi);
	}
}
