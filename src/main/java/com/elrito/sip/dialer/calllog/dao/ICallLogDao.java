/*
 * Contract for storing call log entries: list them, save one, delete one or all, and total the
 * stored durations for one call type.
 */
package com.elrito.sip.dialer.calllog.dao;

import com.elrito.sip.dialer.calllog.exceptions.CallLogException;
import com.elrito.sip.dialer.calllog.model.LogEntry;

public interface ICallLogDao {
	LogEntry[] getLogEntries() throws CallLogException;
	void removeAllEntries();
	LogEntry saveLogEntry(LogEntry logEntry);
	void removeLogEntry(Long logId);
	long getTotalDurationByCallType(String logType) throws CallLogException;
}
