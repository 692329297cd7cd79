/*
 * Tests the server's mail senders against an SMTP server on a free loopback port, named by the
 * mail properties file of the settings. The main test configures a default sender, an "admin"
 * sender and that file, then runs main in a child JVM. The child sends through both senders,
 * prints each received message keyed by its first recipient, stops SMTP and sends again to show
 * the failure. The second test runs without mail settings and expects getDefaultMailSender to
 * refuse.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail sender of the server (job 21's verification mails): ServerShell.getDefaultMailSender and getMailSender send
 * through Jakarta Mail to the SMTP server of the properties file named by "$mail.properties", here GreenMail on a free
 * loopback port.
 */
class MailTest {
	@TempDir
	Path dir;

	/** Child JVM: args = work directory, SMTP port. */
	public static void main(String[] args) {
		OutsideServer.main(() -> {
			// It listens on the port written in mail.properties and starts before the server loads
			// its settings.
			GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(args[1]), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			smtp.start();
			OutsideServer server = OutsideServer.start(new File(args[0]), 0);
			// get() waits for the send; a failure would surface as an ExecutionException.
			server.getDefaultMailSender().send("alice@example.org", "Verify your email", "Open the link").get();
			server.getMailSender("admin").send("bob@example.org, carol@example.org", "Report", "Été").get();
			// Waits up to 10 s for three messages: one from the first send and one for each of the
			// two comma-separated recipients of the second.
			smtp.waitForIncomingEmail(10_000, 3);
			// Both copies of the two-recipient mail have the same first recipient, so they share
			// one key with equal values.
			for (MimeMessage message : smtp.getReceivedMessages())
				OutsideServer.print("mail." + message.getAllRecipients()[0], message.getFrom()[0] + " | " + message.getSubject() + " | " + message.getContent());
			smtp.stop();
			MailSender sender = server.getDefaultMailSender();
			try {
				sender.send("alice@example.org", "Again", "No server").get();
				OutsideServer.print("down", "sent");
			} catch (ExecutionException e) {
				// The connection timeout of 5000 in mail.properties bounds this wait. Only a
				// failure message starting as expected prints true, and "sent" fails the test.
				OutsideServer.print("down", e.getCause().getMessage().startsWith("Failed sending mail to alice@example.org"));
			}
			server.stop();
		});
	}

	@Test
	void mailsAreHandedToTheSmtpServerOfTheSettings() throws Exception {
		int port = OutsideServer.freePort();
		OutsideServer.configure(dir, "<StringProp name=\"$mail.from\" value=\"iiziServer &lt;noreply@example.org&gt;\"/>\n"
				+ "<StringProp name=\"$mail.from.admin\" value=\"admin@example.org\"/>\n<StringProp name=\"$mail.properties\" value=\"mail.properties\"/>");
		Files.writeString(dir.resolve("mail.properties"), "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + port + "\nmail.smtp.connectiontimeout=5000\n");
		Map<String, String> v = OutsideServer.run(dir, List.of(), MailTest.class, dir.toString(), Integer.toString(port));
		String out = v.get("output");
		assertEquals("iiziServer <noreply@example.org> | Verify your email | Open the link", v.get("mail.alice@example.org"), out);
		assertEquals("admin@example.org | Report | Été", v.get("mail.bob@example.org"), out);
		assertEquals("true", v.get("down"), "a mail the SMTP server does not take fails: " + out);
	}

	@Test
	void noSenderAddressNoMailSender() throws Exception {
		OutsideServer.configure(dir, "");
		Map<String, String> v = OutsideServer.run(dir, List.of(), NoSettings.class, dir.toString());
		assertEquals("No mail sender address ($mail.from) in the server settings", v.get("refused"), v.get("output"));
	}

	/** Child JVM without mail settings. */
	static final class NoSettings {
		public static void main(String[] args) {
			OutsideServer.main(() -> {
				OutsideServer server = OutsideServer.start(new File(args[0]), 0);
				try {
					server.getDefaultMailSender();
				} catch (NotFoundException e) {
					OutsideServer.print("refused", e.getMessage());
				}
				server.stop();
			});
		}
	}
}
