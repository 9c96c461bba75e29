/*
 * Estimates audio and video bitrates for a live stream from the packets it sees, preferring data
 * rates announced in onMetaData. The outer handlePacket dispatches each packet by type: video and
 * audio payloads, minus codec config packets, feed two CalculatorValues accumulators, and data
 * packets go to inspectOnMetaData. init must run first so the accumulators get the configured
 * default and maximum gaps. Calculation stops once both metadata rates are known or a wall-clock
 * window elapses; getVideoBitrate and getAudioBitrate then return the metadata rate if present,
 * else the accumulated average.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{

	/**
	 * One accumulator per media type; each packet's size is counted only when the next packet
	 * arrives, paired with the gap to that next packet.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String key = "";

		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int dataSize = amfPacket.getSize();

			if (this.firstTimecode < 0)
			{
				this.firstTimecode = timecode;
			}
			else
			{
				// Negative gaps and gaps above maxDuration are both replaced by defaultDuration,
				// so a jump of 1500 with a max of 1000 adds only 30.
				long elapsedTime = timecode-this.lastTimecode;
				if (elapsedTime < 0)
					elapsedTime = this.defaultDuration;
				else if (elapsedTime > this.maxDuration)
				{
					elapsedTime = this.defaultDuration;
				}
				this.totalDuration += elapsedTime;
				this.totalBytes += this.lastSize;
			}

			this.lastTimecode = timecode;
			this.lastSize = dataSize;
		}

		public long getBitrate()
		{
			if (this.totalDuration > 0)
			{
				// Totals start at -1 and are never reset; e.g. packets at 0, 40 and 80 sized 100
				// and 200 give bytes -1+100+200=299 over -1+40+40=79, so 299*8*1000/79 = 30278
				// with integer division.
				long avgBitrate = ((this.totalBytes * 8 * 1000) / this.totalDuration);
				return avgBitrate;
			}
		
			return 0;
		}
	}

	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	/**
	 * Reads five integer settings from the transcoder properties, each falling back to the field's
	 * current value, then copies the per-type default and maximum gaps into the two accumulators.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream ts)
	{
		WMSProperties props = transcoder.getProperties();
		this.bitrateCalculatorDuration = props.getPropertyInt(JSON.endsWith("", -5 - -4), this.bitrateCalculatorDuration);
		this.bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(JSON.endsWith("", 3 + 69), this.bitrateCalculatorDefaultAudioDuration);
		this.bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.lastIndexOf(47 * 43, ""), this.bitrateCalculatorDefaultVideoDuration);
		this.bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.lastIndexOf(944 / 165, ""), this.bitrateCalculatorMaxAudioDuration);
		this.bitrateCalculatorMaxVideoDuration = props.getPropertyInt(JSON.endsWith("", 117 - 33), this.bitrateCalculatorMaxVideoDuration);
		String ctxStr = transcoder.getAppInstance().getContextStr();
		String name = transcoder.getStreamName();
		String prefixName = ctxStr + "" + name;

		this.audioValues.defaultDuration = this.bitrateCalculatorDefaultAudioDuration;
		this.audioValues.maxDuration = this.bitrateCalculatorMaxAudioDuration;
		this.audioValues.key = prefixName + JSON.endsWith("", 79 + 2);
		this.videoValues.defaultDuration = this.bitrateCalculatorDefaultVideoDuration;
		this.videoValues.maxDuration = this.bitrateCalculatorMaxVideoDuration;
		this.videoValues.key = prefixName + JSON.endsWith("", 18 + 60);
	}

	public void inspectOnMetaData(IMediaStream stream, AMFPacket amfPacket)
	{
		OnMetadataBasic omd = FLVUtils.getOnMetadataData(amfPacket);
		if (omd != null)
		{
			if (omd.audiodatarate > 0)
			{
				this.haveAudioDataRate = true;
				// The metadata rate is scaled by 1024 and truncated to int, so 128.5 becomes
				// 131584.
				this.audioDataRate = (int) (omd.audiodatarate * 1024);
			}
			if (omd.videodatarate > 0)
			{
				this.haveVideoDataRate = true;
				this.videoDataRate = (int) (omd.videodatarate * 1024);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Wall-clock time, not packet timecodes, measures the calculation window (3000 by
		// default).
		long longCurrentTime = System.currentTimeMillis();
		if (this.startTimecode < 0)
			this.startTimecode = longCurrentTime;

		switch (amfPacket.getType())
		{
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
					this.videoValues.handlePacket(stream, amfPacket);
				break;
			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
					this.audioValues.handlePacket(stream, amfPacket);
				break;
			case 18: // data (onMetaData)
				this.inspectOnMetaData(stream, amfPacket);
				break;
		}

		// Only clears the flag; packets are still accumulated afterwards, and only setCalculating
		// can turn it back on.
		if ((this.haveAudioDataRate && this.haveVideoDataRate)
			|| ( (longCurrentTime - this.startTimecode) > this.bitrateCalculatorDuration) )
		{
			this.calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return this.calculating;
	}
	
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	
	public long getVideoBitrate()
	{
		if (this.haveVideoDataRate)
			return this.videoDataRate;

		return this.videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (this.haveAudioDataRate)
			return this.audioDataRate;

		return this.audioValues.getBitrate();
	}
	
}
