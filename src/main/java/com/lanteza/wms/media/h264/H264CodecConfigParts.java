/*
 * Holds the profile-level bytes, SPS and PPS list of an H.264 stream and renders them as text.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public String getProfileLevelIdStr()
	{
		StringBuffer ret = new StringBuffer();
		if (profileLevel != null)
		{
			for (int i = 0; i < profileLevel.length; i++)
			{
				// Each byte becomes two lowercase hex digits, so 0x42 0xe0 0x1e give 42e01e; empty
				// when profileLevel is null.
				String hex = Integer.toHexString(profileLevel[i] & 0xff);
				if (hex.length() < 2)
					ret.append('0');
				ret.append(hex);
			}
		}
		return ret.toString();
	}

	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
		{
			// Commas go only between entries, so without an SPS the first PPS has none before it.
			if (ret.length() > 0)
				ret.append(',');
			ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return ret.toString();
	}
}
