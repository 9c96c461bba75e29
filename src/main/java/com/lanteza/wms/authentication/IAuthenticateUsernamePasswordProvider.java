package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Gives the password of a user name; told who asks (an RTMP client, an RTSP session or an HTTP
 * request of a vhost) before it is asked.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);
	/**
	 * Lets a caller tell an unknown user apart from one whose password getPassword returns.
	 */
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
