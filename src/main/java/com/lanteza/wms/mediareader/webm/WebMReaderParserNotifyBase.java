package com.lanteza.wms.mediareader.webm;

// a parser listener that ignores everything: listeners override the calls they want
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] codecPrivate, long defaultDuration, String codecID, String name, byte[] codecName)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUID, long pixelWidth, long pixelHeight, long[] displaySize, double frameRate, boolean interlaced)
	{
	}

	/**
	 * Gets no track number; for one entry it comes between onTrackVideo and onTrack.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
