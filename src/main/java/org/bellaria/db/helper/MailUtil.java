/*
 * Builds and sends one e-mail through Commons Email, reading the SMTP host and optional
 * credentials from Config on every call. notify takes recipient and sender from Config and passes
 * them through sendTextMail, which calls sendMail as plain text with no cc or bcc. sendMail
 * catches every exception and only logs it, so no caller learns whether a message went out.
 */
package org.bellaria.db.helper;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class MailUtil {
   /**
    * Constant false, so sendMail never switches on the mail debug output unless this value is
    * changed.
    */
   final private static boolean DEBUG = false;
   
   private static final String CONFIG_USER = "mail.smtp.user";
   private static final String CONFIG_PASSWORD = "mail.smtp.password";
   private static final String CONFIG_HOST = "mail.smtp.host";
   private static final String CONFIG_FROM = "mail.from";
   private static final String CONFIG_TO = "mail.to";
   private static final String CONFIG_AUTH = "mail.smtp.auth";
   private static final String FROM = "support@vendor.example";
   private static final String DEFAULT_HOST = "localhost";
   private static final Logger logger = Logger.getLogger(org.bellaria.db.helper.MailUtil.class);

   public static  void sendTextMail(String from,  String to, String subject,String content) {
		sendMail(from, to, null, null, subject, content, false);
   }

   /**
    * send an email message
    */
   public static void sendMail(String from,  String to, String cc, String bcc, String subject, 
		  String content, boolean html) {
	   
	   try {
		   String username = Config.getConfig(CONFIG_USER);
		   String password = Config.getConfig(CONFIG_PASSWORD);
		   String host = Config.getConfig(CONFIG_HOST, DEFAULT_HOST);
		   String needAuth = Config.getConfig(CONFIG_AUTH);
		   
		   Email mail = null;
		   
		   if(html) {
			   mail = new HtmlEmail();
		   } else {
			   mail = new SimpleEmail();
		   }
		   
		   mail.setHostName(host);
		   // Credentials are attached only when the auth setting reads "true" in any letter case;
		   // any other or absent value sends without login.
		   if("true".equalsIgnoreCase(needAuth)){
			   mail.setAuthentication(username, password);
		   }
		   mail.addTo(to);
			    
		   if( cc != null && cc.length() > 0) {
				mail.addCc(cc);
		   }

		   if( bcc != null && bcc.length() > 0) {
			   mail.addBcc(bcc);
		   }

		   if(DEBUG)
			   mail.setDebug(true);

		   mail.setFrom(from, "BellaRia Server");
		   mail.setSubject(subject);
		   
		   // The cast holds because the same html flag chose HtmlEmail when the message was
		   // created.
		   if(html) {
			   ((HtmlEmail) mail).setHtmlMsg(content);
		   } else {
			   mail.setMsg(content);
		   }
		   mail.send();
	   } catch(Exception exception) {
		   logger.error(exception);
	   }   
   }
   
   public static void notify(String content) {
	   notify("BellaRia Server Notification", content);
   }
   
   public static void notify( String subject,String content){
	   String to = Config.getConfig(CONFIG_TO);
	   // Only the sender is given a fallback, FROM; the recipient is read with no default passed.
	   String from = Config.getConfig(CONFIG_FROM,FROM);
	   
	   MailUtil.sendTextMail(from,to,subject,content);
   }
   
   public static void main(String args[]) {
	  MailUtil.notify("test","this is a test mail from bellaria");
  }
}
