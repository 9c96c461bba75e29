package com.lanteza.util;

// a stream that can keep a reference to the array written instead of copying it
public interface IFasterByteArrayWriteReference
{
	/**
	 * With wrapBuffer set, data may be held rather than copied, so leave it unchanged afterwards.
	 */
	public void write(byte[] data, int offset, int len, boolean wrapBuffer);
}
