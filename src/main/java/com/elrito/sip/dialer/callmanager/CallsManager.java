/*
 * Keeps the list of current calls and which one is active, and turns dialer intents into actions
 * on them. addIntent builds an OutgoingCallManager or IncomingCallManager for a new call and makes
 * it active; the other actions select, hold, conference, transfer or disconnect calls by id,
 * looking each id up in the list. onCallConfirmed, endCall and endAllCalls let the owner hold the
 * other calls on confirmation and finish calls, with each finished call writing its log from the
 * shared chronometer. getCallsList turns the list into CallsListEntry parcelables for display.
 */
package com.elrito.sip.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.Chronometer;

import com.elrito.sip.dialer.callslist.CallsListEntry;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.persistence.Contact;
import com.elrito.sip.service.IPJSIPService;

import java.util.ArrayList;
import java.util.List;

public class CallsManager {
	public static final String ACTION_OUTGOING_CALL = "com.elrito.sip.OUTGOING_CALL";
	public static final String ACTION_INCOMING_CALL = "com.elrito.sip.INCOMING_CALL";
	public static final String ACTION_SELECT_ACTIVE_CALL = "com.elrito.sip.SELECT_ACTIVE_CALL";
	public static final String ACTION_CONFERENCE = "com.elrito.sip.CONFERENCE";
	public static final String ACTION_TRANSFER = "com.elrito.sip.TRANSFER";
	public static final String ACTION_HOLD = "com.elrito.sip.HOLD";
	public static final String ACTION_DISCONNECT = "com.elrito.sip.DISCONNECT";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

	private Context mContext;
	private IPJSIPService mService;

	private List<CallManager> mCalls;
	private CallManager mActiveCall;
	private Chronometer mTimer;
	/**
	 * When the service has the tunnel on, a new incoming call is rejected while another call is
	 * active.
	 */
	private boolean mIsTunnelEnabled = false;

	public CallsManager(Context context, IPJSIPService service,
			Chronometer chronometer) {
		mContext = context;
		mService = service;
		mTimer = chronometer;
		mCalls = new ArrayList<CallManager>();
		
		try {
			// A remote failure leaves the tunnel flag false, so incoming calls are then always
			// added to the list.
			mIsTunnelEnabled = mService.isTunnelEnabled();
		} catch (RemoteException e) { }
	}

	public CallManager getActiveCall() {
		return this.mActiveCall;
	}

	public int getCallsCount() {
		return mCalls.size();
	}

	/**
	 * With transfer set, the active call is transferred to the intent's number whatever the action
	 * is; an intent with a null action is ignored entirely.
	 */
	public void addIntent(Intent intent, boolean transfer) {
		String action = intent.getAction();
		if (action != null) {
			CallManager mngr = null;

			if (transfer) {
				transferCall(intent);
			} else if (action.equals(CallsManager.ACTION_OUTGOING_CALL)) {
				// Ringback is requested only when this is the first call.
				boolean withRing = getCallsCount() == 0;
				mngr = new OutgoingCallManager(mContext, mService, intent,
						withRing);
			} else if (action.equals(CallsManager.ACTION_INCOMING_CALL)) {
				// Example: with one call active and the tunnel enabled, the new incoming call is
				// rejected and never added to the list.
				if (mActiveCall == null || !mIsTunnelEnabled) {
					mngr = new IncomingCallManager(mContext, mService, intent);
				} else {
					rejectCall(intent);
					return;
				}
			} else if (action.equals(CallsManager.ACTION_SELECT_ACTIVE_CALL)) {
				selectActiveCall(intent);
				return;
			} else {
				callAction(intent);
				return;
			}

			// The new call becomes active without the other calls being held here.
			if (mngr != null) {
				mActiveCall = mngr;
				mCalls.add(mngr);
			}
		}
	}

	/**
	 * Assumes an active call exists; the local side of that call is ended only if the transfer
	 * request did not throw.
	 */
	private void transferCall(Intent intent) {
		String number = intent.getStringExtra("EXTRA_NUMBER");
		try {
			mService.transferCall(mActiveCall.getCallId(), number);
			mActiveCall.endCall();
		} catch (RemoteException e) { }
	}

