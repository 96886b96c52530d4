package com.zerog.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zerog.ia.api.pub.Installer;
import com.zerog.ia.customcode.util.SendMailPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomCodeJobsTest {

	/**
	 * Holds at most 10 unread posts; the handler's add throws IllegalStateException once the queue
	 * is full.
	 */
	static final BlockingQueue<Map<String, String>> posts = new ArrayBlockingQueue<>(10);
	static HttpsServer https;

	/**
	 * System.in and System.out are restored in finally even when main throws; every regex match in
	 * the output becomes a variable, and a later line with the same name overwrites an earlier
	 * one, e.g. "ISADMIN=true" yields ISADMIN -> "true".
	 */
	static Map<String, String> run(String input, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			Installer.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		Map<String, String> vars = new HashMap<>();
		Matcher m = Pattern.compile("([A-Z_]+)=(.*)").matcher(buf.toString());
		while (m.find()) {
			vars.put(m.group(1), m.group(2));
		}
		return vars;
	}

	/**
	 * Depth-first, a child before its own children, so the list follows component-tree order; the
	 * tests index fields by that order.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	/** Runs a panel through the example, fills it as a user would, then presses Next. */
	static Map<String, String> panel(Consumer<Frame> fill, String... args) throws Exception {
		// Installer.main blocks until the panel is left, so it runs on its own thread while this
		// thread finds and drives the window.
		FutureTask<Map<String, String>> task = new FutureTask<>(() -> run("", args));
		new Thread(task).start();
		Frame frame = null;
		// Polls up to 100 times at 100 ms, about 10 seconds; if several frames are showing, the
		// last one in Frame.getFrames() is kept.
		for (int i = 0; i < 100 && frame == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing()) {
					frame = f;
				}
			}
		}
		Frame shown = frame;
		// invokeAndWait runs the filling and the click on the event dispatch thread and returns
		// only after both are done.
		SwingUtilities.invokeAndWait(() -> {
			fill.accept(shown);
			for (JButton b : find(shown, JButton.class, new ArrayList<>())) {
				if ("Next".equals(b.getText())) {
					b.doClick();
				}
			}
		});
		// Fails with TimeoutException if the installer has not returned within 10 seconds of Next
		// being pressed.
		return task.get(10, TimeUnit.SECONDS);
	}

	@BeforeAll
	static void servers() throws Exception {
		// The key pair is written to the trust-store path, so the installer's HTTPS client trusts
		// the server's certificate; the old file is deleted because keytool will not add an alias
		// that already exists.
		File ks = new File(System.getProperty("javax.net.ssl.trustStore"));
		ks.delete();
		// The SAN lists both host names the posting code targets, so hostname verification passes
		// for each of them.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA",
				"-dname", "CN=www.widgetsuite.example", "-ext", "SAN=dns:www.widgetsuite.example,dns:www.vendor.example", "-keystore", ks.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source make the context use the defaults; only the key
		// managers matter for a server.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpHandler record = ex -> {
			Map<String, String> form = new HashMap<>();
			form.put("url", ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nv = pair.split("=", 2);
				form.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
			}
			posts.add(form);
			// A length of -1 sends status 200 with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		};
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", record);
		https.start();
	}

	@AfterAll
	static void stop() {
		https.stop(0);
	}

	static void assertPost(String url, String subject, String message) throws Exception {
		// Waits up to 30 seconds; if no post arrives, form is null and the comparison fails. The
		// form must hold exactly these four keys.
		Map<String, String> form = posts.poll(30, TimeUnit.SECONDS);
		assertEquals(Map.of("url", url, "subject", subject, "message", message, "nickname", "feedback"), form);
	}

	@Test
	void isUserAdminSetsIsAdmin() throws Exception {
		// The expected ISADMIN is "true" only when the tests run as root.
		String root = String.valueOf("root".equals(System.getProperty("user.name")));
		assertEquals(root, run("", "action", "com.zerog.ia.action.IsUserAdmin").get("ISADMIN"));
		assertEquals(root, run("", "console", "com.zerog.ia.console.action.IsUserAdminConsoleChange").get("ISADMIN"));
	}

	@Test
	void installDirectoryGetsLocationAppended() throws Exception {
		String action = "com.zoho.ia.actions.InstallDirectoryChange";
		// "/opt/ME" with location "OpManager" becomes "/opt/ME/OpManager"; a directory that
		// already ends in OpManager is left unchanged.
		assertEquals("/opt/ME/OpManager", run("", "action", action, "USER_INSTALL_DIR=/opt/ME", "CHANGELOCATION=OpManager").get("USER_INSTALL_DIR"));
		assertEquals("/opt/OpManager", run("", "action", action, "USER_INSTALL_DIR=/opt/OpManager", "CHANGELOCATION=OpManager").get("USER_INSTALL_DIR"));
	}

	@Test
	void registrationPanelSetsValues() throws Exception {
		Map<String, String> vars = panel(f -> {
			List<JTextField> fields = find(f, JTextField.class, new ArrayList<>());
			// The first four text fields in tree order take name, phone, company and email; the
			// combo box lists the colon-separated USER_COUNTRY entries.
			String[] text = {"Ann Lee", "+1 555 0100", "Acme", "ann@example.org"};
			for (int i = 0; i < 4; i++) {
				fields.get(i).setText(text[i]);
			}
			find(f, JComboBox.class, new ArrayList<>()).get(0).setSelectedItem("Japan");
		}, "panel", "com.mivatia.ia.customcode.panels.SendMailPanelWithLinkOpm", "USER_COUNTRY=India:Japan:Peru");
		assertEquals("Ann Lee|+1 555 0100|Acme|ann@example.org|Japan", String.join("|", vars.get("USERNAME_VALUE"),
				vars.get("PHONENUMBER_VALUE"), vars.get("COMPANYNAME_VALUE"), vars.get("EMAILID_VALUE"), vars.get("COUNTRY_VALUE")));
	}

	@Test
	void consentPanelSetsConsent() throws Exception {
		String consent = "com.mivatia.ia.customcode.panels.ConsentPanel";
		// Consent is preselected only with the upper-case "TRUE"; lower-case "true" leaves it off,
		// and a checkbox click with no default gives consent true with an empty PASSED_VALUE.
		Map<String, String> vars = panel(f -> {}, "panel", consent, "DEFAULT_CONSENT=TRUE");
		assertEquals("true TRUE true", vars.get("CONSENT_VALUE") + " " + vars.get("PASSED_VALUE") + " " + vars.get("TOBESELECTED_VALUE"));
		vars = panel(f -> {}, "panel", consent, "DEFAULT_CONSENT=true");
		assertEquals("false true false", vars.get("CONSENT_VALUE") + " " + vars.get("PASSED_VALUE") + " " + vars.get("TOBESELECTED_VALUE"));
		vars = panel(f -> find(f, JCheckBox.class, new ArrayList<>()).get(0).doClick(), "panel", consent);
		assertEquals("true  false", vars.get("CONSENT_VALUE") + " " + vars.get("PASSED_VALUE") + " " + vars.get("TOBESELECTED_VALUE"));
	}

	static final String CONSOLE = "com.zerog.ia.customcode.console.SendMailConsoleActionUserControl";

	@Test
	void consolePromptSetsValues() throws Exception {
		// The answers come in the order name, phone, email, company, then choice 2 of the country
		// list (Japan) and choice 2 of the user-control prompt (Skip).
		Map<String, String> vars = run("Ann Lee\n+1 555 0100\nann@example.org\nAcme\n2\n2\n", "console", CONSOLE, "USER_COUNTRY=India:Japan:Peru");
		assertEquals("Ann Lee|+1 555 0100|ann@example.org|Acme|Japan|Skip", String.join("|", vars.get("USERNAME_VALUE"),
				vars.get("PHONENO_VALUE"), vars.get("EMAILID_VALUE"), vars.get("COMPANYNAME_VALUE"), vars.get("COUNTRY_VALUE"), vars.get("USERCONTROL_VALUE")));
	}

	@Test
	void consoleEmptyAnswersTakeEmptyValueAndDefaultChoice() throws Exception {
		// Empty answers leave empty values; the empty country answer takes CIP_DEFAULT=3, which is
		// Peru, and the final empty answer gives Cancel.
		Map<String, String> vars = run("\n7\n\nAcme\n\n\n", "console", CONSOLE, "USER_COUNTRY=India:Japan:Peru", "CIP_DEFAULT=3");
		assertEquals("|7||Acme|Peru|Cancel", String.join("|", vars.get("USERNAME_VALUE"),
				vars.get("PHONENO_VALUE"), vars.get("EMAILID_VALUE"), vars.get("COMPANYNAME_VALUE"), vars.get("COUNTRY_VALUE"), vars.get("USERCONTROL_VALUE")));
	}

	@Test
	void consentActionPostsOverHttps() throws Exception {
		run("", "action", "com.mivatia.ia.customcode.panels.SendMailPanelActionConsent", "$USERNAME_VALUE=Ann", "PHONENUMBER_VALUE=1",
				"COMPANYNAME_VALUE=Acme", "EMAILID_VALUE=a@x.org", "COUNTRY_VALUE=Peru", "MAIL_SUBJECT=Registration", "CONSENT_FINAL_VAL=true");
		// The message joins the values as "(label)value" in the order userName, emailID, tel,
		// companyName, country, Consent.
		assertPost("www.widgetsuite.example/cgi-bin/mail", "Registration", "(userName)Ann(emailID)a@x.org(tel)1(companyName)Acme(country)Peru(Consent)true");
	}

	@Test
	void consoleActionPostsOverHttps() throws Exception {
		run("", "console", "com.mivatia.ia.customcode.panels.SendMailPanelActionConsole", "USERNAME_VALUE=Bo", "PHONENO_VALUE=2",
				"COMPANYNAME_VALUE=Beta", "EMAILID_VALUE=b@x.org", "COUNTRY_VALUE=Chile", "MAIL_SUBJECT=Registration", "CONSENT_VAL=false");
		assertPost("www.widgetsuite.example/cgi-bin/mail", "Registration", "(userName)Bo(emailID)b@x.org(tel)2(companyName)Beta(country)Chile(Consent)false");
	}

	@Test
	void legacyHelperPostsOverHttps() throws Exception {
		// The helper is called directly without the installer; it posts to the vendor host, and
		// its message has no Consent part.
		new SendMailPanel().sendPostUrlRequest("Cy", "c@x.org", "3", "Gamma", "Fiji", "Legacy");
		assertPost("www.vendor.example/cgi-bin/mail", "Legacy", "(userName)Cy(emailID)c@x.org(tel)3(companyName)Gamma(country)Fiji");
	}
}
