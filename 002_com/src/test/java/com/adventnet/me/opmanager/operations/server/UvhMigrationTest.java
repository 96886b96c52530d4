/*
 * Drives the UVH pattern listeners named in the shipped UVHMigration.xml against a laid-out home
 * and database. home() writes each listener's data file, a conf-files.xml that lists eight files
 * in a fixed order, and a patched copy of the descriptor. One test runs a full patch apply and
 * checks the conf-files.xml order, the ConfFile, ConfFileToModule and UVHValues rows, and the
 * listener tables. The other test sets the database build above the patch build and calls the pre
 * and post listener steps directly. urls() reads the file order back from conf-files.xml.
 */
package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.TestHome;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The UVH migration listeners of the shipped UVHMigration.xml, around the data step of a patch. */
class UvhMigrationTest {

	static final String DB = "op_uvh";

	/** A home with the data files of each listener, conf-files.xml, and a database (uvh.sql) where UVHValues know LogType.xml's row. */
	static void home() throws Exception {
		layout(DB, "/operations/uvh.sql");
		write("Patch/SP1/BE/html/About.properties", "BUILD_NUMBER=125100\n");
		// A name that already ends in .xml gets .bkp added, so ReportDetails.xml yields
		// do/ReportDetails.xml.bkp while SyslogRules yields do/SyslogRules.xml; the real
		// ReportDetails.xml is written just below with rows.
		for (String f : new String[] {"SyslogRules", "WMIData", "Workflow", "RunBook", "ReportDetails_BE_PROBE", "IntfTemplateDefinition", "ReportDetails.xml"}) {
			write("conf/OpManager/do/" + f + (f.endsWith(".xml") ? ".bkp" : ".xml"), "<D/>");
		}
		write("conf/OpManager/do/LogType.xml", "<D><LogType ID=\"LogType:ID:1\" NAME=\"syslog\"/></D>");
		// Two MOPropsForReport rows and two ReportWidgetID rows are joined pairwise by
		// InventoryMOFields, and the expected UVHValues give each pair its own InventoryFieldUID.
		write("conf/OpManager/do/ReportDetails.xml", "<D><MOPropsForReport ID=\"MOPropsForReport.ID:1\"/><MOPropsForReport ID=\"MOPropsForReport.ID:6\"/>"
				+ "<ReportWidgetID ID=\"ReportWidgetID.ID:69\"/><ReportWidgetID ID=\"ReportWidgetID.ID:70\"/>"
				+ "<InventoryMOFields PROPID=\"MOPropsForReport.ID:1\" REPORTID=\"ReportWidgetID.ID:69\"/>"
				+ "<InventoryMOFields PROPID=\"MOPropsForReport.ID:6\" REPORTID=\"ReportWidgetID.ID:70\"/></D>");
		StringBuilder cf = new StringBuilder("<conf-files>");
		for (String f : new String[] {"LogType", "ReportDetails_Old", "RunBook", "ReportDetails", "WMIData", "ReportDetails_BE_PROBE", "Probe_Old", "Workflow"}) {
			cf.append("<ConfFile url=\"do/" + f + ".xml\"/>");
		}
		write("conf/OpManager/conf-files.xml", cf + "</conf-files>");
		// Adds a childFiles attribute to the ReportDetails_BE_PROBE entry, making Probe_Old.xml
		// that file's child; the first test expects Probe_Old to be gone from conf-files.xml
		// afterwards.
		write("conf/OpManager/UVHMigration.xml", read("conf/OpManager/UVHMigration.xml")
				.replace("name=\"ReportDetails_BE_PROBE.xml\"", "name=\"ReportDetails_BE_PROBE.xml\" childFiles=\"conf/OpManager/do/Probe_Old.xml\""));
	}

