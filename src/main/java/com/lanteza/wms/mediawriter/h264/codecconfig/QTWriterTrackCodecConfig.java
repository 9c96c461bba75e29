/*
 * Base codec config for a track: either a preformatted byte block set by the caller, or a 4-byte
 * header built from the encoding version and revision. getBytes picks between the two, and
 * setBytes also recounts the items in the block. parse reads version and revision from a buffer,
 * and subclasses continue parsing from the position it returns.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public class QTWriterTrackCodecConfig
{
	/**
	 * Size of the built header: two 2-byte fields.
	 */
	public static int DATA_SIZE = 4;

	/**
	 * Stays 1 unless setBytes is given a non-null block, which replaces it with countItems.
	 */
	private int itemCount = 1;

	private String name = null;
	private byte[] bytes = null;

	private short encodingVersion = 0;
	private short encodingRevision = 0;

	public QTWriterTrackCodecConfig()
	{

	}

	public boolean isPreFormatted()
	{
		return this.bytes != null;
	}

	public byte[] getBytes()
	{
		if (isPreFormatted())
			return this.bytes;
		return buildHeader();
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		if (bytes != null)
			this.itemCount = countItems(this.bytes);
	}

	public void setEncodingVersion(short newEncodingVersion)
	{
		encodingVersion = newEncodingVersion;
	}

	public short getEncodingVersion()
	{
		return encodingVersion;
	}

	public void setEncodingRevision(short newEncodingRevision)
	{
		encodingRevision = newEncodingRevision;
	}

	public short getEncodingRevision()
	{
		return encodingRevision;
	}

	public int getSize()
	{
		return DATA_SIZE;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

	@Override
	public boolean equals(Object anObject)
	{
		boolean ret;
		if (anObject instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfig cc = (QTWriterTrackCodecConfig) anObject;
			// When a block is set, only the blocks are compared; otherwise only version and
			// revision are.
			if(this.bytes!=null)
				ret = Arrays.equals(this.bytes, cc.bytes);
			else
				ret = this.encodingRevision==cc.encodingRevision && this.encodingVersion==cc.encodingVersion;
		}
		else
			ret = false;

		return ret;
	}

	public int parse(byte[] bytes)
	{
		int pos = 0;
		int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
		pos += 4;

		// A declared size larger than the buffer fails the parse with 0.
		if (size > bytes.length)
			return 0;

		// Skips 12 bytes, so version is read at offset 16, revision at 18, and 20 is returned.
		pos += 8;
		pos += 4;

		this.encodingVersion = (short) BufferUtils.byteArrayToShort(bytes, pos);
		pos += 2;
		this.encodingRevision = (short) BufferUtils.byteArrayToShort(bytes, pos);
		pos += 2;

		return pos;
	}

	/**
	 * Walks size-prefixed items, each starting with a 4-byte size that covers the whole item. For
	 * 20 bytes with sizes 12 and 8 the count is 2. The walk stops when fewer than 4 bytes remain.
	 */
	private final int countItems(byte[] bytes)
	{
		long size;
		int count = 0;
		int pos = 0;
		while (pos + 4 <= bytes.length)
		{
			size = BufferUtils.byteArrayToLong(bytes, pos, 4);
			pos += size;
			count++;

			// a size of 0 means the item runs to the end
			if (size == 0 || pos >= bytes.length)
				break;
		}
		return count;
	}

	private byte[] buildHeader()
	{
		byte[] ret = new byte[DATA_SIZE];
		int pos = 0;

		// Writes the version and then the revision, two bytes each.
		BufferUtils.intToByteArray(getEncodingVersion(), ret, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(getEncodingRevision(), ret, pos, 2);

		return ret;
	}
}
