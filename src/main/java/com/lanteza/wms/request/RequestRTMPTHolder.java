package com.lanteza.wms.request;

/**
 * An RTMPT request that came before its predecessors, kept until they have arrived.
 */
public class RequestRTMPTHolder
{
	/**
	 * Position of this request; it waits until every request with a lower sequence has arrived.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
