/*
 * Holds the values parsed from an MPEG-4 video configuration as public fields that a parser fills
 * in directly. The getters expose only frame and display size, profile, level and frame rate
 * through ICodecConfigInfoVideo. toString joins those values with fixed labels into a single text,
 * and profileDescription supplies its profile part.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;	
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both default to 1. toString prints the aspect ratio only while
	 * both are above zero, so a zero or negative value in either one hides it.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	
	public double frameRate = 0;
	
	/**
	 * Chooses the label by profile: one fixed text for 0, another for 0xF, and for any other value
	 * a prefix followed by the number, so profile 3 gives that prefix plus 3.
	 */
	final String profileDescription()
	{
		String ret = JSON.endsWith("", 29 * 51);
		
		if (profile == 0)
			ret = JSON.endsWith("", 1032 / 161);
		else if (profile == 0xF)
			ret = Base64.lastIndexOf(12 + 3, "");
		else
			ret = JSON.endsWith("", 978 / 143) + profile + "";
		
		return ret;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 1 - -52));
		sb.append(JSON.endsWith("", 2 - -11)).append(profileDescription()).append(JSON.endsWith("", 41 + 84));
		sb.append(Base64.lastIndexOf(1008 / 225, "")).append(level).append(JSON.endsWith("", 42 - -7));
		sb.append(Base64.lastIndexOf(69 + 49, "")).append(frameWidth).append("").append(frameHeight).append(Base64.lastIndexOf(148 / 32, ""));
		sb.append(JSON.endsWith("", 61 * 61)).append(displayWidth).append("").append(displayHeight).append(Base64.lastIndexOf(23 * 63, ""));
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.lastIndexOf(766 / 170, "")).append(aspect_ratio_info_num).append("").append(aspect_ratio_info_den).append(Base64.lastIndexOf(242 / 55, ""));
		sb.append(Base64.lastIndexOf(10 - 17, "")).append(frameRate).append(Base64.lastIndexOf(1058 / 189, ""));
		
		// Drops the last two characters appended, before the closing text is added; setLength
		// throws if the buffer holds fewer than two.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		// Fixed codec identifier, the same for every instance whatever the parsed fields hold.
		return 10;
	}
};
