package com.galvedor.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Sends mails from one sender address through the mail session (SMTP server) of the server settings.
 * Mails are sent on the given executor.
 */
public final class MailSender {
	private final Session session;
	private final InternetAddress from;
	private final Executor executor;

	/**
	 * @param session Mail session holding the transport settings (host, port, authentication).
	 * @param from Sender address, e.g. "Server &lt;noreply@example.com&gt;".
	 * @param executor Executor that sends the mails.
	 * @throws AddressException If the sender address is invalid.
	 * @throws NoSuchProviderException If the session has no transport provider.
	 */
	public MailSender(Session session, String from, Executor executor) throws AddressException, NoSuchProviderException {
		this.session = session;
		// Strict parsing rejects an invalid address here rather than at send time.
		this.from = new InternetAddress(from, true);
		this.executor = executor;
		session.getTransport(); // fails early when the session names no usable transport
	}

	/**
	 * Sends a plain text mail.
	 *
	 * @param to Recipient addresses, comma separated.
	 * @return Completes when the mail has been handed to the mail server, or exceptionally when that failed.
	 */
	public CompletableFuture<Void> send(String to, String subject, String text) {
		// Runs on the given executor. The message is built inside, so bad recipient addresses also
		// complete the future exceptionally.
		return CompletableFuture.runAsync(() -> {
			try {
				MimeMessage message = new MimeMessage(session);
				message.setFrom(from);
				// An invalid recipient list fails only this mail.
				message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
				message.setSubject(subject, "UTF-8");
				message.setText(text, "UTF-8");
				message.setSentDate(new Date());
				// Uses the transport settings of the session for each mail.
				Transport.send(message);
			} catch (MessagingException e) {
				// Wrapped unchecked because the runnable cannot throw checked exceptions. The
				// future then completes with a CompletionException around it.
				throw new IllegalStateException("Failed sending mail to " + to + ": " + e.getMessage(), e);
			}
		}, executor);
	}
}
