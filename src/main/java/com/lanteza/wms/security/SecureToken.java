package com.lanteza.wms.security;

/**
 * A secure token given out to a client and its group.
 */
public class SecureToken
{
	private String token = null;
	private SecureTokenDef def = null;

	public SecureToken(String token, SecureTokenDef def)
	{
		this.token = token;
		this.def = def;
	}
}
