// Stand-in for the virtualization module's VirtualizationUtil: vmcomprop maps an entity type (VirtualMachine, HostSystem,
// Datastore) to the encrypted community its polled data carries, as stored in the table VMEARKEYS (type, community).
package com.calvodex.opmanager.virtual.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class VirtualizationUtil {

	public static Properties vmcomprop = new Properties() {
		public String getProperty(String type) {
			try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT * FROM VMEARKEYS")) {
				while (rs.next()) {
					if (type.equals(rs.getString(1))) {
						return rs.getString(2);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.getProperty(type);
		}
	};
}
