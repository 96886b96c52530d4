/*
 * Checks how ConfUpgradeManager applies and reverts the ConfNode rules in an XML file. Record is
 * the node class used in the rules, and it appends what it runs to the shared static RAN list.
 * home() clears RAN before each test, and manager() writes rules.xml and builds a manager over it.
 * Each test then compares RAN with the expected order of node names.
 */
package com.adventnet.nms.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.operations.server.ConfFileChanges;

/** The rules of the conf-change runner the conf changes rest on. */
class ConfUpgradeManagerTest {

	/**
	 * Static so that Record instances created by the runner can reach it, which is why home()
	 * clears it before every test.
	 */
	static final List<String> RAN = new ArrayList<String>();

	/** Records the nodes it runs (and the useLocale attribute of their property set); fails on a node with fail="true". */
	public static class Record extends AbstractConfChanges {
		/**
		 * First records the useLocale attribute of the first property set of each update node,
		 * then throws when fail="true". A failing node therefore leaves no name in RAN, although
		 * any useLocale entries it recorded stay.
		 */
		public boolean updateChanges(ConfNode node, File confHome, File home, File backupDir) throws ConfUpgradeException {
			for (Object u : node.getAllUpdateNodes()) {
				RAN.add("useLocale=" + ((PropertySet) ((ConfUpdateNode) u).getAllPropertySet().get(0)).getAttribute("useLocale"));
			}
			if ("true".equals(node.getAttribute("fail"))) {
				throw new ConfUpgradeException(node.getName());
			}
			RAN.add(node.getName());
			return true;
		}

		/**
		 * Records the name on revert whether or not the node failed on update.
		 */
		public void revertChanges(ConfNode node, File confHome, File home, File backupDir) {
			RAN.add(node.getName());
		}
	}

	/**
	 * The class attribute text that makes a node run Record.
	 */
	static final String R = " class=\"" + Record.class.getName() + "\"";

	@BeforeEach
	void home() throws Exception {
		layout(null, null);
		RAN.clear();
	}

	ConfUpgradeManager manager(String nodes) throws Exception {
		write("conf/OpManager/rules.xml", "<ConfChanges>" + nodes + "</ConfChanges>");
		return new ConfUpgradeManager(HOME + "/conf/OpManager", "rules.xml");
	}

	@Test
	void failingNodesDoNotStopTheOthersAndRevertRunsBackwards() throws Exception {
		ConfUpgradeManager m = manager("<ConfNode name=\"a\"" + R + "/><ConfNode name=\"b\" class=\"no.such.Change\"/>"
				+ "<ConfNode name=\"c\" fail=\"true\"" + R + "/><ConfNode name=\"d\"" + R + "/>");
		m.updateConfChanges();
		// b names a class that does not exist and c throws, so only a and d record their names.
		// Both failures are passed over, and d still runs.
		assertEquals(List.of("a", "d"), RAN);
		RAN.clear();
		m.revertConfChanges();
		// Revert runs in reverse order. It includes c, which failed on update, but skips b, whose
		// class cannot be loaded.
		assertEquals(List.of("d", "c", "a"), RAN);
	}

	@Test
	void absentPropertySetAttributeReadsEmpty() throws Exception {
		manager("<ConfNode name=\"a\"" + R + "><UpdateNode name=\"copy\"><PropertySet name=\"s\"/></UpdateNode></ConfNode>").updateConfChanges();
		// The update node's property set has no useLocale attribute, so getAttribute returns ""
		// rather than null.
		assertEquals(List.of("useLocale=", "a"), RAN);
	}

	@Test
	void confFileChangesSkipsNodesAtOrBelowThePreviousBuild() throws Exception {
		write("conf/OpManager/ConfFileChanges.xml", "<ConfChanges><ConfNode name=\"old\" build=\"100\"" + R
				+ "/><ConfNode name=\"same\" build=\"150\"" + R + "/><ConfNode name=\"new\" build=\"200\"" + R + "/></ConfChanges>");
		// The previous build is 150. The node with build 100 and the one with build 150 are both
		// skipped, and only the node with build 200 runs.
		new ConfFileChanges().updateChanges(150, new Properties());
		assertEquals(List.of("new"), RAN);
	}
}
