// Stand-in for the persistence framework's DefaultPostProcessor: install runs preInstall, installPatch and postInstall, revert runs
// preRevert and revertPatch. The framework's own schema upgrade behind installPatch and revertPatch is a plain stand-in: it logs.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultPostProcessor implements PrePostProcessInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

	private String errorMsg;

	public int install(Properties p) {
		try {
			int rv = preInstall(p);
			if (rv != 1) {
				return rv;
			}
			installPatch(p);
			postInstall(p, rv);
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.toString();
			return -1;
		}
	}

	public int revert(Properties p) {
		try {
			int rv = preRevert(p);
			if (rv == 1) {
				revertPatch(p);
			}
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.toString();
			return -1;
		}
	}

	protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
		LOGGER.log(Level.INFO, "Framework data-dictionary changes: none in this stand-in");
		return true;
	}

	public int preInstall(Properties p) throws Exception {
		return 1;
	}

	public void installPatch(Properties p) throws Exception {
		initMickeyAndApplyMedataDDChanges();
		LOGGER.log(Level.INFO, "Framework schema upgrade for patch {0}: none in this stand-in", p.getProperty("patchversion"));
		populateConfFiles(p);
	}

	/**
	 * The framework's data step: populates the data files listed in conf/OpManager/conf-files.xml (url relative to that
	 * folder), in order, each under its ConfFile row (URL relative to the server home; added when missing). A row of a file
	 * is added unless it is there already: its key pattern has a UVHValues entry for the file, or an equal row exists; new
	 * patterns get UVHValues entries. The handler named in conf/OpManager/UVHMigration.xml (getInstance(), by class name)
	 * is called before (doPreUVHMigrationProcess(Properties)) and after (doPostUVHMigrationProcess(Properties)).
	 */
	private void populateConfFiles(Properties p) throws Exception {
		File home = new File(System.getProperty("server.dir", PureUtils.rootDir));
		File confFiles = new File(home, "conf/OpManager/conf-files.xml"), uvh = new File(home, "conf/OpManager/UVHMigration.xml");
		if (!confFiles.exists()) {
			return;
		}
		Object handler = null;
		if (uvh.exists()) {
			String name = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uvh).getDocumentElement().getAttribute("handler");
			handler = Class.forName(name).getMethod("getInstance").invoke(null);
			handler.getClass().getMethod("doPreUVHMigrationProcess", Properties.class).invoke(handler, p);
		}
		NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFiles).getElementsByTagName("ConfFile");
		for (int i = 0; i < files.getLength(); i++) {
			Element e = (Element) files.item(i);
			File f = new File(confFiles.getParentFile(), e.getAttribute("url"));
			if (f.exists()) {
				LOGGER.log(Level.INFO, "Populating {0}", f);
				populate(f, e.getAttribute("handlerclass"));
			}
		}
		if (handler != null) {
			handler.getClass().getMethod("doPostUVHMigrationProcess", Properties.class).invoke(handler, p);
		}
	}

	private void populate(File f, String handlerClass) throws Exception {
		String url = ConfUrlInfo.getRelativePath(f.toURI().toString());
		DataObject confFile = DataAccess.get("ConfFile", new Criteria(new Column("ConfFile", "URL"), url, 0));
		if (confFile.isEmpty()) {
			Row r = new Row("ConfFile");
			r.set("URL", url);
			r.set("HANDLERCLASS", handlerClass);
			confFile.addRow(r);
			DataAccess.add(confFile);
		}
		Object fileId = confFile.getFirstValue("ConfFile", "FILEID");
		DataObject known = DataAccess.get("UVHValues", new Criteria(new Column("UVHValues", "FILEID"), fileId, 0));
		WritableDataObject data = (WritableDataObject) Xml2DoConverter.transform(f.getPath()), out = new WritableDataObject();
		for (Row u : data.rows("UVHValues")) {
			Row k = known.getRow("UVHValues", new Criteria(new Column("UVHValues", "PATTERN"), u.get("PATTERN"), 0));
			if (k == null) {
				u.set("FILEID", fileId);
				out.addRow(u);
			} else if (u.values.get("GENVALUES") instanceof Row.UniqueValueHolder) {
				((Row.UniqueValueHolder) u.values.get("GENVALUES")).value = k.get("GENVALUES");
			}
		}
		for (Object t : data.getTableNames()) {
			for (Row r : data.rows((String) t)) {
				boolean done = false, fresh = false;
				for (Object v : r.values.values()) {
					if (v instanceof Row.UniqueValueHolder) {
						done |= ((Row.UniqueValueHolder) v).row == r && ((Row.UniqueValueHolder) v).value != null;
						fresh |= ((Row.UniqueValueHolder) v).value == null;
					}
				}
				if (!r.tableName.equalsIgnoreCase("UVHValues") && !done && (fresh || DataAccess.get(r.tableName, r).isEmpty())) {
					out.addRow(r);
				}
			}
		}
		DataAccess.add(out);
	}

	public void postInstall(Properties p, int returnVal) throws Exception {
	}

	public int preRevert(Properties p) {
		return 1;
	}

	public void revertPatch(Properties p) throws Exception {
		LOGGER.log(Level.INFO, "Framework schema revert for patch {0}: none in this stand-in", p.getProperty("patchversion"));
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return false;
	}
}
