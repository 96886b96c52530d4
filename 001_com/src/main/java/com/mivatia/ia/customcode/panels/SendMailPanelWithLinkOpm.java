/*
 * Shows a support-registration panel that collects name, phone number, company, email and country,
 * and copies those entries into installer variables when the user moves on. setupUI reads a
 * colon-separated country list from an installer variable, lays out label and input rows with
 * GridBagLayout, and adds a privacy-policy label that opens the system browser when clicked.
 * okToContinue then writes the four text fields and the selected country into variables and
 * registers each with the replay variable service. setupUI may run more than once; the isSetup
 * flag makes later calls clear the old components before rebuilding.
 */
package com.mivatia.ia.customcode.panels;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.ReplayVariableService;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SendMailPanelWithLinkOpm extends CustomCodePanel
{

    private JLabel jtext_1;
    private JLabel jtext_2;
    private JLabel jtext_3;

    private JLabel jlabel1;
    private JLabel jlabel2;
    private JLabel jlabel3;
    private JLabel jlabel4;
    private JLabel jlabel5;
    private JLabel jlabel6;

    private JTextField jtf;
    private JTextField jtfdest;
    private JTextField jtfcmpy;
    private JTextField jtfemail;
    private JComboBox jcbcnt;

    private String label_1;
    private String label_2;
    private String label_3;
    private String text;

    /**
     * Set at the end of setupUI, so a repeated call first removes the components from the previous
     * build.
     */
    private boolean isSetup = false;

    GUIAccess gui;
    GUIAccess gui2;
    GUIAccess gui3;

    ReplayVariableService rpvs;

    Frame f;
    Frame fdt;
    Frame fcmpy;

    /**
     * Stored by setupUI; okToContinue relies on it and on rpvs, so it must not be called before
     * setupUI.
     */
    CustomCodePanelProxy ccpp;

    public boolean setupUI(CustomCodePanelProxy param1)
    {

        if (isSetup == true)
        {
            removeAll();
        }

        ccpp = param1;

        // Expected as one colon-separated string of countries, which is split into combo box
        // entries further down.
        String countryVal = ccpp.substitute("$USER_COUNTRY$");
        ccpp.substitute("$GDPR_URL$");

        // panel 1
        gui = (GUIAccess) param1.getService(com.zerog.ia.api.pub.GUIAccess.class);
        rpvs = (ReplayVariableService) param1.getService(com.zerog.ia.api.pub.ReplayVariableService.class);

        // f provides the font and colour for the first heading and for the name label.
        f = gui.getFrame();

        label_1 = "    Name         ";

        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();

        this.setLayout(gridbaglayout);
        jtext_1 = new JLabel(text, JLabel.CENTER);
        jtext_1.setFont(new Font(f.getFont().getName(), Font.BOLD, f.getFont().getSize()));
        jtext_1.setForeground(f.getForeground());
        // fill 1 is GridBagConstraints.BOTH and anchor 17 is WEST, the named constants used for
        // the later rows.
        gridbagconstraints.fill = 1;
        gridbagconstraints.weightx = 0.0;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridheight = 10;
        gridbagconstraints.gridwidth = 4;
        gridbagconstraints.insets = new Insets(20, 0, 30, 0);
        gridbagconstraints.anchor = 17;
        gridbaglayout.setConstraints(jtext_1, gridbagconstraints);
        add(jtext_1);
        jlabel1 = new JLabel(label_1);
        jlabel1.setFont(f.getFont());
        jlabel1.setForeground(f.getForeground());
        gridbagconstraints.weightx = 0.0;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 6;
        gridbagconstraints.gridheight = 1;
        // gridwidth -1 is RELATIVE, which marks the label as next to last in its row, so the field
        // that follows ends the row.
        gridbagconstraints.gridwidth = -1;
        gridbagconstraints.insets = new Insets(20, 0, 0, 10);
        gridbaglayout.setConstraints(jlabel1, gridbagconstraints);
        add(jlabel1);

        // Thirty-five columns sets the preferred width of the name field; the other text fields
        // use twenty.
        jtf = new JTextField("", 35);
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 6;
        gridbagconstraints.gridheight = 1;
        gridbagconstraints.gridwidth = 4;
        gridbagconstraints.insets = new Insets(20, 90, 0, 60);
        gridbaglayout.setConstraints(jtf, gridbagconstraints);
        add(jtf);

        // Panel 2
        gui2 = (GUIAccess) param1.getService(com.zerog.ia.api.pub.GUIAccess.class);
        // fdt's font and colour style every later row, from phone number through the privacy
        // label.
        fdt = gui2.getFrame();

        label_2 = "Phone Number ";

        GridBagLayout gridbaglayout2 = new GridBagLayout();
        GridBagConstraints gridbagconstraints2 = new GridBagConstraints();

        this.setLayout(gridbaglayout2);
        jtext_2 = new JLabel(text, JLabel.CENTER);
        jtext_2.setFont(new Font(fdt.getFont().getName(), Font.BOLD, fdt.getFont().getSize()));
        jtext_2.setForeground(fdt.getForeground());
        gridbagconstraints2.fill = 1;
        gridbagconstraints2.weightx = 0.0;
        gridbagconstraints2.gridx = 0;
        gridbagconstraints2.gridy = 0;
        gridbagconstraints2.gridheight = 10;
        gridbagconstraints2.gridwidth = 2;
        gridbagconstraints2.insets = new Insets(20, 0, 30, 0);
        gridbagconstraints2.anchor = 17;
        gridbaglayout2.setConstraints(jtext_2, gridbagconstraints2);
        add(jtext_2);
        jlabel2 = new JLabel(label_2);
        jlabel2.setFont(fdt.getFont());
        jlabel2.setForeground(fdt.getForeground());
        gridbagconstraints2.weightx = 0.0;
        gridbagconstraints2.gridx = 0;
        gridbagconstraints2.gridy = 6;
        gridbagconstraints2.gridheight = 1;
        gridbagconstraints2.gridwidth = -1;
        // The negative left inset pulls the label thirty pixels to the left, while the field's
        // ninety-pixel left inset opens a gap between the two.
        gridbagconstraints2.insets = new Insets(20, -30, 0, 10);
        gridbaglayout2.setConstraints(jlabel2, gridbagconstraints2);
        add(jlabel2);
        jtfdest = new JTextField("", 20);
        gridbagconstraints2.gridx = 1;
        gridbagconstraints2.gridy = 6;
        gridbagconstraints2.gridheight = 1;
        gridbagconstraints2.gridwidth = 4;
        gridbagconstraints2.insets = new Insets(20, 90, 0, 0);
        gridbaglayout2.setConstraints(jtfdest, gridbagconstraints2);
        add(jtfdest);

        // Panel 3

        label_3 = "Company Name ";

        jtext_3 = new JLabel(text, JLabel.CENTER);
        jtext_3.setFont(new Font(fdt.getFont().getName(), Font.BOLD, fdt.getFont().getSize()));
        jtext_3.setForeground(fdt.getForeground());
        // This constraints object is reused for the company, email, country and privacy rows; each
        // row resets position, span and insets, while fill BOTH, anchor WEST and weightx 0 carry
        // over.
        GridBagConstraints gridbagconstraints3 = new GridBagConstraints();
        gridbagconstraints3.fill = GridBagConstraints.BOTH;
        gridbagconstraints3.weightx = 0.0;
        gridbagconstraints3.gridx = 0;
        gridbagconstraints3.gridy = 1;
        gridbagconstraints3.gridheight = 10;
        gridbagconstraints3.gridwidth = 2;
        gridbagconstraints3.insets = new Insets(20, 0, 30, 0);
        gridbagconstraints3.anchor = GridBagConstraints.WEST;
        gridbaglayout2.setConstraints(jtext_3, gridbagconstraints3);
        add(jtext_3);
        jlabel3 = new JLabel(label_3);
        jlabel3.setFont(fdt.getFont());
        jlabel3.setForeground(fdt.getForeground());
        gridbagconstraints3.weightx = 0.0;
        gridbagconstraints3.gridx = 0;
        // Rows step by two, with company at 8, email 10, country 12 and privacy 14, which keeps
        // them in order below the phone row at 6.
        gridbagconstraints3.gridy = 8;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = -1;
        gridbagconstraints3.insets = new Insets(20, -30, 0, 10);
        gridbaglayout2.setConstraints(jlabel3, gridbagconstraints3);
        add(jlabel3);
        jtfcmpy = new JTextField("", 20);
        gridbagconstraints3.gridx = 1;
        gridbagconstraints3.gridy = 8;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = 4;
        gridbagconstraints3.insets = new Insets(20, 90, 0, 0);
        gridbaglayout2.setConstraints(jtfcmpy, gridbagconstraints3);
        add(jtfcmpy);

        // Panel 4

        jlabel4 = new JLabel("Email-Id");
        jlabel4.setFont(fdt.getFont());
        jlabel4.setForeground(fdt.getForeground());
        gridbagconstraints3.weightx = 0.0;
        gridbagconstraints3.gridx = 0;
        gridbagconstraints3.gridy = 10;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = -1;
        gridbagconstraints3.insets = new Insets(20, -30, 0, 10);
        gridbaglayout2.setConstraints(jlabel4, gridbagconstraints3);
        add(jlabel4);
        jtfemail = new JTextField("", 20);
        gridbagconstraints3.gridx = 1;
        gridbagconstraints3.gridy = 10;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = 4;
        gridbagconstraints3.insets = new Insets(20, 90, 0, 0);
        gridbaglayout2.setConstraints(jtfemail, gridbagconstraints3);
        add(jtfemail);

        // Panel 5
        jlabel5 = new JLabel("Country");
        jlabel5.setFont(fdt.getFont());
        jlabel5.setForeground(fdt.getForeground());
        gridbagconstraints3.weightx = 0.0;
        gridbagconstraints3.gridx = 0;
        gridbagconstraints3.gridy = 12;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = -1;
        gridbagconstraints3.insets = new Insets(20, -30, 0, 10);
        gridbaglayout2.setConstraints(jlabel5, gridbagconstraints3);
        add(jlabel5);
        // The model is filled by the loop below after the combo box is added; the first element
        // added becomes the initial selection.
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        jcbcnt = new JComboBox(comboBoxModel);
        gridbagconstraints3.gridx = 1;
        gridbagconstraints3.gridy = 12;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = 4;
        gridbagconstraints3.insets = new Insets(20, 90, 0, 0);
        gridbaglayout2.setConstraints(jcbcnt, gridbagconstraints3);
        add(jcbcnt);

        // Adding country values to list

        String[] countryVal_new = countryVal.split(":");

        // split drops trailing empty strings, so A:B: yields two entries, A::B keeps an empty
        // middle entry, an empty input yields one empty entry, and an input of only colons yields
        // none.
        for (int i = 0; i < countryVal_new.length; i++)
        {
            String country1 = countryVal_new[i];
            comboBoxModel.addElement(country1);
        }

        // Panel 6 - Privacy Policy
        jlabel6 = new JLabel();
        // The HTML text draws the address as a link, but its href is empty; the browser is opened
        // by the mouse listener from urlLaunch, not by the markup.
        jlabel6.setText(
                "<html> Our Privacy Policy <a href=\"\">https://www.widgetsuite.example/privacy.html</a></html>");
        jlabel6.setFont(fdt.getFont());
        jlabel6.setForeground(fdt.getForeground());
        gridbagconstraints3.weightx = 0.0;
        gridbagconstraints3.gridx = 0;
        gridbagconstraints3.gridy = 14;
        gridbagconstraints3.gridheight = 1;
        gridbagconstraints3.gridwidth = -1;
        gridbagconstraints3.insets = new Insets(20, -30, 0, 10);
        gridbaglayout2.setConstraints(jlabel6, gridbagconstraints3);
        add(jlabel6);
        // Must come after jlabel6 is created, because the listener is attached to that field.
        urlLaunch(jlabel6);

        // Set last, so a setupUI that throws partway leaves the flag as it was.
        isSetup = true;

        return true;
    }

    /**
     * Attaches a click handler to the privacy label that opens the policy page in the system
     * browser through Desktop; a click anywhere on the label triggers it.
     */
    public void urlLaunch(JLabel label)
    {
        jlabel6.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                try
                {
                    Desktop.getDesktop().browse(new URI("https://www.widgetsuite.example/privacy.html"));
                }
                catch (Exception ex)
                {
                    // Failures, such as Desktop being unsupported or headless, are only printed to
                    // standard output, so the user sees nothing.
                    System.out.println(ex);
                }
            }
        });

    }

    /**
     * Nothing is refreshed when the panel is shown; the fields keep their text until setupUI
     * rebuilds them.
     */
    public void panelIsDisplayed()
    {
    }

    /**
     * Copies the entries into installer variables when the user moves on and always returns true,
     * so empty fields are accepted.
     */
    public boolean okToContinue()
    {
        ccpp.setVariable("$USERNAME_VALUE", jtf.getText());
        ccpp.setVariable("$PHONENUMBER_VALUE", jtfdest.getText());
        ccpp.setVariable("$COMPANYNAME_VALUE", jtfcmpy.getText());
        ccpp.setVariable("$EMAILID_VALUE", jtfemail.getText());
        // getSelectedItem is null only when the country list came out empty, as when the input
        // held nothing but colons.
        ccpp.setVariable("$COUNTRY_VALUE", jcbcnt.getSelectedItem());

        String panelSelfSend = "SendMail Value";
        // Every variable is registered under the same description string, so all five share one
        // label with the replay service.
        rpvs.register("$USERNAME_VALUE", panelSelfSend);
        rpvs.register("$PHONENUMBER_VALUE", panelSelfSend);
        rpvs.register("$COMPANYNAME_VALUE", panelSelfSend);
        rpvs.register("$EMAILID_VALUE", panelSelfSend);
        rpvs.register("$COUNTRY_VALUE", panelSelfSend);

        return true;
    }

    public String getTitle()
    {
        return "Registration for Technical Support";
    }

}
