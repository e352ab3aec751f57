/*
 * Abstract base of the call states; it keeps the Context each subclass passes in, plus one flag
 * shared by all calls.
 */
package com.elrito.sip.dialer.callstate;

import android.content.Context;

/**
 * State of one call. is_confirmed is shared by all calls: set when the service reports a call
 * confirmed, cleared once the call log has read it.
 */
public abstract class Callstate {
	public static boolean is_confirmed = false;

	protected Context mContext;

	protected Callstate(Context context) {
		mContext = context;
	}
}
