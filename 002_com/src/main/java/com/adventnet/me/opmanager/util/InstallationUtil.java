package com.adventnet.me.opmanager.util;

import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers of the install and upgrade tools: the web server port, the Windows directory, whole-file reads and
 * writes, and the class path entries of conf/wrapper.conf and setEnv.bat.
 */
public class InstallationUtil {

	private static final Pattern CLASSPATH = Pattern.compile("\\s*wrapper\\.java\\.classpath\\.\\d+\\s*=(.*)");

	/** WEBSERVER_PORT of Ports.properties, or 80. */
	public static String getServerPort() {
		Properties ports = new Properties();
		try (FileInputStream in = new FileInputStream(FileConstants.PORT_PROPERTIES)) {
			ports.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ports.getProperty("WEBSERVER_PORT", "80");
	}

	/** %WINDIR% of this machine, or C:\WINDOWS. */
	public static String getWinDir() {
		String dir = System.getenv("WINDIR");
		return dir == null ? "C:\\WINDOWS" : dir;
	}

	/** The file's lines, each ended with "\n"; "" when the file is missing. */
	public static String readFileContent(String fileName) throws IOException {
		if (!new File(fileName).exists()) {
			return "";
		}
		StringBuilder content = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = br.readLine()) != null) {
				content.append(line).append("\n");
			}
		}
		return content.toString();
	}

	public static void writeFileContent(String fileName, String content) throws IOException {
		try (FileWriter fw = new FileWriter(fileName)) {
			fw.write(content);
		}
	}

	/** The key=value entries of &lt;productHome&gt;/conf/wrapper.conf, backslashes kept as written. */
	public static Properties readWrapperConfFile(File productHome) {
		Properties props = new Properties();
		try {
			for (String line : readFileContent(productHome + File.separator + "conf" + File.separator + "wrapper.conf").split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.trim().startsWith("#")) {
					props.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Removes the given jars from the wrapper.java.classpath.N entries of the wrapper conf file and adds the given ones
	 * not there yet after the last entry, numbering the entries again from 1.
	 */
	public static void setWrapperClassPath(String wrapperConf, Vector filesToRemove, Vector filesToAdd) {
		try {
			List<String> out = new ArrayList<String>();
			Vector toAdd = new Vector(filesToAdd);
			int n = 0;
			int last = -1;
			for (String line : readFileContent(wrapperConf).split("\n")) {
				Matcher m = CLASSPATH.matcher(line);
				if (!m.matches()) {
					out.add(line);
					continue;
				}
				String jar = m.group(1).trim();
				toAdd.remove(jar);
				if (!filesToRemove.contains(jar)) {
					out.add("wrapper.java.classpath." + (++n) + "=" + jar);
				}
				last = out.size();
			}
			for (Object jar : toAdd) {
				out.add(last < 0 ? out.size() : last++, "wrapper.java.classpath." + (++n) + "=" + jar);
			}
			writeFileContent(wrapperConf, String.join("\n", out) + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sets the "set DB_CLASSPATH=" line of setEnv.bat to the given entries (regex replacement text) joined by ";". */
	public static void updateDBClasspath(ArrayList classpathList, String setEnvFile) throws IOException {
		String content = readFileContent(setEnvFile);
		String value = String.join(";", (List<String>) classpathList);
		writeFileContent(setEnvFile, Pattern.compile("(?im)^set DB_CLASSPATH=.*$").matcher(content).replaceAll("set DB_CLASSPATH=" + value));
	}
}
