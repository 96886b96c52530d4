// The installer's part, a short example: Installer <action|console|panel> <class> [NAME=value ...] creates the class, hands it the proxy, calls it as the installer does, prints every variable.
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Installer {

	public static void main(String[] args) throws Exception {
		String mode = args[0];
		Class c = Class.forName(args[1]);
		InstallerProxy proxy = mode.equals("panel") ? new CustomCodePanelProxy() : new InstallerProxy();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			proxy.setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		if (mode.equals("action")) {
			((CustomCodeAction) c.getDeclaredConstructor().newInstance()).install(proxy);
		} else if (mode.equals("console")) {
			CustomCodeConsoleAction.cccp = proxy;
			CustomCodeConsoleAction action = (CustomCodeConsoleAction) c.getDeclaredConstructor().newInstance();
			if (action.setup()) {
				action.executeConsoleAction();
			}
		} else {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addNotify(); // the installer's window exists, with its font, before the panel is set up
			proxy.services.put(GUIAccess.class, new GUIAccess(frame));
			CustomCodePanel panel = (CustomCodePanel) c.getDeclaredConstructor().newInstance();
			panel.setupUI((CustomCodePanelProxy) proxy);
			CountDownLatch next = new CountDownLatch(1);
			JButton button = new JButton("Next");
			button.addActionListener(e -> {
				if (panel.okToContinue()) {
					next.countDown();
				}
			});
			frame.setTitle(panel.getTitle());
			frame.add(panel, BorderLayout.CENTER);
			frame.add(button, BorderLayout.SOUTH);
			frame.pack();
			frame.setVisible(true);
			next.await();
			frame.dispose();
		}
		for (Object e : new TreeMap(proxy.variables).entrySet()) {
			System.out.println(((Map.Entry) e).getKey() + "=" + ((Map.Entry) e).getValue());
		}
	}
}
