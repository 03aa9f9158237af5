package com.evvirel.bean;

/**
 * Notification from the server list or from a push. The date is epoch milliseconds as a string,
 * or null when there is none; the note is the thank-you note, set separately.
 */
public class EvvirelNotification {
	private String idForType;
	private String type;
	private String message;
	private String date;
	private String note;
	private boolean isRead;

	public EvvirelNotification(String idForType, String type, String message, String date, boolean isRead) {
		this.idForType = idForType;
		this.type = type;
		this.message = message;
		this.date = date;
		this.isRead = isRead;
	}

	public String getIdForType() {
		return idForType;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
