/*
 * Builds conf/do/criteriaoptions.xml from a loaded database, then checks both the written XML and
 * the rules that the same UpdateCriteriaRule object returns afterwards.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UpdateCriteriaRuleTest {

	/** conf/do/criteriaoptions.xml numbers the status-poll codes, then the TCP services, the NT services and the event-log rules */
	@Test
	void criteriaOptionsListEveryAlarmCode() throws Exception {
		layout("op_critrule", "/operations/criteriarule.sql");
		// The step writes its XML into conf/do, so the folder is created first.
		new File(HOME, "conf/do").mkdirs();
		UpdateCriteriaRule rule = new UpdateCriteriaRule();
		rule.updateRules();
		String xml = read("conf/do/criteriaoptions.xml");
		// Splitting on the element start and subtracting one counts the CriteriaOptions elements:
		// nine, for rule ids 1 to 9.
		assertEquals(9, xml.split("<CriteriaOptions ").length - 1, xml);
		assertTrue(xml.contains("alarmcode=\"ONE POLL\" id=\"CriteriaOptions:RULEID:1\" task=\"STATUSPOLL\"")
				&& xml.contains("alarmcode=\"HTTP\" id=\"CriteriaOptions:RULEID:7\" task=\"SERVICES\"")
				&& xml.contains("alarmcode=\"DHCP Client\" id=\"CriteriaOptions:RULEID:8\" task=\"NTSERVICES\"")
				&& xml.contains("alarmcode=\"5\" id=\"CriteriaOptions:RULEID:9\" task=\"EVENTLOG\""), xml);
		// Read from the same object after updateRules; DEVICE DOWN under STATUSPOLL maps to 3, and
		// each other task maps one alarm code to its rule id.
		Properties rules = rule.getCriteriaRules();
		assertEquals("3 {HTTP=7}{DHCP Client=8}{5=9}", ((Properties) rules.get("STATUSPOLL")).getProperty("DEVICE DOWN") + " " + rules.get("SERVICES") + rules.get("NTSERVICES") + rules.get("EVENTLOG"));
	}
}
