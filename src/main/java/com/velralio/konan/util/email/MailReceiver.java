/*
 * Reads mail from a POP3 or IMAP server through JavaMail. Server settings come from a constructor
 * or setServer, and a Session and connected Store are built on first use, kept in fields and
 * reused by every later read. Each read closes the folder left open by the previous read before
 * opening its target read-only. close() releases folder, store and session, so the next call
 * builds them again from the current settings.
 */
package com.velralio.konan.util.email;

import com.sun.mail.imap.IMAPFolder;

import java.security.Security;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class MailReceiver {

	public static final String POP3 = "pop3";
	public static final String NONE = "none";
	public static final String SSL = "ssl";
	public static final String TLS = "tls";
	public static final String IMAP = "imap";
	public static final String INBOX = "INBOX";

	/**
	 * Milliseconds, kept as strings because they go straight into the session Properties; 45000 is
	 * 45 seconds and serves as both the connect and the read timeout below.
	 */
	public static final String CONNECTION_TIME_OUT = "45000";
	public static final String IO_TIME_OUT = "450000";

	private Session session;
	private Store store;
	private Folder folder;

	private String serverAddress;
	private String emailAddress;
	private String password;
	private String protocol;
	private String serverPort;
	private String security;

	static {
		// add JSSEProvider
		Security.addProvider(new JSSEProvider());
		// add handlers for main MIME types, it will override the default mail
		// capabilities map
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();
		// These handlers let getContent() on text, multipart and nested-message parts resolve;
		// setting the default map makes them apply to the whole process, not just this class.
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Server settings must still come from setServer before validate or any read, since
	 * initSession builds no session without them.
	 */
	public MailReceiver(String emailAddress, String password) {
		this.emailAddress = emailAddress;
		this.password = password;
	}

	/**
	 * A null account leaves every setting null, so no session can be built until setServer is
	 * called.
	 */
	public MailReceiver(EmailAccount account) {
		if (account != null) {
			this.emailAddress = account.getEmailAddress();
			this.password = account.getPassword();
			this.serverAddress = account.getServerAddress();
			this.protocol = account.getProtocol();
			this.serverPort = account.getServerPort();
			this.security = account.getSecurity();
		}
	}

	public void setServer(String serverAddress, String protocol,
			String serverPort, String security) {
		this.serverAddress = serverAddress;
		this.protocol = protocol;
		this.serverPort = serverPort;
		this.security = security;
	}

	/**
	 * Always reconnects: a connected store is closed and a fresh one is taken from the session's
	 * mail.store.protocol. False comes back only when no session can be built; a refused login
	 * throws from connect instead.
	 */
	public boolean validate() throws MessagingException {
		boolean result = false;
		if (session == null) {
			initSession();
		}
		if (session == null) {
			return false;
		}
		if (store != null && store.isConnected()) {
			store.close();
		}
		store = session.getStore();
		store.connect(this.emailAddress, this.password);
		if (store.isConnected()) {
			result = true;
		}
		return result;
	}

	private void initSession() {

		// Security is optional; if any of the other five settings is null, session stays null.
		if (this.emailAddress != null && this.password != null
				&& this.serverAddress != null && this.protocol != null
				&& this.serverPort != null) {

			Properties props = new Properties();
			props.setProperty("mail.store.protocol", this.protocol);
			// Only pop3 and imap get host, port and timeouts; any other protocol gets just
			// mail.store.protocol.
			if (this.protocol.equalsIgnoreCase(POP3)) {
				props.setProperty("mail.pop3.port", this.serverPort);
				props.setProperty("mail.pop3.host", this.serverAddress);

					props.setProperty("mail.pop3.connectiontimeout",
							CONNECTION_TIME_OUT);
					props.setProperty("mail.pop3.timeout", CONNECTION_TIME_OUT);
			} else if (this.protocol.equalsIgnoreCase(IMAP)) {
				props.setProperty("mail.imap.host", this.serverAddress);
				props.setProperty("mail.imap.port", this.serverPort);

					props.setProperty("mail.imap.connectiontimeout",
							CONNECTION_TIME_OUT);
					props.setProperty("mail.imap.timeout", CONNECTION_TIME_OUT);
			}
			// Property keys are lower-case, so a protocol of "IMAP" still yields
			// "mail.imap.socketFactory.class".
			String prot = this.protocol.toLowerCase();
			// ssl wraps the socket from the start, tls upgrades a plain connection with STARTTLS;
			// any other value connects without encryption.
			if (this.security != null && this.security.equalsIgnoreCase(SSL)) {
				props.setProperty("mail." + prot + ".socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				props.setProperty("mail." + prot + ".socketFactory.fallback",
						"false");
			} else if (this.security != null
					&& this.security.equalsIgnoreCase(TLS)) {
				props.setProperty("mail." + prot + ".starttls.enable", "true");
				props.setProperty("mail." + prot + ".socketFactory.fallback",
						"false");
			}
			this.session = Session.getInstance(props);

			this.session.setDebug(false);
		}
	}

	private void initSessionAndStore() throws MessagingException {
		if (session == null) {
			initSession();
		}
		// The store is created once, then reused; it is reconnected only if it has dropped.
		if (this.store == null) {
			store = this.session.getStore(this.protocol.toLowerCase());
		}
		if (!this.store.isConnected()) {
			this.store.connect(this.emailAddress, this.password);
		}
	}

	/**
	 * POP3 offers only INBOX, so folderName is ignored there. start and end are 1-based and
	 * inclusive. The folder stays open so the returned messages can still load their content;
	 * the next read or close() releases it.
	 */
	public Message[] receiveMessages(String folderName, int start, int end)
			throws MessagingException {
		String recvFolder;
		// POP3 exposes only INBOX, so the requested name is ignored there.
		if (this.protocol.equalsIgnoreCase(POP3)) {
			recvFolder = INBOX;
		} else {
			recvFolder = folderName;
		}
		initSessionAndStore();
		if (this.store.isConnected()) {
			// Only one folder is open at a time; the previous one is closed here before the field
			// is replaced.
			closeFolder();
			folder = this.store.getFolder(recvFolder);
			if (folder.exists()) {
				if (!folder.isOpen()) {
					folder.open(Folder.READ_ONLY);
				}
				return this.folder.getMessages(start, end);
			}
		}
		// Null means the store did not connect or the folder does not exist.
		return null;
	}

	public Message receiveMessage(String folderName, int msgIndex)
			throws MessagingException {
		String recvFolder;
		if (this.protocol.equalsIgnoreCase(POP3)) {
			recvFolder = INBOX;
		} else {
			recvFolder = folderName;
		}
		initSessionAndStore();
		if (store.isConnected()) {
			closeFolder();
			folder = store.getFolder(recvFolder);
			if (folder.exists()) {
				if (!folder.isOpen()) {
					folder.open(Folder.READ_ONLY);
				}
				// msgIndex follows JavaMail message numbering, which starts at 1.
				return folder.getMessage(msgIndex);
			}
		}
		return null;
	}

	public int getMessagesCount(String folderName) throws MessagingException {
		int result = 0;
		String recvFolder;
		if (this.protocol.equalsIgnoreCase(POP3)) {
			recvFolder = INBOX;
		} else {
			recvFolder = folderName;
		}
		initSessionAndStore();
		if (this.store.isConnected()) {
			closeFolder();
			folder = this.store.getFolder(recvFolder);
			if (this.folder.exists()) {
				// Unlike the read methods, the folder is closed right after counting since no
				// messages are handed out; a missing folder gives 0.
				folder.open(Folder.READ_ONLY);
				result = folder.getMessageCount();
				folder.close(false);
			}
		}
		return result;
	}

	public Folder[] getEmailFolders() throws MessagingException {

		String rootFolder = INBOX;

		initSessionAndStore();
		Folder[] emailFolders;
		if (store.isConnected()) {
			// POP3 and other non-IMAP stores return INBOX alone without checking that it exists;
			// IMAP returns the children of the default folder, or null if that folder is absent.
			if (!this.protocol.equalsIgnoreCase(IMAP)) {
				Folder rootBox = store.getFolder(rootFolder);
				emailFolders = new Folder[] { rootBox };
			} else {
				Folder rootBox = store.getDefaultFolder();
				if (rootBox.exists() && rootBox instanceof IMAPFolder) {
					emailFolders = rootBox.list();
				} else {
					emailFolders = null;
				}
			}
		} else {
			emailFolders = null;
		}
		return emailFolders;
	}

	/**
	 * Closes the folder opened by an earlier read before another takes its place.
	 */
	private void closeFolder() throws MessagingException {
		if (folder != null && folder.isOpen()) {
			folder.close(false);
		}
	}

	/**
	 * The folder is closed before the store it belongs to; clearing session means settings changed
	 * by setServer take effect on the next call.
	 */
	public void close() throws MessagingException {
		closeFolder();
		folder = null;

		if (store != null && store.isConnected()) {
			store.close();
		}
		store = null;

		session = null;
	}

}
