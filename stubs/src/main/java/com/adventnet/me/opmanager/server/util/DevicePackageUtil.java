// Stand-in for the server's DevicePackageUtil: the details of a device template's graph, read from GRAPHDETAILS.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class DevicePackageUtil {

	private static final DevicePackageUtil INSTANCE = new DevicePackageUtil();

	public static DevicePackageUtil getInstance() {
		return INSTANCE;
	}

	/** the GRAPHDETAILS columns (non-null, as text) of the graph the row names by GRAPHID */
	public Properties populateGraphInfo(Row row) throws Exception {
		Properties p = new Properties();
		Row graph = DataAccess.get("GRAPHDETAILS", new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), row.get("GRAPHID"), 0)).getRow("GRAPHDETAILS");
		if (graph != null) {
			for (Object c : graph.getColumns()) {
				if (graph.get((String) c) != null) {
					p.setProperty((String) c, graph.get((String) c).toString());
				}
			}
		}
		return p;
	}
}
