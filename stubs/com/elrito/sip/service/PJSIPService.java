/*
 * Stand-in for the SIP service. The real one runs the PJSIP stack against a SIP server; neither is
 * here. Its binder keeps each call in memory, and ring, answer and hangUp play the far end.
 */
package com.elrito.sip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.elrito.sip.dialer.InCallActivity;
import com.elrito.sip.dialer.callmanager.CallsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PJSIPService extends Service {
	/**
	 * The words of a call that has ended.
	 */
	private static final List<String> ENDED = Arrays.asList("RELEASED", "REJECTED", InCallActivity.DISCONNECTED);

	public static class Call {
		/** The number dialled, or the URI of an incoming call. */
		public String number;
		public String state;
		public String transferredTo;
		public String dtmf = "";

		Call(String number, String state) {
			this.number = number;
			this.state = state;
		}
	}

	/** The calls by id; makeCall runs on the dialing thread. */
	public final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
	private final AtomicInteger mLastId = new AtomicInteger();

	private final IPJSIPService.Stub mBinder = new IPJSIPService.Stub() {
		public int makeCall(String number) {
			return add(number, "CALLING");
		}

		public void acceptCall(int callId) {
			setState(callId, InCallActivity.CONFIRMED);
		}

		public void rejectCall(int callId) {
			setState(callId, "REJECTED");
		}

		public void releaseCall(int callId) {
			setState(callId, "RELEASED");
		}

		public void sendDTMF(int callId, String dtmf) {
			calls.get(callId).dtmf += dtmf;
		}

		public void setCallHold(int callId, boolean on) {
			setState(callId, on ? "HOLD" : "ACTIVE");
		}

		public void makeConference(int callId) {
			setState(callId, "CONFERENCE");
		}

		public void transferCall(int callId, String number) {
			calls.get(callId).transferredTo = number;
			setState(callId, "TRANSFERRED");
		}

		public void transferCalls(int callId, int destCallId) {
			transferCall(callId, String.valueOf(destCallId));
		}

		public boolean isTunnelEnabled() {
			return PreferenceManager.getDefaultSharedPreferences(PJSIPService.this).getBoolean("tunnel", false);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The far end calls: the call rings and the in-call screen is started for it.
	 */
	public int ring(String uri) {
		int callId = add(uri, "RINGING");
		startActivity(new Intent(this, InCallActivity.class)
				.setAction(CallsManager.ACTION_INCOMING_CALL)
				.putExtra(CallsManager.EXTRA_CALL_ID, callId)
				.putExtra("EXTRA_URI", uri)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return callId;
	}

	/** The far end answers an outgoing call. */
	public void answer(int callId) {
		setState(callId, InCallActivity.CONFIRMED);
	}

	/** The far end hangs up. */
	public void hangUp(int callId) {
		setState(callId, InCallActivity.DISCONNECTED);
	}

	private int add(String number, String state) {
		int callId = mLastId.incrementAndGet();
		calls.put(callId, new Call(number, state));
		return callId;
	}

	/**
	 * Tells the in-call screen when a call becomes confirmed or ended, once per change.
	 */
	private void setState(int callId, String state) {
		Call call = calls.get(callId);
		String was = call.state;
		call.state = state;

		String change = null;
		if (ENDED.contains(state) && !ENDED.contains(was))
			change = InCallActivity.DISCONNECTED;
		else if (state.equals(InCallActivity.CONFIRMED) && !was.equals(state))
			change = InCallActivity.CONFIRMED;

		if (change != null)
			sendBroadcast(new Intent(InCallActivity.ACTION_CALL_STATE)
					.putExtra(CallsManager.EXTRA_CALL_ID, callId)
					.putExtra(InCallActivity.EXTRA_STATE, change));
	}
}
