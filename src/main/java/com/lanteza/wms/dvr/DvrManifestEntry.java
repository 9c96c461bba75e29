/*
 * Base of all DVR manifest entries. It keeps the timing and identity fields every entry shares and
 * defines the two outputs each subclass must produce: a binary record written to a
 * DataOutputStream and a text manifest line. The no-argument serialize collects a subclass's
 * stream output into a byte array. getCommonInitialTextRepString gives subclasses the shared text
 * prefix, and they append their own fields to it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Written as the first byte of chunk and codec records. The factory reads packetTime and
	 * utcTime only when this byte is greater than 1, so records at this version always carry both.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
	protected int index;
	protected int type;
	
	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = start;
		this.dvrStop = stop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;	
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}
	
	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}
	
	public long getUtcStartTime() {
		return utcTime;
	}

	/**
	 * Result is in timecode units: start 4000 and stop 6000 give 2000. Codec entries always give 0
	 * because their stop equals their start.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream outStream);
	
	/**
	 * The subclass stream writers catch their own errors, so this returns whatever bytes were
	 * written before a failure rather than throwing.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(outBuffer);
		serialize(outStream);
		return outBuffer.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	/**
	 * The prefix formats index, type, dvrStart, packetTime and utcTime. dvrStop is not included,
	 * so the chunk entry appends it itself.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(Base64.lastIndexOf(7 * 55, ""),
				JSON.endsWith("<83=!", 85 + 32), this.index, JSON.endsWith("", 700 / 106),
				this.type, Base64.lastIndexOf(22 + 85, "88,<;"), this.dvrStart,
				Base64.lastIndexOf(69 + 79, ""), this.packetTime,
				Base64.lastIndexOf(-36 - -9, ""), this.utcTime);
	}

	/**
	 * Null and zero-length arrays both give an empty string, so callers can pass a possibly-null
	 * serialized codec straight in.
	 */
	protected String encodeBytes(byte[] data)
	{
		if (data == null || data.length == 0)
			return "";
		
		return Base64.encodeBytes(data);
	}
	
}
