/*
 * Holds the settings for one UVH migration run as a mutable bean: build numbers, XML config paths,
 * table details, file URLs, a build-to-file map, several flags and a listener. Setting the DO
 * config XML path also derives the base config XML path. The context setter turns a
 * comma-separated string into a list of fixed names. Getters hand out the live list and map
 * fields, so callers who change them change this object's state.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.operations.server.uvhmigration.UVHMigrationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UVHMigrationDetails {
	private int buildNumber = 0;
	private int ppmBuildNumber=0;
	private String baseFileName = "";
	private String doConfXmlFilePath = "";
	private String baseConfXmlFilePath = "";
	private List<Properties> uvhTableDetailsList = new ArrayList<>();
	private String baseFileUrl = "";
	private String[] childFileUrls = new String[0];
	/**
	 * The default LinkedHashMap keeps entries in insertion order, but the setter can swap in any
	 * Map, and then order follows that map.
	 */
	private Map<String,String> buildNumberVsMigrationFile = new LinkedHashMap<>();
	private boolean flushUVH = false;
	private UVHMigrationListener listener = null;
	/**
	 * Starts empty and only grows: each setContext call appends, so calling it twice can leave
	 * duplicate entries.
	 */
	private List<String> context = new ArrayList<>();
	private long fileId = -1;
	private String serverRole="";
	private boolean allowDBChanges=true;
	private boolean secondaryServer=true;
	private boolean isMssql=false;
	private boolean populateDefaultUVHValues=false;
	private boolean isEssentialToEEMigratedCentral = false;
	
	
	public int getBuildNumber() {
		return buildNumber;
	}
	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}
	
	public int getPpmBuildNumber() {
		return ppmBuildNumber;
	}
	public void setPpmBuildNumber(int ppmBuildNumber) {
		this.ppmBuildNumber = ppmBuildNumber;
	}
	
	public String getDoConfXmlFilePath() {
		return doConfXmlFilePath;
	}
	public void setDoConfXmlFilePath(String doXMLName) {
		this.doConfXmlFilePath = doXMLName;
		// Keeps the two paths in step: the base path is always recomputed from the name just
		// stored, so setting the base path directly is overwritten by the next call here.
		setBaseConfXmlFilePath(doXMLName);
	}
	public String getBaseConfXmlFilePath() {
		return baseConfXmlFilePath;
	}
	public void setBaseConfXmlFilePath(String doConfXmlFilePath) {
		// Prefixes the relative name with the server.dir system property. If that property is
		// unset, string concatenation writes the literal "null" at the start, as in
		// "null/conf/x.xml" on a slash separator.
		this.baseConfXmlFilePath = System.getProperty("server.dir")+File.separator+doConfXmlFilePath;
	}
	public List<Properties> getUvhTableDetailsList() {
		return uvhTableDetailsList;
	}
	public void setUvhTableDetailsList(List<Properties> uvhTableDetailsList) {
		this.uvhTableDetailsList = uvhTableDetailsList;
	}
	public String getBaseFileUrl() {
		return baseFileUrl;
	}
	public void setBaseFileUrl(String baseFileUrl) {
		this.baseFileUrl = baseFileUrl;
	}
	
	public String[] getChildFileUrls() {
		return childFileUrls;
	}
	public void setChildFileUrls(String[] newFileUrls) {
		this.childFileUrls = newFileUrls;
	}
	public Map<String, String> getBuildNumberVsMigrationFile() {
		return buildNumberVsMigrationFile;
	}
	public void setBuildNumberVsMigrationFile(Map<String, String> buildNumberVsMigrationFile) {
		this.buildNumberVsMigrationFile = buildNumberVsMigrationFile;
	}
	public boolean isFlushUVH() {
		return flushUVH;
	}
	public void setFlushUVH(String flushUVH) {
		// Boolean.valueOf yields true only for "true" in any letter case; null, "yes" or "1" all
		// give false.
		this.flushUVH = Boolean.valueOf(flushUVH);
	}
	public String getBaseFileName() {
		return baseFileName;
	}
	public void setBaseFileName(String baseFileName) {
		this.baseFileName = baseFileName;
	}
	public UVHMigrationListener getListener() {
		return listener;
	}
	public void setListener(UVHMigrationListener listener) {
		this.listener = listener;
	}

	public List<String> getContext() {
        return context;
    }

    public void setContext(String context) {
        // An empty string or "ALL" in any case selects all three contexts. A null argument passes
        // both checks and then throws a NullPointerException at split.
        if ("".equals(context) || "ALL".equalsIgnoreCase(context)) {
            this.context.add("BE");
            this.context.add("CENTRAL");
            this.context.add("PROBE");
        }else{
            // Tokens are not trimmed, so "BE, PROBE" keeps " PROBE" with its leading space, and
            // that token matches nothing.
            List<String> contexts = Arrays.asList(context.split(","));
            for(String ctx:contexts){
                // Matching ignores case, but the stored value is always the upper-case name, and
                // unknown tokens are dropped. For example, "be,Probe,x" adds BE and PROBE.
                if("BE".equalsIgnoreCase(ctx)){
                    this.context.add("BE");
                }else if("CENTRAL".equalsIgnoreCase(ctx)){
                    this.context.add("CENTRAL");
                }else if("PROBE".equalsIgnoreCase(ctx)){
                    this.context.add("PROBE");
                }
            }
        }
    }

    public long getFileId() {
		return fileId;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
	public String getServerRole() {
		return serverRole;
	}
	public void setServerRole(String serverRole) {
		this.serverRole = serverRole;
	}
	public boolean isAllowDBChanges() {
		return allowDBChanges;
	}
	public void setAllowDBChanges(boolean allowDBChanges) {
		this.allowDBChanges = allowDBChanges;
	}
	public boolean isSecondaryServer() {
		return secondaryServer;
	}
	public void setSecondaryServer(boolean secondaryServer) {
		this.secondaryServer = secondaryServer;
	}
	public boolean isMssql() {
		return isMssql;
	}
	public void setMssql(boolean isMssql) {
		this.isMssql = isMssql;
	}
	public boolean isPopulateDefaultUVHValues() {
		return populateDefaultUVHValues;
	}
	public void setPopulateDefaultUVHValues(boolean populateChildUVHValues) {
		this.populateDefaultUVHValues = populateChildUVHValues;
	}

	public boolean isEssentialToEEMigratedCentral() {
		return isEssentialToEEMigratedCentral;
	}

	public void setEssentialToEEMigratedCentral(boolean essentialToEEMigratedCentral) {
		isEssentialToEEMigratedCentral = essentialToEEMigratedCentral;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the URL array's contents and prints "null" if the setter stored a
		// null array. The isMssql flag is not included in this text.
		return "UVHMigrationDetails [buildNumber=" + buildNumber + ", ppmBuildNumber=" + ppmBuildNumber
				+ ", baseFileName=" + baseFileName + ", doConfXmlFilePath=" + doConfXmlFilePath
				+ ", baseConfXmlFilePath=" + baseConfXmlFilePath + ", uvhTableDetailsList=" + uvhTableDetailsList
				+ ", baseFileUrl=" + baseFileUrl + ", childFileUrls=" + Arrays.toString(childFileUrls)
				+ ", buildNumberVsMigrationFile=" + buildNumberVsMigrationFile + ", flushUVH=" + flushUVH
				+ ", listener=" + listener + ", context=" + context + ", allowDBChanges="
				+ allowDBChanges + ", secondaryServer=" + secondaryServer + ", populateDefaultUVHValues=" + populateDefaultUVHValues
				+ ", isEssentialToEEMigratedCentral=" + isEssentialToEEMigratedCentral
				+ ", serverRole=" + serverRole + ", fileId=" + fileId + "]";
	}
	
}
