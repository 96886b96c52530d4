package com.adventnet.netflow.dbutils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class NFInstallUtil {

	/** The product home: server.home when it is set, else the working directory (its parent when that is bin). */
	public static String getProductHomeDir() {
		String home = System.getProperty("server.home");
		if (home == null) {
			home = System.getProperty("user.dir");
			if (home.endsWith("bin")) {
				home = new File(home).getParent();
			}
		}
		return home;
	}

	public static String getConfDir() {
		return getProductHomeDir() + File.separator + "conf";
	}

	public static String getNFPropertiesFile() {
		return getConfDir() + File.separator + "netflow" + File.separator + "nfa.properties";
	}

	/** WORKING_MODE 1 in nfa.properties is the central (reporting) server, which has no NetFlow listener of its own. */
	public static boolean isReportingServer() {
		Properties p = new Properties();
		try (FileInputStream fis = new FileInputStream(getNFPropertiesFile())) {
			p.load(fis);
		} catch (Exception e) {
			return false;
		}
		return "1".equals(p.getProperty("WORKING_MODE", "").trim());
	}

	public static void writeXML(String fileName, Element root) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(new File(fileName)));
	}
}
