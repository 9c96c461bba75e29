package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (FLV tag body): its type (8 audio, 9 video, 15/18 data), the
 * stream it belongs to (src), its timecodes and its bytes. A packet made with a size is filled
 * by addData until nothing is missing.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;
	private int filled = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The array is made at full size up front; filled stays 0 until addData appends.
		this.data = new byte[size];
	}

	public AMFPacket(int type, int src, byte[] data)
	{
		this.type = type;
		this.src = src;
		// A packet made from a whole array counts as complete: size and filled both equal its
		// length.
		setDataBuffer(data);
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	/**
	 * @param copyData true: the copy gets its own bytes, false: it shares them
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.filled = filled;
		// Without copyData both packets share one array, so a write through either shows in the
		// other.
		packet.data = (copyData && data != null) ? (byte[])data.clone() : data;
		return packet;
	}

	/**
	 * Appends bytes to the packet.
	 * @return the number of bytes still missing (0 when the packet is complete)
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// Grows the array when setSize raised size after it was made, or when none was made; bytes
		// already filled are kept, up to size.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(filled, size));
			data = newData;
		}
		// Bytes beyond size are dropped. With size 100, filled 90 and len 20, only 10 bytes are
		// copied and 0 is returned.
		int count = Math.min(len, size - filled);
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, filled, count);
			filled += count;
		}
		return getMissing();
	}

	/**
	 * Copies len bytes from buffer[srcOffset] to the packet at dstOffset.
	 * @return the number of bytes still missing
	 */
	public int addDataEx(byte[] buffer, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(buffer, srcOffset, data, dstOffset, len);
		// Writes may land at any offset, so filled is the highest end written, not a count of
		// bytes.
		filled = Math.max(filled, dstOffset + len);
		return getMissing();
	}

	public int getMissing()
	{
		return size - filled;
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinks: a newSize at or above size leaves the packet as it is.
		if (newSize >= size)
			return;
		byte[] newData = new byte[newSize];
		System.arraycopy(data, 0, newData, 0, newSize);
		data = newData;
		size = newSize;
		filled = Math.min(filled, newSize);
	}

	public byte[] getData()
	{
		// Trims or pads the array to exactly size, so getData().length == size afterwards; padded
		// bytes are zero.
		if (data != null && data.length != size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
			data = newData;
		}
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(getData(), 0, size);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.filled = this.size;
	}

	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		byte[] bytes = new byte[dataBuffer.remaining()];
		// duplicate() leaves the caller's buffer position untouched; only the remaining bytes are
		// copied.
		dataBuffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		// Unsigned value 0..255; the packet must hold at least one byte.
		return data[0] & 0xff;
	}

	public int getSecondByte()
	{
		return data[1] & 0xff;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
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

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " absTimecode:" + absTimecode + " timecode:" + timecode + "]";
	}
}
