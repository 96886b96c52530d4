/*
 * Sends the user's registration details to a web form when the installer runs this action. install
 * resolves the installer variables named by the placeholder fields and joins six of them into one
 * tagged message. It then posts that message with a subject and a fixed nickname over HTTPS. Any
 * exception from substitution or the post is caught and discarded, so a network failure never
 * stops the install; uninstall does nothing, and the status getters return fixed text.
 */
package com.mivatia.ia.customcode.panels;

import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class SendMailPanelActionConsent extends CustomCodeAction
{

    /**
     * Each placeholder is an installer variable reference; ip.substitute in install replaces it
     * with the value an earlier panel stored.
     */
    private String username = "$USERNAME_VALUE$";
    private String phone = "$PHONENUMBER_VALUE$";
    private String company = "$COMPANYNAME_VALUE$";
    private String subject = "$MAIL_SUBJECT$";
    private String email = "$EMAILID_VALUE$";
    private String countryname = "$COUNTRY_VALUE$";
    private String consentVal = "$CONSENT_FINAL_VAL$";
    private String url = "www.widgetsuite.example";
    private String internalUrl = "cgi-bin/mail";
    private String mail_nickname = "feedback";
    private String install_message = "Install-action";
    private String uninstall_message = "UnInstall-action";

    public void install(InstallerProxy ip) throws InstallException
    {

        try
        {

            String usernameValue = ip.substitute(this.username);
            String phoneValue = ip.substitute(this.phone);
            String companyValue = ip.substitute(this.company);
            String subjectValue = ip.substitute(this.subject);

            String emailValue = ip.substitute(this.email);
            String countryValue = ip.substitute(this.countryname);
            String consentValueFinal = ip.substitute(this.consentVal);

            // Tags and values are joined with no separator and consent comes last, e.g.
            // (userName)Ann(emailID)ann@x(tel)...
            String message = new StringBuffer().append("(userName)").append(usernameValue).append("(emailID)")
                    .append(emailValue).append("(tel)").append(phoneValue).append("(companyName)").append(companyValue)
                    .append("(country)").append(countryValue).append("(Consent)").append(consentValueFinal).toString();

            HTTPConnection client = new HTTPConnection("https", url, 443);
            // HTTPClient timeouts are in milliseconds, so a stalled server is given up on after 20
            // seconds.
            client.setTimeout(20000);
            NVPair data[] = new NVPair[3];
            data[0] = new NVPair("subject", subjectValue);
            data[1] = new NVPair("message", message);
            data[2] = new NVPair("nickname", mail_nickname);
            client.Post(internalUrl, data);

        }

        catch (Exception e)
        {
        }
    }

    public String getInstallStatusMessage()
    {
        return install_message;
    }

    public String getUninstallStatusMessage()
    {
        return uninstall_message;
    }

    public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException
    {
    }

}
