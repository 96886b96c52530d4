/*
 * Adds the users nadmin, sadmin and vadmin to the security XML file named by
 * FileConstants.SECURITY_DB_XML when they are missing. updateChanges parses that file with dom4j
 * and reads the existing usernames via getUserList. For each missing user it adds rows with
 * updateusertables and copies the new-user default directory with copyCustomerFiles. It then
 * writes the whole document back pretty-printed. revertChanges does nothing, so added users
 * remain.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.security.authorization.Coding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class AddDemoUser extends AbstractConfChanges {

	public AddDemoUser() {
	}

	public boolean updateChanges(ConfNode node, File f1, File f2, File f3) throws ConfUpgradeException {
		try{
			String rootDir = PureUtils.rootDir;
			Document doc = null;
			FileOutputStream fos = null;
			try{
				String fileName = FileConstants.SECURITY_DB_XML;
				SAXReader reader = new SAXReader() ;
				reader.setXMLReaderClassName( "com.sun.org.apache.xerces.internal.parsers.SAXParser" ) ;
				reader.setFeature( "http://xml.org/sax/features/external-general-entities", false ) ;
				reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ) ;
				doc = reader.read(new FileInputStream(new File(fileName)));
				Element rootNode = doc.getRootElement();
				String[] users = {"nadmin","sadmin","vadmin"};
				ArrayList list = getUserList(rootNode);
				for (String userName : users) {
					// Users already present are skipped, so a re-run adds no duplicates, but the
					// file is still rewritten.
					if(list.contains(userName)) continue;
					updateusertables(rootNode,userName);
					copyCustomerFiles(userName);
				}
				// The file is opened for writing only after parsing and editing succeed, so a
				// parse failure leaves the original untouched.
				fos = new FileOutputStream(fileName);
				OutputFormat format 	= OutputFormat.createPrettyPrint();
				XMLWriter writer 		= new XMLWriter( fos, format );
				writer.write( doc );
				writer.flush();
				return true;
			}
			catch(Exception e){
				e.printStackTrace();
			}finally{
				if(fos != null){
					try{
						fos.close();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}

	}

	private void copyCustomerFiles(String userName){
		String srcDir = FileConstants.DEFAULTS_TO_NEWUSER_DIR;
		// No separator is inserted between USERS_DIR and the name, so the path is correct only if
		// USERS_DIR ends with one.
		String dstDir = FileConstants.USERS_DIR+userName ;
		OpmPostInvocationUtil.getInstance().copyDirectory(srcDir,dstDir);
	}

	private ArrayList getUserList(Element rootNode){
		ArrayList userList = new ArrayList();
		// If USER-PASSWD is missing, this is null and the exception it causes is caught in
		// updateChanges, which then returns true without writing.
		Element userPasswdNode = rootNode.element("USER-PASSWD");
		for (Iterator i = userPasswdNode.elementIterator(); i.hasNext();) {

			Element usernode = (Element) i.next();
			userList.add(usernode.attributeValue("username"));

		}
		return userList;
	}

	private void	 updateusertables(Element rootNode,String username){

		// USER-PASSWORD
		Element userpasswardNode = rootNode.element("USER-PASSWD");
		Element upNode = userpasswardNode.addElement("DATA");
		upNode.addAttribute("ownername","NULL");
		// The stored password is Coding.convertToNewBase of the username itself, so each added
		// user's initial password comes from its own name.
		upNode.addAttribute("password",Coding.convertToNewBase(username));
		upNode.addAttribute("username",username);
		//		USER-CONF TABLE
		Element userconfNode = rootNode.element("USER-CONF");
		Element ucNode = userconfNode.addElement("DATA");
		ucNode.addAttribute("ownername","NULL");
		ucNode.addAttribute("status","enabled");
		ucNode.addAttribute("passwordexpirytime","0");
		ucNode.addAttribute("userexpirytime","0");
		ucNode.addAttribute("userage","0");
		ucNode.addAttribute("passwordage","0");
		ucNode.addAttribute("username",username);
		// USER GROUP TABLE
		Element usergroupNode = rootNode.element("USER-GROUP");
		Element ugNode = usergroupNode.addElement("DATA");
		ugNode.addAttribute("ownername","NULL");
		// Each user gets two USER-GROUP rows, Administrators and Operators.
		ugNode.addAttribute("groupname","Administrators");
		ugNode.addAttribute("username",username);
		Element ugNode2 = usergroupNode.addElement("DATA");
		ugNode2.addAttribute("ownername","NULL");
		ugNode2.addAttribute("groupname","Operators");
		ugNode2.addAttribute("username",username);
	}
	public void revertChanges(ConfNode node, File f1, File f2, File f3) throws ConfUpgradeException {
	}
	public boolean isNodeUpdated() {
		return true;
	}
}
