// Stand-in for the server's DBConfPopulator: localizes a data XML file of the server's conf and loads its rows into the database.
package com.calvodex.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBConfPopulator {

	/** in the file, @(key) becomes the key's resource text and "#(query)" the query's value (quoted) */
	public void updateDOFile(String file) throws Exception {
		File f = new File(file);
		Matcher m = Pattern.compile("@\\(([\\w.]*)\\)").matcher(Files.readString(f.toPath(), StandardCharsets.UTF_8));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(NmsUtil.GetString(m.group(1))));
		}
		m.appendTail(sb);
		m = Pattern.compile("\"#\\(([^\"]*)\\)\"").matcher(sb.toString());
		sb = new StringBuffer();
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			while (m.find()) {
				try (ResultSet rs = st.executeQuery(m.group(1))) {
					m.appendReplacement(sb, Matcher.quoteReplacement(rs.next() ? "\"" + rs.getObject(1) + "\"" : m.group()));
				}
			}
		}
		m.appendTail(sb);
		Files.writeString(f.toPath(), sb.toString(), StandardCharsets.UTF_8);
	}

	/** adds the rows of the data XML file &lt;server.dir&gt;/conf/&lt;module&gt;/&lt;url&gt; */
	public void populate(String url, String module) throws Exception {
		File f = new File(System.getProperty("server.dir", PureUtils.rootDir), "conf" + File.separator + module + File.separator + url);
		DataAccess.add(Xml2DoConverter.transform(f.getPath()));
	}
}
