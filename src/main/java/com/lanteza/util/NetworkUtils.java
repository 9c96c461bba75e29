/*
 * Tells whether host or address text resolves to a multicast address, false for empty input or any
 * lookup failure.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			return InetAddress.getByName(address).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
