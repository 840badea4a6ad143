/*
 * Mails files from an SMTP account back to that same account. The constructor takes the login and
 * server, addAttachment collects file paths, and sendMail builds one message with one part per
 * file and sends it. validate only checks that the login works. Each call builds its own session
 * in createSession, with SMTP authentication on and the connection and I/O time-outs that
 * MailReceiver defines.
 */
package com.velralio.konan.util.email;

import com.velralio.konan.util.Base;
import com.velralio.konan.util.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the files to print from the printer's SMTP account to its own address. The printer record
 * has no port, so JavaMail's default SMTP port is used, with authentication.
 */
public class MailSender {

	/**
	 * sendMail adds a space and the current time after this prefix to make the subject.
	 */
	public static final String SUBJECT = "[PrintHelper]";

	private String user;
	private String password;
	private String smtpServer;
	/**
	 * Paths are kept in the order they were added. The list is never cleared, so calling sendMail
	 * again sends the same files again.
	 */
	private List<String> attachments = new ArrayList<String>();

	public MailSender(String user, String password, String smtpServer) {
		this.user = user;
		this.password = password;
		this.smtpServer = smtpServer;
	}

	private Session createSession() {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", smtpServer);
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.connectiontimeout", MailReceiver.CONNECTION_TIME_OUT);
		props.setProperty("mail.smtp.timeout", MailReceiver.IO_TIME_OUT);
		return Session.getInstance(props);
	}

	/**
	 * Connects with the login and closes. JavaMail's MessagingException is thrown untouched, so
	 * callers can read why the login failed from its message.
	 */
	public void validate() throws MessagingException {
		// Uses the same host as the session and the stored login. If connect throws, close is
		// never reached, and nothing was opened that would need it.
		Transport transport = createSession().getTransport("smtp");
		transport.connect(smtpServer, user, password);
		transport.close();
	}

	public void addAttachment(String path) {
		attachments.add(path);
	}

	public void sendMail() throws MessagingException {
		Session session = createSession();
		// The sender and the only recipient are the same full address, which
		// Printer.getWholeEmailAddress builds from the user name and the server.
		String address = Printer.getWholeEmailAddress(user, smtpServer);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(address));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
		message.setSubject(SUBJECT + " " + Base.getCurrentTime(null));

		Multipart multipart = new MimeMultipart();
		for (String path : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new FileDataSource(path)));
			// Each attachment is named after its file, as taken from the end of the path.
			part.setFileName(Base.getFileNameFromPath(path));
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		// Sets the message headers, including the MIME type and encoding of each part, before the
		// transport writes the message.
		message.saveChanges();

		Transport transport = session.getTransport("smtp");
		// connect is outside the try, so a failed login throws with nothing to close. Once
		// connected, the finally closes the transport even if sending throws.
		transport.connect(smtpServer, user, password);
		try {
			// The recipients are just the single TO address set above.
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
