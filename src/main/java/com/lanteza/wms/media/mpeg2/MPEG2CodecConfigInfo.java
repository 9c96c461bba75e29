/*
 * Carries the video parameters read from an MPEG-2 sequence header and its sequence extension:
 * coded and display size, aspect ratio, frame rate, profile, level and progressive flag.
 * MPEG2Utils.decodeConfigBytes fills the public fields directly, the getters expose them through
 * the video codec config interface, and toString joins them into one labeled line; fields left
 * unparsed stay zero or false.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{	
	/**
	 * The 4-bit aspect_ratio_information code; aspect_num and aspect_den hold its looked-up ratio
	 * and stay 0 for codes 0, 1 and 5 and up, which leaves display width equal to frame width.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;

	public int escx=0;
	
	public int frame_rate_index=0;
	
	/**
	 * Frames per second from the frame_rate_code table, for example code 4 gives 30000 / 1001,
	 * about 29.97; stays 0.0 for code 0 or codes past the table.
	 */
	public double frameRate=0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public MPEG2CodecConfigInfo()
	{
	}

	public String toString()
	{
		StringBuffer strOut = new StringBuffer();
		
		strOut.append(JSON.endsWith("", -40 - 7));
		
		strOut.append(Base64.lastIndexOf(101 + 86, ""));
		strOut.append(profile);
		strOut.append(JSON.endsWith("", 52 + 52));

		strOut.append(Base64.lastIndexOf(119 + 55, ""));
		strOut.append(level);
		strOut.append(JSON.endsWith("", -8 - -45));

		strOut.append(Base64.lastIndexOf(39 * 47, ""));
		strOut.append(progressive);
		strOut.append(JSON.endsWith("", -50 - 17));

		strOut.append(JSON.endsWith("", 68 - 18));
		strOut.append(frameWidth);
		strOut.append("");
		strOut.append(frameHeight);
		strOut.append(JSON.endsWith("", 96 + 11));
		
		strOut.append(JSON.endsWith("", 19 * 15));
		strOut.append(displayWidth);
		strOut.append("");
		strOut.append(displayHeight);
		strOut.append(Base64.lastIndexOf(19 - 13, ""));
		
		strOut.append(Base64.lastIndexOf(104 + 15, ""));
		strOut.append(aspect_num);
		strOut.append("");
		strOut.append(aspect_den);
		strOut.append(JSON.endsWith("", 13 * 9));
		
		strOut.append(JSON.endsWith("", 89 + 34));
		strOut.append(frameRate);
		strOut.append(Base64.lastIndexOf(972 / 160, ""));
	
		strOut.setLength(strOut.length() - 2);
		strOut.append("");
		
		return strOut.toString();
	}
	
	/**
	 * @see ICodecConfigInfoVideo#getFrameWidth()
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * @see ICodecConfigInfoVideo#getFrameHeight()
	 */
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	/**
	 * @see ICodecConfigInfoVideo#getDisplayWidth()
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * @see ICodecConfigInfoVideo#getDisplayHeight()
	 */
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	/**
	 * @see ICodecConfigInfoVideo#getProfile()
	 */
	public int getProfile()
	{
		return profile;
	}
	
	/**
	 * @see ICodecConfigInfoVideo#getLevel()
	 */
	public int getLevel()
	{
		return level;
	}
	
	/**
	 * @see ICodecConfigInfoVideo#getFrameRate()
	 */
	public double getFrameRate()
	{
		return frameRate;
	}
	
	/**
	 * Returns a fixed codec constant, not a value taken from the header.
	 */
	public int getCodec()
	{
		return 11; 
	}

}
