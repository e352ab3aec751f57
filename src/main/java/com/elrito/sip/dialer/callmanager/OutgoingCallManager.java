/*
 * Manages one outgoing call to the number in the intent's EXTRA_NUMBER: construction schedules the
 * dial on a background thread, and the call id the service returns is stored. mFinished and the
 * object's lock keep onFinish and the dial from overlapping. The call key is consumed but does
 * nothing, and acceptCall is empty because an outgoing call has nothing to answer. saveCallLog
 * records an OUT entry with the chronometer time only when the shared confirmed flag is set, and
 * then clears the flag.
 */
package com.elrito.sip.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.elrito.sip.dialer.calllog.model.LogEntry;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.dialer.callstate.DialingCallstate;
import com.elrito.sip.service.IPJSIPService;

import java.util.Calendar;

public class OutgoingCallManager extends CallManager {
	private static final String TAG = "OutgoingCallManager";
	/**
	 * Guarded by this object's lock; once it is set, a dial that has not run yet is skipped.
	 */
	private boolean mFinished = false;
	
	protected OutgoingCallManager(Context context, IPJSIPService service, Intent intent, boolean withRingBack) {
		super(context, service, withRingBack);
	
		mNumber = intent.getStringExtra("EXTRA_NUMBER");
		makeCall();
	}

	@Override
	public Callstate createInitialCallstate(Context context, boolean withRingBack) {
		// withRingBack comes from CallsManager and is true only for the first call.
		return new DialingCallstate(context, withRingBack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_CALL;
	}

	@Override
	public void acceptCall() { }
	
	private void makeCall() {
		// Dials on a background thread after a 300 ms pause. mCallId stays -1 until makeCall
		// returns, so sendDtmf does nothing before then. A call finished before it is dialled is
		// never dialled; onFinish waits for a makeCall that is under way.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch(InterruptedException ie) {
					Log.w(TAG, "Thread interrupted during sleep.");
				}
				synchronized (OutgoingCallManager.this) {
					try {
						if (!mFinished)
							mCallId = mService.makeCall(mNumber);
					} catch (RemoteException e) {
						Log.e(TAG, "Cannot make call: remote exception");
					}
				}
			}
		});
	
	    t.start();
	}

	@Override
	public synchronized void onFinish(Chronometer timer) {
		mFinished = true;
		super.onFinish(timer);
	}

	public void saveCallLog(Chronometer timer) {
		long duration = SystemClock.elapsedRealtime() - timer.getBase();
		String durationStr = "" + duration;
		
		// An unconfirmed call gets an empty duration, which getTotalDurationByCallType counts as
		// zero.
		if (!Callstate.is_confirmed)
			durationStr = "";
		
		LogEntry logEntry = new LogEntry(mNumber, LogEntry.OUT, durationStr,
				Calendar.getInstance().getTime());
		
		mCallLogDao.saveLogEntry(logEntry);
		resetConfirmedFlag();
	}
}
