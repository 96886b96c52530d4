// Stand-in for the server's DevicePackageHandler: the graphs (monitors) of the device templates, read from GRAPHDETAILS.
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DevicePackageHandler {

	private static final DevicePackageHandler INSTANCE = new DevicePackageHandler();

	public static DevicePackageHandler getInstance() {
		return INSTANCE;
	}

	/** GRAPHNAME → {"graphID" → GRAPHID} of every graph; empty when they cannot be read */
	public Map<String, Map<String, Object>> getAllGraphDetails() {
		Map<String, Map<String, Object>> graphs = new HashMap<String, Map<String, Object>>();
		try {
			for (Iterator it = DataAccess.get("GRAPHDETAILS", (Criteria) null).getRows("GRAPHDETAILS"); it.hasNext();) {
				Row r = (Row) it.next();
				Map<String, Object> g = new HashMap<String, Object>();
				g.put("graphID", r.get("GRAPHID"));
				graphs.put((String) r.get("GRAPHNAME"), g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return graphs;
	}
}
