package com.elrito.sip.service;

/**
 * The SIP service as the call managers use it. Calls are known by the id that makeCall gives or
 * that comes with an incoming call.
 */
interface IPJSIPService {
	int makeCall(String number);
	void acceptCall(int callId);
	void rejectCall(int callId);
	void releaseCall(int callId);
	void sendDTMF(int callId, String dtmf);
	void setCallHold(int callId, boolean on);
	void makeConference(int callId);
	void transferCall(int callId, String number);
	void transferCalls(int callId, int destCallId);
	boolean isTunnelEnabled();
}
