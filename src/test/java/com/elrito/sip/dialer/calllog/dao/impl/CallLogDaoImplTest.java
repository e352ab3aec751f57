/*
 * Checks CallLogDaoImpl against the database opened in setUp: saving and overwriting entries,
 * newest-first listing, totals per call type, and removal. Each entry gets a fixed date from at,
 * so the order depends only on the minute given.
 */
package com.elrito.sip.dialer.calllog.dao.impl;

import static org.junit.Assert.assertEquals;

import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.persistence.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CallLogDaoImplTest {
	private CallLogDaoImpl dao;

	@Before
	public void setUp() {
		// Opens the database before the DAO is made and used.
		DatabaseHelper.init(RuntimeEnvironment.getApplication());
		dao = new CallLogDaoImpl();
	}

	@Test
	public void entriesAreListedNewestFirstAndASavedEntryIsOverwritten() throws Exception {
		save("1001", LogEntry.IN, "60000", 1);
		LogEntry missed = save("1002", LogEntry.MISSED, "", 3);
		save("1003", LogEntry.OUT, "", 2);
		missed.setLogNumber("1004");
		// missed already has an id from its first save, so saving it again overwrites that row:
		// three entries remain, with 1004 in place of 1002.
		dao.saveLogEntry(missed);

		LogEntry[] log = dao.getLogEntries();

		// Newest first by date: minutes 3, 2 and 1 give 1004, 1003 and 1001, whatever the insert
		// order.
		assertEquals(3, log.length);
		assertEquals(missed.getLogId(), log[0].getLogId());
		assertEquals("1004", log[0].getLogNumber());
		assertEquals(LogEntry.MISSED, log[0].getLogType());
		assertEquals("", log[0].getLogDuration());
		assertEquals(at(3), log[0].getLogDate());
		assertEquals("1003", log[1].getLogNumber());
		assertEquals("1001", log[2].getLogNumber());
	}

	@Test
	public void totalOfOneTypeAddsEqualDurationsAndSkipsEmptyOnes() throws Exception {
		save("1001", LogEntry.IN, "60000", 1);
		save("1002", LogEntry.IN, "60000", 2);
		save("1003", LogEntry.IN, "", 3);
		save("1004", LogEntry.OUT, "5000", 4);

		// 60000 + 60000 = 120000: the empty duration adds nothing, and the OUT entry is another
		// type.
		assertEquals(120000, dao.getTotalDurationByCallType(LogEntry.IN));
	}

	@Test
	public void removeOneThenAll() throws Exception {
		LogEntry first = save("1001", LogEntry.IN, "60000", 1);
		save("1002", LogEntry.OUT, "", 2);

		// Removes by the id that saveLogEntry returned on the entry.
		dao.removeLogEntry(first.getLogId());
		assertEquals("1002", dao.getLogEntries()[0].getLogNumber());
		assertEquals(1, dao.getLogEntries().length);

		dao.removeAllEntries();
		assertEquals(0, dao.getLogEntries().length);
	}

	private LogEntry save(String number, String type, String duration, int minute) {
		return dao.saveLogEntry(new LogEntry(number, type, duration, at(minute)));
	}

	private static Date at(int minute) {
		// A fixed base plus whole minutes; for example, at(3) is 180000 ms after the base.
		return new Date(1700000000000L + minute * 60000L);
	}
}
