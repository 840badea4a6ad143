/*
 * Holds one printer's mail account (address, password and SMTP server), its default flag and its
 * print parameters, and builds full addresses from a user name and server. Two printers are equal
 * when both email and SMTP server match, while compareTo orders by email alone. getParams and
 * Params.getPaperSize create defaults lazily, so neither returns null, even after a null was set.
 */
package com.velralio.konan.util;

import android.text.TextUtils;

import com.velralio.konan.R;

public class Printer implements Comparable<Printer> {	
	String email;
	String password;
	Params params;
	String smtpServer;
	int isDefault = NON_DEFAULT; // indicates whether the printer is default or not
	
	public static final int DEFAULT = 1;
	public static final int NON_DEFAULT = 0;

	private static final String NET_126_SUFFIX = "@126.com";
	private static final String NET_163_SUFFIX = "@163.com";
	private static final String NET_GMAIL_SUFFIX = "@gmail.com";
	private static final String NET_QQ_SUFFIX = "@qq.com";
	private static final String NET_HOTMAIL_SUFFIX = "@hotmail.com";
	private static final String NET_YAHOO_SUFFIX = "@yahoo.com";
	
	public String getEmail() {
		return email;
	}
	public Params getParams() {
		if (params == null) {
			params = new Params();
		}
		return this.params;
	}
	public String getPassword() {
		return password;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setParams(Params params) {
		this.params = params;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getSmtpServer() {
		return smtpServer;
	}
	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}
	public int getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(int isDefault) {
		// Any value other than 0 or 1, such as 2, is stored as NON_DEFAULT.
		if (isDefault != NON_DEFAULT && isDefault != DEFAULT) {
			this.isDefault = NON_DEFAULT;
		}else {
			this.isDefault = isDefault;
		}
	}
	
	/**
	 * Defaults are 1 copy, portrait and A4.
	 */
	public static class Params {
		int copies = 1;
		String direction = DIRECTION_PORT;
		PaperSize paperSize = new PaperSize(PaperSize.INDEX_A4);
		public static final String DIRECTION_PORT = "portrait";
		public static final String DIRECTION_LAND = "landscape";
		
		public int getCopies() {
			return copies;
		}
		public String getDirection() {
			return direction;
		}
		public PaperSize getPaperSize() {
			if (paperSize == null) {
				paperSize = new PaperSize(PaperSize.INDEX_A4);
			}
			return paperSize;
		}

		
		public void setCopies(int copies) {
			// Zero or negative counts fall back to 1; for example, setCopies(-2) stores 1.
			if (copies <= 0) {
				this.copies = 1;
			}else {
				this.copies = copies;
			}
		}
		public void setDirection(String direction) {
			// Any non-empty string is accepted, so a value other than the two constants is stored
			// as given.
			if (direction != null && !direction.equals("")) {
				this.direction = direction;
			}else {
				this.direction = DIRECTION_PORT;
			}
		}
		public void setPaperSize(PaperSize paperSize) {
			this.paperSize = paperSize;
		}
		
		
		public static final int DRAWABLE_PORT_BG = R.drawable.direction_portrait;
		public static final int DRAWABLE_LAND_BG = R.drawable.direction_landscape;
		
	}
	
	/**
	 * A null server, or a user that already contains '@', is returned unchanged. Known servers get
	 * their fixed suffix.
	 */
	public static String getWholeEmailAddress(String user, String server) {
		if (server != null && !user.contains("@")) {
			if(server.equals(Base.SMTP_SERVER_126)) {
				user = user + NET_126_SUFFIX;
			}else if (server.equals(Base.SMTP_SERVER_163)) {
				user = user + NET_163_SUFFIX;
			}else if (server.equals(Base.SMTP_SERVER_GMAIL)) {
				user = user + NET_GMAIL_SUFFIX;
			}else if (server.equals(Base.SMTP_SERVER_QQ)) {
				user = user + NET_QQ_SUFFIX;
			}else if (server.equals(Base.SMTP_SERVER_HOTMAIL)){
				user = user + NET_HOTMAIL_SUFFIX;
			}else if (server.equals(Base.SMTP_SERVER_YAHOO)) {
				user = user + NET_YAHOO_SUFFIX;
			}else {
				// use the server name after the first dot as the mail domain
				int pointIndex = server.indexOf('.');
				if ((pointIndex + 1) < (server.length())) {
					user = user + "@" + server.substring(pointIndex + 1);
				}
			}
		}
		return user;
	}
	
	public String getWholeEmailAddress() {
		if (email != null) {
			return getWholeEmailAddress(email, smtpServer);
		}
		return null;
	}
	
	public boolean equals(Object o){
		if (!(o instanceof Printer)) {
			return false;
		}
		Printer current = (Printer) o;
		return TextUtils.equals(email, current.getEmail())
				&& TextUtils.equals(smtpServer, current.getSmtpServer());
	}
	
	public int hashCode() {
		// Hashing the concatenation gives equal printers equal hashes, including when fields are
		// null, since a null concatenates as "null".
		String data = email + smtpServer;
		return data.hashCode();
	}

	@Override
	public int compareTo(Printer another) {
		// A null printer or one without an email makes this compare greater, so it sorts first in
		// ascending order; this printer without an email sorts first likewise.
		if (another == null || another.getEmail() == null) {
			return email == null && another != null ? 0 : 1;
		}else if (email == null) {
			return -1;
		}else {
			return email.compareTo(another.getEmail());
		}
	}
}
