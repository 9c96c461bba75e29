package com.lanteza.wms.rtp.model;

import com.lanteza.wms.sip.SIPUrl;

// an RTSP request URL: host, query and the application, instance and stream names of its path
public class RTPUrl extends SIPUrl
{
	public RTPUrl(String url, boolean trimEnd)
	{
		super(url, trimEnd);
		// Path names are decoded only after the superclass has parsed the URL.
		decodeURL(trimEnd);
	}
}
