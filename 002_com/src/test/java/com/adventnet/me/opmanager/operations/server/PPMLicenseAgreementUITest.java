/*
 * Tests the licence dialog. show() writes the licence file, builds the dialog and opens it on a
 * separate thread, because setVisible on a modal dialog blocks. It then polls until the dialog is
 * showing. find() walks the component tree to reach the controls. One test drives the checkbox and
 * buttons on the event thread. The other runs main in a child JVM, because Cancel or closing the
 * window ends the process, and the test expects exit code 255.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManagerUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The licence dialog, owned by the update manager's install dialog, shown (modal) from a thread of its own. Needs a display (xvfb-run). */
class PPMLicenseAgreementUITest {

	/**
	 * The non-ASCII letters make the final text-area check cover characters outside ASCII as well.
	 */
	static final String TEXT = "OPMANAGER LICENSE AGREEMENT\nÜberall gültig.\n";

	static PPMLicenseAgreementUI show() throws Exception {
		String path = TestHome.write("LICENSE_AGREEMENT", TEXT).getPath();
		PPMLicenseAgreementUI ui = new PPMLicenseAgreementUI(new InstallUI(new UpdateManagerUI("SP1.ppm")), path, "License Agreement",
				"I agree", "Read the agreement");
		// setVisible(true) blocks until the modal dialog is dismissed, so the test thread only
		// polls isShowing every 50 ms.
		new Thread(() -> ui.setVisible(true)).start();
		while (!ui.isShowing()) {
			Thread.sleep(50);
		}
		return ui;
	}

	/**
	 * Depth-first search that returns the first match. A null text matches any component of the
	 * type.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// The text test casts to AbstractButton, so a non-null text works only with button
			// types.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
				return type.cast(k);
			}
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test
	void agreeIsEnabledOnlyWhileTickedAndAccepts() throws Exception {
		PPMLicenseAgreementUI ui = show();
		JCheckBox box = find(ui, JCheckBox.class, "I agree");
		JButton agree = find(ui, JButton.class, "Agree And Continue");
		// Slot 3 holds whether the dialog still shows, not a button state.
		boolean[] enabled = new boolean[4];
		// Trace of the expected values: agree starts disabled, ticking enables it, unticking
		// disables it again, and clicking it while disabled leaves the dialog showing. Ticking
		// again and agreeing then closes the dialog with acceptance.
		SwingUtilities.invokeAndWait(() -> {
			enabled[0] = agree.isEnabled();
			box.doClick();
			enabled[1] = agree.isEnabled();
			box.doClick();
			enabled[2] = agree.isEnabled();
			agree.doClick();
			enabled[3] = ui.isShowing();
			box.doClick();
			agree.doClick();
		});
		assertArrayEquals(new boolean[] {false, true, false, true}, enabled);
		assertFalse(ui.isShowing());
		assertTrue(ui.isUserAccepted());
		assertEquals(TEXT, find(find(ui, JScrollPane.class, null), JTextArea.class, null).getText());
	}

	/** Child JVM: shows the dialog, then presses Cancel (arg "cancel") or closes the window. */
	public static void main(String[] args) throws Exception {
		PPMLicenseAgreementUI ui = show();
		SwingUtilities.invokeAndWait(() -> {
			if (args[0].equals("cancel")) {
				find(ui, JButton.class, "Cancel").doClick();
			} else {
				ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
			}
		});
		// Reached only if the dialog action did not end the JVM. Exit code 0 then fails the test's
		// check for 255.
		System.exit(0);
	}

	@Test
	void cancelOrClosingAbortsThePatch() throws Exception {
		for (String how : new String[] {"cancel", "close"}) {
			// Starts main of this class in a new JVM with "cancel" or "close" as its argument,
			// sharing this process's console.
			Process p = TestHome.java(PPMLicenseAgreementUITest.class.getName(), how).inheritIO().start();
			// The timeout keeps a dialog that never closes from hanging the test.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(255, p.exitValue(), how);
		}
	}
}
