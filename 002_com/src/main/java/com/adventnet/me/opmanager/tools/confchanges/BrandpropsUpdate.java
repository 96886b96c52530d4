/*
 * Rewrites brand properties for one specific company during an upgrade. updateChanges reads
 * companyName from the brandProps set through BrandNameLister. Only when it equals a fixed name
 * does it write a batch of key/value overrides back to the same set; any other name, or a null
 * value, leaves the properties untouched.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.BrandNameLister;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BrandpropsUpdate extends AbstractConfChanges{

	public BrandpropsUpdate(){
		
	}
	/**
	 * Returns true whether or not anything was written, and isNodeUpdated likewise always reports
	 * true.
	 */
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir)throws ConfUpgradeException {
		BrandNameLister rebrandProps = new BrandNameLister();
		String cmpName=rebrandProps.get_key_cal("companyName","brandProps");
		if(cmpName!=null){
		if(cmpName.equals("Example Radio Corp")){
			BrandNameLister obj=new BrandNameLister();
			// Most overrides set feature, plugin and support-link flags to "false"; a few turn
			// version and build display on, and urlConfTitle is set to an empty string.
			Map<String, String> keyval=new HashMap<String, String>();
			keyval.put("restoreImages", "tait");
			keyval.put("opmSkinSelection", "false");
			keyval.put("itPulseMap", "false");
			keyval.put("logATciketProfile",	"false");
			keyval.put("showJumpTo", "false");
			keyval.put("opmNewUIlink","false");
			keyval.put("showIpamSpmPlugin", "false");
			keyval.put("gettingStartedPage", "false");
			keyval.put("addOnAPM", "false");
			keyval.put("jumpto", "false");
			keyval.put("supTraining", "false");
			keyval.put("supKB","false");
			keyval.put("supNeedfea", "false");
			keyval.put("supUserforum", "false");
            keyval.put("supTodemo", "false");
			keyval.put("supTele", "false");
			keyval.put("supPortal", "false");
			keyval.put("supTestimonial", "false");
			keyval.put("quicklinks", "false");
			keyval.put("urlConfTitle", "");
			keyval.put("latestversion", "true");
			keyval.put("ShowBuildNoInAbout", "true");
			keyval.put("salesEmail","sales@vendor.example");
			keyval.put("editEnglishToNative", "true");
			keyval.put("editPropertiesFile", "false");
			keyval.put("showLogo", "false");
			    // All keys are written together in one updateValue call on the brandProps set.
			    obj.updateValue(keyval, "brandProps");
		}
		}
		return true;
	}

	@Override
	public boolean isNodeUpdated() {
		return true;
	}
	/**
	 * Revert does nothing, so these property overrides stay after a rollback of this step.
	 */
	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
	}
}
