package com.lanteza.wms.security;

/**
 * A group of secure tokens and the secret it shares with its clients.
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
