/*
 * Runs a console panel that collects a user's name, phone number, mail address, company and
 * country, then a navigation choice, and stores each answer in an installer variable. The
 * constructor reads every label and the colon-separated country list from installer variables.
 * setup gets the console helper and the default choice, and executeConsoleAction prompts in a
 * fixed order and writes the results. executeConsoleAction relies on setup having run first,
 * because consoleUtils and defaultChoice are assigned only there.
 */
package com.zerog.ia.customcode.console;

import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

import java.util.Vector;

public class SendMailConsoleActionUserControl extends CustomCodeConsoleAction {
    private ConsoleUtils consoleUtils;
    private String title;
    private int defaultChoice;
    private String defaultChoice_;
    private String mailLabel;
    private String nameLabel;
    private String phoneNoLabel;
    private String subjectLabel;
    private String mailSubject;
    private String companyLabel;
    private String countryLabel;
    private String countryname;
    
    private String countrymsg;
    private String optionmsg;
    private String policymsg;
    private String selectoptlabel;
    /**
     * Label texts are resolved once here through the inherited cccp proxy, so later changes to
     * those variables are not seen by this panel.
     */
    public SendMailConsoleActionUserControl() {
    	this.title = cccp.substitute("$CONSOLE_PANEL_TITLE$");
    	this.defaultChoice_ = cccp.substitute("$CIP_DEFAULT$");
    	this.mailLabel = cccp.substitute("$MAIL_LABEL$");
    	this.nameLabel = cccp.substitute("$NAME_LABEL$");
    	this.phoneNoLabel = cccp.substitute("$PHONENO_LABEL$");
    	this.subjectLabel = cccp.substitute("$SUBJECT_LABEL$");
        this.countryLabel = cccp.substitute("$COUNTRY_LABEL$");
    	this.companyLabel = cccp.substitute("$COMPANY_LABEL$");
    	this.mailSubject = cccp.substitute("$MAIL_SUBJECT$");
    	this.countryname = cccp.substitute("$USER_COUNTRY$");
    	this.countrymsg = cccp.substitute("$COUNTRY_LABELMSG$");
    	this.optionmsg = cccp.substitute("$OPTION_MESSAGE$");
    	this.policymsg = cccp.substitute("$POLICY_LABELMSG$");
    	this.selectoptlabel = cccp.substitute("$USER_CONTROL_OPTMSG$");
    }
    public boolean setup() {
        boolean result = true;
        this.consoleUtils = (ConsoleUtils) cccp.getService(ConsoleUtils.class);
        
        // Setting the default choice by parsing the string to int value. CIP_DEFAULT will be the variable name of default choice in CIP.
        if(this.defaultChoice_.equals("")){
        	this.defaultChoice = 1;
        }else {
        	// A non-numeric value makes parseInt throw NumberFormatException; a value of "3" gives
        	// 3, which executeConsoleAction turns into the zero-based index 2.
        	this.defaultChoice = Integer.parseInt(defaultChoice_);
        }
        return result;
    }

	@Override
	public void executeConsoleAction() throws PreviousRequestException {
		int index=0;
	    int count=0;
	    String name= "";
	    String mail="";
	    String phoneNo="";
	    String company="";
	    String country="";
	    String mailSubj="";
	    String userControl="";
		name = consoleUtils.promptAndGetValue(nameLabel, true);
		consoleUtils.wprintln("\n");
		phoneNo = consoleUtils.promptAndGetValue(phoneNoLabel, true);
		consoleUtils.wprintln("\n");
		mail = consoleUtils.promptAndGetValue(mailLabel, true);
		consoleUtils.wprintln("\n");
		company = consoleUtils.promptAndGetValue(companyLabel, true);
		consoleUtils.wprintln("\n");
		consoleUtils.wprintln(countryLabel);
		Vector<String> vector = new Vector<String>();
		// Creating user defined country names as a vector
		String[] temp = countryname.split(":");
		// For example, a list "India:Japan" yields two choices in that order.
		for (String val : temp) {
			vector.addElement(val);
		}
		// The one-based default is shifted to a zero-based index, and the returned index picks the
		// country text out of the same vector.
		int x = consoleUtils.createChoiceListAndGetValue(countrymsg, vector, defaultChoice-1);
		Object cntryname =vector.elementAt(x);
		country = cntryname.toString();
		consoleUtils.wprintln("\n " + policymsg + "  https://www.vendor.example/privacy.html");
		consoleUtils.wprintln("\n " + optionmsg);
		consoleUtils.wprintln("\n");
		Vector<String> vector1 = new Vector<String>();
		vector1.addElement("Next");
		vector1.addElement("Skip");
		vector1.addElement("Cancel");
		vector1.addElement("Back");
		// The same default index is reused for the navigation list, so a default of 3 preselects
		// Cancel out of the four entries here.
		int y = consoleUtils.createChoiceListAndGetValue(selectoptlabel, vector1, defaultChoice-1);
		Object control = vector1.elementAt(y);
		userControl = control.toString();
		if(userControl.equals("Next") || userControl.equals("Skip") ||userControl.equals("Back") ||userControl.equals("Cancel")) {}
		// Each answer is passed through substitute before it is stored, so any variable references
		// the user typed are expanded in the stored value.
		cccp.setVariable("$EMAILID_VALUE$",cccp.substitute(mail));
		cccp.setVariable("$USERNAME_VALUE$",cccp.substitute(name));
		cccp.setVariable("$PHONENO_VALUE$",cccp.substitute(phoneNo));
		cccp.setVariable("$COMPANYNAME_VALUE$",cccp.substitute(company));
		cccp.setVariable("$COUNTRY_VALUE$",cccp.substitute(country));
		cccp.setVariable("$USERCONTROL_VALUE$",cccp.substitute(userControl));
	}
	

    public String getTitle() {
        return this.title;
    }
}
