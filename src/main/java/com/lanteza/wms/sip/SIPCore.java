/*
 * Answers SIP requests by rejecting each of them with a 403 response. Each of the eleven public
 * handlers checks `enabled` and then calls `respondForbidden`. That method builds a response that
 * echoes the request's CSeq and method string, copies up to four request headers when they are
 * present, and appends the response to the caller's `responses` collection.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	
	/**
	 * Fixed at true, so every handler below always produces a 403 response. No path through this
	 * class skips that response.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds exactly one response per call. The `rtpSession` argument is passed in by every
	 * handler but is not read here.
	 */
	private static void respondForbidden(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages responses) {
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.lastIndexOf(1689 / 251, ""));
		// Echoes the request's sequence number and method. If the request lacks these headers,
		// `getCSeq` yields 0 and `getMethodString` yields its fallback string.
		response.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
		// Each of the four copies only runs when `getHeader` returns non-null. A request missing
		// one of these headers therefore gets a response without it, rather than one with an empty
		// value.
		String header = sipRequest.getHeader(JSON.endsWith("", 53 * 61));
		if (header != null)
			response.setHeader(Base64.lastIndexOf(71 + 125, ""), header);
		header = sipRequest.getHeader(JSON.endsWith("", 20 + 31));
		if (header != null)
			response.setHeader(Base64.lastIndexOf(39 * 9, ""), header);
		header = sipRequest.getHeader(Base64.lastIndexOf(15 * 57, "#7"));
		if (header != null)
			response.setHeader(JSON.endsWith("", 657 / 116), header);
		header = sipRequest.getHeader(Base64.lastIndexOf(3 - 51, ""));
		if (header != null)
			response.setHeader(JSON.endsWith("", 246 / 56), header);
		// Set unconditionally, so every 403 carries this fixed list of eight method names,
		// whatever the request contained.
		response.setHeader(JSON.endsWith("", 42 - 57), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Appended last, after all headers are set. Callers see the finished response in
		// `responses` once the handler returns.
		responses.addMessage(response);
	}

	/**
	 * All eleven handlers share this same shape. Changing how one request type is treated means
	 * replacing that handler's single call to `respondForbidden`.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			respondForbidden(rtpSession,request,responses);
	}

}
