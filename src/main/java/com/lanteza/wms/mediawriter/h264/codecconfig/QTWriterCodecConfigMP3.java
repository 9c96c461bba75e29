/*
 * Finds the channel count and sample rate of an MP3 audio track from a frame header, using the
 * javazoom buffered decoder. The config is registered on a track with sample type 2. The packet's
 * first byte is dropped before the header is searched.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromMP3Frame(byte[] frame)
	{
		try
		{
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			// A result of 0 means no header was found, and channel count and sample rate are left
			// unset.
			int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, frame, mp3HeaderData);

			if (mp3Header != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);

				int channel = 2;
				// Channel mode 3 is single channel in the MP3 header; every other mode counts as
				// two channels.
				if (mp3HeaderData.h_mode == 0x03)
					channel = 1;

				super.setAudioChannelCount(channel);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3HeaderData));
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.endsWith("", 281 / 51) + getAudioChannelCount() + JSON.endsWith("", 25 * 33) + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.lastIndexOf(48 + 56, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			// An empty data array gives a negative length here; the exception is caught and
			// logged.
			byte[] mp3Frame = new byte[data.length - 1];
			System.arraycopy(data, 1, mp3Frame, 0, mp3Frame.length);

			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
			codecConfig.extractAudioDataFromMP3Frame(mp3Frame);

			// The config is added even when no header was found.
			track.addCodecConfig(codecConfig, true);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -63 - -46) + codecConfig.getAudioSampleRate() + Base64.lastIndexOf(804 / 117, "") + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 43 * 19) + track.getContext().getOutPath() + JSON.endsWith("", 214 / 34) + e.toString());
		}
	}

}
