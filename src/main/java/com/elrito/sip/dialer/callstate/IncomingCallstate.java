/*
 * Adds nothing to Callstate except a constructor that passes the Context up.
 */
package com.elrito.sip.dialer.callstate;

import android.content.Context;

/**
 * First state of an incoming call.
 */
public class IncomingCallstate extends Callstate {
	public IncomingCallstate(Context context) {
		super(context);
	}
}
