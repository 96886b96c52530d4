// Replacement for NetFlow Analyzer's flow helper: the SSID ids (table NetFlow_SSID, ids from IDGen) and the database type (1 = MSSQL) of conf/database_params.conf.
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class NetFlowUtil {

	public static HashMap ssidHash = new HashMap();
	public static int dbType = getDBType();

	private static int getDBType() {
		try {
			return "mssql".equalsIgnoreCase(DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDatabaseName()) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public static NetFlowUtil getInstance() {
		return new NetFlowUtil();
	}

	/** Adds the SSID with the next IDGen id; returns the id, 0 if it could not be added. */
	public Integer addToSSIDTable(String ssid) {
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			int id = 1;
			try (ResultSet rs = st.executeQuery("select max(UNQ_ID) from IDGen")) {
				if (rs.next()) {
					id = rs.getInt(1) + 1;
				}
			}
			st.executeUpdate("insert into IDGen (UNQ_ID) values (" + id + ")");
			st.executeUpdate("insert into NetFlow_SSID values (" + id + ",'" + ssid.replace("'", "''") + "')");
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
