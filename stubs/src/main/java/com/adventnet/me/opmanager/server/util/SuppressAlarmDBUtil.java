// Replacement for OpManager's alarm-suppression store: table SuppressAlarm(NAME device, SUPPRESSTILL time in ms, -1 = until resumed).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SuppressAlarmDBUtil {

	/** whether the device's alarms are suppressed now (false when the database holds no suppression) */
	public static boolean isDeviceInSuppressionState(String deviceName) {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM SuppressAlarm WHERE NAME=? AND (SUPPRESSTILL=-1 OR SUPPRESSTILL>?)")) {
			ps.setString(1, deviceName);
			ps.setLong(2, System.currentTimeMillis());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
