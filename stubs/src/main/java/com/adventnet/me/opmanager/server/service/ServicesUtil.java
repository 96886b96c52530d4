// Replacement for the OpManager server's ServicesUtil: the TCP services it monitors (TCPServicesDefinition: name -> port).
package com.adventnet.me.opmanager.server.service;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Properties;

public class ServicesUtil {

	private static final ServicesUtil INSTANCE = new ServicesUtil();

	public static ServicesUtil getInstance() {
		return INSTANCE;
	}

	public Properties getSupportedServices() {
		Properties services = new Properties();
		try {
			for (Iterator it = DataAccess.get("TCPServicesDefinition", (Row) null).getRows("TCPServicesDefinition"); it.hasNext();) {
				Row r = (Row) it.next();
				services.setProperty((String) r.get("SERVICENAME"), String.valueOf(r.get("PORTNUMBER")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return services;
	}
}
