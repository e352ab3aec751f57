/*
 * Test helpers shared through static imports. startService makes the screen's bindService reach
 * the service's binder, open builds and resumes a screen, send delivers later Intents, and dialed
 * waits for a call id. The call test chains these into one run that prints the log.
 */
package com.elrito.sip.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elrito.sip.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.dialer.callmanager.CallsManager;
import com.elrito.sip.service.PJSIPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the in-call screen on Robolectric for an outgoing call to -Dnumber, lets the far end
 * answer, talks for a few seconds, disconnects and prints the call log:
 * mvn -q test -Dtest=Start -Dnumber=1001
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void call() throws Exception {
		PJSIPService service = startService();
		ActivityController<InCallActivity> screen = open(new Intent(CallsManager.ACTION_OUTGOING_CALL)
				.putExtra("EXTRA_NUMBER", System.getProperty("number", "1001")));
		int callId = dialed(screen.get());
		System.out.println("Dialled " + service.calls.get(callId).number);

		service.answer(callId);
		// Three seconds of looper time after the CONFIRMED broadcast, which the log then shows as
		// 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(screen, new Intent(CallsManager.ACTION_DISCONNECT).putExtra("EXTRA_CALL_IDS", new int[] {callId}));

		for (LogEntry entry : new CallLogDaoImpl().getLogEntries())
			System.out.println(entry.getLogType() + " " + entry.getLogNumber() + " " + entry.getLogDuration() + " ms " + entry.getLogDate());
	}

	/**
	 * Android's part: makes the SIP service and hands its binder to bindService.
	 */
	static PJSIPService startService() {
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate.
		PJSIPService service = Robolectric.setupService(PJSIPService.class);
		Intent intent = new Intent(app, PJSIPService.class);
		// Registers this binder for the service's component, so the screen's bindService connects
		// to it and onServiceConnected builds the CallsManager from it.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		return service;
	}

	static ActivityController<InCallActivity> open(Intent intent) {
		// setup runs create, start and resume, and the callers read mCallsManager straight
		// afterwards, so the service connection is already made by then.
		return Robolectric.buildActivity(InCallActivity.class, intent).setup();
	}

	/**
	 * Hands an Intent to the running screen, then lets the service's broadcasts arrive.
	 */
	static void send(ActivityController<InCallActivity> screen, Intent intent) {
		screen.newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the dialing thread to give the active call its id.
	 */
	static int dialed(InCallActivity screen) throws InterruptedException {
		// Sleeps rather than idling the looper, because the id is set from another thread.
		while (screen.mCallsManager.getActiveCall().getCallId() == -1)
			Thread.sleep(10);
		return screen.mCallsManager.getActiveCall().getCallId();
	}
}
