package org.bellaria.db.helper;

import static org.junit.Assert.*;

import org.bellaria.db.TestHome;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;

/** MailUtil against GreenMail, an SMTP server on this machine at port 25 (MailUtil's port). */
public class MailUtilTest {
	@Rule
	public GreenMailRule server = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("db@example.org", "db", "secret"));

	@BeforeClass
	public static void makeHome() throws Exception {
		// Done in BeforeClass so the home and bellaria.home exist before MailUtil's class reads
		// its settings.
		TestHome.make("mail.smtp.host=127.0.0.1\nmail.smtp.auth=true\nmail.smtp.user=db\nmail.smtp.password=secret\n"
				+ "mail.from=db@example.org\nmail.to=ops@example.org\n");
	}

	@Test
	public void mainSendsTheTestMailFromTheSettings() throws Exception {
		MailUtil.main(new String[0]);
		assertTrue(server.waitForIncomingEmail(5000, 1));
		MimeMessage m = server.getReceivedMessages()[0];
		assertEquals("test", m.getSubject());
		// The display name comes from MailUtil, while the address comes from mail.from.
		assertEquals("BellaRia Server <db@example.org>", m.getFrom()[0].toString());
		assertEquals("ops@example.org", m.getRecipients(RecipientType.TO)[0].toString());
		assertEquals("this is a test mail from bellaria", GreenMailUtil.getBody(m).trim());
	}

	@Test
	public void htmlMailReachesToCcAndBcc() throws Exception {
		MailUtil.sendMail("db@example.org", "to@a.example", "cc@b.example", "bcc@c.example",
				"report", "<b>ok</b>", true);
		// one copy for each of the three addresses; bcc shows in no header
		assertTrue(server.waitForIncomingEmail(5000, 3));
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(3, got.length);
		for (MimeMessage m : got) {
			assertEquals("to@a.example", m.getHeader("To", ","));
			assertEquals("cc@b.example", m.getHeader("Cc", ","));
			assertNull(m.getHeader("Bcc"));
			// Each copy's body must show both the text/html content type and the markup itself.
			assertTrue(GreenMailUtil.getBody(m).contains("text/html") && GreenMailUtil.getBody(m).contains("<b>ok</b>"));
		}
	}

	@Test
	public void noRecipientSendsNothing() throws Exception {
		MailUtil.sendTextMail("db@example.org", null, "lost", "never sent");
		// Only 500 ms is waited here, since with no recipient nothing should arrive at all.
		assertFalse(server.waitForIncomingEmail(500, 1));
	}
}
