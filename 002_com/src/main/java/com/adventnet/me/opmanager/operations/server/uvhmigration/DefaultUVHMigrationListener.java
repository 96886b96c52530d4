/*
 * Keeps a conf-files XML and the ConfFile database table in step with a file being migrated.
 * Before migration, for a PROBE role, a secondary server, or details whose file id is -1,
 * updateConfFile adds a "do/<base file name>" ConfFile entry to the OpManager conf-files.xml under
 * server.dir. When the file id is -1 and DB changes are allowed, it also inserts a matching
 * ConfFile row, maps it to the OpManager module and writes the generated FILEID back into the
 * details. After migration, entries for the child URLs are removed from the XML at
 * FileConstants.CONF_FILES_XML, and if any were removed, the ConfFile rows with those URLs are
 * deleted.
 */
package com.adventnet.me.opmanager.operations.server.uvhmigration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.operations.server.UVHMigrationDetails;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultUVHMigrationListener implements UVHMigrationListener {

	private static final Logger LOGGER = Logger.getLogger(DefaultUVHMigrationListener.class.getName());
	
	/**
	 * Names the JDK's built-in XSLTC transformer factory; only updateMickeyConfFile asks for it by
	 * name, so that write does not depend on which TransformerFactory the classpath would
	 * otherwise supply.
	 */
	private static final String TRANSFORMER_FACTORY_CLASS = 
		"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
	
	/**
	 * Read once when the listener is constructed; if server.dir is unset, the path built in
	 * updateConfFile starts with the text "null".
	 */
	String serverHome = System.getProperty("server.dir");
	private UVHMigrationDetails uvhDetails = null;
	
	@Override
	public void setUVHMigrationDetail(UVHMigrationDetails uvhMigrationDetails) {
		this.uvhDetails = uvhMigrationDetails;
	}
	
	@Override
	public boolean doPreUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
		LOGGER.log(Level.INFO, "Entering into DefaultUVHMigrationListener.doPreUVHMigrationProcess() ");
		LOGGER.log(Level.INFO, "DefaultUVHMigrationListener.doPreUVHMigrationProcess() :: serverRole ::" + uvhMigrationDetails.getServerRole());
		LOGGER.log(Level.INFO, "DefaultUVHMigrationListener.doPreUVHMigrationProcess() :: fileId ::" + uvhMigrationDetails.getFileId());
		// In any other case nothing is changed, and true is still returned.
		if("PROBE".equals(uvhMigrationDetails.getServerRole()) || uvhMigrationDetails.getFileId() == -1 || uvhMigrationDetails.isSecondaryServer())
			updateConfFile(uvhMigrationDetails);
		return true;
	}
	
	@Override
	public boolean doPostUVHMigrationProcess(UVHMigrationDetails uvhMigrationDetails) throws Exception {
		LOGGER.log(Level.INFO, "Entering :: DefaultUVHMigrationListener.doPostUVHMigrationProcess() :: uvhMigrationDetails :: "+uvhMigrationDetails);
		
		// The post-migration result is whatever the XML removal and the DB deletion report.
		return removeChildFileEntriesInConfFileXML(uvhMigrationDetails.getChildFileUrls(),uvhMigrationDetails.isAllowDBChanges());
	}
	
	/**
	 * Removes each ConfFile element whose url attribute is a suffix of a child URL, rewrites the
	 * file only if something was removed, then deletes the matching ConfFile rows. For example,
	 * the child "conf/OpManager/do/x.xml" matches url "do/x.xml". Returns true for null or empty
	 * input or when nothing matched, and false on any exception.
	 */
	protected boolean removeChildFileEntriesInConfFileXML(String[] childUrls, boolean allowDBChange) throws Exception {
		LOGGER.log(Level.INFO, "Entering :: DefaultUVHMigrationListener.updateConfFileXML() :: childUrls :: "+ childUrls);
		if(childUrls == null || childUrls.length == 0) {
			return true;
		}
		try {
			File confFilesXml = new File(FileConstants.CONF_FILES_XML);
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(confFilesXml);
			// The first conf-files element is taken as the parent; removeChild only succeeds when
			// the ConfFile node is its direct child.
			Element parentNode = ((Element)doc.getElementsByTagName("conf-files").item(0));
			NodeList confFileNodes = doc.getElementsByTagName("ConfFile");
			
			boolean updated = false;
			for(String childUrl : childUrls) {
				// The break means each child URL removes at most one node, the first match found.
				for(int i =0; i < confFileNodes.getLength(); i++) {
					Node confFileNode = confFileNodes.item(i);
					Node urlAttribute = confFileNode.getAttributes().getNamedItem("url");
					String nodeValue = urlAttribute.getNodeValue();
					if (childUrl.endsWith(nodeValue)) {
						LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.updateConfFileXML() :: Remove node with url :: "+nodeValue);
						parentNode.removeChild(confFileNode);
						updated = true;
						break;
					}
				}
			}
			
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.updateConfFileXML() :: updated :: "+updated);
			// With no match, neither the file nor the database is touched, and the call still
			// reports success.
			if(!updated) {
				return true;
			}
			DOMSource domSource = new DOMSource(doc); 
			
			// Uses the default factory and overwrites the same file that was parsed, with
			// indentation turned on.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult sr = new StreamResult(confFilesXml);
			transformer.transform(domSource, sr);
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.updateConfFileXML() :: Removed entries from Conf-Files.xml successfully..!");
			
			// The final result comes from the DB step, which returns true without any deletion
			// when allowDBChange is false.
			return removeOtherFileIdsFromConfFileIdTable(childUrls, allowDBChange);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Error :: DefaultUVHMigrationListener.updateConfFileXML() :: \n "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns 0 when no Module row named OpManager is found; the cast expects MODULE_ID to hold a
	 * Long.
	 */
	protected long getOpManagerModuleId() throws DataAccessException {
	    long moduleId = 0l;
	    DataObject dobj = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"),"OpManager",0));
	    Row moduleRow = dobj.getFirstRow("Module");
	    if(moduleRow!=null) {
	        moduleId = (Long)moduleRow.get("MODULE_ID");
	    }
	    LOGGER.log(Level.INFO, "Module ID for OpManager is "+moduleId);
	    return moduleId;
	}
	
	/**
	 * Adds one ConfFileToModule row that links the FILEID of the ConfFile row in obj to the
	 * OpManager module, and does nothing if obj has no ConfFile row. The FILEID must already be
	 * generated, so updateConfFile calls this only after fillGeneratedValues and the insert.
	 */
	protected void populateModuleMapping(DataObject obj) throws DataAccessException {
	    Row cfRow = obj.getRow("ConfFile");
	    if(cfRow!=null) {
	        DataObject data = DataAccess.constructDataObject();
	        Row cf_module = new Row("ConfFileToModule");
	        cf_module.set("FILEID", cfRow.get("FILEID"));
	        cf_module.set("MODULE_ID", getOpManagerModuleId());
	        data.addRow(cf_module);
	        DataAccess.add(data);
	        LOGGER.log(Level.INFO, "Module mapping done for OpManager\n "+cf_module);
	    }   
	}
	
	/**
	 * Makes sure the XML at confFile has a ConfFile with url "do/"+fileName, appending one with
	 * DataAccessPopulationHandler if it is missing. For example, "profile.xml" gives
	 * "do/profile.xml", compared exactly rather than by suffix. Returns true if the entry is
	 * present or was written, and false on any error.
	 */
	protected boolean updateMickeyConfFile(String confFile, String fileName){
		LOGGER.log(Level.INFO, "Entering into DefaultUVHMigrationListener.updateMickeyConfFile() ");
		FileOutputStream fos = null;
		Document doc = null;
		Element rootElem = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFile);
			rootElem = doc.getDocumentElement();
			NodeList childElementList = rootElem.getElementsByTagName("ConfFile");
			for(int j =0; j < childElementList.getLength();j++){
				Element confElm = (Element)childElementList.item(j);
				NamedNodeMap nodeMap = confElm.getAttributes();
				for(int i =0;i<nodeMap.getLength();i++){
					Node node = nodeMap.item(i);
					if(node.getNodeName().equals("url") && node.getNodeValue().equals("do/"+fileName)){
						LOGGER.log(Level.INFO, "DefaultUVHMigrationListener.updateMickeyConfFile() [do/"+fileName+"] entry already exists in conf-files.xml");
						return true;
					}
				}
			}
			Element procElem = doc.createElement("ConfFile");
			procElem.setAttribute("url", "do/"+fileName);
			procElem.setAttribute("handlerclass", "com.adventnet.persistence.xml.DataAccessPopulationHandler");
			rootElem.appendChild(procElem);
		  	// The whole file is replaced by the serialized root element; the stream is closed in
		  	// the finally block.
		  	Source src = new DOMSource(rootElem);
		   	fos = new FileOutputStream(new File(confFile));
		   	Result dest = new StreamResult(fos);
		   	TransformerFactory.newInstance(TRANSFORMER_FACTORY_CLASS, null).newTransformer().transform(src, dest);
		   	LOGGER.log(Level.INFO, "DefaultUVHMigrationListener.updateMickeyConfFile() :: Updated ["+fileName+"] in conf-files.xml.");
		   	return true;
		} catch (Exception ex) {
		   	ex.printStackTrace();
		   	LOGGER.log(Level.INFO, "DefaultUVHMigrationListener.updateMickeyConfFile() :: Error while updating ["+fileName+"] in conf-files.xml.");
		} finally {
			// The close runs whether or not the write succeeded; a close error is printed and does
			// not change the returned value.
			if(fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  	return false;
	}
	
	/**
	 * Builds serverHome/conf/OpManager/conf-files.xml. A DB row is inserted only when the XML step
	 * returned true, the file id is -1 and DB changes are allowed.
	 */
	protected void updateConfFile(UVHMigrationDetails uvhMigrationDetails) throws Exception{
		LOGGER.log(Level.INFO, "Entering into DefaultUVHMigrationListener.updateConfFile() ");
		String fileName = uvhMigrationDetails.getBaseFileName();
		String newConfFilesXmlPath = serverHome + File.separator + "conf"+ File.separator + "OpManager"+ File.separator + "conf-files.xml";
		if(updateMickeyConfFile(newConfFilesXmlPath, fileName)){	
			if ((uvhMigrationDetails.getFileId() == -1)  && uvhMigrationDetails.isAllowDBChanges()) {
				// The ConfFile rows are fetched once, before the loop, so rows inserted inside the
				// loop are not in tabDO.
				DataObject tabDO = DataAccess.get("ConfFile", (Row) null);
				File newConfFilesXml = new File(newConfFilesXmlPath);
				// Parses the updated XML back into rows so that each entry's URL can be checked
				// against the table.
				DataObject newConfFileDO = Xml2DoConverter.transform(newConfFilesXml.toURI().toURL());
				Iterator newConfFileEntries = newConfFileDO.getRows("ConfFile");
				while (newConfFileEntries.hasNext()) {
					Row newConfFileEntry = (Row) newConfFileEntries.next();
					String newFileName = (String) newConfFileEntry.get("URL");
					Criteria crit = new Criteria(new Column("ConfFile", "URL"), newFileName, 12);
					if(tabDO.getRow("ConfFile", crit) != null) {
					    LOGGER.log(Level.INFO, "Conf file entry already exists for {0}", newConfFileEntry);
					    continue;
					}
					// Only the entry for this file's base name is inserted; other entries not yet
					// in the table are passed over.
					if (newFileName.equals("do/"+ fileName)) {
						LOGGER.log(Level.INFO, "Conf file entry is "+newConfFileEntry);
						// Resolves "do/<name>" against the XML's own folder, then stores the path
						// that ConfUrlInfo derives from that file's URL.
						String filePath = newConfFilesXml.getParentFile().getCanonicalPath()+ File.separator+ newFileName;	
						File newDoFile = new File(filePath);
						DataObject data = DataAccess.constructDataObject();
						newConfFileEntry = new Row("ConfFile");
						newConfFileEntry.set("URL", ConfUrlInfo.getRelativePath(newDoFile.toURI().toURL().toString()));
						newConfFileEntry.set("HANDLERCLASS", "com.adventnet.persistence.xml.DataAccessPopulationHandler");
						data.addRow(newConfFileEntry);
						// Fills generated values such as FILEID before the insert, so that
						// populateModuleMapping and setFileId can read it.
						DataAccess.fillGeneratedValues(data);
						LOGGER.log(Level.INFO, "Generated data is "+data);
						// Read from the newly built row, not from the XML entry, so it holds only
						// what the row has after fillGeneratedValues.
						String populatorClass = (String) newConfFileEntry.get("POPULATORCLASS");
						if (populatorClass != null) {
							// The populator is loaded with the thread's context class loader,
							// created through its no-argument constructor, and given the data
							// instead of DataAccess.add.
							ConfigurationPopulator populator = (ConfigurationPopulator)Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance();
							populator.populate(data);
						} else {
							DataAccess.add(data);
						}
						populateModuleMapping(data);
						Row cfRow = data.getRow("ConfFile");
						// Writes the generated FILEID into the details, so code that reads them
						// afterwards no longer sees -1.
						uvhMigrationDetails.setFileId((Long)(cfRow.get("FILEID")));
					}	
				}
			}
		}
	}
	
	/**
	 * Deletes, in one query, every ConfFile row whose URL matches any entry of fileURLs; for
	 * example ["a","b"] becomes criteria(a) OR criteria(b). Null or empty input returns false,
	 * allowDBChanges false returns true with no DB change, and any exception returns false.
	 */
	protected boolean removeOtherFileIdsFromConfFileIdTable(String[] fileURLs,boolean allowDBChanges) {
		try {
			if(fileURLs == null || fileURLs.length == 0) {
				LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: no child file urls mentioned.");
				return false;
			}
			
			if(!allowDBChanges) {
				LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: allowDBChanges is false, hence returning true");
				return true;
			}
			
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: Delete ConfFile with URLs :: "+ Arrays.asList(fileURLs));
			DeleteQuery deleteConfFile = new DeleteQueryImpl("ConfFile");
			Criteria criteria = null;
			for (int i = 0; i < fileURLs.length; i++) {
				if(criteria == null){
				criteria = new Criteria(new Column("ConfFile", "URL"),fileURLs[i], 12);
				}else{
					criteria = criteria.or(new Criteria(new Column("ConfFile", "URL"),fileURLs[i], 12));
				}
			}
			deleteConfFile.setCriteria(criteria);
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: deleteConfFile DO :: "+ deleteConfFile);
			DataAccess.delete(deleteConfFile);
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: Deleted ConfFile entries with other URLs ::" + Arrays.asList(fileURLs));
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO,"DefaultUVHMigrationListener.removeOtherFileIdsFromConfFileIdTable() :: Error while Updating FileId in UVHValues :: \n "+e.getMessage());
		}
		return false;
	}
}