	@Test
	void listenersRunAroundThePatchDataStep() throws Exception {
		home();
		// The patch output is the assertion message, so a non-zero exit shows what the run
		// printed.
		assertEquals(0, applyPatch("", "com.adventnet.persistence.DefaultPostProcessor", "-DessentialToEEMigratedCentral=true"), out);
		// ReportDetails drops its old child file, Default its child file; new files are added, Workflow moves RunBook last
		assertEquals("[LogType, ReportDetails, WMIData, ReportDetails_BE_PROBE, Workflow, IntfTemplateDefinition, SyslogRules, RunBook]", urls());
		// For a URL of the form conf/OpManager/do/<name>.xml the substring skips the 18-character
		// prefix and keeps the length minus 22, which is the name: for LogType.xml that is 29 - 22
		// = 7 characters, LogType.
		assertEquals("[1 LogType, 3 ReportDetails, 4 WMIData, 6 ReportDetails_BE_PROBE, 7 IntfTemplateDefinition, 8 SyslogRules, 9 Workflow, 10 RunBook]",
				rows("SELECT FILEID, substring(URL, 19, length(URL) - 22) FROM ConfFile ORDER BY 1"));
		assertEquals("[6 2, 7 2, 8 2, 9 2]", rows("SELECT * FROM ConfFileToModule ORDER BY 1"));
		// LogType's flushed pattern is populated again; ReportDetails' rows get InventoryFieldUIDs; IntfTemplate the MOIDs in order
		assertEquals("[1 LogType:ID:1 1, 3 InventoryFieldUID.ID:1 1, 3 InventoryFieldUID.ID:2 2, 3 MOPropsForReport.ID:1 1, 3 MOPropsForReport.ID:6 2, "
				+ "3 ReportWidgetID.ID:69 69, 3 ReportWidgetID.ID:70 70, 7 MANAGEDOBJECTID:MOID:1 10, 7 MANAGEDOBJECTID:MOID:2 20, 7 MANAGEDOBJECTID:MOID:3 30]",
				rows("SELECT FILEID, PATTERN, GENVALUES FROM UVHValues ORDER BY 1, 2"));
		assertEquals("[[r1]]", rows("SELECT '[' || RULENAME || ']' FROM SYSLOGRULESLIST"));
		assertEquals("[1 Win32_Process, 3 Win32_LogicalDisk][p 1]", rows("SELECT * FROM WMIClass ORDER BY 1") + rows("SELECT * FROM WMIPolledData"));
		assertEquals("[8 keep][2 W2][Other]", rows("SELECT * FROM WidgetAssociation") + rows("SELECT * FROM Widget") + rows("SELECT * FROM NFAWidgetInfo"));
	}

	/** With the database past the patch's previous build, a new file is named in conf-files.xml but gets no ConfFile row and no flush */
	@Test
	void noDatabaseChangesWhenTheDatabaseIsAhead() throws Exception {
		home();
		// 125200 is above the BUILD_NUMBER 125100 that home() writes, which puts the database
		// ahead of the patch.
		connect(DB).createStatement().execute("UPDATE BuildDetails SET CURRENT_BUILD_VERSION=125200");
		// The negative lookahead deletes every file entry except LogType and SyslogRules, so only
		// those two listeners take part.
		write("conf/OpManager/UVHMigration.xml", read("conf/OpManager/UVHMigration.xml").replaceAll("\\s*<file name=\"(?!(LogType|SyslogRules)).*/>", ""));
		// The listeners are called directly here, so the server directory and the migration flag
		// are set as system properties and cleared once both steps return.
		System.setProperty("server.dir", HOME.getPath());
		System.setProperty("essentialToEEMigratedCentral", "true");
		Properties p = new Properties();
		p.setProperty("patchversion", "SP1");
		// Pre runs before post, matching their places around the patch data step.
		UVHPatternHandler.getInstance().doPreUVHMigrationProcess(p);
		UVHPatternHandler.getInstance().doPostUVHMigrationProcess(p);
		System.clearProperty("essentialToEEMigratedCentral");
		System.clearProperty("server.dir");
		// SyslogRules is appended, and the eight listed files keep their order, Probe_Old
		// included.
		assertEquals("[LogType, ReportDetails_Old, RunBook, ReportDetails, WMIData, ReportDetails_BE_PROBE, Probe_Old, Workflow, SyslogRules]", urls());
		// UVHValues keep their seeded GENVALUES, and ConfFile still counts five rows.
		assertEquals("[1 LogType:ID:1 7, 2 X:ID:1 9, 4 WMIClass:CLASSID:1 1][5]", rows("SELECT FILEID, PATTERN, GENVALUES FROM UVHValues ORDER BY 1") + rows("SELECT count(*) FROM ConfFile"));
	}

	/**
	 * Collects the names between do/ and .xml in file order; the \w+ group matches only letters,
	 * digits and underscores.
	 */
	static String urls() throws Exception {
		StringBuilder s = new StringBuilder();
		Matcher m = Pattern.compile("url=\"do/(\\w+)\\.xml\"").matcher(read("conf/OpManager/conf-files.xml"));
		while (m.find()) {
			s.append(s.length() == 0 ? "" : ", ").append(m.group(1));
		}
		return "[" + s + "]";
	}

	static String rows(String sql) throws Exception {
		return TestHome.rows(pg(DB), sql);
	}
}
