/*
 * Every update or revert call parses the descriptor again into ConfNode trees of ConfUpdateNode,
 * PropertySet and Property objects. A fresh change object is created for each node and handed the
 * node, both homes and the backup directory. The homes are static, so a setter call changes them
 * for every manager and has to come before update or revert. previousBuild belongs to each
 * instance and is both the skip threshold and the build handed to revert.
 */
package com.adventnet.nms.tools.confchanges;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.nms.util.PureUtils;

/**
 * Runs a conf-change descriptor:
 * <pre>
 * &lt;ConfChanges&gt;
 *   &lt;ConfNode name="file" path="dir under the product conf home" class="AbstractConfChanges subclass" build="n" ...&gt;
 *     &lt;UpdateNode name="operation"&gt;&lt;PropertySet name="..." ...&gt;&lt;Property name="..." value="..." .../&gt;&lt;/PropertySet&gt;&lt;/UpdateNode&gt;
 *   &lt;/ConfNode&gt;
 * &lt;/ConfChanges&gt;
 * </pre>
 * Each node's class is created and given the node; a node with a build number at or below the previous build is skipped.
 * A node that fails is logged and the others still run. Backups go to &lt;descriptor dir&gt;/backup.
 */
public class ConfUpgradeManager {

	private static final Logger LOGGER = Logger.getLogger(ConfUpgradeManager.class.getName());
	/**
	 * Shared by all instances; it keeps the last value set until it is set again.
	 */
	private static String productConfHome = PureUtils.rootDir;
	private static String productHome = PureUtils.rootDir;

	private final File descriptor;
	private final File backupDir;
	/**
	 * Left at -1, every node whose build is 0 or more is kept.
	 */
	private int previousBuild = -1;

	public ConfUpgradeManager(String descriptorDir, String descriptorFile) {
		this.descriptor = new File(descriptorDir, descriptorFile);
		// Backups sit in a "backup" directory next to the descriptor, not under either home.
		this.backupDir = new File(descriptorDir, "backup");
	}

	public static void setProductConfHome(String confHome) {
		productConfHome = confHome;
	}

	public static void setProductHome(String home) {
		productHome = home;
	}

	public void setPreviousBuild(int build) {
		previousBuild = build;
	}

	public void updateConfChanges() {
		for (ConfNode node : getConfNodes()) {
			try {
				AbstractConfChanges change = createChange(node);
				// The boolean result is only logged; it does not change what happens to later
				// nodes.
				boolean updated = change.updateChanges(node, new File(productConfHome), new File(productHome), backupDir);
				LOGGER.log(Level.INFO, "Conf change " + node.getAttribute("class") + " on " + node.getName() + " : " + updated);
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Conf change " + node.getAttribute("class") + " on " + node.getName() + " failed", e);
			}
		}
	}

	/** Reverts the nodes in the reverse order of the descriptor. */
	public void revertConfChanges() {
		List<ConfNode> nodes = getConfNodes();
		// Reversing is safe because getConfNodes returns a new list on each call.
		Collections.reverse(nodes);
		for (ConfNode node : nodes) {
			try {
				// The default revert ignores the build and calls revertChanges; subclasses can
				// override it to use previousBuild.
				createChange(node).revert(node, new File(productConfHome), new File(productHome), backupDir, previousBuild);
				LOGGER.log(Level.INFO, "Conf change " + node.getAttribute("class") + " on " + node.getName() + " reverted");
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Revert of " + node.getAttribute("class") + " on " + node.getName() + " failed", e);
			}
		}
	}

	private AbstractConfChanges createChange(ConfNode node) throws Exception {
		return (AbstractConfChanges) Class.forName(node.getAttribute("class")).getDeclaredConstructor().newInstance();
	}

	private List<ConfNode> getConfNodes() {
		List<ConfNode> nodes = new ArrayList<ConfNode>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
			for (Element n : children(root, "ConfNode")) {
				ConfNode node = new ConfNode(attributes(n));
				String build = node.getAttribute("build");
				// With previous build 125100, a build of "125122" is kept and "125100" is skipped.
				// A node without a build is always kept. A non-numeric build throws into the catch
				// below.
				if (build != null && Integer.parseInt(build.trim()) <= previousBuild) {
					continue;
				}
				for (Element u : children(n, "UpdateNode")) {
					ConfUpdateNode updateNode = new ConfUpdateNode(u.getAttribute("name"));
					for (Element s : children(u, "PropertySet")) {
						PropertySet set = new PropertySet(attributes(s));
						for (Element p : children(s, "Property")) {
							set.getAllProperties().add(new Property(attributes(p)));
						}
						updateNode.getAllPropertySet().add(set);
					}
					node.getAllUpdateNodes().add(updateNode);
				}
				nodes.add(node);
			}
		} catch (Exception e) {
			// Only the read is abandoned: the nodes collected before the failure are still
			// returned and run.
			LOGGER.log(Level.SEVERE, "Cannot read the conf-change descriptor " + descriptor, e);
		}
		return nodes;
	}

	/**
	 * Only direct child elements with that tag are taken. Text such as indentation whitespace is
	 * skipped, and same-named elements nested deeper are not collected.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && tag.equals(nl.item(i).getNodeName())) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	/**
	 * Copies every attribute of the element as a name-to-string entry, without checking for
	 * required ones.
	 */
	private static Hashtable attributes(Element e) {
		Hashtable table = new Hashtable();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			table.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return table;
	}
}