	private void selectActiveCall(Intent intent) {
		int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
		// An id that matches no call, such as one that has already ended, changes nothing.
		if (getCall(callId) == null)
			return;
		mActiveCall = getCall(callId);
		holdOtherCalls(callId);
		mActiveCall.setHold(false);
	}

	private void callAction(Intent intent) {
		String action = intent.getAction();
		// The target calls for all four actions come from this int array extra.
		int[] callIds = intent.getIntArrayExtra("EXTRA_CALL_IDS");

		if (action.equals(ACTION_CONFERENCE)) {
			// A conference resumes every listed call, so none of them stays on hold. Ids that match no
			// call are skipped, here and for hold.
			for (int id : callIds)
				if (getCall(id) != null)
					getCall(id).setHold(false);
		} else if (action.equals(ACTION_TRANSFER)) {
			// Only a pair of ids is transferred, the first call to the second; any other count is
			// ignored.
			transferCalls(callIds);
		} else if (action.equals(ACTION_HOLD)) {
			for (int id : callIds)
				if (getCall(id) != null)
					getCall(id).setHold(true);
		} else if (action.equals(ACTION_DISCONNECT)) {
			for (int id : callIds)
				endCall(id);
		}
	}

	/**
	 * With more than one call, the other calls are held and the confirmed call is joined to the
	 * conference; a single call is left as it is.
	 */
	public void onCallConfirmed(int callId) {
		CallManager confirmedCall = getCall(callId);
		if (getCallsCount() > 1) {
			holdOtherCalls(callId);
			confirmedCall.addToConference();
		}
	}

	/**
	 * Finishes the call (release and log) and removes it; if it was the active call and others
	 * remain, a new active call is chosen. When the last call ends, mActiveCall still refers to
	 * it.
	 */
	public void endCall(int callId) {
		CallManager call = getCall(callId);
		if (call != null)
			call.onFinish(mTimer);

		// An unknown id gives null here, and removing null leaves the list unchanged.
		mCalls.remove(call);
		if (mActiveCall.getCallId() == callId && !mCalls.isEmpty())
			findActiveCall();
	}

	public void endAllCalls() {
		// Every call is finished, but all stay in the list and the active call does not change.
		for (CallManager call : mCalls)
			call.onFinish(mTimer);
	}

	public void setCallState(int callId, Callstate callstate) {
		CallManager call = getCall(callId);
		if (call != null)
			call.setCallstate(callstate);
	}

	public Parcelable[] getCallsList() {
		// One entry per call in the order the calls were added; a call with no contact gets an
		// empty name and no image.
		Parcelable[] calls = new Parcelable[getCallsCount()];

		for (int i = 0; i < calls.length; i++) {
			CallManager mngr = mCalls.get(i);
			Bitmap bitmap = null;
			String name = "";

			Contact contact = mngr.getContact();
			if (contact != null) {
				name = contact.getName();
				bitmap = contact.getImage();
			}

			calls[i] = new CallsListEntry(mngr.getCallId(),
					mngr.getIsActive(), mngr.getNumber(), name, bitmap);
		}

		return calls;
	}

	/**
	 * Linear search returning the first call with the id, or null. Calls still waiting for an id
	 * all have -1, so -1 matches the first of them.
	 */
	private CallManager getCall(int callId) {
		CallManager result = null;

		for (CallManager call : mCalls) {
			if (call.getCallId() == callId) {
				result = call;
				break;
			}
		}

		return result;
	}

	private void holdOtherCalls(int callId) {
		for (CallManager call : mCalls) {
			if (call.getCallId() != callId)
				call.setHold(true);
		}
	}

	private void transferCalls(int[] callIds) {
		if (callIds.length == 2) {
			try {
				mService.transferCalls(callIds[0], callIds[1]);
			} catch (RemoteException e) { }
		}
	}

	/**
	 * Prefers the first call that is not on hold; if all are held, the first call in the list
	 * becomes active even though it stays held.
	 */
	private void findActiveCall() {
		for (CallManager call : mCalls) {
			if (call.getIsActive()) {
				mActiveCall = call;
				return;
			}
		}

		mActiveCall = mCalls.get(0);
	}
	

	/**
	 * The call is rejected by the id in the extras and is never added to the list.
	 */
	private void rejectCall(Intent intent) {
		Bundle extras = intent.getExtras();
		int callId = extras.getInt(EXTRA_CALL_ID);
		
		try {
			mService.rejectCall(callId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
