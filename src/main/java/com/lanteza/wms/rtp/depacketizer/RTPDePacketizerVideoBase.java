/*
 * Shared output step for video depacketizers: sendPacket writes a finished RTPPacket to its track
 * only when RTCP time sync is ready for the packet's timecode, converting that timecode with the
 * track's timescale. For codec 7, a packet is also held back until codec configuration exists,
 * which sendPacket tries to build from the packet's own H.264 configuration info. Before the first
 * written codec-7 packet, the configuration from getCodecConfig, if any, is written at the same
 * timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet that is actually written, so the configuration step runs at
	 * most once per instance.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
		super();
	}
	
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context, rtpDePacketizerItem);
	}
	
	/**
	 * Hook for subclasses; the default reports that the track has no configuration.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isPending)
	{
		try
		{
			
			int timeScale = track.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(track);
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo configInfo = packet.getH264CodecConfigInfo(track);
				if (configInfo != null)
				{
					byte[] sprop = track.getProfileLevelIdBytes();
					byte[] h264CodecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, sprop);
					track.setCodecConfig(h264CodecConfig);
					isCodecConfig = true; 
				}
			}
			
			// Packets that arrive before sync is ready are dropped, not queued; only the
			// missing-RTCP check runs for them.
			if (!isSyncReady)
				checkRTCPMissingWarning();
			
			if (isSyncReady)
			{
				if (packet.getCodec() != 7 || isCodecConfig)
				{
					long syncTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
	
					if (isFirstPacket)
					{
						if (packet.getCodec() == 7)
						{
							byte[] codecConfig = getCodecConfig(track); 
							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.lastIndexOf(89 + 40, "") + (codecConfig == null ? Base64.lastIndexOf(31 * 17, "") : DebugUtils.formatBytes(codecConfig))); 
							if (codecConfig != null)
							{
								RTPUtils.writeCodecConfig(track, syncTimecode, codecConfig);
							}
						}
						isFirstPacket = false;
					}
					
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(track, syncTimecode, isPending);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the packet is lost without being rethrown to the caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(12 - -52, "") + e.toString());
			e.printStackTrace();
		}

	}

}
