/*
 * Moves interface-template threshold rows between two sets of tables and seeds template data from
 * an XML file. executeUpdate reads the IntfUtil/IntfError/IntfDiscThreshold rows that join to
 * templates matched by the 1/232 TYPEID criteria, copies them into the matching IntfTemp* tables,
 * and deletes the originals. It then calls parsexml, which loads template, default-value, poll,
 * mapper and monitor rows plus IntfTemp* thresholds from FileConstants.INTF_TEMPLATE.
 * executeRevert deletes the template rows matched by the 233/296 criteria and copies the IntfTemp*
 * thresholds back into the original tables. In each method, any exception ends that method's
 * remaining steps and is printed, not rethrown, so callers never see a failure.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements DBMigrationIfc; the Hashtable passed to both entry points is never read, so all
 * inputs come from the database and the XML file.
 */
public class IntfTempDBMigration implements DBMigrationIfc {

	/**
	 * Forward migration. New IntfTemp* rows are added before the old rows are deleted, so an
	 * exception while copying or adding jumps to the catch with the old tables still intact.
	 */
	@Override
	public void executeUpdate(final Hashtable hash) {
		try {
			// Collects the copied rows of all three IntfTemp* tables so they are inserted by a
			// single DataAccess.add call.
			final DataObject writeDataObj = new WritableDataObject();

			// Interface templates joined with their old threshold tables
			SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
			// Selecting every column of all four tables makes the fetched DataObject hold rows for
			// each joined table, so getRows can return them per table and deleteRows can remove
			// them.
			selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
			selQuery.addSelectColumn(new Column("IntfUtilThreshold", "*"));
			selQuery.addSelectColumn(new Column("IntfErrorThreshold", "*"));
			selQuery.addSelectColumn(new Column("IntfDiscThreshold", "*"));

			// Each threshold table joins on its ID column equal to the template's TYPEID, so a
			// threshold row's ID is the template type it belongs to.
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfErrorThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfUtilThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfDiscThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));

			// Only templates whose TYPEID satisfies this criteria over 1 and 232 are fetched; the
			// same criteria is used again in executeRevert to read the copied rows back.
			selQuery.setCriteria(new Criteria( new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[] {1L,232L} , 14));

			// One fetch serves both the copy loops and the later deletion, so the rows deleted are
			// the same rows that were copied.
			DataObject dataObj = DataAccess.get(selQuery);

			//Util Data migration
			Iterator utilItr = dataObj.getRows("IntfUtilThreshold");

