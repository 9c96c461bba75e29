/*
 * Holds one slice of a file for reading into. size is fixed at construction and is used only by
 * allocate(), which replaces any buffer with a new zeroed array of that many bytes. length is set
 * by callers and can be less than size.
 */
package com.lanteza.io;

// a buffer that holds length bytes of a file from pos on
public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		buffer = new byte[size];
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
