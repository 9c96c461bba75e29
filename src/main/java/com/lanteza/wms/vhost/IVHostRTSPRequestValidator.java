/*
 * Yes-or-no check of an RTSP request message.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public interface IVHostRTSPRequestValidator
{
	public boolean validateRTSPRequest(RTSPRequestMessage rtspRequestMessage);
}
