/*
 * Represents the codec entry of a DVR manifest, which holds optional video and audio codec
 * descriptions, always has type 999, and sets its stop time equal to its start time. serialize
 * writes the binary record that case 999 of DvrManifestEntryFactory reads back.
 * getManifestRepresentation renders both codecs as Base64 after the common text prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;
	
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	/**
	 * The start timecode is passed as both start and stop, so getDuration() is always 0 for this
	 * entry.
	 */
	public DvrManifestCodecEntry(int index, long dvrStartTimecode, long packetStartTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec entry type
		super(999, index, dvrStartTimecode, dvrStartTimecode, packetStartTime, utcStartTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	public void serialize(DataOutputStream outStream)
	{
		byte[] buffer = null;
		try
		{
			// dvrStop is not written, because the reader rebuilds it from the start through this
			// constructor. The fixed part is 1+4+4+8*3 = 37 bytes, followed by the codec blocks.
			outStream.writeByte(SERIALIZE_CURRENT_VERSION); //version
			outStream.writeInt(type);
			outStream.writeInt(index);
			outStream.writeLong(dvrStart);
			outStream.writeLong(packetTime);
			outStream.writeLong(utcTime);
			// Video is written before audio, the same order the factory reads them. A null codec
			// is written as a zero length, and the factory turns that back into null.
			if (videoCodec == null)
				outStream.writeInt(0);
			else
			{
				int serCodecLen = videoCodec.getSerializeSize();
				// Each codec fills a buffer sized by its own getSerializeSize(), and that size
				// becomes the length prefix.
				buffer = new byte[serCodecLen];
				videoCodec.serialize(buffer, 0);
				outStream.writeInt(serCodecLen);
				outStream.write(buffer);
			}
			if (audioCodec == null)
				outStream.writeInt(0);
			else
			{
				int serCodecLen = audioCodec.getSerializeSize();
				buffer = new byte[serCodecLen];
				audioCodec.serialize(buffer, 0);
				outStream.writeInt(serCodecLen);
				outStream.write(buffer);
			}

		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so the record may be left short.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 55 * 57) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes maps a missing codec, or an empty serialized form, to an empty string, so a
		// null codec gives an empty value instead of an exception.
		final String codecsLineText = String.format(Base64.lastIndexOf(82 + 120, "")
				, Base64.lastIndexOf(23 + 77, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize())
				, Base64.lastIndexOf(17 * 27, ""), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		
		final String line = getCommonInitialTextRepString() + codecsLineText + JSON.endsWith("", 51 * 51);
		return line;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(73 - 39, ""),
				Base64.lastIndexOf(103 - 62, ""), 
				this.type,
				this.index,
				this.dvrStart,
				this.dvrStop,
				this.videoCodec,
				this.audioCodec
				);
	}
}
