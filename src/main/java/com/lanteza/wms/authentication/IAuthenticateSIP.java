package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * An authentication method (loaded by name from the vhost's authentication list) that checks SIP requests.
 */
public interface IAuthenticateSIP
{
	/**
	 * Checks one SIP request of the session; responseMessages is passed in for the reply.
	 */
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages responseMessages);
}
