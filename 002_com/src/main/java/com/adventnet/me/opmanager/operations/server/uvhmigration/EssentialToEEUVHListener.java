/*
 * Before running the default pre-migration step, deletes the UVHValues rows for the file id when
 * DB changes are allowed, the details are flagged as an Essential-to-EE migrated central, and the
 * base file name is one of four fixed XML names. Always returns true, whatever the flush or the
 * parent step report.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EssentialToEEUVHListener extends DefaultUVHMigrationListener {

	private static final Logger LOGGER = Logger.getLogger(EssentialToEEUVHListener.class.getName());
	
	@Override
	public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
		LOGGER.log(Level.INFO, "Entering into : EssentialToEEUVHListener.java.doPreUVHMigrationProcess() ");
		
		// All three conditions must hold; the name check is exact and case-sensitive against
		// getXmlNames.
		if (uvhMigrationDetails.isAllowDBChanges() && uvhMigrationDetails.isEssentialToEEMigratedCentral() && getXmlNames().contains(uvhMigrationDetails.getBaseFileName())) {
			LOGGER.log(Level.INFO, "EssentialToEEUVHListener.java.doPreUVHMigrationProcess() : Essential to EE Migrated Central. Gonna flush UVHValues ");
			flushUVHValues(uvhMigrationDetails);
	    }
		
	    // The parent step runs after the flush, so a file id assigned there is not yet available
	    // to the flush; its return value is ignored.
	    super.doPreUVHMigrationProcess(uvhMigrationDetails);
		return true;
	}
	
	/**
	 * A new list is built on each call, so callers cannot change the set of names.
	 */
	private List<String> getXmlNames() {
		List<String> xmlList = new ArrayList<String>();
		xmlList.add("profile.xml");
		xmlList.add("profileList.xml");
		xmlList.add("LogType.xml");
		xmlList.add("ReportDetails_Distribution.xml");
		return xmlList;
	}
	
	/**
	 * Returns false without touching the database when the file id is -1, and also when the delete
	 * throws; the caller ignores this result.
	 */
	private boolean flushUVHValues(UVHMigrationDetails uvhMigrationDetails) {
		if (uvhMigrationDetails.getFileId() == -1 ) {
			return false;
		}
		
		try {
			DeleteQuery deleteUVHValues = new DeleteQueryImpl("UVHValues");
			
			Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"),uvhMigrationDetails.getFileId(),0);
			deleteUVHValues.setCriteria(criteria);
			LOGGER.log(Level.INFO,"EssentialToEEUVHListener.java.flushUVHValues() :: Delete UVHVALUES DO ::" + deleteUVHValues);
			DataAccess.delete(deleteUVHValues);
			LOGGER.log(Level.INFO,"EssentialToEEUVHListener.java.flushUVHValues() :: Deleted UVHVALUES entries with fileId ::" + uvhMigrationDetails.getFileId());
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO,"EssentialToEEUVHListener.java.flushUVHValues() :: Error while deleting UVHValues  with fileId :: " + uvhMigrationDetails.getFileId() + " \n "+e.getMessage());
		}
		return false;
	}
}
