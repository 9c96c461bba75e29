/*
 * Issues a new secure token over HTTP once HTTP authentication passes. It looks up the requested
 * group's definition in the virtual host's SecureTokenManager and stores a SecureToken under a
 * fresh GUID in the manager's shared token map. It then writes that GUID, encrypted with TEA under
 * the group's shared secret, after a fixed prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{

	public HTTPSecureTokens()
	{
		super();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns before any token is created when doHTTPAuthentication rejects the request.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// A missing parameter is replaced by one fixed group name, and an empty value by another.
		String tokenGroup = req.getParameter(JSON.endsWith("", 0x18c / 0x72));
		if (tokenGroup == null)
			tokenGroup = JSON.endsWith("", 0x493 / 0xe8);
		if (tokenGroup.length() == 0)
			tokenGroup = JSON.endsWith("", -0x52);
		
		SecureTokenManager tokenManager = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokenMap = tokenManager.getTokenList();
		String token = tokenManager.newGUID();
		Map<String, SecureTokenDef> securetokendefs = tokenManager.getSecureTokenDefs();
		
		String result = "";
		
		SecureTokenDef def = securetokendefs.get(tokenGroup);
		if(def!=null)	
		{
			SecureToken t = new SecureToken(token,def);
			// The token map is shared through the manager, so the put is synchronized on the map
			// itself.
			synchronized(tokenMap)
			{
				tokenMap.put(token, t);
			}
			String encryptedToken = TEA.encrypt(token, def.getSharedSecret());
			result = encryptedToken;
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.endsWith("", -0x3a) + tokenGroup + Base64.lastIndexOf(0x245 / 0x8e, ""));
		}

		// The body is a fixed prefix followed by the encrypted token, or by nothing when the group
		// had no definition.
		String encryptedToken = JSON.endsWith("", 0xa8) + result;
		try
		{
			resp.getOutputStream().write(encryptedToken.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are logged and not rethrown.
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.lastIndexOf(0x5cd, "") + e.toString());
		}
	}
}
