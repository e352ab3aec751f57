/*
 * Keeps the Context through Callstate and a ringback flag fixed at construction, and adds no other
 * behaviour.
 */
package com.elrito.sip.dialer.callstate;

import android.content.Context;

/**
 * First state of an outgoing call, with or without ringback.
 */
public class DialingCallstate extends Callstate {
	private boolean mWithRingBack;

	public DialingCallstate(Context context, boolean withRingBack) {
		super(context);
		mWithRingBack = withRingBack;
	}
}
