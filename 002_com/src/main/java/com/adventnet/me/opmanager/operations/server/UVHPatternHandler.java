/*
 * The lazily created singleton carries detailsList from the pre call to the post call, so both
 * must go through the same instance, with pre first. Pre parses the descriptor under server.dir
 * and builds one UVHMigrationDetails per listed file that exists. It creates that file's listener,
 * links the listener and the details both ways, stores them and runs the listener's pre step. Post
 * walks the stored list and runs each listener's post step. Called before any pre call, post finds
 * an empty list and does nothing.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.operations.server.uvhmigration.UVHMigrationListener;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The unique-value (UVH) migration of the data files a patch populates. The data step of the patch calls
 * doPreUVHMigrationProcess before it populates the files of conf/OpManager/conf-files.xml and doPostUVHMigrationProcess
 * after. conf/OpManager/UVHMigration.xml names, for each data file of conf/OpManager/do, the listener that prepares it
 * (&lt;file name="X.xml" listener="class" childFiles="url,url"/&gt;); a file the product home does not have is left out.
 */
public class UVHPatternHandler {

	private static final Logger LOGGER = Logger.getLogger(UVHPatternHandler.class.getName());
	/**
	 * Indexed by NmsUtil.getServerRole(): 0 gives BE, 1 CENTRAL and 2 PROBE. Any other value
	 * throws ArrayIndexOutOfBoundsException out of doPreUVHMigrationProcess.
	 */
	private static final String[] ROLES = {"BE", "CENTRAL", "PROBE"};

	private static UVHPatternHandler handler = null;
	private List<UVHMigrationDetails> detailsList = new ArrayList<>();

	public static synchronized UVHPatternHandler getInstance() {
		if (handler == null) {
			handler = new UVHPatternHandler();
		}
		return handler;
	}

	/** The FILEID of the ConfFile row whose URL holds the given url, or null. */
	public String getFileId(String baseFileUrl) {
		try {
			// Only the first matching row is used; a query failure is logged and treated like no
			// row.
			Row row = DataAccess.get("ConfFile", new Criteria(new Column("ConfFile", "URL"), baseFileUrl, 12)).getFirstRow("ConfFile");
			return row == null ? null : String.valueOf(row.get("FILEID"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot read the FILEID of " + baseFileUrl, e);
			return null;
		}
	}

	public void doPreUVHMigrationProcess(Properties p) throws Exception {
		String home = System.getProperty("server.dir");
		// When the properties give no context, the previous build is looked up for "BE".
		int build = PostInvocationUtil.getInstance().getPreviousBuildNumber(p.getProperty("context", "BE"), p.getProperty("patchversion"));
		boolean allowDBChanges = PostInvocationUtil.getInstance().allowDBChanges(PostInvocationUtil.APPLY_PPM, build, p);
		// Resetting here means a repeated pre call does not make post process the files of an
		// earlier call again.
		detailsList = new ArrayList<>();
		NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(home, "conf/OpManager/UVHMigration.xml")).getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i);
			String path = "conf/OpManager/do/" + file.getAttribute("name");
			// The path is resolved against server.dir, so a file listed in the descriptor but
			// absent from this home gets no details and no listener.
			if (!new File(home, path).exists()) {
				continue;
			}
			UVHMigrationDetails details = new UVHMigrationDetails();
			details.setBuildNumber(build);
			details.setBaseFileName(file.getAttribute("name"));
			details.setDoConfXmlFilePath(path);
			details.setBaseFileUrl(path);
			// A missing childFiles attribute reads as "" and gives an empty array. "a.xml,b.xml"
			// gives two URLs; spaces around the commas are not trimmed.
			details.setChildFileUrls(file.getAttribute("childFiles").isEmpty() ? new String[0] : file.getAttribute("childFiles").split(","));
			String fileId = getFileId(path);
			// -1 stands for a file that has no ConfFile row.
			details.setFileId(fileId == null ? -1 : Long.parseLong(fileId));
			details.setServerRole(ROLES[NmsUtil.getServerRole()]);
			details.setAllowDBChanges(allowDBChanges);
			details.setSecondaryServer(new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists());
			details.setMssql("MSSQL".equals(DBConnection.getInstance().getDatabaseType()));
			details.setEssentialToEEMigratedCentral(Boolean.getBoolean("essentialToEEMigratedCentral"));
			// Failing to create the listener is not caught here. It stops the loop, and the files
			// already handled stay in detailsList.
			UVHMigrationListener listener = (UVHMigrationListener) Class.forName(file.getAttribute("listener")).getDeclaredConstructor().newInstance();
			listener.setUVHMigrationDetail(details);
			details.setListener(listener);
			// The details are stored before the pre step runs, so post still runs for a file whose
			// pre step threw.
			detailsList.add(details);
			try {
				LOGGER.log(Level.INFO, "UVH pre-process of {0}: {1}", new Object[] {path, listener.doPreUVHMigrationProcess(details)});
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "UVH pre-process of " + path + " failed", e);
			}
		}
	}

	public void doPostUVHMigrationProcess(Properties p) {
		for (UVHMigrationDetails details : detailsList) {
			try {
				// Each post failure is logged on its own, and the remaining files are still
				// processed.
				LOGGER.log(Level.INFO, "UVH post-process of {0}: {1}", new Object[] {details.getBaseFileUrl(), details.getListener().doPostUVHMigrationProcess(details)});
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "UVH post-process of " + details.getBaseFileUrl() + " failed", e);
			}
		}
	}
}
