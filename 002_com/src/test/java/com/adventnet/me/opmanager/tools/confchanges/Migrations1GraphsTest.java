package com.adventnet.me.opmanager.tools.confchanges;

import static com.adventnet.me.opmanager.TestHome.layout;
import static com.adventnet.me.opmanager.tools.confchanges.Migrations1.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The graph, map and monitor migrations of part 1, each run from its entry of the shipped DBMigration.xml. */
class Migrations1GraphsTest {

	@Test
	void cliPartitionGraphAddedOnce() throws Exception {
		String db = layout("m1_cligraph", "/m1/cligraph.sql");
		run("CLIPartitionGraphMigration", false);
		run("CLIPartitionGraphMigration", false);
		assertEquals("[7 CPUUtilization 1 1, 8 CLI-PartitionDetails 3 2]", rows(pg(db), "SELECT GRAPHID, GRAPHNAME, PROTOCOLID, GRAPHTYPEID FROM GRAPHDETAILS ORDER BY 1"));
		assertEquals("[8 Partition Details of the Device 3600 0 0 3 1]", rows(pg(db), "SELECT * FROM POLLDATATEMPLATE"));
		assertEquals("[5 8]", rows(pg(db), "SELECT * FROM STANDARDGRAPHDETAILS"));
	}
}
