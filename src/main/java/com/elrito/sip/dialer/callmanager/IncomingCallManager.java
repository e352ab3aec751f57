/*
 * Manages one incoming call identified by the call id and SIP URI in the intent extras. The call
 * key or acceptCall answers it through the service and marks it accepted, which decides how
 * endCall ends it: an accepted call is released, any other call is rejected. saveCallLog records
 * an IN entry with the elapsed chronometer time when the shared confirmed flag is set, or
 * otherwise a MISSED entry with an empty duration, and then clears the flag.
 */
package com.elrito.sip.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.dialer.callstate.IncomingCallstate;
import com.elrito.sip.service.IPJSIPService;

import java.util.Calendar;

public class IncomingCallManager extends CallManager {
	private static final String TAG = "IncomingCallManager";
	/**
	 * Set when the call is accepted, by acceptCall or the call key. It decides whether endCall
	 * releases or rejects the call.
	 */
	private boolean mAccepted;
	
	protected IncomingCallManager(Context context, IPJSIPService service, Intent intent) {
		super(context, service, false);
		mAccepted = false;
		
		Bundle extras = intent.getExtras();
		// Unlike an outgoing call, the id is known at once; getInt gives 0 if the extra is absent.
		mCallId = extras.getInt(CallsManager.EXTRA_CALL_ID);
		
		String fullNumber = extras.getString("EXTRA_URI");
		mNumber = extractNumber(fullNumber);
	}

	@Override
	public Callstate createInitialCallstate(Context context, boolean withRingBack) {
		return new IncomingCallstate(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			try {
				mService.acceptCall(mCallId);
				// Set only after the service accepted the call without a remote error.
				mAccepted = true;
				return true;
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot accept call: remote exception.");
			}
		}
		
		return false;
	}
	
	private String extractNumber(String fullNumber) {
		// Takes the user part between "<sip:" and the next '@'. Example: "Bob <sip:1001@host>"
		// gives "1001"; a URI without both markers is returned whole.
		int start = fullNumber.indexOf("<sip:");
		int end = fullNumber.indexOf('@', start + 5);
		
		String number = fullNumber;
		if (start != -1 && end != -1)
			number = fullNumber.substring(start + 5, end);
		
		return number;
	}

	@Override
	public void saveCallLog(Chronometer timer) {
		// The chronometer base is taken as the call start, so the duration is in milliseconds.
		// Example: a base of 10000 and a current time of 75000 give "65000".
		long duration = SystemClock.elapsedRealtime() - timer.getBase();
		LogEntry logEntry = null;
		if (Callstate.is_confirmed)
			logEntry = new LogEntry(mNumber, LogEntry.IN, "" + duration, Calendar.getInstance().getTime());
		else
			logEntry = new LogEntry(mNumber, LogEntry.MISSED, "", Calendar.getInstance().getTime());
		
		mCallLogDao.saveLogEntry(logEntry);
		resetConfirmedFlag();
	}

	@Override
	public void acceptCall() {
		// The flag is set before the request here, so even a failed accept counts as accepted and
		// endCall will release the call rather than reject it.
		mAccepted = true;
		try {
			mService.acceptCall(mCallId);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot release call: remote exception");
		}
	}
	
	@Override
	protected void endCall() {
		if (mAccepted)
			super.endCall();
		else
			try {
				mService.rejectCall(mCallId);
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot reject call: remote exception");
			}
	}
}
