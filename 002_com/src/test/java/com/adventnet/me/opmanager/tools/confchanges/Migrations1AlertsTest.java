package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.layout;
import static com.adventnet.me.opmanager.tools.confchanges.Migrations1.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The alert and event-table migrations of part 1, each run from its entry of the shipped DBMigration.xml. */
class Migrations1AlertsTest {

	static final String ALERTS = "SELECT ID, ENTITY, CATEGORY, SEVERITY, CREATETIME, WHO, ALARMCODE, MMESSAGE FROM Alert ORDER BY ID";
	static final String EVENTS = "SELECT ID, ENTITY, TTIME, ALARMCODE, TEXT, EVENTTYPE FROM Event_1 ORDER BY ID";

	@Test
	void serviceDownAlertsSplitPerService() throws Exception {
		layout("m1_alerts", "/m1/alerts.sql");
		run("AlertEntityMigration", false);
		assertEquals("[3 router1_CPU null 2 null Unacknowledge null null, 4 router1_11 Router 4 1000 admin SERVICE-DOWN_HTTP HTTP Service is Down, "
				+ "5 router1_12 Router 4 1500 admin SERVICE-DOWN_SMTP SMTP Service is Down, 6 server1_21 Server 4 2000 Unacknowledge WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down]", rows(pg("m1_alerts"), ALERTS));
		assertEquals("[7 router1_poll null null null null, 8 router1_11 1000 SERVICE-DOWN_HTTP HTTP Service is Down Service Down, "
				+ "9 router1_12 1500 SERVICE-DOWN_SMTP SMTP Service is Down Service Down, "
				+ "10 server1_21 2000 WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down Windows Services Down]", rows(pg("m1_alerts"), EVENTS));
	}

	@Test
	void revertMergesThemPerDevice() throws Exception {
		layout("m1_alertsrev", "/m1/alerts.sql");
		run("AlertEntityMigration", false);
		run("AlertEntityMigration", true);
		assertEquals("[3 router1_CPU null 2 null Unacknowledge null null, 8 router1_Poll Router 4 1500 Unacknowledge SERVICE-DOWN_HTTP, SERVICE-DOWN_SMTP HTTP, SMTP Services are Down, "
				+ "9 server1_Poll Server 4 2000 Unacknowledge WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down]", rows(pg("m1_alertsrev"), ALERTS));
		assertEquals("[11 router1_Poll 1500 SERVICE-DOWN_HTTP, SERVICE-DOWN_SMTP HTTP, SMTP Services are Down Service Down, "
				+ "13 server1_Poll 2000 WINNT-SERVICE-DOWN_Spooler Windows NT Service Spooler is Down Windows Services Down]",
				rows(pg("m1_alertsrev"), EVENTS.replace("ORDER", "WHERE ID > 10 ORDER")));
	}

	@AfterEach
	void standalone() {
		NmsUtil.setServerRole(0);
	}

	/** a probe skips the devices whose alarms are suppressed and sends the new alerts and events to the central; a central does nothing */
	@Test
	void probeSendsTheAlertsToTheCentral() throws Exception {
		layout("m1_alertsprobe", "/m1/alerts.sql");
		try (Connection c = TestHome.connect("m1_alertsprobe")) {
			c.createStatement().execute("INSERT INTO SuppressAlarm VALUES ('server1', -1)");
		}
		NmsUtil.setServerRole(2);
		run("AlertEntityMigration", false);
		assertEquals("[3 router1_CPU, 4 router1_11, 5 router1_12]", rows(pg("m1_alertsprobe"), "SELECT ID, ENTITY FROM Alert ORDER BY ID"));
		File[] sent = new File(TestHome.HOME, "state/communication/highpriority").listFiles();
		String xml = Files.readString(sent[0].toPath());
		assertTrue(sent.length == 1 && xml.contains("tableName=\"Alert\"") && xml.contains("dynamicTable=\"true\" incrementColumn=\"ID\" tableName=\"Event\"")
				&& xml.contains("'router1_12', '1500', '1500', 'SMTP Service is Down'") && !xml.contains("server1"), xml);

		layout("m1_alertsprobe", "/m1/alerts.sql");
		NmsUtil.setServerRole(1);
		run("AlertEntityMigration", false);
		assertEquals("[1, 2, 3]", rows(pg("m1_alertsprobe"), "SELECT ID FROM Alert ORDER BY ID"));
	}
}
