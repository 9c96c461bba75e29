/*
 * Exposes decoded H.264 parameters through ICodecConfigInfoVideo: public fields hold profile,
 * level, frame and display size, sample aspect ratio, frame rate and NAL length size, and the
 * getters return them unchanged.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	/**
	 * Bytes in each NAL unit length prefix, 4 unless set.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Sample aspect ratio defaults to 1:1.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0.0;

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		// A fixed value, not read from any field.
		return 7;
	}

	public String toString()
	{
		return "{profile: " + H264Utils.profileIDCToString(profileIDC) + ", level: " + H264Utils.levelIDCToString(levelIDC) + ", frameSize: " + width + "x" + height + ", displaySize: " + displayWidth + "x" + displayHeight + ", frameRate: " + frameRate + ", nalUnitLen: " + nalUnitLen + "}";
	}
}
