/*
 * Base for one SIP call held by CallsManager: it keeps the call id, remote number, hold state and
 * current Callstate, and forwards hold, DTMF, conference and release requests to the
 * IPJSIPService. Subclasses choose the initial Callstate, handle keys and accept, and write the
 * call log; onFinish ties releasing a call to saving its log. A call id of -1 means the service
 * has not yet given the call an id, and onFinish and sendDtmf do nothing then. Remote failures are
 * logged and not rethrown.
 */
package com.elrito.sip.dialer.callmanager;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.elrito.sip.dialer.calllog.dao.ICallLogDao;
import com.elrito.sip.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.persistence.Contact;
import com.elrito.sip.persistence.ContactsRepository;
import com.elrito.sip.service.IPJSIPService;

public abstract class CallManager {
	private static final String TAG = "CallManager";

	protected IPJSIPService mService;
	protected String mNumber;
	protected Contact mContact;
	/**
	 * volatile because OutgoingCallManager sets it from a background thread.
	 */
	protected volatile int mCallId;
	private boolean mIsActive;
	private Callstate mCallstate;
	protected ICallLogDao mCallLogDao;
	
	protected CallManager(Context context, IPJSIPService service,
			boolean withRingBack) {
		mNumber = "";
		mCallId = -1;
		mIsActive = true;

		mService = service;
		mCallLogDao = new CallLogDaoImpl();
		// Called from the constructor, so subclass overrides run before subclass fields are
		// initialised and may use only their arguments.
		mCallstate = createInitialCallstate(context, withRingBack);
	}

	public String getNumber() {
		return mNumber;
	}

	public Contact getContact() {
		// The contact is looked up on first request and cached; a null result is looked up again
		// on the next request.
		if (mContact == null)
			mContact = ContactsRepository.getInstance().fetch(mNumber);

		return mContact;
	}

	public boolean getIsActive() {
		return this.mIsActive;
	}

	public Callstate getCallState() {
		return mCallstate;
	}

	public void setCallstate(Callstate state) {
		mCallstate = state;
	}

	public int getCallId() {
		return mCallId;
	}

	public void onFinish(Chronometer timer) {
		if (mCallId != -1) {
			// The call is released before its log is written, and both steps happen only for calls
			// that have an id.
			endCall();
			saveCallLog(timer);
		}
	}

	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	public abstract void saveCallLog(Chronometer timer);

	public abstract void acceptCall();

	protected abstract Callstate createInitialCallstate(Context context,
			boolean withRingBack);
	
	protected void endCall() {
		try {
			mService.releaseCall(mCallId);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot release call: remote exception");
		}
	}

	public void sendDtmf(String dtmf) {
		if (mCallId != -1)
			try {
				mService.sendDTMF(mCallId, dtmf);
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot send DTMF: remote exception");
			}
	}
	
	public void setHold(boolean on) {
		// The active flag changes locally even when the remote hold request fails.
		mIsActive = !on;
		
		try {
			mService.setCallHold(mCallId, on);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot set call hold: remote exception");
		}
	}
	
	public void addToConference() {
		try {
			mService.makeConference(mCallId);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot add call to the conference: remote exception");
		}
	}
	
	protected void resetConfirmedFlag() {
		// Static flag shared by all calls; clearing it after each log save stops the next call
		// from being logged as confirmed.
		Callstate.is_confirmed = false;
	}
}
