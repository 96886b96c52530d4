package com.zerog.ia.customcode.util;

import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;

public class SendMailPanel {
	private String url;
	private String internalUrl;
	private String mail_nickname;
 	public SendMailPanel() {
		/** Url to redirect feedback mails **/
		this.url = "www.vendor.example";
		/** Internal url to process the request for sending the mails as feedback **/
		this.internalUrl = "cgi-bin/mail";
		/** Mail nickname **/
		this.mail_nickname = "feedback";
	}

	/**
    * Posts the user's details as a feedback mail to the mail nick name.
    * @param userName name entered by the user.
    * @param emailId email-id entered by the user.
    * @param tel phone number entered by the user.
    * @param companyName company name entered by the user.
    * @param country country chosen by the user.
    * @param subject subject of the feedback mail.
    */
	public void sendPostUrlRequest(String userName,String emailId,String tel,String companyName,String country,String subject) throws Exception
	{
		try
		{
			// Labels in parentheses mark each field, and null values appear as the text "null".
			String messageValue ="(userName)"+userName+"(emailID)"+emailId+"(tel)"+tel+"(companyName)"+companyName+"(country)"+country;
			HTTPConnection con = new HTTPConnection("https", this.url, 443);
			// The timeout is in milliseconds, so 20000 waits 20 seconds.
			con.setTimeout(20000);

			NVPair[] params = new NVPair[3];
			params[0] = new NVPair("subject", subject);
			params[1] = new NVPair("message", messageValue);
			params[2] = new NVPair("nickname", this.mail_nickname);
			con.Post(this.internalUrl, params);
		}
		catch(Exception ex)
		{
			// Any failure, including a timeout, is only printed here and never reaches the caller.
			ex.printStackTrace();
		}
	}
}
