/*
 * Parses the payload of an MP4 elementary stream descriptor from a random-access reader into an
 * ESDSData. readESDSData skips four leading bytes, then walks nested descriptors whose headers
 * readDescriptor decodes as a one-byte tag plus a variable-length size from readDescriptorLength.
 * Exceptions are caught and printed, so callers may receive a partly filled ESDSData.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;

	static int readDescriptorLength(IRandomAccessReader rarChunk, byte[] barTmp)
	{
		int nSize = 0;
		try
		{
			// Reads at most four bytes, taking seven bits from each, and stops when a byte's high
			// bit is clear; bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
			for (int nCounter = 4; nCounter-- != 0;)
			{
				rarChunk.read(barTmp, 0, 1);
				int nTmp = BufferUtils.byteArrayToInt(barTmp, 0, 1);
				nSize = (nSize << 7) | (nTmp & 0x7F);
				if ((nTmp & 0x80) == 0)
					break;

			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", -11 - -21) + e.toString());
		}
		return nSize;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader rarChunk, byte[] barTmp)
	{
		// Returns null when reading the tag or length throws.
		MP4Descriptor descr = null;
		try
		{
			rarChunk.read(barTmp, 0, 1);
			int tag = BufferUtils.byteArrayToInt(barTmp, 0, 1);
			int len = MP4Utils.readDescriptorLength(rarChunk, barTmp);
			descr = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(21 - -5, "") + e.toString());
		}

		return descr;
	}

	static ESDSData readESDSData(IRandomAccessReader rarChunk)
	{
		ESDSData esds = new ESDSData();
		byte[] barTmp = new byte[4];
		try
		{
			rarChunk.seek(rarChunk.getFilePointer() + 4);
			MP4Descriptor descr = MP4Utils.readDescriptor(rarChunk, barTmp);
			// After an ES descriptor header, three bytes are skipped; any other tag skips two.
			if (descr.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				rarChunk.seek(rarChunk.getFilePointer() + 3);
			}
			else
			{
				rarChunk.seek(rarChunk.getFilePointer() + 2);
			}
			descr = MP4Utils.readDescriptor(rarChunk, barTmp);
			if (descr.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				rarChunk.read(barTmp, 0, 1);
				esds.objecType = BufferUtils.byteArrayToInt(barTmp, 0, 1);
				rarChunk.read(barTmp, 0, 1);
				esds.streamType = BufferUtils.byteArrayToInt(barTmp, 0, 1);
				// The buffer size field is three bytes wide.
				rarChunk.read(barTmp, 0, 3);
				esds.bufferSize = BufferUtils.byteArrayToInt(barTmp, 0, 3);
				rarChunk.read(barTmp, 0, 4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(barTmp);
				rarChunk.read(barTmp, 0, 4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(barTmp);
				// A decoder-specific descriptor may follow the config fields.
				descr = MP4Utils.readDescriptor(rarChunk, barTmp);
				// read codec specific config
				if (descr.tag == MP4_TAG_SPEC_DESCRIPTOR)
				{
					// A zero length leaves specData unset.
					if (descr.len > 0)
					{
						esds.specData = new byte[descr.len];
						rarChunk.read(esds.specData, 0, descr.len);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("", 46 + 52) + e.toString());
		}
		return esds;
	}

	/**
	 * Holds a descriptor's tag and its declared payload length.
	 */
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
}
