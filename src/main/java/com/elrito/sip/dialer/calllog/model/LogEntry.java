/*
 * Data holder for one call log row: id, number, type, duration text and date, plus an icon and a
 * public name cache that the DAO does not store. The call managers write IN, OUT or MISSED as the
 * type, and the duration as milliseconds in text, or empty when the call was never confirmed.
 */
package com.elrito.sip.dialer.calllog.model;

import android.graphics.drawable.Drawable;

import java.util.Date;

public class LogEntry {
	public static final String IN = "IN";
	public static final String OUT = "OUT";
	public static final String MISSED = "MISSED";
	
	/**
	 * Null until the entry is saved; the DAO uses null to choose insert over update.
	 */
	private Long logId;
	private String logNumber;
	private String logType;
	private String logDuration;
	private Date logDate;
	private Drawable icon;
	public String nameCache;
	
	public LogEntry() {}
	
	public LogEntry(String logNumber, String logType, String logDuration, Date date) {
		this.logNumber = logNumber;
		this.logType = logType;
		this.logDuration = logDuration;
		this.logDate = date;
	}
	
	public Long getLogId() {
		return logId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public String getLogNumber() {
		return logNumber;
	}

	public void setLogNumber(String logNumber) {
		this.logNumber = logNumber;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogDuration() {
		return logDuration;
	}

	public void setLogDuration(String logDuration) {
		this.logDuration = logDuration;
	}

	public Date getLogDate() {
		return logDate;
	}

	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
