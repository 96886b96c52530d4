/*
 * Applies a patch to the test home through TestHome.applyPatch. A named pre-step runs first and
 * Post serves as the post-processor. Post appends each step it runs to steps.txt, and steps()
 * reads that file back. This lets a test see that the post-processing ran, and only once, even
 * when the update manager relaunches itself. One test covers unpacking packed jars; the other
 * covers the relaunch in a child JVM.
 */
package com.adventnet.me.opmanager.operations.server;

import static com.adventnet.me.opmanager.TestHome.applyPatch;
import static com.adventnet.me.opmanager.TestHome.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DefaultPostProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;

/** The update manager's start applies a patch to the test product home, in a JVM of its own (the host and NFAUMPreInvoke exit). */
class UpdateManagerTest {

	static final File H = TestHome.HOME;
	static final String POST = Post.class.getName();

	/** Test post-processor: writes each step it runs to steps.txt. */
	static void step(String s) {
		try {
			Files.writeString(new File("steps.txt").toPath(), s + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only preInstall calls the superclass. installPatch and postInstall just record themselves.
	 */
	public static class Post extends DefaultPostProcessor {
		public int preInstall(Properties p) throws Exception { step("Post.preInstall"); return super.preInstall(p); }
		public void installPatch(Properties p) throws Exception { step("Post.installPatch"); }
		public void postInstall(Properties p, int rv) throws Exception { step("Post.postInstall"); }
	}

	String steps() throws Exception {
		// trim drops the final newline, so the steps come back as one line joined by spaces.
		return TestHome.read("steps.txt").trim().replace('\n', ' ');
	}

	@Test
	void unpacksPackedJars() throws Exception {
		TestHome.layout(null, null);
		// Builds a jar with a single entry, a.txt holding "hello", then packs it with Pack200 and
		// gzip into lib/ext/a.pack.gz.
		File jar = new File(H, "a.jar");
		try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
			j.putNextEntry(new JarEntry("a.txt"));
			j.write("hello".getBytes());
		}
		File packed = new File(H, "lib/ext/a.pack.gz");
		packed.getParentFile().mkdirs();
		try (JarFile in = new JarFile(jar); GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(packed))) {
			Pack200.newPacker().pack(in, gz);
		}
		// The pre-step must leave lib/ext/a.jar with the original content and delete the packed
		// file.
		assertEquals(0, applyPatch(OpMJarUnPacker.class.getName(), POST), out);
		try (JarFile unpacked = new JarFile(new File(H, "lib/ext/a.jar"))) {
			assertEquals("hello", new String(unpacked.getInputStream(unpacked.getEntry("a.txt")).readAllBytes()));
		}
		assertFalse(packed.exists());
		assertEquals("Post.preInstall Post.installPatch Post.postInstall", steps());
	}

	@Test
	void relaunchesTheUpdateManagerInAChildJvm() throws Exception {
		TestHome.layout(null, null);
		// The installer jar is empty. Its manifest Class-Path lists the test class path, so the
		// relaunched JVM can load the test classes.
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Manifest Class-Path entries are URLs separated by spaces. toURI gives each entry an
			// absolute file URI.
			cp.append(new File(e).toURI()).append(' ');
		}
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString());
		new File(H, "lib").mkdirs();
		new JarOutputStream(new FileOutputStream(new File(H, "lib/AdventNetUpdateManagerInstaller.jar")), m).close();

		assertEquals(0, applyPatch(NFAUMPreInvoke.class.getName(), POST), out);
		// The output must show the child command line, carrying the installer jar, the heap size
		// and the flags marking the relaunch.
		assertTrue(out.contains("lib/AdventNetUpdateManagerInstaller.jar, -Xmx1024m, -Dtools.discSpaceCheck=false, -DJRE_MIGRATION_INVOKED=yes"), out);
		assertTrue(out.contains("-u, conf, -c, -option, i, -ppmPath, " + H + "/SP1.ppm, -h, " + H + "]"), out);
		// jre.lock must exist in the home after the relaunched run.
		assertTrue(new File(H, "jre.lock").exists());
		// only the child went past NFAUMPreInvoke
		assertEquals("Post.preInstall Post.installPatch Post.postInstall", steps());
		// Splitting on the message and subtracting one counts how often it appears. It must appear
		// exactly once.
		assertEquals(1, out.split("Patch SP1 applied").length - 1, out);
	}
}
