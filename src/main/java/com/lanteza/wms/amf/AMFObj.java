package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (id): the header of its current message (size, type, src,
 * timecodes) and the chunks of the body read so far. On the sending side the same header
 * state decides which header fields a chunk must repeat.
 */
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits from a 24-bit timecode; a value far below the current one has wrapped.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// For example, with absTimecode 0xFFFFF0 and timecode 0x10, low minus timecode is
		// 0xFFFFE0, which is over 0x800000, so the result is 0x1000010.
		long high = absTimecode & ~0xFFFFFFL;
		long low = absTimecode & 0xFFFFFFL;
		// Only a forward wrap is detected. A small step back stays in the same 24-bit window.
		if (low - timecode > 0x800000L)
			high += 0x1000000L;
		absTimecode = high | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/**
	 * Keeps a copy of the bytes: the buffer they came in is used again for the next read.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// addChunk does not move the byte container level; the caller adds len with
		// incByteContainerLevel.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the bytes counted reach the message size. Counting past it still reads as
		// full.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list rather than clear(), so a list fetched earlier from getChunks keeps its
		// chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
