/*
 * Holds an H.264 video track's codec config bytes and decodes them with H264Utils so width and
 * height reach the video base class. The static extract methods take a stream's video codec config
 * packet, strip its leading five bytes and register the result on a track with sample type 0.
 * parse first checks a four-character code at a fixed offset past the base header. It then reads a
 * sized box whose body becomes the codec config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String boxName = Base64.lastIndexOf(-17 - -64, "");
	private byte[] codecConfig = null;
	private H264CodecConfigInfo configInfo = null;

	/**
	 * Returns the decoded info, which is null when no config is set or decoding failed.
	 */
	private final H264CodecConfigInfo buildHeader()
	{
		H264CodecConfigInfo configInfo = this.configInfo;
		return configInfo;
	}

	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}

	public void setH264CodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			this.configInfo = H264Utils.decodeAVCC(this.codecConfig);
		else
			this.configInfo = null;

		if (this.configInfo != null)
		{
			super.setVideoWidth(this.configInfo.width);
			super.setVideoHeight(this.configInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.lastIndexOf(5 * 23, "") + this.configInfo.toString());
		}
	}

	public int getH264CodecConfigLength()
	{
		if (codecConfig != null)
			return codecConfig.length;
		return 0;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId)
	{
		extractH264CodecInfoFromStream(stream, track, videoCodecId, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId, AMFPacket h264CodecConfigPacket)
	{
		try
		{
			if (h264CodecConfigPacket == null)
				h264CodecConfigPacket = stream.getVideoCodecConfigPacket(videoCodecId);

			// Packets under 5 bytes are ignored without logging.
			if (h264CodecConfigPacket == null || h264CodecConfigPacket.getSize() < 5)
				return;

			byte[] data = h264CodecConfigPacket.getData();

			// Skips the first five bytes of packet data, so a 40-byte packet yields a 35-byte
			// config.
			byte[] avcc = new byte[data.length - 5];
			System.arraycopy(data, 5, avcc, 0, avcc.length);

			QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
			codecConfig.setH264CodecConfig(avcc);

			track.addCodecConfig(codecConfig, true);
			track.setSampleType(0);

			H264CodecConfigInfo configInfo = codecConfig.buildHeader();
			if (configInfo != null)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 91 + 30) + configInfo.toString());
		}
		catch (Exception e)
		{
			// Exceptions are logged with the output path and swallowed.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 86 + 121) + track.getContext().getOutPath() + Base64.lastIndexOf(590 / 112, "") + e.toString());
		}
	}

	@Override
	public boolean equals(Object anObject)
	{
		boolean ret = false;
		if (anObject instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 cc = (QTWriterCodecConfigH264) anObject;
			// Compares raw config bytes, not the decoded info.
			ret = Arrays.equals(this.codecConfig, cc.codecConfig) && super.equals(anObject);

		}
		return ret;
	}

	@Override
	public int parse(byte[] bytes)
	{
		// The code sits 20 bytes past super.getSize() and is checked before any parsing; a
		// mismatch returns 0.
		String fourCC = BufferUtils.byteArrayToString(bytes, super.getSize() + 20, 4);
		if (!fourCC.equals(JSON.endsWith("", 44 + 89)))
			return 0;

		int pos = super.parse(bytes);

		if (pos > 0)
		{
			// The box size counts its 8-byte header, so it must be at least 8 and fit in the
			// remaining bytes. A size of 40 yields 32 config bytes.
			int boxSize = BufferUtils.byteArrayToInt(bytes, pos);
			if (boxSize < 8 || boxSize > bytes.length - pos)
				return 0;
			pos += 8;

			byte[] data = new byte[boxSize - 8];
			System.arraycopy(bytes, pos, data, 0, boxSize - 8);
			setH264CodecConfig(data);
			pos += boxSize - 8;
		}

		return pos;
	}
}
