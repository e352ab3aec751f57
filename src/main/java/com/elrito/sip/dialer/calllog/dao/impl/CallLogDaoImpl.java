/*
 * Stores call log entries in the calllogs table of the SQLite database taken from DatabaseHelper,
 * mapping each row to a LogEntry and back. Reads walk a cursor and close it; loadEntry turns a row
 * into an entry, and getValues turns an entry into column values, with dates kept as text in the
 * dateFormat pattern. saveLogEntry inserts when the entry has no id and writes the new row id back
 * into it; otherwise it rewrites the row with that id.
 */
package com.elrito.sip.dialer.calllog.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrito.sip.dialer.calllog.dao.ICallLogDao;
import com.elrito.sip.dialer.calllog.exceptions.CallLogException;
import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.persistence.DatabaseHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CallLogDaoImpl implements ICallLogDao {
	public static final String KEY_ID = "id";
	public static final String KEY_NUMBER = "number";	
	public static final String KEY_TYPE = "type";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_LOG_DATE = "logDate";
	
	private static final String TABLE_CALLLOGS = "calllogs";
	
	private static final String[] ALL_COLUMNS = {KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_DURATION, KEY_LOG_DATE};
	private static final String[] DURATION_COLUMN = {KEY_DURATION};
	/**
	 * Dates are stored as text in this pattern, so text order matches time order, which the
	 * "logDate desc" sorts rely on.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SQLiteDatabase mDb;
	
	public CallLogDaoImpl() {
		mDb = DatabaseHelper.getDb();
	}
	
	public LogEntry[] getLogEntries() throws CallLogException {
		// Returns every row, newest first by the logDate text.
		Cursor cursor = mDb.query(true, TABLE_CALLLOGS, ALL_COLUMNS, null, null, null, null, KEY_LOG_DATE + " desc", null);
		
		if (cursor == null)
			throw new CallLogException("DAO exception");
		
		// The array is sized from the row count before the walk, so each row fills exactly one
		// slot in query order.
		LogEntry[] logEntriesArr = new LogEntry[cursor.getCount()];
		int counter = 0;
		
		while (cursor.moveToNext()) {
			logEntriesArr[counter++] = loadEntry(cursor);
		}
		
		cursor.close();
		
		return logEntriesArr;
	}
	
	private LogEntry loadEntry(Cursor cursor) {
		LogEntry logEntry = new LogEntry();
		
		logEntry.setLogId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
		logEntry.setLogNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NUMBER)));
		logEntry.setLogType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPE)));
		logEntry.setLogDuration(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DURATION)));
		
		try {
			// A date that fails to parse is printed and the entry keeps a null date, so one bad
			// row does not fail the whole read.
			logEntry.setLogDate(dateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_LOG_DATE))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return logEntry;
	}
	
	public long getTotalDurationByCallType(String type) throws CallLogException {
		// Only rows whose type equals the argument are summed, for example LogEntry.OUT; the sort
		// order has no effect on the total.
		Cursor cursor = mDb.query(false, TABLE_CALLLOGS, DURATION_COLUMN, KEY_TYPE + "=?", new String[] {String.valueOf(type)}, null, null, KEY_LOG_DATE + " desc", null);
		
		if (cursor == null)
			throw new CallLogException("DAO exception");
		
		long value = 0;
		
		while (cursor.moveToNext()) {
			String duration = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DURATION));
			// Durations are stored as text, and an empty string, which the call managers write for
			// unconfirmed calls, adds nothing. Example: rows "1500", "" and "2500" give 4000.
			if (!duration.equals(""))
				value += Long.parseLong(duration);
		}
		
		cursor.close();
		
		return value;
	}
	
	public LogEntry saveLogEntry(LogEntry logEntry) {
		if (isNew(logEntry)) {
			// insert returns the new row id, or -1 on failure, and that value becomes the entry's
			// id.
			logEntry.setLogId(mDb.insert(TABLE_CALLLOGS, null, getValues(logEntry)));
		} else {
			// The row with this id has its number, type, duration and date columns all rewritten.
			String where = KEY_ID + "=" + "'" + logEntry.getLogId() + "'";
			mDb.update(TABLE_CALLLOGS, getValues(logEntry), where, null);
		}
		
		return logEntry;
	}

	private boolean isNew(LogEntry entry) {
		// An entry without an id has never been saved, so it is inserted rather than updated.
		return entry.getLogId() == null;
	}
	
	private ContentValues getValues(LogEntry entry) {
		ContentValues values = new ContentValues();
	
		values.put(KEY_NUMBER, entry.getLogNumber());
		values.put(KEY_TYPE, entry.getLogType());
		values.put(KEY_DURATION, entry.getLogDuration());
		// The entry must carry a date before it is saved, because the date is formatted here.
		values.put(KEY_LOG_DATE, dateFormat.format(entry.getLogDate()));
	
		return values;
	}
	
	public void removeAllEntries() {
		// A null where clause deletes every row.
		mDb.delete(TABLE_CALLLOGS, null, null);
	}
	
	public void removeLogEntry(Long logId) {
		String where = KEY_ID + "=" + logId;
		mDb.delete(TABLE_CALLLOGS, where, null);
	}
}
