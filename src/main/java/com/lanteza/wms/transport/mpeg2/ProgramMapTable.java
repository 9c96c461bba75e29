/*
 * Builds one program's stream list from its PMT sections. Each section must have table_id 2 and a
 * valid CRC, or the constructor throws. After the 8 header bytes it reads PCR_PID and the program
 * descriptors, then 5-byte stream entries, each followed by its own descriptors, up to the CRC.
 * Descriptors are grouped by tag, and streams are keyed by PID, so a repeated PID replaces the
 * earlier entry.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the program map table (ISO/IEC 13818-1 2.4.4.8) of one program: its elementary streams and descriptors by tag
public class ProgramMapTable
{
	public static final int TABLE_ID = 0x02;

	public int programNo = -1;
	public int version = -1;
	public int PCR_PID = -1;
	/**
	 * Maps each tag to every descriptor with that tag, in read order, because a tag may repeat.
	 */
	public Map<Integer, ArrayList<Descriptor>> programDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();

	public class StreamInfo
	{
		public int streamType = -1;
		public int PID = -1;
		public Map<Integer, ArrayList<Descriptor>> descriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		public boolean isVideoStreamType()
		{
			switch (streamType)
			{
				// A stream type in neither this list nor the audio list makes both checks false.
				case 0x01: case 0x02: case 0x10: case 0x1b: case 0x24: case 0x80: case 0xea:
					return true;
			}
			return false;
		}

		public boolean isAudioStreamType()
		{
			switch (streamType)
			{
				case 0x03: case 0x04: case 0x06: case 0x0f: case 0x11: case 0x81: case 0x87:
					return true;
			}
			return false;
		}

		@Override
		public String toString()
		{
			return "PID:0x" + Integer.toHexString(PID) + " streamType:0x" + Integer.toHexString(streamType) + " descriptors:" + descriptors.values();
		}
	}

	public ProgramMapTable(List<MPEG2Section> sections)
	{
		for (MPEG2Section section : sections)
		{
			if (section.getTableID() != TABLE_ID)
				throw new IllegalArgumentException("not a PMT section: table_id " + section.getTableID());
			if (!section.isCRCValid())
				throw new IllegalArgumentException("PMT section CRC mismatch");

			programNo = section.getTableIDExtension();
			version = section.getVersion();
			section.skip(8);
			// The reserved bits above the 13-bit PID and above the 12-bit lengths are masked off.
			PCR_PID = section.readInt(2, 0x1fff);
			int programInfoLength = section.readInt(2, 0x0fff);
			readDescriptors(section, programInfoLength, programDescriptors);

			int end = section.getLength() - 4;
			// A stream entry needs 5 bytes: type, 2-byte PID and 2-byte ES_info_length. Example:
			// length 27 gives end 23; with no descriptors, entries at offsets 12 and 17 fit, and
			// one at 22 does not.
			while (section.getPosition() + 5 <= end)
			{
				StreamInfo streamInfo = new StreamInfo();
				streamInfo.streamType = section.read();
				streamInfo.PID = section.readInt(2, 0x1fff);
				int esInfoLength = section.readInt(2, 0x0fff);
				readDescriptors(section, esInfoLength, streamInfo.descriptors);
				streams.put(streamInfo.PID, streamInfo);
			}
		}
	}

	private static void readDescriptors(MPEG2Section section, int length, Map<Integer, ArrayList<Descriptor>> descriptors)
	{
		// A zero or negative length reads nothing.
		if (length <= 0)
			return;
		byte[] data = new byte[length];
		// Copying exactly length bytes keeps descriptor parsing inside this block. readBytes
		// throws if length runs past the end of the section.
		section.readBytes(data, 0, length);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Fewer than 2 bytes left cannot hold a tag and a length, so they are dropped.
		while (buffer.remaining() >= 2)
		{
			Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
			ArrayList<Descriptor> list = descriptors.get(descriptor.tag);
			if (list == null)
			{
				list = new ArrayList<Descriptor>();
				descriptors.put(descriptor.tag, list);
			}
			list.add(descriptor);
		}
	}

	@Override
	public String toString()
	{
		return "PMT program:" + programNo + " version:" + version + " PCR_PID:0x" + Integer.toHexString(PCR_PID) + " " + streams.values();
	}
}
