// Plain stand-in for the OpManager server's device-package migration, which is not rebuilt here: it only writes the two
// data files MigrateGraphInfo registers in conf/do/conf-files.xml, conf/do/DevicePackages.xml (one device package per
// category it is handed) and an empty conf/do/DeviceTemplateShare.xml, so that the data step finds them; nothing else.
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DevicePackageMigration {

	public void migrate(String home, HashMap graphNameVsIDMap, List categoryList, Properties enterprise, List vendorList) {
		File doDir = new File(home, "conf" + File.separator + "do");
		Document packages = XmlUtil.createDocument();
		Element root = packages.createElement("DEVICEPACKAGES");
		packages.appendChild(root);
		for (int i = 0; i < categoryList.size(); i++) {
			Element p = packages.createElement("DEVICEPACKAGE");
			p.setAttribute("DEVICETYPEID", "DEVICEPACKAGE.DEVICETYPEID:" + (i + 1));
			p.setAttribute("DEVICETYPE", (String) categoryList.get(i));
			p.setAttribute("CATEGORYID", "CategoryDefinition.CATEGORYID:" + (i + 1));
			root.appendChild(p);
		}
		XmlUtil.saveDocument(packages, new File(doDir, "DevicePackages.xml"));
		Document share = XmlUtil.createDocument();
		share.appendChild(share.createElement("DEVICETEMPLATESHARE"));
		XmlUtil.saveDocument(share, new File(doDir, "DeviceTemplateShare.xml"));
	}
}
