/*
 * Console-mode version of the registration mail action. setup runs first, fetches the ConsoleUtils
 * service into cu and returns true so the action proceeds. executeConsoleAction then resolves the
 * registration variables through cccp, builds the same tagged message, and posts it over HTTPS on
 * port 443 with a subject and the feedback nickname. Exceptions from substitution or the post are
 * caught and discarded, so the console install continues when the request fails.
 */
package com.mivatia.ia.customcode.panels;

import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;

import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.PreviousRequestException;
import com.zerog.ia.api.pub.UninstallerProxy;

public class SendMailPanelActionConsole extends CustomCodeConsoleAction
{

    private String username = "$USERNAME_VALUE$";
    private String phone = "$PHONENUMBER_VALUE$";
    private String company = "$COMPANYNAME_VALUE$";
    private String subject = "$MAILSUBJECT_VALUE$";
    private String email = "$EMAILID_VALUE$";
    private String countryname = "$COUNTRY_VALUE$";
    private String consentval = "$CONSENT_VAL$";
    private String url = "www.widgetsuite.example";
    private String internalUrl = "cgi-bin/mail";
    private String mail_nickname = "feedback";
    private String install_message = "Install-action";
    private String uninstall_message = "UnInstall-action";
    private ConsoleUtils cu;

    public boolean setup()
    {
        boolean flag;
        flag = true;

        cu = (ConsoleUtils) cccp.getService(com.zerog.ia.api.pub.ConsoleUtils.class);

        return flag;
    }

    public void executeConsoleAction() throws PreviousRequestException
    {

        try
        {
            // Variables are resolved each time the action runs, so they pick up whatever earlier
            // console prompts stored.
            String usernameValue = cccp.substitute("$USERNAME_VALUE$");
            String phoneValue = cccp.substitute("$PHONENO_VALUE$");
            String companyValue = cccp.substitute("$COMPANYNAME_VALUE$");
            String subjectValue = cccp.substitute("$MAIL_SUBJECT$");
            String emailValue = cccp.substitute("$EMAILID_VALUE$");
            String countryValue = cccp.substitute("$COUNTRY_VALUE$");
            String consentValue = cccp.substitute("$CONSENT_VAL$");

            // Same format as the GUI action: a parenthesised tag, then its value, no separators,
            // consent last.
            String message = new StringBuffer().append("(userName)").append(usernameValue).append("(emailID)")
                    .append(emailValue).append("(tel)").append(phoneValue).append("(companyName)").append(companyValue)
                    .append("(country)").append(countryValue).append("(Consent)").append(consentValue).toString();

            HTTPConnection client = new HTTPConnection("https", url, 443);
            // The timeout is in milliseconds, so the connection waits twenty seconds before giving
            // up.
            client.setTimeout(20000);
            NVPair data[] = new NVPair[3];
            data[0] = new NVPair("subject", subjectValue);
            data[1] = new NVPair("message", message);
            data[2] = new NVPair("nickname", mail_nickname);
            // The returned response is not read, so success and failure look the same to the
            // installer.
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

    /**
     * Nothing is undone at uninstall, since the action only sends a request.
     */
    public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException
    {
    }
}
