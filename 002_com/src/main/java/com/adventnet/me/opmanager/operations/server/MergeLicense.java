/*
 * Merges license component elements from plugin license documents into the main license XML loaded
 * from a directory, then writes that XML back to the same file. The constructor parses the main
 * file and seeds the combined key string. Each merge call imports the plugin's accepted components
 * into the main document and prepends the plugin's key. updateOpmFile must run after the merge
 * calls; it writes the combined key into the first LicenseKey element and saves the file, but only
 * if at least one component was appended.
 */
package com.adventnet.me.opmanager.operations.server;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MergeLicense {
	
	/**
	 * Parsed main license; every imported node ends up in its document, which is what gets saved.
	 */
	private ParseLicense opmLicense = null;
	private String opmLicensePath = null;
	/**
	 * Set by allowToAppend as soon as one component is accepted; it gates the write in
	 * updateOpmFile.
	 */
	private boolean mergeFiles = false;
	/**
	 * Keys accumulate front-first: starting from main key M, merging plugin A then plugin B gives
	 * B+A+M.
	 */
	private String mergedKeys = null;
	
	public MergeLicense(String opmLicensePath) {
		this.opmLicensePath = opmLicensePath;
		opmLicense = new ParseLicense();
		opmLicense.setUpDocument(this.opmLicensePath +File.separator+"AdventNetLicense.xml");
		mergedKeys = opmLicense.getLicenseKey();
	}
	
	/**
	 * The plugin's key is prepended even when none of its components are accepted.
	 */
	public void merge(ParseLicense pluginLicense){
		NodeList opmLicenseDetailsList = opmLicense.getLicenseDetails();
		NodeList pluginComponentList = pluginLicense.getLicenseComponents();
		for(int i=0;i<pluginComponentList.getLength();i++){
			Node node = pluginComponentList.item(i);
			if(allowToAppend((Element)node)){
				// importNode deep-copies the node into the main document, since a node owned by
				// another Document cannot be appended directly.
				node = opmLicense.getLicenseDocument().importNode(pluginComponentList.item(i), true);
				// Expects the main license to have at least one details node; accepted components
				// go under the last one.
				opmLicenseDetailsList.item(opmLicenseDetailsList.getLength()-1).appendChild(node);
			}
		}
		mergedKeys = pluginLicense.getLicenseKey() + mergedKeys;
	}
	
	/**
	 * Rejects Product elements and Component elements named AMS or LicenseDetails; accepting
	 * anything else also records that a write is needed.
	 */
	private boolean allowToAppend(Element ele){
		if(ele.getNodeName().equals("Product")){
			return false;
		}
		if(ele.getNodeName().equals("Component") && 
				(ele.getAttribute("Name").equals("AMS") || ele.getAttribute("Name").equals("LicenseDetails"))){
			return false;
		}
		mergeFiles = true;
		return true;
	}
	
	/**
	 * The return value only reports whether anything was merged: transform errors are printed and
	 * swallowed, while a transformer setup failure escapes as a RuntimeException.
	 */
	public boolean updateOpmFile() {
		Transformer trans;
		try {
			if(mergeFiles && opmLicense != null && opmLicense.getLicenseDocument() != null) {
				opmLicense.getLicenseDocument().getElementsByTagName("LicenseKey").item(0).setTextContent(mergedKeys);
				trans = initializeTransFac();
				DOMSource domsource = new DOMSource(opmLicense.getLicenseDocument());
				StreamResult streamresult = new StreamResult(new File(opmLicensePath +File.separator+"AdventNetLicense.xml").toURI().getPath());
				trans.transform(domsource, streamresult);
			}
		}
		catch (TransformerException e) {
			e.printStackTrace();
		}
		return mergeFiles;
	}
	
	private Transformer initializeTransFac() {
		try {
			TransformerFactory transFac = TransformerFactory.newInstance();
			Transformer trans = transFac.newTransformer();
			// Output is UTF-8 with three-space indentation; the indent-amount key is an extension
			// property of the JDK's default transformer.
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			return trans;
		}
		catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
			throw new RuntimeException(tce.getMessage());
		}
	}
	
	public boolean isLicenseMerged() {
		return mergeFiles;
	}
}
