/*
 * Keeps the client, RTP session and vhost handed in through the setters in protected fields.
 * Subclasses read these fields when they answer getPassword and userExists, which stay abstract
 * here.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of the user name and password providers: keeps who asks.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
