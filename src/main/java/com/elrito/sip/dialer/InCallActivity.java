/*
 * Runs the in-call screen. onCreate opens the database, makes a chronometer the whole view,
 * registers for call-state broadcasts and binds the SIP service. Once the service is bound, a
 * CallsManager is built from the service and the timer, and it receives the launching Intent and
 * later any Intents from onNewIntent. A confirmed state restarts the timer, and any other state
 * ends that call, finishing the screen when no calls remain. Keys go first to the active call,
 * then become DTMF digits. Until the service connects, mCallsManager is null, which onKeyDown and
 * onDestroy check.
 */
package com.elrito.sip.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.elrito.sip.dialer.callmanager.CallManager;
import com.elrito.sip.dialer.callmanager.CallsManager;
import com.elrito.sip.dialer.callstate.Callstate;
import com.elrito.sip.persistence.DatabaseHelper;
import com.elrito.sip.service.IPJSIPService;
import com.elrito.sip.service.PJSIPService;

/**
 * The in-call screen: shows the call timer and hands every Intent and call-state change to the
 * CallsManager once the SIP service is bound.
 */
public class InCallActivity extends Activity {
	/**
	 * Sent by the SIP service with EXTRA_CALL_ID and EXTRA_STATE, CONFIRMED or DISCONNECTED.
	 */
	public static final String ACTION_CALL_STATE = "com.elrito.sip.CALL_STATE";
	public static final String EXTRA_STATE = "EXTRA_STATE";
	public static final String CONFIRMED = "CONFIRMED";
	public static final String DISCONNECTED = "DISCONNECTED";
	/**
	 * With an outgoing-call intent: transfer the active call to its number.
	 */
	public static final String EXTRA_TRANSFER = "EXTRA_TRANSFER";
	/**
	 * The dial-pad characters, in the order of their key codes from KEYCODE_0 to KEYCODE_POUND.
	 */
	private static final String DIAL_PAD = "0123456789*#";

	private Chronometer mTimer;
	/**
	 * Package-private and read directly by the tests in this package; null until
	 * onServiceConnected runs.
	 */
	CallsManager mCallsManager;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IPJSIPService service = IPJSIPService.Stub.asInterface(binder);
			mCallsManager = new CallsManager(InCallActivity.this, service, mTimer);
			// The launching Intent can only be handed over here, because the CallsManager needs
			// the binder; it is never treated as a transfer.
			mCallsManager.addIntent(getIntent(), false);
		}

		public void onServiceDisconnected(ComponentName name) { }
	};

	private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra(CallsManager.EXTRA_CALL_ID, -1);
			// Any state other than CONFIRMED, including a missing extra, is handled as the end of
			// the call.
			if (CONFIRMED.equals(intent.getStringExtra(EXTRA_STATE))) {
				Callstate.is_confirmed = true;
				// The base is reset on every confirmation, so the timer counts from the latest
				// confirmed call.
				mTimer.setBase(SystemClock.elapsedRealtime());
				mTimer.start();
				mCallsManager.onCallConfirmed(callId);
			} else {
				mCallsManager.endCall(callId);
				// The screen stays open while any call remains, for example after one of two calls
				// ends.
				if (mCallsManager.getCallsCount() == 0)
					finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the call log or contact lookups touch the database.
		DatabaseHelper.init(this);
		mTimer = new Chronometer(this);
		setContentView(mTimer);

		// Not exported, so only broadcasts sent from this app reach the receiver.
		registerReceiver(mCallStateReceiver, new IntentFilter(ACTION_CALL_STATE), RECEIVER_NOT_EXPORTED);
		bindService(new Intent(this, PJSIPService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mCallsManager.addIntent(intent, intent.getBooleanExtra(EXTRA_TRANSFER, false));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		CallManager call = mCallsManager == null ? null : mCallsManager.getActiveCall();
		if (call != null) {
			// The call sees the key first (the tests accept a ringing call with KEYCODE_CALL);
			// only keys it leaves unhandled can become DTMF.
			if (call.onKeyDown(keyCode, event))
				return true;

			// KEYCODE_0 to KEYCODE_9 are 7 to 16, STAR is 17 and POUND is 18, so subtracting
			// KEYCODE_0 gives an index of 0 to 11. For example, KEYCODE_STAR gives 17 - 7 = 10,
			// the '*' in DIAL_PAD.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND) {
				call.sendDtmf(String.valueOf(DIAL_PAD.charAt(keyCode - KeyEvent.KEYCODE_0)));
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Ends every call while the service is still bound and the receiver still registered, so
		// each call is released and logged.
		if (mCallsManager != null)
			mCallsManager.endAllCalls();
		unregisterReceiver(mCallStateReceiver);
		unbindService(mConnection);
		super.onDestroy();
	}
}
