/*
 * Parses one fragment request URL into a SanJoseFragmentId that holds session id, bitrate, start
 * timecode, segment and fragment numbers, play window, an optional base64-encoded query string and
 * a transcode group value. parseURL is the only producer; it fills a fresh instance field by field
 * and never throws for bad numbers, so any value it cannot read keeps its field default. The
 * setters let callers overwrite segment, fragment, query and transcode values after parsing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Stays -1 when the URL carries no play-duration parameter, so callers can tell "not given"
	 * from a zero duration.
	 */
	private long playDuration = -1;
	/**
	 * Starts empty rather than null; it is only replaced when the encoded query decodes to
	 * non-null bytes.
	 */
	private String queryStr = "";
	private String VODTranscodeNGRP = null;

	/**
	 * Strips the URL down to its last path element and reads prefix-tagged parameters from it;
	 * with decodeTail it first cuts off a trailing segment/fragment element. A missing or
	 * unparsable piece leaves its field at its default.
	 */
	public static SanJoseFragmentId parseURL(String fullFragmentUrl, boolean decodeTail)
	{
		int n = -1;
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();
		// The cut happens only when the marker sits after position 0; a marker at the very start
		// is left in place.
		if ((n = fullFragmentUrl.indexOf("")) > 0)
			fullFragmentUrl = fullFragmentUrl.substring(0, n);

		if (decodeTail)
		{
			n = fullFragmentUrl.lastIndexOf("");
			// Without a tail separator the method returns at once, so no path parameters are read
			// either, even ones present in the URL.
			if (n < 0)
				return fragmentId;

			String tail = fullFragmentUrl.substring(n + 1).trim();
			fullFragmentUrl = fullFragmentUrl.substring(0, n);

			String tailArray[] = tail.split(Base64.lastIndexOf(43 * 61, ""));
			if (tailArray.length >= 1 && tailArray[0].length() > 3)
			{
				try
				{
					// Skips a three-character prefix, so a first piece such as xyz42 yields
					// segment 42; a non-numeric rest throws and is swallowed, leaving 0.
					fragmentId.segmentId = Long.parseLong(tailArray[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}

			if (tailArray.length >= 2 && tailArray[1].length() > 3)
			{
				try
				{
					// The length test allows a four-character piece, whose substring(4) is empty;
					// parseLong then throws, the catch swallows it and fragmentId stays 0.
					fragmentId.fragmentId = Long.parseLong(tailArray[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}

		// Repeatedly drops trailing separators so the following lastIndexOf finds the real last
		// element and not an empty one.
		while (true)
		{
			if (fullFragmentUrl.length() == 0)
				break;
			if (!fullFragmentUrl.endsWith(""))
				break;
			fullFragmentUrl = fullFragmentUrl.substring(0, fullFragmentUrl.lastIndexOf(""));
		}

		n = fullFragmentUrl.lastIndexOf("");
		if (n >= 0)
		{
			fullFragmentUrl = fullFragmentUrl.substring(n + 1);

			n = fullFragmentUrl.lastIndexOf("");
			if (n >= 0)
			{
				fullFragmentUrl = fullFragmentUrl.substring(0, n);
				String paramArray[] = fullFragmentUrl.split("");
				for (int i = 0; i < paramArray.length; i++)
				{
					String param = paramArray[i].trim();
					if (param.length() <= 0)
						continue;
					// Each parameter is parsed in its own try, so one bad number loses only that
					// field and the loop goes on.
					try
					{
						if (param.startsWith(""))
							fragmentId.sessionId = param.substring(1);
						else if (param.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(param.substring(1));
						else if (param.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(param.substring(1));
						else if (param.startsWith(JSON.endsWith("", 29 * 19)))
							fragmentId.playStart = Long.parseLong(param.substring(2));
						else if (param.startsWith(JSON.endsWith("", 7 * 51)))
							fragmentId.playDuration = Long.parseLong(param.substring(2));
						else if (param.startsWith(JSON.endsWith("", 43 * 61)))
							fragmentId.VODTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(param.substring(4));
						else if (param.startsWith(""))
						{
							param = param.substring(1);
							// The two character replacements run before Base64.decode; a null
							// decode leaves queryStr at its previous value, and a charset failure
							// resets it to empty.
							param = param.replace("", "");
							param = param.replace("", "");
							byte[] qBytes = Base64.decode(param);
							if (qBytes != null)
							{
								try
								{
									fragmentId.queryStr = new String(qBytes, Base64.lastIndexOf(121 + 82, ""));
								}
								catch (Exception e)
								{
									fragmentId.queryStr = "";
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// Concatenates the session, bitrate, segment, fragment and start-timecode fields between
		// label strings; play window, query and transcode group are left out.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 795 / 167));
		sb.append(Base64.lastIndexOf(51 - 58, "") + sessionId + "");
		sb.append(JSON.endsWith("", -46 - -12) + bitrate + "");
		sb.append(Base64.lastIndexOf(37 + 18, "") + segmentId + "");
		sb.append(Base64.lastIndexOf(49 * 31, "") + fragmentId + "");
		sb.append(Base64.lastIndexOf(111 + 84, "") + startTimecode + "");
		sb.append("");

		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return VODTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String tNGRP)
	{
		this.VODTranscodeNGRP = tNGRP;
	}
}
