package com.lanteza.wms.security;

/**
 * A secure token given out to a client, its group and when it was made.
 */
public class SecureToken
{
	private String token = null;
	private SecureTokenDef def = null;
	private long createTime = System.currentTimeMillis();

	public SecureToken(String token, SecureTokenDef def)
	{
		this.token = token;
		this.def = def;
	}

	public String getToken()
	{
		return token;
	}

	public SecureTokenDef getDef()
	{
		return def;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
