package com.lanteza.wms.application;

/**
 * A range of UDP ports (both ends included) that incoming RTP may use.
 */
public class DatagramPortRange
{
	private int lowerPort = 0;
	private int upperPort = 0;

	public DatagramPortRange(int lowerPort, int upperPort)
	{
		this.lowerPort = lowerPort;
		this.upperPort = upperPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both bounds are inclusive; a range whose lowerPort is above upperPort accepts no port.
		return port >= lowerPort && port <= upperPort;
	}
}