			// Copies each utilization threshold field unchanged; the casts throw
			// ClassCastException if a stored value has another type, which aborts the whole
			// migration before anything is written.
			while(utilItr.hasNext()) {
				Row utilRow = (Row)utilItr.next ();
				Row rowToAdd = new Row ("IntfTempUtilThreshold");
				// ID is kept as is, so the new row still points at the same template TYPEID as the
				// old one.
				rowToAdd.set("ID", (Long)utilRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)utilRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)utilRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)utilRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)utilRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			//error Data migration
			Iterator errorItr = dataObj.getRows("IntfErrorThreshold");

			while(errorItr.hasNext()) {
				Row errorRow = (Row)errorItr.next ();
				Row rowToAdd = new Row ("IntfTempErrorThreshold");
				rowToAdd.set("ID", (Long)errorRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)errorRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)errorRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)errorRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)errorRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			//disc Data migration
			Iterator discItr = dataObj.getRows("IntfDiscThreshold");

			while(discItr.hasNext()) {
				Row discRow = (Row)discItr.next ();
				Row rowToAdd = new Row ("IntfTempDiscThreshold");
				rowToAdd.set("ID", (Long)discRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)discRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)discRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)discRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)discRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			// Skips the database call when no matched template has any threshold rows.
			if (!writeDataObj.isEmpty()) {
				DataAccess.add(writeDataObj);
			}

			//Deleting the Threshold Values in Old Tables.
			if(dataObj.getRows("IntfUtilThreshold") != null) {
				// Passing a null Row removes every IntfUtilThreshold row held in this DataObject;
				// the change reaches the database only with the DataAccess.update call below.
				dataObj.deleteRows("IntfUtilThreshold", (Row) null);
			}

			if(dataObj.getRows("IntfErrorThreshold") != null) {
				dataObj.deleteRows("IntfErrorThreshold", (Row) null);
			}

			if(dataObj.getRows("IntfDiscThreshold") != null) {
				dataObj.deleteRows("IntfDiscThreshold", (Row) null);
			}

			// Persists all three deletions in one update call after the copies have been added.
			DataAccess.update(dataObj);

			// Runs only if the copy and delete steps completed without an exception.
			parsexml();

		} catch (Exception ex) {
			// Failures are only printed, so a partly applied migration is not reported to the
			// caller.
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the template file and inserts its rows. Does nothing when the file does not exist.
	 */
	private void parsexml() {
		String fileLoc = FileConstants.INTF_TEMPLATE;

		try {
			File file = new File(fileLoc);
			DataObject writeDataObject = new WritableDataObject();

			// A missing file is not treated as an error; no rows are written in that case.
			if(file.exists()){
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities from the template file
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setXIncludeAware(false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document document = docBuilder.parse (file);

				Element docEle = document.getDocumentElement();

				//Interface Type Template
				NodeList intfTemplateList = docEle.getElementsByTagName("InterfaceDefinitionTemplate");
				// getElementsByTagName searches every descendant of the root in document order, so
				// a matching element at any depth becomes a row.
				for(int i = 0;i<intfTemplateList.getLength ();i++) {
					Node node = intfTemplateList.item (i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						Element element = (Element)node;
						Row rowToAdd = new Row("InterfaceDefinitionTemplate");
						// Long.parseLong throws NumberFormatException for a missing or non-numeric
						// attribute; that aborts this method, and none of the five tables below
						// get rows because they are added together only after all loops finish.
						rowToAdd.set("TYPEID", Long.parseLong(element.getAttribute("typeid")));
						rowToAdd.set("NAME", element.getAttribute("name"));
						rowToAdd.set("DESCRIPTION", element.getAttribute("description"));
						rowToAdd.set("IMAGEPATH", element.getAttribute("imagepath"));
						writeDataObject.addRow(rowToAdd);
					}
				}

				//Default Template Values
				NodeList defaultTemplateList = docEle.getElementsByTagName("DefaultTemplateValues");
				for(int i = 0;i<defaultTemplateList.getLength ();i++) {
					Node node = defaultTemplateList.item (i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						Element element = (Element)node;
						Row rowToAdd = new Row("DefaultTemplateValues");
						// POLLINTERVAL and FAILURETHRESHOLD are stored as Long, for example
						// pollinterval="300" becomes 300L.
						rowToAdd.set("TYPEID", Long.parseLong(element.getAttribute("typeid")));
						rowToAdd.set("POLLINTERVAL", Long.parseLong(element.getAttribute("pollinterval")));
						rowToAdd.set("FAILURETHRESHOLD",Long.parseLong(element.getAttribute("failurethreshold")));
						writeDataObject.addRow(rowToAdd);
					}
				}

				//IntfStatusPollEntry Table Templates
				NodeList statusPollList = docEle.getElementsByTagName("IntfStatusPollEntry");
				for(int i = 0;i<statusPollList.getLength ();i++) {
					Node node = statusPollList.item (i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						Element element = (Element)node;
						Row rowToAdd = new Row("IntfStatusPollEntry");
						rowToAdd.set("ID", Long.parseLong(element.getAttribute("id")));
						writeDataObject.addRow(rowToAdd);
					}
				}

				//Interface ID Mapper Template
				NodeList idMapperList = docEle.getElementsByTagName("InterfaceIDMapper");
				for(int i = 0;i<idMapperList.getLength ();i++) {
					Node node = idMapperList.item (i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						Element element = (Element)node;
						Row rowToAdd = new Row("InterfaceIDMapper");
						rowToAdd.set("ID", Long.parseLong(element.getAttribute("id")));
						rowToAdd.set("TYPEID",Long.parseLong(element.getAttribute("typeid")));
						writeDataObject.addRow(rowToAdd);
					}
				}

				//Interface Monitor Values
				NodeList intfMonitorList = docEle.getElementsByTagName("IntfMonitorValues");
				for(int i = 0;i<intfMonitorList.getLength ();i++) {
					Node node = intfMonitorList.item (i);
					if (node.getNodeType()==Node.ELEMENT_NODE) {
						Element element = (Element)node;
						Row rowToAdd = new Row("IntfMonitorValues");
						rowToAdd.set("ID", Long.parseLong(element.getAttribute("id")));
						rowToAdd.set("POLLINTERVAL", Long.parseLong(element.getAttribute("pollinterval")));
						rowToAdd.set("FAILURETHRESHOLD",Long.parseLong(element.getAttribute("failurethreshold")));
						writeDataObject.addRow(rowToAdd);
					}
				}

				// All rows from the five tables above go in one add call; the threshold tables are
				// written afterwards through separate calls.
				if (!writeDataObject.isEmpty()) {
					DataAccess.add(writeDataObject);
				}

				//Interface Threshold Templates
				writeDataObject(docEle.getElementsByTagName("IntfTempUtilThreshold"),"IntfTempUtilThreshold");
				// Each threshold table is handled by its own call with its own try/catch, so bad
				// data in one table does not stop the other two.
				writeDataObject(docEle.getElementsByTagName("IntfTempErrorThreshold"),"IntfTempErrorThreshold");
				writeDataObject(docEle.getElementsByTagName("IntfTempDiscThreshold"),"IntfTempDiscThreshold");

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns every element in thresholdList into a row of tableName with ID, THRESHOLDVALUE,
	 * REARMVALUE, THRESHOLDTYPE and SEVERITY, then inserts them in one call.
	 */
	private void writeDataObject(NodeList thresholdList,String tableName) {
		try {
			DataObject writeDataObject = new WritableDataObject();
			// An empty NodeList leaves the DataObject empty, and the isEmpty check below then
			// skips the database call.
			for(int i = 0;i<thresholdList.getLength ();i++) {
				Node node = thresholdList.item (i);
				if (node.getNodeType()==Node.ELEMENT_NODE) {
					Element element = (Element)node;
					Row rowToAdd = new Row(tableName);
					rowToAdd.set("ID", Long.parseLong(element.getAttribute("id")));
					// Example: id="5" thresholdvalue="80.5" rearmvalue="70" severity="2" gives ID
					// 5L, THRESHOLDVALUE 80.5f, REARMVALUE 70.0f, SEVERITY 2, with thresholdtype
					// copied as the raw string.
					rowToAdd.set("THRESHOLDVALUE", Float.parseFloat(element.getAttribute("thresholdvalue")));
					rowToAdd.set("REARMVALUE", Float.parseFloat(element.getAttribute("rearmvalue")));
					rowToAdd.set("THRESHOLDTYPE", element.getAttribute("thresholdtype"));
					rowToAdd.set("SEVERITY", Integer.parseInt(element.getAttribute("severity")));
					writeDataObject.addRow(rowToAdd);
				}
			}
			// Rows are only added after the whole list parses; a NumberFormatException on any
			// element means none of this table's rows are written.
			if (!writeDataObject.isEmpty()) {
				DataAccess.add(writeDataObject);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reverse migration. First deletes the templates and their related rows matched by the 233/296
	 * criteria, then copies the IntfTemp* thresholds of the 1/232 templates back into the original
	 * tables. The IntfTemp* rows stay in place.
	 */
	@Override
	public void executeRevert(Hashtable hash) {
		try {
			final DataObject writeDataObj = new WritableDataObject();

			SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
			selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
			selQuery.addSelectColumn(new Column("DefaultTemplateValues", "*"));
			selQuery.addSelectColumn(new Column("IntfStatusPollEntry", "*"));
			selQuery.addSelectColumn(new Column("InterfaceIDMapper", "*"));
			selQuery.addSelectColumn(new Column("IntfMonitorValues", "*"));

			// DefaultTemplateValues joins on its own TYPEID column; the other three tables join on
			// ID equal to the template TYPEID.
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "DefaultTemplateValues", new String[] { "TYPEID" }, new String[] { "TYPEID" }, 1));
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfStatusPollEntry", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "InterfaceIDMapper", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfMonitorValues", new String[] { "TYPEID" }, new String[] { "ID" }, 1));

			// Selects the templates that parsexml inserts in this TYPEID band, so their related
			// rows are fetched with them for deletion.
			selQuery.setCriteria(new Criteria( new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[] {233L,296L} , 14));

			DataObject dataObj = DataAccess.get(selQuery);

			// Each null check keeps deleteRows from running on a table that returned no rows; all
			// deletions reach the database together in the update below.
			if (dataObj.getRows("InterfaceDefinitionTemplate") != null) {
				dataObj.deleteRows("InterfaceDefinitionTemplate", (Row) null);
			}

			if (dataObj.getRows("DefaultTemplateValues") != null) {
				dataObj.deleteRows("DefaultTemplateValues", (Row) null);
			}

			if (dataObj.getRows("IntfStatusPollEntry") != null) {
				dataObj.deleteRows("IntfStatusPollEntry", (Row) null);
			}

			if (dataObj.getRows("InterfaceIDMapper") != null) {
				dataObj.deleteRows("InterfaceIDMapper", (Row) null);
			}

			if (dataObj.getRows("IntfMonitorValues") != null) {
				dataObj.deleteRows("IntfMonitorValues", (Row) null);
			}

			// The deletions are committed before the second query runs; if the copy-back then
			// fails, they stay deleted.
			DataAccess.update(dataObj);

			// Mirrors the forward query but joins the IntfTemp* tables, so each copied threshold
			// is found through the template TYPEID stored in its ID.
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
			selectQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
			selectQuery.addSelectColumn(new Column("IntfTempUtilThreshold", "*"));
			selectQuery.addSelectColumn(new Column("IntfTempErrorThreshold", "*"));
			selectQuery.addSelectColumn(new Column("IntfTempDiscThreshold", "*"));

			selectQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfTempUtilThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selectQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfTempErrorThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			selectQuery.addJoin(new Join("InterfaceDefinitionTemplate", "IntfTempDiscThreshold", new String[] { "TYPEID" }, new String[] { "ID" }, 1));

			// Same criteria as the forward migration, so exactly the templates whose thresholds
			// were moved are read back.
			selectQuery.setCriteria(new Criteria( new Column("InterfaceDefinitionTemplate", "TYPEID"), new Long[] {1L,232L} , 14));

			DataObject dataObj1 = DataAccess.get(selectQuery);

			//Util Data migration
			Iterator utilItr = dataObj1.getRows("IntfTempUtilThreshold");

			// Writes each IntfTempUtilThreshold row back to IntfUtilThreshold with the same ID and
			// values, the reverse of the forward copy loop.
			while(utilItr.hasNext()) {
				Row utilRow = (Row)utilItr.next ();
				Row rowToAdd = new Row ("IntfUtilThreshold");
				rowToAdd.set("ID", (Long)utilRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)utilRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)utilRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)utilRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)utilRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			//error Data migration
			Iterator errorItr = dataObj1.getRows("IntfTempErrorThreshold");

			while(errorItr.hasNext()) {
				Row errorRow = (Row)errorItr.next ();
				Row rowToAdd = new Row ("IntfErrorThreshold");
				rowToAdd.set("ID", (Long)errorRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)errorRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)errorRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)errorRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)errorRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			//disc Data migration
			Iterator discItr = dataObj1.getRows("IntfTempDiscThreshold");

			while(discItr.hasNext()) {
				Row discRow = (Row)discItr.next ();
				Row rowToAdd = new Row ("IntfDiscThreshold");
				rowToAdd.set("ID", (Long)discRow.get("ID"));
				rowToAdd.set("THRESHOLDVALUE",(Float)discRow.get("THRESHOLDVALUE"));
				rowToAdd.set("REARMVALUE", (Float)discRow.get("REARMVALUE"));
				rowToAdd.set("THRESHOLDTYPE", (String)discRow.get("THRESHOLDTYPE"));
				rowToAdd.set("SEVERITY", (Integer)discRow.get("SEVERITY"));
				writeDataObj.addRow(rowToAdd);
			}

			// An empty result means no thresholds to restore, so no add is issued.
			if (!writeDataObj.isEmpty()) {
				DataAccess.add(writeDataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
