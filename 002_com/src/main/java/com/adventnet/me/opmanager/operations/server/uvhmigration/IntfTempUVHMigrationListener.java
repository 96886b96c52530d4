/*
 * Once a UVH migration of the interface template definition file finishes, this stores UVHValues
 * rows that map each pattern "MANAGEDOBJECTID:MOID:n" to the n-th lowest MOID, for n from 1 to
 * 232. Patterns already stored for the file id are skipped. doPostUVHMigrationProcess picks out
 * that file, resolves its id and, when DB changes are allowed, calls updateUVHValues. That method
 * combines the ordinal-to-MOID map from getManagedObjectIDs with the pattern set from
 * getExistingUVHPatterns, then adds the new rows in one DataAccess.add. Every other file goes
 * straight to the superclass step.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.me.opmanager.operations.server.UVHPatternHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntfTempUVHMigrationListener extends DefaultUVHMigrationListener {

	private static final Logger LOGGER = Logger.getLogger(IntfTempUVHMigrationListener.class.getName());
	
	@Override
	public boolean doPostUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
		LOGGER.log(Level.INFO, "Entering :: IntfTempUVHMigrationListener.doPostUVHMigrationProcess :: uvhMigrationDetails :: "+uvhMigrationDetails);
		
		String fileName = uvhMigrationDetails.getBaseFileName();
		if(!"IntfTemplateDefinition.xml".equals(fileName)) {
			return super.doPostUVHMigrationProcess(uvhMigrationDetails);
		}
		String fileId = UVHPatternHandler.getInstance().getFileId(uvhMigrationDetails.getBaseFileUrl());
		// isPopulated starts true, so a null file id or disallowed DB changes still fall through
		// to the superclass step.
		boolean isPopulated = true;
		if (fileId == null) {
			LOGGER.log(Level.INFO, "File id in IntfTemplateDefinition.xml is null");
		} else if(uvhMigrationDetails.isAllowDBChanges()) {
			// updateUVHValues either returns true or throws, so an exception here skips the
			// superclass step.
			isPopulated = updateUVHValues(fileId);
		}
		if(isPopulated) {
			return super.doPostUVHMigrationProcess(uvhMigrationDetails);
		} else {
			return isPopulated;
		}
		
	}
	
	private boolean updateUVHValues(String fileId) throws Exception {
		DataObject dObj = new WritableDataObject();
		Map<Integer,Long> moMap = getManagedObjectIDs();
		
		Set<String> existingPatterns = getExistingUVHPatterns(fileId);
		// The bound 232 matches the Range in getManagedObjectIDs, so pattern i pairs with map key
		// i.
		for(int i =1;i<=232;i++) {
			String pattern = "MANAGEDOBJECTID:MOID:" + i;
			if(existingPatterns.contains(pattern)) {
				LOGGER.log(Level.INFO, "IntfTempUVHMigrationListener IntfTemplateDefinition pattern already exists :::: " + pattern);
				continue;
			}
			// With only 200 MOID rows, for example, patterns 201 to 232 are logged and skipped.
			if(moMap.get(i) == null) {
				LOGGER.log(Level.INFO, "IntfTempUVHMigrationListener IntfTemplateDefinition  genvalue not exists for pattern :::: " + pattern);
				continue;
			}
			Row uvhRow = new Row("UVHValues");
			// Long.valueOf throws NumberFormatException if the file id is not numeric.
			uvhRow.set("FILEID", Long.valueOf(fileId));
			uvhRow.set("PATTERN", pattern);
			uvhRow.set("GENVALUES", moMap.get(i));
			uvhRow.set("TABLE_NAME", "MANAGEDOBJECTID");
			uvhRow.set("COLUMN_NAME", "MOID");
			dObj.addRow(uvhRow);
		}
		LOGGER.log(Level.INFO, "IntfTempUVHMigrationListener IntfTemplateDefinition DatObject to update  :::: " + dObj);
		// If every pattern already exists or has no MOID, dObj holds no rows when it is added.
		DataAccess.add(dObj);
		return true;
	}
	
	private Map<Integer,Long> getManagedObjectIDs() throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("MANAGEDOBJECTID"));
		sq.addSelectColumn(new Column("MANAGEDOBJECTID", "*"));
		// Sorting by MOID ascending and then taking rows 1 to 232 makes key i the i-th lowest
		// MOID; MOIDs 5, 9 and 12 become 1→5, 2→9 and 3→12.
		sq.addSortColumn(new SortColumn("MANAGEDOBJECTID", "MOID", true));
		Range range = new Range(1, 232);
		sq.setRange(range);
		DataObject dObj = DataAccess.get(sq);
		LOGGER.log(Level.INFO, "IntfTempUVHMigrationListener IntfTemplateDefinition MOID tableDO :::: " + dObj);
		Iterator<Row> itr = dObj.getRows("MANAGEDOBJECTID");
		int i = 1;
		Map<Integer,Long> moMap = new HashMap<Integer,Long>();
		while(itr.hasNext()) {
			Row moRow = itr.next();
			Long moId = (Long) moRow.get("MOID");
			moMap.put(i, moId);
			i++;
		}
		return moMap;
	}
	
	private Set<String> getExistingUVHPatterns(String fileId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("UVHValues"));
		sq.addSelectColumn(new Column("UVHValues", "*"));
		// Both conditions are ANDed, so only rows recorded for MANAGEDOBJECTID under this file id
		// count as existing.
		Criteria crit = new Criteria(new Column("UVHValues", "TABLE_NAME"), "MANAGEDOBJECTID", 0)
									.and(new Criteria(new Column("UVHValues", "FILEID"), Long.valueOf(fileId), 0));
		sq.setCriteria(crit);
		DataObject dObj = DataAccess.get(sq);
		LOGGER.log(Level.INFO, "IntfTempUVHMigrationListener IntfTemplateDefinition UVHVALUES tableDO :::: " + dObj);
		Iterator<Row> itr = dObj.getRows("UVHValues");
		// A set collapses duplicate patterns and serves the contains checks in updateUVHValues.
		Set<String> patternList = new HashSet<String>();
		while(itr.hasNext()) {
			Row moRow = itr.next();
			String pattern = (String) moRow.get("PATTERN");
			patternList.add(pattern);
		}
		return patternList;
	}
}
