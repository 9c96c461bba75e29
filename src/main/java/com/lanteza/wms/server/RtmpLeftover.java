/*
 * A slice of a byte array, given by offset and length, that RtmpSessionInfo keeps in its leftover
 * list.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
