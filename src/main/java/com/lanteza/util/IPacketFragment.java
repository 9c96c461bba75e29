package com.lanteza.util;

// a slice of a byte array: len bytes from offset
public interface IPacketFragment
{
	/**
	 * offset and len must stay within the buffer, as readers copy that range.
	 */
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
