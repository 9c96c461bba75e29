package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

// A growing byte buffer written at a file pointer, for building HDS boxes whose sizes are filled in afterwards.
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		// At least 16 bytes, so a size of zero or less still makes a buffer that can grow.
		buffer = new byte[Math.max(size, 16)];
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	// writes the 4-byte size of the box that starts at atomStart and ends here
	public void writeAtomSize(long atomStart)
	{
		// The size runs from the box's first byte to the current position, and it goes into the 4
		// bytes at atomStart. For example, a box at 8 with pos 40 gets 32 written at bytes 8 to
		// 11.
		BufferUtils.intToByteArray((int)(pos - atomStart), buffer, (int)atomStart, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		// A copy of only the bytes written, not the spare capacity.
		return Arrays.copyOf(buffer, length);
	}

	private void ensure(int len)
	{
		if (pos + len > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, pos + len));
	}
}
