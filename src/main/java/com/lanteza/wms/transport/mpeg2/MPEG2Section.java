/*
 * Wraps one assembled section's bytes with fixed-offset header getters and a cursor for reading
 * the body. The getters read bytes 0 to 7 directly and ignore the cursor. read, readBytes, readInt
 * and skip move the cursor and stop at length, not at the end of the array.
 */
package com.lanteza.wms.transport.mpeg2;

// a PSI section (ISO/IEC 13818-1 2.4.4) from its table_id byte on, read from the start
public class MPEG2Section
{
	private byte[] data = null;
	private int length = 0;
	private int position = 0;

	public MPEG2Section(byte[] data, int length)
	{
		this.data = data;
		this.length = length;
	}

	public int getTableID()
	{
		return data[0] & 0xff;
	}

	public boolean isSectionSyntax()
	{
		return (data[1] & 0x80) == 0x80;
	}

	// the bytes after the 3 byte section header
	public int getSectionLength()
	{
		// The 12-bit value is the low nibble of byte 1 followed by all of byte 2. Example: bytes
		// 0xB0 0x0D give 13.
		return ((data[1] & 0x0f) << 8) | (data[2] & 0xff);
	}

	public int getTableIDExtension()
	{
		return ((data[3] & 0xff) << 8) | (data[4] & 0xff);
	}

	public int getVersion()
	{
		// Bits 1 to 5 of byte 5; bit 0 is the current_next flag read below.
		return (data[5] >> 1) & 0x1f;
	}

	public boolean isCurrentNext()
	{
		return (data[5] & 0x01) == 0x01;
	}

	public int getSectionNumber()
	{
		return data[6] & 0xff;
	}

	public int getLastSectionNumber()
	{
		return data[7] & 0xff;
	}

	public int getLength()
	{
		return length;
	}

	// the CRC_32 at the end of a section with section syntax must match the one over the whole section
	public boolean isCRCValid()
	{
		if (length < 4)
			return false;
		// MSB-first CRC-32 with polynomial 0x04c11db7, an all-ones start and no final xor. It runs
		// over everything but the last 4 bytes and is compared with those 4 bytes read big-endian.
		int crc = 0xffffffff;
		for (int i = 0; i < length - 4; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		int sectionCRC = ((data[length - 4] & 0xff) << 24) | ((data[length - 3] & 0xff) << 16) | ((data[length - 2] & 0xff) << 8) | (data[length - 1] & 0xff);
		return crc == sectionCRC;
	}

	public int getPosition()
	{
		return position;
	}

	public int read()
	{
		// Reading past length throws rather than returning bytes that lie beyond the section in
		// the array.
		if (position >= length)
			throw new IllegalArgumentException("section read past its end: " + length);
		return data[position++] & 0xff;
	}

	public void readBytes(byte[] buffer, int offset, int len)
	{
		if (position + len > length)
			throw new IllegalArgumentException("section read past its end: " + length);
		System.arraycopy(data, position, buffer, offset, len);
		position += len;
	}

	/**
	 * Reads len bytes big-endian, then masks the result. Example: bytes 0xE1 0x00 with mask 0x1fff
	 * give 0x0100.
	 */
	public int readInt(int len, int mask)
	{
		int val = 0;
		for (int i = 0; i < len; i++)
			val = (val << 8) | read();
		return val & mask;
	}

	public void skip(int count)
	{
		// Clamped to length, so skipping past the end leaves the cursor at the end instead of
		// throwing.
		position = Math.min(length, position + count);
	}
}
