/*
 * Each call reloads the file through load, which resolves the path with getFile. Only "brandProps"
 * maps to a file, so for any other type get_key_cal returns null and updateValue writes nothing.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the brand properties ("brandProps": FileConstants.DEFAULTBRANDPROP_PROPERTIES).
 */
public class BrandNameLister {

	public String get_key_cal(String key, String propsType) {
		Properties props = load(propsType);
		return props == null ? null : props.getProperty(key);
	}

	public void updateValue(Map<String, String> keyValues, String propsType) {
		Properties props = load(propsType);
		if (props == null) {
			return;
		}
		// New keys are added and existing ones overwritten. store then rewrites the whole file, so
		// its original comments and ordering are not kept.
		props.putAll(keyValues);
		try (FileOutputStream out = new FileOutputStream(getFile(propsType))) {
			props.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Properties load(String propsType) {
		String file = getFile(propsType);
		if (file == null) {
			return null;
		}
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
			// A read failure returns null, which makes updateValue skip the write rather than
			// replace the file with only the new keys.
			return null;
		}
		return props;
	}

	private String getFile(String propsType) {
		return "brandProps".equals(propsType) ? FileConstants.DEFAULTBRANDPROP_PROPERTIES : null;
	}
}
