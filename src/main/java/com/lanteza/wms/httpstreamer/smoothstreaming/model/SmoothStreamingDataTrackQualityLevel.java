package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// A quality level of a data track in the manifest.
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	/**
	 * Kept as text as given; nothing here parses or checks it as a number.
	 */
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
}
