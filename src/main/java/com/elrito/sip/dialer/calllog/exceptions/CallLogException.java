/*
 * Checked exception thrown by call log reads when the database query yields no cursor.
 */
package com.elrito.sip.dialer.calllog.exceptions;

public class CallLogException extends Exception {
	private static final long serialVersionUID = -2524019167079814284L;

	public CallLogException(String message) {
		super(message);
	}
}
