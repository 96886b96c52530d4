/*
 * A command-line tool that stores a host, a user name and a Base64-encoded password as VW_HOST,
 * VW_USERNAME and VW_PWD in conf/netflow/nfa.properties under the given home directory.
 */
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import java.util.Base64;

public class VWInstallUtil {
	/**
	 * Loading the file before setting the three keys keeps its other entries. A missing file
	 * leaves nothing written.
	 */
	private void saveConfig(String path , String host,String uname,String pwd){
		File propFile = new File(path  + File.separator + "conf" + File.separator + "netflow"+File.separator+"nfa.properties");
		
		if(!propFile.exists()){
			System.out.println("Property File(nfa.properties) doesn't exist"); // No I18N
			return;
		}
		Properties p = new Properties();
		try{
			p.load(new FileInputStream(propFile));
			p.setProperty("VW_HOST", host);
			p.setProperty("VW_USERNAME", uname);
			Base64.Encoder encoder = Base64.getEncoder();
	        // getBytes uses the platform default charset, so non-ASCII passwords can encode
	        // differently from one system to another.
	        String encodedpwd = encoder.encodeToString(pwd.getBytes());
			p.setProperty("VW_PWD", encodedpwd); // No I18N
			p.store(new FileOutputStream(propFile),null);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public static void main(String args[]){
		VWInstallUtil vwins = new VWInstallUtil(); 
		// Exactly four arguments are needed (home, host, user, password); otherwise the usage line
		// is printed and the JVM exits with status -1.
		if(args.length != 4){
			System.out.println("Parameters mismatch \nUsage : com.adventnet.netflow.dbutils.VWInstallUtil <nfahome> <host name> <user name> <password>"); // No I18N
			System.exit(-1);
		}
		
		vwins.saveConfig(args[0],args[1],args[2],args[3]);
	}
}
