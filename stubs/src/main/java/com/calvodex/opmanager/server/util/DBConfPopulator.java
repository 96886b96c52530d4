// Stand-in for the OpManager server's DBConfPopulator: localizes a data XML (DO) file in place and populates it into the
// database as a conf file of a module (a ConfFile row, its ConfFileToModule row, then the file's rows).
package com.calvodex.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * updateDOFile rewrites the file in place, replacing each @(key) with its localized text or the
 * key itself, and each #(query) with the first column of the query's first row, left unchanged
 * when no row returns. populate adds a ConfFile row linked to the named module, then the file's
 * rows.
 */
public class DBConfPopulator {

	/** @(key) becomes its text in html/EnglishToNative_<LOCALE_LANGUAGE>_<LOCALE_COUNTRY>.properties, "#(query)" the query's value */
	public void updateDOFile(String path) throws Exception {
		Properties lang = new Properties();
		File langFile = new File(FileConstants.HTML_DIR + "EnglishToNative_" + System.getProperty("LOCALE_LANGUAGE", "en") + "_"
				+ System.getProperty("LOCALE_COUNTRY", "US") + ".properties");
		if (langFile.exists()) {
			try (FileInputStream in = new FileInputStream(langFile)) {
				lang.load(in);
			}
		}
		File file = new File(path);
		String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		StringBuffer out = new StringBuffer();
		Matcher m = Pattern.compile("@\\(([\\w.]*)\\)|#\\(([^#\"]*)\\)").matcher(text);
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			while (m.find()) {
				String value = m.group(1) != null ? lang.getProperty(m.group(1), m.group(1)) : null;
				if (m.group(2) != null) {
					try (ResultSet rs = st.executeQuery(m.group(2))) {
						value = rs.next() ? rs.getString(1) : m.group();
					}
				}
				m.appendReplacement(out, Matcher.quoteReplacement(value));
			}
		}
		m.appendTail(out);
		Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
	}

	/** url is relative to <server.dir>/conf/<module> */
	public void populate(String url, String module) throws Exception {
		File file = new File(System.getProperty("server.dir", PureUtils.rootDir), "conf" + File.separator + module + File.separator + url);
		DataObject data = new WritableDataObject();
		Row confFile = new Row("ConfFile");
		confFile.set("URL", ConfUrlInfo.getRelativePath(file.toURI().toString()));
		confFile.set("HANDLERCLASS", "com.adventnet.persistence.xml.DataAccessPopulationHandler");
		data.addRow(confFile);
		Row toModule = new Row("ConfFileToModule");
		toModule.set("FILEID", confFile.get("FILEID"));
		toModule.set("MODULE_ID", DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), module, 0)).getFirstValue("Module", "MODULE_ID"));
		data.addRow(toModule);
		DataAccess.add(data);
		DataAccess.add(Xml2DoConverter.transform(file.toURI().toURL()));
	}
}
