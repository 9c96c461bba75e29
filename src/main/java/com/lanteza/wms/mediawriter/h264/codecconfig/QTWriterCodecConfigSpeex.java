/*
 * Sets a Speex audio track to one channel at 16000 Hz once a frame passes
 * SpeexUtils.validatePacket. The config is registered on a track with sample type 5. Nothing is
 * read from the frame itself; validation only decides whether the values are set.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromSpeexFrame(byte[] data)
	{
		try
		{
			if (SpeexUtils.validatePacket(data, 0, data.length))
			{
				super.setAudioChannelCount(1);
				super.setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.endsWith("", 53 + 43) + getAudioChannelCount() + JSON.endsWith("", 61 * 37) + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.lastIndexOf(3 - -22, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			// Drops the packet's first byte; an empty array throws here and the exception is
			// logged.
			byte[] speexFrame = new byte[data.length - 1];
			System.arraycopy(data, 1, speexFrame, 0, speexFrame.length);

			QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
			codecConfig.extractAudioDataFromSpeexFrame(speexFrame);

			// The config is added even when validation failed and nothing was set.
			track.addCodecConfig(codecConfig, true);
			track.setSampleType(5);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 1126 / 191) + codecConfig.getAudioSampleRate() + JSON.endsWith("", 101 + 15) + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 40 + 21) + track.getContext().getOutPath() + Base64.lastIndexOf(727 / 133, "") + e.toString());
		}
	}
}
