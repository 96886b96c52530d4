/*
 * Starts a Swing program's main on a thread of its own, then performs each step in order, polling
 * every 200 ms for a showing component that matches and acting on it on the event thread. A step
 * whose component never shows ends the JVM with status 3.
 */
package com.adventnet.netflow.dbutils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Plays the user of a Swing program in its own JVM: GuiDriver <main class> <step>... -- <program args>.
 * Steps: "field:<n>=<text>" types into the n-th text field showing, "click:<label>" presses the button showing that label.
 */
public class GuiDriver {

	public static void main(String[] a) throws Exception {
		int sep = Arrays.asList(a).indexOf("--");
		String[] args = Arrays.copyOfRange(a, sep + 1, a.length);
		new Thread(() -> {
			try {
				Class.forName(a[0]).getMethod("main", String[].class).invoke(null, (Object) args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		for (String step : Arrays.copyOfRange(a, 1, sep)) {
			// Limit 3 keeps later separators in the text: field:0=a:b gives field, 0, a:b, while
			// click:OK gives click, OK.
			String[] s = step.split("[:=]", 3);
			// Up to 601 looks, about two minutes, before giving up.
			for (int i = 0;; i++) {
				List<Component> found = new ArrayList<>();
				for (Window w : Window.getWindows()) {
					collect(w, s[0].equals("field") ? JTextField.class : AbstractButton.class, found);
				}
				// The field index counts showing text fields over all windows in the order
				// getWindows returns them, each searched depth first.
				Component c = s[0].equals("field") ? (found.size() > Integer.parseInt(s[1]) ? found.get(Integer.parseInt(s[1])) : null)
						: found.stream().filter(b -> s[1].equals(((AbstractButton) b).getText())).findFirst().orElse(null);
				if (c != null) {
					System.out.println("GuiDriver: " + step);
					SwingUtilities.invokeAndWait(() -> {
						if (c instanceof JTextField) {
							((JTextField) c).setText(s[2]);
						} else {
							((AbstractButton) c).doClick();
						}
					});
					break;
				}
				if (i == 600) {
					System.out.println("GuiDriver: not shown: " + step);
					System.exit(3);
				}
				Thread.sleep(200);
			}
		}
	}

	private static void collect(Component c, Class<?> type, List<Component> found) {
		if (type.isInstance(c) && c.isShowing()) {
			found.add(c);
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				collect(k, type, found);
			}
		}
	}
}
