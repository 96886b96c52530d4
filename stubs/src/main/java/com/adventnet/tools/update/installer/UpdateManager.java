// Stand-in for the update manager (the host program that applies a service pack): its start applies a patch by calling
// the patch's processors in the host's order. It copies no files.
//   java com.adventnet.tools.update.installer.UpdateManager -u <conf dir> -c|-cgui -option i -ppmPath <patch.ppm> -h <product home>
// run with the product home as working directory. The .ppm is a zip holding patch.properties:
//   patchversion=<version>  context=<context, default BE>  build.type=<default Hotfix>
//   preprocessors=<class,class,...>  postprocessor=<class>
// Each processor is a PrePostProcessInterface (DefaultPreProcessor and DefaultPostProcessor are ones) loaded from this class path.
// install is called on the pre-processors in order, then on the post-processor (preInstall, installPatch, postInstall).
// When one does not return 1, revert is called on every processor started, the last first (the post-processor's preRevert, revertPatch).
// Exit status 0 when the patch is applied, 1 otherwise.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

public class UpdateManager {

	public static Properties props;
	public static String ppmPath;
	public static InstallUI installUI;

	public static String getSubProductName(String confDir) {
		return props == null ? null : props.getProperty("context");
	}

	public static void main(String[] args) throws Exception {
		String confDir = "conf", option = null, home = null;
		boolean gui = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-u": confDir = args[++i]; break;
			case "-cgui": gui = true; break;
			case "-option": option = args[++i]; break;
			case "-ppmPath": ppmPath = args[++i]; break;
			case "-h": home = args[++i]; break;
			}
		}
		if (!"i".equals(option) || ppmPath == null || home == null) {
			ConsoleOut.println("Usage: UpdateManager -u <conf dir> -c|-cgui -option i -ppmPath <patch.ppm> -h <product home>");
			System.exit(1);
		}
		Properties d = new Properties();
		try (ZipFile z = new ZipFile(ppmPath)) {
			d.load(z.getInputStream(z.getEntry("patch.properties")));
		}
		home = new File(home).getAbsolutePath();
		props = new Properties();
		props.setProperty("patchversion", d.getProperty("patchversion"));
		props.setProperty("context", d.getProperty("context", "BE"));
		props.setProperty("build.type", d.getProperty("build.type", "Hotfix"));
		props.setProperty("home", home);
		props.setProperty("mode", String.valueOf(gui));
		props.setProperty("updateconf.dir", confDir);
		System.setProperty("server.dir", home);
		System.setProperty("server.home", home);
		if (gui) {
			installUI = new InstallUI(new UpdateManagerUI(ppmPath));
		}
		Vector<String> classes = new Vector<String>();
		for (String c : (d.getProperty("preprocessors", "") + "," + d.getProperty("postprocessor", "")).split(",")) {
			if (!c.trim().isEmpty()) {
				classes.add(c.trim());
			}
		}
		ConsoleOut.println("Applying patch " + props.getProperty("patchversion") + " (" + props.getProperty("context") + ") to " + home);
		Vector<PrePostProcessInterface> started = new Vector<PrePostProcessInterface>();
		boolean ok = true;
		for (String c : classes) {
			ConsoleOut.println("Running " + c);
			PrePostProcessInterface p = null;
			int rv = -1;
			try {
				p = (PrePostProcessInterface) Class.forName(c).getDeclaredConstructor().newInstance();
				started.add(p);
				rv = p.install(props);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (rv != 1) {
				ConsoleOut.println(c + " failed (" + rv + ")" + (p == null || p.getErrorMsg() == null ? "" : ": " + p.getErrorMsg()));
				ok = false;
				break;
			}
		}
		if (!ok) {
			for (int i = started.size() - 1; i >= 0; i--) {
				ConsoleOut.println("Reverting " + started.get(i).getClass().getName());
				started.get(i).revert(props);
			}
		}
		ConsoleOut.println("Patch " + props.getProperty("patchversion") + (ok ? " applied" : " not applied"));
		System.exit(ok ? 0 : 1);
	}
}
