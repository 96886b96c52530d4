// Stand-in for InstallAnywhere's InstallerProxy: the installer's variables ("$NAME$", "$NAME" and "NAME" are one; unset ones substitute as "") and services.
package com.zerog.ia.api.pub;

import com.installshield.wizard.service.security.SecurityService;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips a leading and trailing $ from names; substitute replaces each $NAME$ with its value's
 * text, empty when unset.
 */
public class InstallerProxy {

	private static final Pattern VAR = Pattern.compile("\\$([^$\\s]+)\\$");

	Hashtable variables = new Hashtable();
	Hashtable services = new Hashtable();

	public InstallerProxy() {
		services.put(SecurityService.class, new SecurityService());
		services.put(ConsoleUtils.class, new ConsoleUtils());
		services.put(ReplayVariableService.class, new ReplayVariableService());
	}

	static String name(String var) {
		return var.replaceAll("^\\$|\\$$", "");
	}

	public void setVariable(String var, Object value) {
		variables.put(name(var), value);
	}

	public String substitute(String text) {
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public Object getService(Class service) {
		return services.get(service);
	}
}
