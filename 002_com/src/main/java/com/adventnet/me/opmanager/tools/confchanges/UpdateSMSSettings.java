/*
 * On update, reads serial.port from the SMS server configuration file. If the value is present and
 * non-empty, it adds one SMSSettings row holding that port with no mobile number; revert does
 * nothing. Read and insert failures are printed and swallowed, so the caller never sees an
 * exception.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

public class UpdateSMSSettings implements DBMigrationIfc{

	@Override
	public void executeUpdate(Hashtable hash) {
		try{
			 String CONFIG_FILE = FileConstants.SMSSERVER_CONF;
			 String port = getSMSPort(CONFIG_FILE);
			 if(port != null && !port.equals("")){
				 	insertSMSSettingsPortNo(port);
			 }
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}


	private String getSMSPort(String CONFIG_FILE) throws Exception
	{
		try{
			Properties prp = new Properties();
			prp.load(new FileInputStream(CONFIG_FILE));
			// A missing key yields null, which executeUpdate treats like an empty value and skips
			// the insert.
			String port = prp.getProperty("serial.port");
			return port;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached only after a failed load; the null return makes executeUpdate skip the insert.
		return null;
	}

	private void insertSMSSettingsPortNo(String port) throws Exception
	{
		try
		{
			DataObject smsDO = DataAccess.constructDataObject();
			Row smsRow = new Row("SMSSettings");
			smsRow.set("SERIALPORT",port);
			// MOBILENO is set explicitly to null, so the new row carries only the port.
			smsRow.set("MOBILENO",null);
			smsDO.addRow(smsRow);
			DataAccess.add(smsDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void executeRevert(Hashtable hash) {
	}
}
