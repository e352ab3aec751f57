/*
 * Drives InCallActivity on Robolectric against the service from startService, whose calls map
 * shows each call's state, DTMF digits and transfer target. Each test opens a screen through the
 * Start helpers and plays the far end with ring, answer and hangUp. It then checks the service's
 * states, the call log and the CallsManager. Broadcasts are queued on the main looper, so the
 * tests idle it before asserting; idleFor also moves the clock, and that sets the logged
 * durations.
 */
package com.elrito.sip.dialer;

import static com.elrito.sip.dialer.Start.dialed;
import static com.elrito.sip.dialer.Start.open;
import static com.elrito.sip.dialer.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.elrito.sip.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.dialer.callmanager.CallsManager;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.persistence.DatabaseHelper;
import com.elrito.sip.service.PJSIPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
	private static final String BOB = "\"Bob\" <sip:1002@host>";

	private PJSIPService service;
	private ActivityController<InCallActivity> screen;

	@Before
	public void setUp() {
		// The flag is static, so a call confirmed in one test would otherwise carry over into the
		// next.
		Callstate.is_confirmed = false;
		service = Start.startService();
	}

	@Test
	public void outgoingCallAnsweredAndDisconnectedIsLoggedWithItsDuration() throws Exception {
		int callId = firstCall("1001");
		service.answer(callId);
		// Advancing the main looper 5 seconds first delivers the CONFIRMED broadcast, which starts
		// the timer, then lets the time pass; the log records this as "5000" milliseconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Callstate.is_confirmed);

		send(screen, ids(CallsManager.ACTION_DISCONNECT, callId));

		// RELEASED shows that the screen released the call itself, since the far end never hung
		// up.
		assertEquals("RELEASED", service.calls.get(callId).state);
		assertLog(LogEntry.OUT, "1001", "5000");
		assertFalse(Callstate.is_confirmed);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void outgoingCallHungUpUnansweredIsLoggedWithoutDuration() throws Exception {
		int callId = firstCall("1001");
		service.hangUp(callId);
		// Plain idle does not advance the clock, and the call was never confirmed, so its logged
		// duration is empty.
		shadowOf(Looper.getMainLooper()).idle();

		assertLog(LogEntry.OUT, "1001", "");
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void outgoingCallHungUpBeforeItIsDialledIsNeverPlaced() throws Exception {
		screen = open(new Intent(CallsManager.ACTION_OUTGOING_CALL).putExtra("EXTRA_NUMBER", "1001"));
		// -1 is the id a call has before the dialing thread fills it in, the same value that
		// dialed polls on.
		send(screen, ids(CallsManager.ACTION_DISCONNECT, -1));
		// Gives the dialing thread time to run; an empty calls map then shows it never reached
		// makeCall.
		Thread.sleep(500);

		assertTrue(service.calls.isEmpty());
	}

	@Test
	public void incomingCallAcceptedWithTheCallKeyIsReleasedAndLoggedIn() throws Exception {
		int callId = ring();
		// KEYCODE_CALL is 5, below KEYCODE_0, so the true result can only come from the ringing
		// call handling the key itself.
		assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		service.hangUp(callId);
		shadowOf(Looper.getMainLooper()).idle();

		// The far end hung up, yet the state ends as RELEASED, because the screen released the
		// call after the DISCONNECTED broadcast. The number logged is the user part of BOB's URI.
		assertEquals("RELEASED", service.calls.get(callId).state);
		assertLog(LogEntry.IN, "1002", "2000");
	}

	@Test
	public void incomingCallNeverAcceptedIsRejectedAndMissed() throws Exception {
		int callId = ring();
		service.hangUp(callId);
		shadowOf(Looper.getMainLooper()).idle();

		// A call ended before it was accepted is rejected and logged as missed with no duration.
		assertEquals("REJECTED", service.calls.get(callId).state);
		assertLog(LogEntry.MISSED, "1002", "");
	}

	@Test
	public void incomingCallWhileACallIsActiveIsRejectedOnlyWithTheTunnel() throws Exception {
		// Both rounds share the service and its preferences; each round first opens a new screen
		// with a fresh outgoing call.
		for (boolean tunnel : new boolean[] {true, false}) {
			PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("tunnel", tunnel).commit();
			firstCall("1001");
			int callId = service.ring(BOB);
			// The Intent that ring started goes to the open screen as a new Intent, the way a
			// second call arrives.
			send(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

			// With the tunnel on, the incoming call is rejected and the screen keeps one call;
			// with it off, the call keeps ringing and both calls are counted.
			assertEquals(tunnel ? "REJECTED" : "RINGING", service.calls.get(callId).state);
			assertEquals(tunnel ? 1 : 2, screen.get().mCallsManager.getCallsCount());
		}
	}

	@Test
	public void selectHoldsTheOthersAndHoldAndConferenceSetTheListedCalls() throws Exception {
		int first = firstCall("1001");
		int second = nextCall("1002");

		// The second call, dialled last, starts out active; selecting the first puts the second on
		// hold.
		send(screen, new Intent(CallsManager.ACTION_SELECT_ACTIVE_CALL).putExtra(CallsManager.EXTRA_CALL_ID, first));
		assertEquals(first, screen.get().mCallsManager.getActiveCall().getCallId());
		assertStates("ACTIVE", "HOLD", first, second);

		send(screen, ids(CallsManager.ACTION_HOLD, first, second));
		assertStates("HOLD", "HOLD", first, second);

		// Conferencing the listed pair leaves both calls ACTIVE.
		send(screen, ids(CallsManager.ACTION_CONFERENCE, first, second));
		assertStates("ACTIVE", "ACTIVE", first, second);

		send(screen, ids(CallsManager.ACTION_DISCONNECT, second));
		// Selecting the released second call keeps the first one active, and the following hold
		// leaves the first on HOLD.
		send(screen, new Intent(CallsManager.ACTION_SELECT_ACTIVE_CALL).putExtra(CallsManager.EXTRA_CALL_ID, second));
		send(screen, ids(CallsManager.ACTION_HOLD, second, first));
		assertEquals(first, screen.get().mCallsManager.getActiveCall().getCallId());
		assertEquals("HOLD", service.calls.get(first).state);
	}

	@Test
	public void secondCallConfirmedHoldsTheFirstAndJoinsTheConference() throws Exception {
		int first = firstCall("1001");
		service.answer(first);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InCallActivity.CONFIRMED, service.calls.get(first).state);

		int second = nextCall("1002");
		service.answer(second);
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming the second call puts the first on hold and makes the second a conference.
		assertStates("HOLD", "CONFERENCE", first, second);
	}

	@Test
	public void transferSendsAPairOrTheActiveCallToANumber() throws Exception {
		int first = firstCall("1001");
		int second = nextCall("1002");

		// One id alone transfers nothing; a pair transfers the first call to the second, which
		// shows as the second's id in transferredTo.
		send(screen, ids(CallsManager.ACTION_TRANSFER, first));
		assertNull(service.calls.get(first).transferredTo);
		send(screen, ids(CallsManager.ACTION_TRANSFER, first, second));
		assertEquals(String.valueOf(second), service.calls.get(first).transferredTo);

		// An outgoing-call Intent with EXTRA_TRANSFER sends the active call, the second, to 1003
		// instead of dialling it, then releases that call and leaves one.
		send(screen, new Intent(CallsManager.ACTION_OUTGOING_CALL).putExtra("EXTRA_NUMBER", "1003")
				.putExtra(InCallActivity.EXTRA_TRANSFER, true));
		assertEquals("1003", service.calls.get(second).transferredTo);
		assertEquals("RELEASED", service.calls.get(second).state);
		assertEquals(1, screen.get().mCallsManager.getCallsCount());
	}

	@Test
	public void disconnectingTheActiveCallLogsItAndMakesTheOtherActive() throws Exception {
		int first = firstCall("1001");
		int second = nextCall("1002");

		send(screen, ids(CallsManager.ACTION_DISCONNECT, second));

		// The second call was never answered, so it is logged as outgoing with an empty duration,
		// and the first becomes active.
		assertLog(LogEntry.OUT, "1002", "");
		assertEquals(first, screen.get().mCallsManager.getActiveCall().getCallId());
		assertFalse(screen.get().isFinishing());
	}

	@Test
	public void dialPadKeysSendTheirDigitsToTheActiveCall() throws Exception {
		int callId = firstCall("1001");
		// Key codes 8, 17 and 18 minus KEYCODE_0 (7) give indices 1, 10 and 11 of DIAL_PAD, which
		// spell "1*#".
		for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND})
			assertTrue(screen.get().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));

		assertEquals("1*#", service.calls.get(callId).dtmf);
	}

	@Test
	public void closingTheScreenEndsAndLogsEveryCall() throws Exception {
		int first = firstCall("1001");
		int second = nextCall("1002");

		// Destroying the screen runs onDestroy, which ends both calls, so each is released and
		// logged.
		screen.pause().stop().destroy();

		assertStates("RELEASED", "RELEASED", first, second);
		assertEquals(2, new CallLogDaoImpl().getLogEntries().length);
	}

	@Test
	public void callsListCarriesTheContactOfAKnownNumber() throws Exception {
		int first = firstCall("1001");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 PNG, so that the stored blob decodes to a non-null Bitmap.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues contact = new ContentValues();
		contact.put("name", "Alice");
		contact.put("number", "1001");
		contact.put("image", png.toByteArray());
		// The contact is inserted after the first call was dialled, so the lookup for 1001 cannot
		// have happened at dial time.
		DatabaseHelper.getDb().insert("contacts", null, contact);
		int second = nextCall("1002");

		Parcelable[] list = screen.get().mCallsManager.getCallsList();

		assertEquals(2, list.length);
		assertEntry(list[0], first, "1001", "Alice", true);
		// The unknown number gets an empty name and no picture.
		assertEntry(list[1], second, "1002", "", false);
	}

	/**
	 * Opens a new screen every time; any further calls go through nextCall to the screen already
	 * open.
	 */
	private int firstCall(String number) throws InterruptedException {
		screen = open(new Intent(CallsManager.ACTION_OUTGOING_CALL).putExtra("EXTRA_NUMBER", number));
		return dialed(screen.get());
	}

	private int nextCall(String number) throws InterruptedException {
		send(screen, new Intent(CallsManager.ACTION_OUTGOING_CALL).putExtra("EXTRA_NUMBER", number));
		return dialed(screen.get());
	}

	private int ring() {
		int callId = service.ring(BOB);
		// Robolectric records the Intent from the service's startActivity instead of launching it,
		// and open builds the screen from that Intent.
		screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return callId;
	}

	/**
	 * The CallsManager actions read their target calls as an int array under EXTRA_CALL_IDS.
	 */
	private static Intent ids(String action, int... callIds) {
		return new Intent(action).putExtra("EXTRA_CALL_IDS", callIds);
	}

	private void assertStates(String first, String second, int firstId, int secondId) {
		assertEquals(first, service.calls.get(firstId).state);
		assertEquals(second, service.calls.get(secondId).state);
	}

	private static void assertLog(String type, String number, String duration) throws Exception {
		LogEntry[] log = new CallLogDaoImpl().getLogEntries();
		// Exactly one entry is expected, so this helper suits tests that end a single call.
		assertEquals(1, log.length);
		assertEquals(type, log[0].getLogType());
		assertEquals(number, log[0].getLogNumber());
		assertEquals(duration, log[0].getLogDuration());
	}

	/**
	 * Reads the fields in writeToParcel's order and checks only whether a picture is present.
	 */
	private static void assertEntry(Parcelable entry, int callId, String number, String name, boolean image) {
		Parcel parcel = Parcel.obtain();
		entry.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(callId, parcel.readInt());
		assertEquals(1, parcel.readInt());
		assertEquals(number, parcel.readString());
		assertEquals(name, parcel.readString());
		Bitmap bitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
		assertEquals(image, bitmap != null);
		parcel.recycle();
	}
}
