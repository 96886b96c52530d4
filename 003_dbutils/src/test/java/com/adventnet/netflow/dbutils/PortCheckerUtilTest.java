/*
 * Before each test writes a small server.xml and three properties files into the product home,
 * then checks how PortCheckerUtil reads the web and listener ports, rewrites them in one or all of
 * those files, and reports which UDP ports are taken.
 */
package com.adventnet.netflow.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PortCheckerUtil is called by the product from <home>/bin: the tests run there (surefire's working directory). */
class PortCheckerUtilTest {

	static final Home H = new Home(new File(System.getProperty("user.dir")).getParentFile());
	/**
	 * One HTTP connector on 8060 redirecting to the HTTPS connector on 8443.
	 */
	static final String SERVER_XML = "<Server><Connector port=\"8060\" redirectPort=\"8443\"/><Connector port=\"8443\" scheme=\"https\"/></Server>";

	@BeforeEach
	void layout() throws Exception {
		// Written again before every test, since changePort edits these files in place.
		H.write("conf/server.xml", SERVER_XML).write("conf/netflow/nfa.properties", "NETFLOW_LISTENER_PORT=9996\n")
				.write("conf/OpManager/Ports.properties", "WEBSERVER_PORT=8060\n").write("conf/OpManager/Startup.properties", "ACTUAL_HTTP_PORT=8060\n");
	}

	@Test
	void readsPorts() throws Exception {
		// Each test parses server.xml before reading or changing ports.
		PortCheckerUtil u = PortCheckerUtil.getInstance();
		u.parseXml("server.xml"); // not in bin: read from the conf folder
		assertEquals("8060 8443 8060 9996", u.getPort("HTTP_PORT", false) + " " + u.getPort("HTTPS_PORT", false) + " "
				+ u.getPort("WEBSERVER_PORT", false) + " " + u.getPort("NETFLOW_LISTENER_PORT", false));
		assertEquals(Map.of("HTTP_PORT", "8060", "HTTPS_PORT", "8443"), u.getWebServerPort());
		H.write("conf/netflow/nfa.properties", "");
		// With no listener key in nfa.properties the port comes back as the string -1.
		assertEquals("-1", PortCheckerUtil.getNetFlowPort());
	}

	@Test
	void changesPortsInServerXmlAndProperties() throws Exception {
		PortCheckerUtil u = PortCheckerUtil.getInstance();
		u.parseXml(H.file("conf/server.xml").getPath());
		// With false every file changes: the redirect and the HTTPS connector both take 8444, HTTP
		// takes 8080, WEBSERVER_PORT follows the HTTPS port and Startup.properties gains
		// ACTUAL_HTTPS_PORT.
		assertTrue(u.changePort(ports(), false));
		String xml = H.read("conf/server.xml");
		assertTrue(xml.contains("<Connector port=\"8080\" redirectPort=\"8444\"/>") && xml.contains("<Connector port=\"8444\" scheme=\"https\"/>"), xml);
		assertTrue(H.read("conf/OpManager/Ports.properties").contains("WEBSERVER_PORT=8444"));
		assertTrue(H.read("conf/OpManager/Startup.properties").contains("ACTUAL_HTTPS_PORT=8444"));
		assertTrue(H.read("conf/netflow/nfa.properties").contains("NETFLOW_LISTENER_PORT=2055"));
	}

	@Test
	void changesOnlyListenerPortWithoutServerXml() throws Exception {
		PortCheckerUtil u = PortCheckerUtil.getInstance();
		u.parseXml(H.file("conf/server.xml").getPath());
		// With true only the listener port in nfa.properties changes; server.xml stays byte for
		// byte.
		assertTrue(u.changePort(ports(), true));
		assertEquals(SERVER_XML, H.read("conf/server.xml"));
		assertTrue(H.read("conf/OpManager/Ports.properties").contains("WEBSERVER_PORT=8060"));
		assertTrue(H.read("conf/netflow/nfa.properties").contains("NETFLOW_LISTENER_PORT=2055"));

		H.write("conf/netflow/nfa.properties", "WORKING_MODE=1\n"); // the central reporting server has no listener
		// The call reports false and leaves the file as it was.
		assertFalse(u.changePort(ports(), true));
		assertEquals("WORKING_MODE=1\n", H.read("conf/netflow/nfa.properties"));
	}

	@Test
	void checkPortsListsBusyUdpPorts() throws Exception {
		int free;
		// Binding port 0 and closing again finds a UDP port that is free for now.
		try (DatagramSocket s = new DatagramSocket(0)) {
			free = s.getLocalPort();
		}
		try (DatagramSocket busy = new DatagramSocket(0)) {
			// Of the two ports only the one still bound is listed.
			assertEquals(String.valueOf(busy.getLocalPort()), PortCheckerUtil.checkPorts(busy.getLocalPort() + "," + free));
		}
		// No busy port gives the empty string.
		assertEquals("", PortCheckerUtil.checkPorts(String.valueOf(free)));
	}

	private static Properties ports() {
		Properties p = new Properties();
		p.setProperty("HTTP_PORT", "8080");
		p.setProperty("HTTPS_PORT", "8444");
		p.setProperty("NETFLOW_LISTENER_PORT", "2055");
		return p;
	}
}
