/*
 * A plain holder that providers fill in through setters. Every field starts null or false, so a
 * new object is not valid until non-empty SDP text has been set. Besides the text, it carries the
 * RTP stream context, the RTSP provider context, and flags for whether ports were negotiated and
 * whether a single port is used. Only the SDP text decides validity; the contexts and the flags
 * play no part in isValid.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

// The session description (SDP) a provider found for a stream, with the contexts it was found through.
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		// Null and the empty string both count as invalid.
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
