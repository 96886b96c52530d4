/*
 * Shows a modal dialog with the license agreement text read from a file and records whether the
 * user accepted it. The dialog is built only when it is shown: setVisible(true) runs init, which
 * creates the components, lays them out, loads the text and wires the listeners. The Agree button
 * stays disabled until the checkbox is ticked. Agree hides the dialog and stores the checkbox
 * state for isUserAccepted. Cancel, or closing the window, ends the whole JVM instead of returning
 * to the caller. Because the dialog is modal, a caller reads isUserAccepted after setVisible(true)
 * returns.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.Assorted;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class  PPMLicenseAgreementUI extends JDialog {

	private static final Logger LOGGER = Logger.getLogger(PPMLicenseAgreementUI.class.getName());

	private String licenseAgreementPath = null;

	private String titleKey = null;

	private String checkboxKey = null;

	private String headerKey = null;

	private JPanel jPanel = null;

	private JButton agreeBtn = null;

	private JButton cancelBtn = null;

	private JCheckBox checkBox = null;

	private JTextArea textArea = null;

	private JScrollPane scrollPane = null;

	private boolean isUserAccepted = false;

	public PPMLicenseAgreementUI(final JDialog parent, final String licenseAgreementPath, final String titleKey,
			final String checkboxKey, final String headerKey) {
		// Passing true makes the dialog modal, so setVisible(true) blocks the calling thread until
		// the dialog is hidden.
		super(parent, true);
		super.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		LOGGER.log(Level.INFO, "PPMLicenseAgreementUI constructor has been called");
		// Every argument is required: the path is read from disk and the three keys are used
		// directly as title, checkbox and header text, so a null is rejected before any field is
		// set.
		if (licenseAgreementPath == null || titleKey == null || checkboxKey == null || headerKey == null) {
			throw new IllegalArgumentException("Please check your arguments ");
		}
		this.licenseAgreementPath = licenseAgreementPath;
		this.titleKey = titleKey;
		this.checkboxKey = checkboxKey;
		this.headerKey = headerKey;
	
	}

	/**
	 * Each call with true runs init again, creating new components and adding the listeners again.
	 * pack comes after init so the final size follows the preferred sizes set there, not the
	 * 800x600 from setSize.
	 */
	public void setVisible(boolean flag) {
		LOGGER.log(Level.INFO, "PPMLicenseAgreementUI setVisible method has been invoked");
		if (flag) {
			init();
			super.pack();
			LOGGER.log(Level.INFO, "PPMLicenseAgreementUI :: Going to open License Agreement UI");			
		} else {
			LOGGER.log(Level.INFO, "PPMLicenseAgreementUI :: Closing License Agreement UI");
		}
		super.setVisible(flag);
	}

	private void init() {
		// Any failure is only logged, and the dialog is still packed and shown. For example, if
		// the license file cannot be read, getLicenseAgreement throws partway through
		// setupProperties, so the checkbox and buttons are never added and setupEvents never runs.
		try {
			Container container = super.getContentPane();
			container.setLayout(new BorderLayout());
			initVariables();
			setupGUI(container);
			setupProperties();
			setupEvents();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while initiating License Agreement ", ex);
		}
	}

	private void initVariables() throws Exception {
		jPanel = new JPanel();
		agreeBtn = new JButton();
		cancelBtn = new JButton();
		checkBox = new JCheckBox();
		textArea = new JTextArea();
		scrollPane = new JScrollPane();

	}

	private void setupGUI(Container container) throws Exception {
		// jPanel keeps JPanel's default FlowLayout, so the BorderLayout.CENTER constraints used
		// when adding to it have no effect. Components flow in the order they are added.
		container.add(jPanel, BorderLayout.CENTER);
	}

	private void setupProperties() throws Exception {
		super.setTitle(titleKey);
		int panelWidth = 800;
		int panelHeight = 600;
		int introHeight = 50;
		super.setSize(new Dimension(panelWidth, panelHeight));
		super.setResizable(false);
		Assorted.positionTheWindow(this, "Center");

		// The 700-pixel widths of the header, scroll pane and checkbox inside this 800-pixel panel
		// put each on its own row, while the two buttons share the last row. The heights are 50 +
		// 400 + 50 plus the buttons.
		jPanel.setPreferredSize(new Dimension(panelWidth,panelHeight));
		jPanel.setMaximumSize(new Dimension(panelWidth,panelHeight));
		jPanel.setMinimumSize(new Dimension(panelWidth,panelHeight));
		jPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
	
		JTextArea headerTA = new JTextArea();
		Font font = UpdateManagerUtil.getFont();
		headerTA.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		headerTA.setBackground(UIManager.getColor("Label.background"));
		headerTA.setPreferredSize(new Dimension(700, introHeight));
		headerTA.setMaximumSize(new Dimension(700, introHeight));
		headerTA.setMinimumSize(new Dimension(700, introHeight));
		headerTA.setMargin(new Insets(10, 0, 10, 0));
		headerTA.setLineWrap(true);
		headerTA.setWrapStyleWord(true);
		headerTA.setEditable(false);
		headerTA.setText(headerKey);
		jPanel.add(headerTA, BorderLayout.CENTER);

		textArea.setFont(UpdateManagerUtil.getFont());
		textArea.setText(getLicenseAgreement());
		textArea.setMargin(new Insets(5, 5, 5, 5));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		scrollPane.getViewport().add(textArea);
		scrollPane.setPreferredSize(new Dimension(700, 400));
		scrollPane.setMaximumSize(new Dimension(700, 400));
		scrollPane.setMinimumSize(new Dimension(700, 400));
		jPanel.add(scrollPane, BorderLayout.CENTER);

		checkBox.setText(checkboxKey);
		checkBox.setFont(UpdateManagerUtil.getFont());
		checkBox.setPreferredSize(new Dimension(700, introHeight));
		checkBox.setMaximumSize(new Dimension(700, introHeight));
		checkBox.setMinimumSize(new Dimension(700, introHeight));
		checkBox.setMargin(new java.awt.Insets(10, 0, 10, 0));
		jPanel.add(checkBox, BorderLayout.CENTER);

		agreeBtn.setText("Agree And Continue");
		agreeBtn.setFont(UpdateManagerUtil.getFont());
		agreeBtn.setHorizontalTextPosition(SwingConstants.RIGHT);
		// Agree starts disabled and only the checkbox listener enables it. As the default button,
		// Enter triggers it only while it is enabled.
		agreeBtn.setEnabled(false);
		jPanel.add(agreeBtn, BorderLayout.CENTER);
		this.getRootPane().setDefaultButton(agreeBtn);
		agreeBtn.requestFocus();

		cancelBtn.setText("Cancel");
		cancelBtn.setFont(UpdateManagerUtil.getFont());
		cancelBtn.setHorizontalTextPosition(SwingConstants.RIGHT);
		jPanel.add(cancelBtn, BorderLayout.CENTER);
	}

	private void setupEvents() throws Exception {

		super.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				cancelAction();
			}
		});

		agreeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JButton button = (JButton) event.getSource();
				LOGGER.log(Level.INFO, button.getText() + " action has been called.");
				LOGGER.log(Level.INFO, "Going to close the License Agreement UI");
				// Agree can only be clicked while enabled, which happens only when the checkbox is
				// selected, so this normally stores true.
				isUserAccepted = checkBox.isSelected();
				setVisible(false);
			}
		});

		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox checkBoxValue = (JCheckBox) e.getSource();
				if (checkBoxValue.isSelected()) {
					agreeBtn.setEnabled(true);
				} else {
					agreeBtn.setEnabled(false);
				}
			}
		});
		
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction();
			}
		});
	}

	/**
	 * System.exit ends the whole JVM with status -1, so a caller blocked in setVisible never gets
	 * control back to check isUserAccepted.
	 */
	private void cancelAction() {
		LOGGER.log(Level.INFO, "*******************************************************End PPM*********************************************************");
		LOGGER.log(Level.INFO, "PPMLicenseAgreementUI :: Cancel event has been called, Going to abort the PPM");
		LOGGER.log(Level.INFO, "***********************************************************************************************************************");
		System.exit(-1);
	}

	private String getLicenseAgreement() throws Exception {
		// Reads the whole file into memory and decodes it as UTF-8. A missing or unreadable path
		// throws, which init catches.
		byte[] bytes = Files.readAllBytes(Paths.get(licenseAgreementPath));
		return new String(bytes, "UTF-8");
	}

	public boolean isUserAccepted() {
		return isUserAccepted;
	}
}
