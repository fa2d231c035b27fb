/*
 * Builds and sends one SMTP mail with JavaMail. The setters only store values, and addAttachment
 * turns each stream into a finished body part straight away. sendEmail turns the stored settings
 * into session properties and builds a multipart message: the text comes first, then the
 * attachments in the order they were added. It then connects, logging in only when a login is set,
 * sends and closes the connection.
 */
package com.garbelio.emailsender;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * One mail sent over SMTP: text, subject and attachments. Encryption: 0 none, 1 SSL, 2 STARTTLS.
 * The server is logged in to only when a login is given.
 */
public class EmailMessage {
	public static final int ENCRYPTION_NONE = 0;
	public static final int ENCRYPTION_SSL = 1;
	public static final int ENCRYPTION_STARTTLS = 2;

	private final String server;
	private final int port;
	private final int encryption;
	/**
	 * Filled by addAttachment. Each part already holds all of its bytes, so the source stream is
	 * not needed when the mail is sent.
	 */
	private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
	private String subject, text, login, password, to, from;

	public EmailMessage(String server, int port, int encryption) {
		this.server = server;
		this.port = port;
		this.encryption = encryption;
	}

	/**
	 * Reads the stream whole now.
	 */
	public void addAttachment(InputStream data, String fileName) {
		try {
			MimeBodyPart part = new MimeBodyPart();
			// ByteArrayDataSource copies the whole stream into memory here. A read failure
			// surfaces as IOException and is rethrown below as IllegalArgumentException naming the
			// file.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
			part.setFileName(fileName);
			attachments.add(part);
		} catch (IOException | MessagingException e) {
			throw new IllegalArgumentException("Cannot attach " + fileName, e);
		}
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * One or more addresses, separated by commas.
	 */
	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void sendEmail() throws MessagingException {
		// Only a non-null, non-empty login turns on SMTP AUTH; a password given without a login is
		// ignored.
		boolean auth = login != null && !"".equals(login);
		// The property prefix follows the protocol: with SSL the keys become mail.smtps.host and
		// so on, otherwise mail.smtp.host. getTransport below must use the same string.
		String protocol = encryption == ENCRYPTION_SSL ? "smtps" : "smtp";
		Properties props = new Properties();
		props.put("mail." + protocol + ".host", server);
		props.put("mail." + protocol + ".port", String.valueOf(port));
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		// Both timeouts are in milliseconds: 30 s to connect and 60 s per socket read.
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		if (encryption == ENCRYPTION_STARTTLS) {
			// Set only for STARTTLS, where the protocol is smtp, so the fixed mail.smtp prefix
			// matches. The required flag makes connect fail, instead of going on unencrypted, when
			// the server does not offer STARTTLS.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// InternetAddress.parse splits the comma-separated list, so "a, b" yields two recipients.
		msg.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		// A null text becomes an empty body part.
		body.setText(text == null ? "" : text, "UTF-8");
		content.addBodyPart(body);
		for (MimeBodyPart part : attachments)
			content.addBodyPart(part);
		msg.setContent(content);

		Transport transport = session.getTransport(protocol);
		try {
			if (auth)
				transport.connect(server, port, login, password);
			else
				transport.connect(server, port, null, null);
			// saveChanges updates the message headers. sendMessage, unlike Transport.send, does
			// not do this itself.
			msg.saveChanges();
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			// Closes the connection even when connect or sendMessage throws.
			transport.close();
		}
	}
}
