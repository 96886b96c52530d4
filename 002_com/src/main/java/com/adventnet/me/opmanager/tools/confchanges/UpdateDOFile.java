/*
 * Runs as a configuration-upgrade step that localizes product files in place. For each property
 * under the node's update nodes, it reads the named file as UTF-8, replaces each @(key) token with
 * text from the locale's EnglishToNative properties, replaces each quoted #(query) token with that
 * SQL query's result, and rewrites the file. A marker file in the root directory skips the step,
 * and revertChanges does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateDOFile extends AbstractConfChanges{
	public boolean updateChanges (ConfNode node, File productConfHome,
			File productHome, File backupDir) throws ConfUpgradeException {

		System.out.println("Inside UpdateDOFile: updateChanges");
		// If the marker exists, the step reports success without touching any file.
		if(new File(PureUtils.rootDir+"empowernobackup.txt").exists())
		{
		    return true;
		}	
		
		 String langPropFileName = productHome.getAbsolutePath()+File.separator+"html"+File.separator; // No I18N
		 // For example, LOCALE_LANGUAGE=de with LOCALE_COUNTRY=DE selects
		 // EnglishToNative_de_DE.properties; with no language set, en_US is used.
		 if (System.getProperty("LOCALE_LANGUAGE") != null)
		      langPropFileName += "EnglishToNative_"+System.getProperty("LOCALE_LANGUAGE")+"_"+System.getProperty("LOCALE_COUNTRY")+".properties";
		 else  
			  langPropFileName += "EnglishToNative_en_US.properties";
		 try {
			  Properties langProp = new Properties();
			  // A missing language file lands in the outer catch and is raised as
			  // ConfUpgradeException, so no file is localized.
			  langProp.load(new FileInputStream(langPropFileName));
		  
			  ConfUpdateNode cun;
			  PropertySet mpS;
			  Property p;
			  Vector updateNodes = node.getAllUpdateNodes();
			  for(int i=0;i<updateNodes.size();i++)
			  {
				  	cun = (ConfUpdateNode)updateNodes.get(i);
					Vector prop_Set = cun.getAllPropertySet();
					for(int j=0; j<prop_Set.size(); j++)
					{
						mpS = (PropertySet)prop_Set.get(j);
						Vector prop = mpS.getAllProperties();
						for(int k=0; k<prop.size(); k++)
						{
							p = (Property)prop.get(k);
							String fileName = (String)p.getAttributeList().get("file"); // No I18N
							String filePathName = productHome.getAbsolutePath()+File.separator+fileName;
							
							System.out.println("Localizing "+fileName);
							
							RelationalAPI relapi = RelationalAPI.getInstance();
							// A new connection is opened for each file and closed in the inner
							// finally, whatever the outcome.
							Connection conn = relapi.getConnection(); 
							try{
								File confFile = new File(filePathName);
								BufferedReader fileBuf = new BufferedReader(new InputStreamReader(new FileInputStream(confFile),"UTF-8")); // No I18N
								List<String> outputList = new ArrayList<String>();
								String line = null;
								Pattern i18nPattern = Pattern.compile("@\\(([\\w\\.]*)\\)");
								// This matches #(...) only inside double quotes, and the quotes
								// survive because only #(...) is replaced, so "#(select 1)"
								// becomes "1".
								Pattern queryPattern = Pattern.compile("\"#\\((.[^#]*)\\)\"");
								while ((line=fileBuf.readLine())!=null) {
									String i18nedLine = new String(line);
									Matcher i18nMatches = i18nPattern.matcher(line);
									while (i18nMatches.find()) {
										String key = i18nMatches.group(1);
										// Every occurrence of the key in the line is swapped at
										// once, and a key absent from the language file becomes
										// itself, so @(Save) becomes Save.
										i18nedLine = Pattern.compile("@\\("+key+"\\)").matcher(i18nedLine).replaceAll(langProp.getProperty(key, key)); // No I18N gettext-ignore
										}
									String queriedLine = new String(i18nedLine);
									Matcher queryMatches = queryPattern.matcher(i18nedLine);
									while (queryMatches.find()) {
										String query = queryMatches.group(1);
										String queryValue = null;
										DataSet ds = null;
										try{
										ds = relapi.executeQuery(query,conn);
										// Only the last row's first column is kept; no rows or a
										// failed query leaves the token unchanged.
										while(ds.next()){
											queryValue = ds.getValue(1)+""; // No I18N
											} 
										}
										catch(Exception ex) {
											ex.printStackTrace(); // No I18N
										}finally{
											if(ds != null){
												ds.close();
											}
										}
										query = Pattern.compile("\\)").matcher(query).replaceAll("\\\\)"); // No I18N
										query = Pattern.compile("\\(").matcher(query).replaceAll("\\\\("); // No I18N
										query = Pattern.compile("\\+").matcher(query).replaceAll("\\\\+"); // No I18N
										if(queryValue != null){
											queriedLine = Pattern.compile("#\\("+Pattern.quote(queryMatches.group(1))+"\\)").matcher(queriedLine).replaceAll(queryValue); // No I18N gettext-ignore
										}
									}
									outputList.add(queriedLine);
								}
								fileBuf.close();
								// The whole file is read before it is reopened, because opening
								// the output stream truncates it.
								PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(confFile),"UTF-8")); // No I18N 
								for(int l=0; l<outputList.size(); l++){
									out.println(outputList.get(l));
								}
								out.flush();
								out.close();
							} catch(Exception e) {
								System.out.println("Failed localizing "+fileName); // No I18N
								e.printStackTrace();
							} finally {
								if(conn != null){
									conn.close();
								}
							}
						}
					}
				} 
		 } catch(Exception e) {
			 e.printStackTrace();
			 throw (new ConfUpgradeException());
		}
		return true;
	}
	public void revertChanges(ConfNode node, File productConfHome,
			File productHome, File backupDir) throws ConfUpgradeException {}
	
	public boolean isNodeUpdated() {		
		return true;
	}
}
