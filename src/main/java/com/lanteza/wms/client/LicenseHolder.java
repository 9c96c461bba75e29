package com.lanteza.wms.client;

/**
 * A licensed use (a stream, a packetizer, a transcoder, a recorder) as its license counters see it.
 */
public class LicenseHolder extends ConnectionHolder
{
	public LicenseHolder()
	{
		// A license use has no client, so getClient() always returns null here.
		super(null);
	}

	/**
	 * @return true once the use was accepted by its license counter
	 */
	public boolean isValid()
	{
		return isAccepted();
	}
}
