/*
 * Shows an installer panel that asks for consent to marketing mail, with a checkbox preset from
 * the DEFAULT_CONSENT installer variable and a label that opens the privacy policy in a browser.
 * setupUI must run before okToContinue, because it stores the proxy and builds the checkbox that
 * okToContinue reads. When the user moves on, the checkbox state is written to installer variables
 * along with the starting value.
 */
package com.mivatia.ia.customcode.panels;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.ReplayVariableService;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ConsentPanel extends CustomCodePanel
{

    /**
     * Starting checkbox state, taken from DEFAULT_CONSENT. It is not updated when the user toggles
     * the box.
     */
    public boolean isConsent;

    String defaultConsent;

    public JLabel privacylabel;

    private JLabel jlabel5;
    private JLabel jlabel4;
    private JCheckBox jcbox;
    private JLabel jlabelcbox;

    private JTextField jtfemail;

    /**
     * Marks that components were already added, so a repeated setupUI clears them instead of
     * stacking a second copy.
     */
    private boolean isSetup = false;

    GUIAccess guiconsent;

    ReplayVariableService rpvs;

    Frame f;

    CustomCodePanelProxy ccpp;

    public boolean setupUI(CustomCodePanelProxy param1)
    {

        if(isSetup == true)
        {
            removeAll();
        }

        ccpp = param1;

        defaultConsent = ccpp.substitute("$DEFAULT_CONSENT$");


        // Only the exact, case-sensitive text "TRUE" pre-ticks the box. For example, "true" or an
        // unresolved variable leaves it unticked.
        if(defaultConsent.equals("TRUE"))
        {
            isConsent = true;
        }
        else
        {
            isConsent = false;
        }

        guiconsent = (GUIAccess) param1.getService(com.zerog.ia.api.pub.GUIAccess.class);

        rpvs = (ReplayVariableService) param1.getService(com.zerog.ia.api.pub.ReplayVariableService.class);

        f = guiconsent.getFrame();

        // centering cbox

        GridBagLayout gridbaglayout = new GridBagLayout();
        GridBagConstraints gridbagconstraints = new GridBagConstraints();

        this.setLayout(gridbaglayout);

        jcbox = new JCheckBox(
                "<html>Yes, I would like to receive marketing communication regarding products, services, events and more from Acme Corp (the company behind WidgetSuite) and Acme Corp's regional partners.</html>",
                isConsent);
        jcbox.setSize(70, 15);

        // The value 2 is GridBagConstraints.HORIZONTAL, which stretches the component across its
        // cell.
        gridbagconstraints.fill = 2;

        gridbagconstraints.ipadx = 40;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = -1;
        gridbagconstraints.gridheight = 50;
        gridbagconstraints.gridwidth = 90;
        gridbagconstraints.insets = new Insets(20, -70, 50, 40);

        // GridBagLayout copies the constraints here, so the same object can be changed and reused
        // for the label below without moving the checkbox.
        gridbaglayout.setConstraints(jcbox, gridbagconstraints);
        add(jcbox);

        privacylabel = new JLabel();
        privacylabel.setText(
                "<html> By clicking 'Next', you agree to our <a href=\"\">Privacy policy</a></html>");

        // Fields not reset here, such as fill, carry over from the checkbox's settings.
        gridbagconstraints.weightx = 0.0;
        gridbagconstraints.ipadx = 0;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = -4;
        gridbagconstraints.gridheight = 50;
        gridbagconstraints.gridwidth = 90;
        gridbagconstraints.insets = new Insets(20, -70, 0, 40);
        gridbaglayout.setConstraints(privacylabel, gridbagconstraints);
        add(privacylabel);
        linkLaunch(privacylabel);

        isSetup = true;
        return (true);
    }

    public void linkLaunch(JLabel label)
    {
        // Each setupUI creates a new label, so this listener is attached once per label.
        privacylabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                try
                {
                    Desktop.getDesktop().browse(new URI("https://www.widgetsuite.example/privacy.html"));
                }
                catch (Exception ex)
                {
                    // A missing desktop browser or failed launch is only printed to standard
                    // output, and the panel stays usable.
                    System.out.println(ex);
                }
            }
        });

    }

    public void panelIsDisplayed()
    {
    }

    public boolean okToContinue()
    {

        // Records the final checkbox state, the raw default text, and the starting flag, so later
        // steps can compare choice with default.
        ccpp.setVariable("$CONSENT_VALUE", jcbox.isSelected());
        ccpp.setVariable("$PASSED_VALUE", defaultConsent);
        ccpp.setVariable("$TOBESELECTED_VALUE", isConsent);

        // Always returns true, so this panel never blocks moving to the next step.
        return (true);
    }

    public String getTitle()
    {
        return "Confirm your subscription to our mailing list";
    }

}
