/*
 * One shared instance, created when the class loads, draws ids from SecureRandom under a lock.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

// hands out random non-zero 32 bit RTP synchronization source ids (RFC 3550 8.1)
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// The mask maps the signed int onto 0 to 4294967295; a zero is drawn again, so the result
		// is never 0.
		while (ssrc == 0)
			ssrc = random.nextInt() & 0xffffffffL;
		return ssrc;
	}
}
