/*
 * Keeps one manager per vhost in a static map; the synchronized getInstance creates it on first
 * request. Each manager maps token strings to SecureToken and group names to SecureTokenDef. Both
 * are plain HashMaps that are returned directly and changed in place, with no locking here.
 * newGUID returns a random UUID string.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The secure tokens of a vhost: the token groups and the tokens given out.
 */
public class SecureTokenManager
{
	private static Map<IVHost, SecureTokenManager> managers = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = managers.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			managers.put(vhost, manager);
		}
		return manager;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}
}
