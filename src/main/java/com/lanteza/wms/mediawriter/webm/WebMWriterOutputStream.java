package com.lanteza.wms.mediawriter.webm;

// a growing byte buffer that EBML elements are written to; bytes in front of the start position are left free
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int capacity)
	{
		// At least 16 bytes.
		buffer = new byte[Math.max(capacity, 16)];
	}

	private void ensureCapacity(int size)
	{
		if (size <= buffer.length)
			return;
		// Grows at least twofold; only the bytes written so far are copied.
		byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		// Moving past the end extends the length, and the skipped bytes stay 0.
		length = Math.max(length, position);
	}

	public void write(int value)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)value;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	// overwrites bytes already written
	public void writeAt(int pos, byte[] data)
	{
		// Neither grows the buffer nor changes position or length, so pos and the data must lie
		// within the bytes written.
		System.arraycopy(data, 0, buffer, pos, data.length);
	}

	// the bytes written: a copy of exactly that length, or the buffer itself when it is not trimmed
	public byte[] getBuffer(boolean trim)
	{
		if (!trim || length == buffer.length)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
