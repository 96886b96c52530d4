/*
 * Copies interface threshold settings out of the DefaultTemplateValues_old table and back again.
 * executeUpdate reads every row of that table over a raw JDBC connection. It splits each row's
 * utilization, error and discard columns into three new rows keyed by TYPEID, and saves them all
 * in one DataAccess.add call. executeRevert reads the same old table and writes those columns back
 * onto the matching DefaultTemplateValues rows. Both methods ignore the Hashtable argument and
 * close the result set, statement and connection in finally.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class IntfTemplateMigration implements DBMigrationIfc {

	@Override
	public  void executeUpdate(Hashtable hash) {

		Statement stmt = null;
		Connection connection = null;
		ResultSet rs = null;

		try {
			DataObject dataObj = new WritableDataObject();
			String query = "SELECT * FROM DefaultTemplateValues_old";

			connection = RelationalAPI.getInstance().getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);

			// Each old row becomes three rows, one each in IntfUtilThreshold, IntfErrorThreshold
			// and IntfDiscThreshold, all using the old TYPEID as ID; for example, two old rows
			// give six new rows.
			while (rs.next()) {
				Row utilRow = new Row("IntfUtilThreshold");
				utilRow.set("ID", rs.getLong("TYPEID"));
				utilRow.set("THRESHOLDVALUE", rs.getFloat("UTILIZATIONTHRESHOLD"));
				utilRow.set("REARMVALUE", rs.getFloat("UTILIZATIONREARM"));
				utilRow.set("THRESHOLDTYPE", rs.getString("UTILTHTYPE"));
				dataObj.addRow(utilRow);

				Row errRow = new Row("IntfErrorThreshold");
				errRow.set("ID", rs.getLong("TYPEID"));
				errRow.set("THRESHOLDVALUE", rs.getFloat("ERRORTHRESHOLD"));
				errRow.set("REARMVALUE", rs.getFloat("ERRORREARM"));
				errRow.set("THRESHOLDTYPE", rs.getString("ERRORTHTYPE"));
				dataObj.addRow(errRow);

				Row discRow = new Row("IntfDiscThreshold");
				discRow.set("ID", rs.getLong("TYPEID"));
				discRow.set("THRESHOLDVALUE", rs.getFloat("DISCARDTHRESHOLD"));
				discRow.set("REARMVALUE", rs.getFloat("DISCARDREARM"));
				discRow.set("THRESHOLDTYPE", rs.getString("DISCTHTYPE"));
				dataObj.addRow(discRow);
			}
			if (dataObj != null) {
				DataAccess.add(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closes in reverse order of opening: result set, statement, then connection.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception exe) {
				exe.printStackTrace();
			}
		}
	}

	@Override
	public void executeRevert(Hashtable hash) {
		Statement stmt = null;
		Connection connection = null;
		ResultSet rs = null;
		try {
			// Loads every DefaultTemplateValues row up front with a null criteria, so each old row
			// can be matched in memory.
			DataObject templateObj = DataAccess.get("DefaultTemplateValues", (Criteria) null);
			String query = "SELECT * FROM DefaultTemplateValues_old";

			connection = RelationalAPI.getInstance().getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);

			while (rs.next()) {
				Long typeId = rs.getLong("TYPEID");
				// Matches the current template row by TYPEID; an old row with no current template
				// row is skipped by the null check below.
				Criteria crit = new Criteria(new Column("DefaultTemplateValues", "TYPEID"), typeId, 0);
				Row templateRow = templateObj.getRow("DefaultTemplateValues", crit);
				if (templateRow != null) {
					templateRow.set("UTILIZATIONTHRESHOLD", rs.getFloat("UTILIZATIONTHRESHOLD"));
					templateRow.set("UTILIZATIONREARM", rs.getFloat("UTILIZATIONREARM"));
					templateRow.set("ERRORTHRESHOLD", rs.getFloat("ERRORTHRESHOLD"));
					templateRow.set("ERRORREARM", rs.getFloat("ERRORREARM"));
					templateRow.set("DISCARDTHRESHOLD", rs.getFloat("DISCARDTHRESHOLD"));
					templateRow.set("DISCARDREARM", rs.getFloat("DISCARDREARM"));
					templateRow.set("UTILTHTYPE", rs.getString("UTILTHTYPE"));
					templateRow.set("ERRORTHTYPE", rs.getString("ERRORTHTYPE"));
					templateRow.set("DISCTHTYPE", rs.getString("DISCTHTYPE"));
					templateObj.updateRow(templateRow);
				}
			}
			// All changed rows are written in one update after the loop, so nothing is saved if
			// reading any old row throws first.
			DataAccess.update(templateObj);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception exe) {
				exe.printStackTrace();
			}
		}
	}
}
