/*
 * Holds an AAC audio track's codec config and converts it to and from a tagged descriptor block.
 * In that block, tag 3 wraps tag 4 (object type, stream type, buffer size and bitrates). Tag 4 is
 * followed by tag 5, which carries the raw config bytes, and then tag 6 with a one-byte profile.
 * The static extract methods take the config from a stream's audio codec config packet and
 * register it on a track. setAACCodecConfig decodes it so channel count and sample rate reach the
 * audio base class. getESDSData writes the current fields, and parse reads them back after the
 * base header.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Fixed bytes of getESDSData's output without the tag 5 section: 4 for the track id, 5 for the
	 * tag 3 header with item count and flags, 15 for tag 4 and 3 for tag 6, totalling 27.
	 */
	private static int headerSize = 8 + 19;

	private int trackId = 0;
	private String fourCC = JSON.endsWith("", 1 + 72);

	/**
	 * Raw codec config bytes; configInfo below is their decoded form, and setAACCodecConfig keeps
	 * the two in step.
	 */
	private byte codecConfig[] = null;
	private AACFrame configInfo = null;

	/**
	 * parseEsds stores here the two bytes that getESDSData fills from its itemCount argument.
	 */
	private short decoderVersion = 0;
	private byte streamFlags = 0;
	/**
	 * The object type and stream type defaults are the only values parseEsds accepts, so a config
	 * written with the defaults parses back.
	 */
	private byte objectType = (byte) 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	/**
	 * Written as the tag 6 payload; parseEsds rejects any value other than 2.
	 */
	private byte audioProfile = 2;

	public AACFrame getAACCodecConfigInfo()
	{
		return configInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * The array is stored as given and decoded from offset 0. When it is null or decoding returns
	 * null, configInfo becomes null and the base class's channel count and sample rate keep their
	 * earlier values.
	 */
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			this.configInfo = AACUtils.decodeAACCodecConfig(this.codecConfig, 0);
		else
			this.configInfo = null;

		if (this.configInfo != null)
		{
			super.setAudioChannelCount(configInfo.getChannels());
			super.setAudioSampleRate(configInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.endsWith("", 1155 / 216) + this.configInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId)
	{
		extractAACCodecInfoFromStream(stream, track, videoCodecId, null);
	}

	/**
	 * A packet passed in is used as is; otherwise one is fetched from the stream for the codec id.
	 * Packets under 4 bytes add nothing to the track.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId, AMFPacket aacCodecConfigPacket)
	{
		try
		{
			if (aacCodecConfigPacket == null)
				aacCodecConfigPacket = stream.getAudioCodecConfigPacket(videoCodecId);
			if (aacCodecConfigPacket != null && aacCodecConfigPacket.getSize() >= 4)
			{
				byte[] data = aacCodecConfigPacket.getData();

				// The first two bytes of the packet data are dropped, so a 4-byte packet yields a
				// 2-byte codec config.
				byte[] aacCodecConfig = new byte[data.length - 2];
				System.arraycopy(data, 2, aacCodecConfig, 0, aacCodecConfig.length);

				QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
				codecConfig.setAACCodecConfig(aacCodecConfig);
				track.addCodecConfig(codecConfig, true);
				// Sample type 1 marks AAC; the sibling classes use 0 for H.264, 2 for MP3 and 5
				// for Speex.
				track.setSampleType(1);

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(24 + 64, "") + codecConfig.getAudioSampleRate() + JSON.endsWith("", 115 / 32) + codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with the output path and swallowed, leaving the track
			// without this config.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(768 / 116, "") + track.getContext().getOutPath() + Base64.lastIndexOf(57 - -51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getESDSData(int itemCount)
	{
		int totalSize = headerSize + buildHeader();
		int pos = 0;

		byte[] bytes = new byte[totalSize];
		BufferUtils.intToByteArray(this.trackId, bytes, pos, 4);
		pos += 4;

		bytes[pos++] = 3;
		// Counts everything after the track id and this tag's own tag and length bytes. With a
		// 2-byte config, the total is 31 and this byte is 25.
		bytes[pos++] = (byte) (totalSize - 6);
		BufferUtils.intToByteArray(itemCount, bytes, pos, 2);
		pos += 2;

		bytes[pos++] = this.streamFlags;

		bytes[pos++] = 4;
		// The tag 4 body is 13 fixed bytes (object type, stream type, 3 for buffer size and two
		// 4-byte bitrates) plus the whole tag 5 section. A 2-byte config gives 17.
		bytes[pos++] = (byte) (13 + buildHeader());
		bytes[pos++] = this.objectType;
		bytes[pos++] = this.streamType;
		BufferUtils.intToByteArray(this.bufferSize, bytes, pos, 3);
		pos += 3;

		BufferUtils.intToByteArray(this.maxBitrate, bytes, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(this.avgBitrate, bytes, pos, 4);
		pos += 4;

		// Tag 5 is written only when a config is present; otherwise buildHeader is 0 and the block
		// is the fixed 27 bytes.
		if (buildHeader() != 0)
		{
			bytes[pos++] = 5;
			bytes[pos++] = (byte) this.codecConfig.length;
			System.arraycopy(this.codecConfig, 0, bytes, pos, this.codecConfig.length);
			pos += this.codecConfig.length;
		}

		bytes[pos++] = 6;
		bytes[pos++] = 1;
		bytes[pos++] = this.audioProfile;

		return bytes;
	}

	@Override
	public boolean equals(Object anObject)
	{
		boolean ret = false;
		if (anObject instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC cc = (QTWriterCodecConfigAAC) anObject;
			// Equal only when decoded info, raw config bytes and the base class state all match.
			ret = this.configInfo.equals(cc.configInfo) && Arrays.equals(this.codecConfig, cc.codecConfig) && super.equals(anObject);
		}

		return ret;
	}

	@Override
	public int parse(byte[] bytes)
	{
		// A base parse result of 0 means failure, and 0 is passed on; otherwise the result is the
		// position after the descriptor.
		int pos = super.parse(bytes);

		if (pos > 0)
		{
			BufferUtils.byteArrayToInt(bytes, pos);
			pos += 4;

			String fourCCStr = BufferUtils.byteArrayToString(bytes, pos, 4);
			pos += 4;

			// A different four-character code fails the parse with 0.
			if (fourCCStr.equals(JSON.endsWith("", 9 * 19)))
			{
				this.trackId = BufferUtils.byteArrayToInt(bytes, pos);
				pos += 4;

				pos = parseEsds(bytes, pos);
			}
			else
				pos = 0;
		}

		return pos;
	}

	/**
	 * Size of the tag 5 section (tag byte, length byte, config bytes), or 0 when no config is set.
	 */
	private final int buildHeader()
	{
		if (this.codecConfig != null)
			return 2 + this.codecConfig.length;

		return 0;
	}

	/**
	 * Reads back the layout written by getESDSData and returns 0 at the first tag, object type,
	 * stream type or profile mismatch. The section sizes of tags 3 and 4 are read but not
	 * compared.
	 */
	private final int parseEsds(byte[] data, int pos)
	{
		byte type;
		byte sectionSize;

		type = data[pos++];
		sectionSize = data[pos++];

		if (type != 3)
			return 0;

		this.decoderVersion = (short) BufferUtils.byteArrayToShort(data, pos);
		pos += 2;

		this.streamFlags = data[pos++];

		type = data[pos++];
		sectionSize = data[pos++];

		this.objectType = data[pos++];
		this.streamType = data[pos++];

		if (type != 4 || this.objectType != 0x40 || this.streamType != 0x15)
			return 0;

		this.bufferSize = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;

		this.maxBitrate = BufferUtils.byteArrayToInt(data, pos);
		pos += 4;
		this.avgBitrate = BufferUtils.byteArrayToInt(data, pos);
		pos += 4;

		type = data[pos++];
		sectionSize = data[pos++];

		if (type != 5)
			return 0;

		// A length byte above 127 reads as negative and is rejected, as is a length longer than
		// the bytes remaining.
		if (sectionSize < 0 || sectionSize > data.length - pos)
			return 0;

		byte[] configBuf = new byte[sectionSize];
		System.arraycopy(data, pos, configBuf, 0, sectionSize);
		// Going through setAACCodecConfig also refreshes the decoded info, channel count and
		// sample rate.
		setAACCodecConfig(configBuf);
		pos += sectionSize;

		type = data[pos++];
		sectionSize = data[pos++];
		this.audioProfile = data[pos++];
		if (type != 6 || sectionSize != 1 || this.audioProfile != (byte) 0x02)
			return 0;

		return pos;
	}
}
