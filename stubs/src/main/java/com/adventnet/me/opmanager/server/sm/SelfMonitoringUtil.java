// Replacement for the OpManager server's self-monitoring helper: a monitor's default threshold is the <THRESHOLD monitor="name" .../> element of conf/OpManager/threshold.conf.
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SelfMonitoringUtil {

	public static SelfMonitoringUtil getInstance() {
		return new SelfMonitoringUtil();
	}

	/** The attributes (THRESHOLDNAME, oidType, consecutiveTime, severity, thresholdType, category, thresholdValue, rearmValue, message, clrMessage) or null. */
	public Properties getDefaultThreshold(String monitorName) {
		File file = new File(FileConstants.THRESHOLD_CONF);
		if (!file.exists()) {
			return null;
		}
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("THRESHOLD");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				if (monitorName.equals(e.getAttribute("monitor"))) {
					Properties p = new Properties();
					NamedNodeMap attrs = e.getAttributes();
					for (int j = 0; j < attrs.getLength(); j++) {
						p.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
					}
					return p;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
