/*
 * Wraps an HTTP request that arrives as an RTMP request message. The constructor parses its Range
 * header once, and isByteRangeRequest reports whether that header gave a usable range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private HTTPStreamerByteRange byteRange = null;

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
		// The header is missing, not a byte range, or unreadable in all three cases, and each
		// leaves byteRange null.
		byteRange = parseByteRange(getHeader("range"));
	}

	// parses the first range of a "bytes=start-end", "bytes=start-" or "bytes=-suffixLen" header
	static HTTPStreamerByteRange parseByteRange(String rangeStr)
	{
		if (rangeStr == null)
			return null;
		rangeStr = rangeStr.trim();
		// The "bytes=" prefix is matched without regard to case.
		if (!rangeStr.toLowerCase().startsWith("bytes="))
			return null;
		// Only the first range of a list is kept, so "bytes=0-99,200-" is read as "0-99".
		String range = rangeStr.substring(6).split(",")[0].trim();
		int dash = range.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			HTTPStreamerByteRange byteRange = new HTTPStreamerByteRange();
			String startStr = range.substring(0, dash).trim();
			String endStr = range.substring(dash + 1).trim();
			// A suffix range such as "-500" gives start -1 and length 500.
			if (startStr.length() == 0)
			{
				byteRange.setRangeStart(-1);
				byteRange.setRangeLen(Long.parseLong(endStr));
			}
			else
			{
				byteRange.setRangeStart(Long.parseLong(startStr));
				// A closed range gives length end - start + 1, so "100-199" is 100 bytes. An open
				// range such as "100-" sets no length.
				if (endStr.length() > 0)
					byteRange.setRangeLen(Long.parseLong(endStr) - byteRange.getRangeStart() + 1);
			}
			return byteRange;
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric bound makes the whole header count as absent.
			return null;
		}
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		return byteRange;
	}

	public boolean isByteRangeRequest()
	{
		return byteRange != null;
	}
}
