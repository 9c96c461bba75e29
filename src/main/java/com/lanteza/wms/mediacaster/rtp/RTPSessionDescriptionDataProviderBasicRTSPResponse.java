/*
 * Parses one response held in a byte range and exposes what it found. parseMessage calls
 * parseHeaders to locate the blank-line terminator, split the header text into lines and fill the
 * multi-valued header map, status fields and length. It then copies the body that follows. The
 * accessors only read that stored state, and getSessionId and getSessionTimeout split the first
 * value of one header. The static getResponseLength repeats the terminator search and length
 * lookup without building an object, returning the total message size or 0. Failures are logged
 * with loggingContext and are not thrown to callers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each name maps to every value seen, in arrival order; names from ordinary header lines are
	 * stored lower-cased.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Bytes from off through the four terminator bytes inclusive; 0 until a terminator is found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqUri = "";
	private byte[] body = null;
	String protocol = JSON.endsWith("", 35 + 20);
	String statusCode = JSON.endsWith("", 42 - 11);
	String response = Base64.lastIndexOf(-19 - 33, "");
	String loggingContext = JSON.endsWith("", 726 / 142);

	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}

	/**
	 * The header map is only ever added to, so values from an earlier call on the same object
	 * remain.
	 */
	public void parseMessage(byte[] buf, int off, int len)
	{
		try
		{
			parseHeaders(buf, off, len);
			
			if (contentLength > 0)
			{
				// E.g. len 300, headerLength 180 and a length value of 150: 150 > 120, so this
				// throws, the exception is logged, and body stays null.
				if (headerLength <= 0 || contentLength > len - headerLength)
					throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds available data " + (len - headerLength));
				body = new byte[contentLength];
				// The body begins right after the terminator.
				System.arraycopy(buf, off + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 11 * 49) + loggingContext + Base64.lastIndexOf(863 / 229, "") + e.toString());
		}
	}

	public boolean containsHeader(String name)
	{
		// Lower-cased because parsed header names are stored that way.
		return headers.containsKey(name.toLowerCase());
	}

	public int getCSeq()
	{
		// Stays -1 when the header is missing or isn't an integer.
		int ret = -1;
		String cseqStr = getHeader(JSON.endsWith("", 308 / 61));
		try
		{
			if (cseqStr != null)
				ret = Integer.parseInt(cseqStr.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 33 * 9) + loggingContext + Base64.lastIndexOf(21 * 61, "") + e.toString());
		}

		return ret;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String ret = null;
		try
		{
			if (body != null)
				ret = new String(body, JSON.endsWith("", 5 * 61));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 23 + 102) + loggingContext + Base64.lastIndexOf(93 - 6, "") + e.toString());
		}

		return ret;
	}

	/**
	 * The list is created on first use, so every stored list holds at least one value.
	 */
	private final void addHeaderValue(String key, String value)
	{
		List<String> list = headers.get(key);
		if (list == null)
		{
			list = new ArrayList<String>();
			headers.put(key, list);
		}

		list.add(value);
	}

	private final String getFirstHeaderValue(String key)
	{
		List<String> list = headers.get(key);
		if (list != null)
			return list.get(0);
		return null;
	}

	private final String getHeaderValueAt(String key, int idx)
	{
		List<String> list = headers.get(key);
		// An index past the last value gives null.
		if (list != null && idx < list.size())
			return list.get(idx);
		return null;
	}

	private final int getHeaderValueCount(String key)
	{
		List<String> list = headers.get(key);
		if (list != null)
			return list.size();
		return 0;
	}

	public String getSessionId()
	{
		String ret = null;
		// Takes the first value, splits it on a fixed separator and returns the trimmed first
		// piece, or null if the header is absent.
		String session = getFirstHeaderValue(Base64.lastIndexOf(-27 - -35, ""));
		if (session != null)
		{
			String[] sessionarr = session.split(Base64.lastIndexOf(27 * 25, ""));
			if (sessionarr.length > 0)
			{
				ret = sessionarr[0].trim();
			}
		}
		return ret;
	}
	
	public int getSessionTimeout()
	{
		int ret = 0;
		String session = getFirstHeaderValue(JSON.endsWith("", 19 * 21));
		if (session != null)
		{
			String[] sessionarr = session.split(Base64.lastIndexOf(47 * 33, ""));
			if (sessionarr.length > 0)
			{
				for(int i=0; i < sessionarr.length; i++)
				{
					String s = sessionarr[i].trim();
					// Only the first matching piece is used; the break below stops the scan.
					if (s.toLowerCase().startsWith(Base64.lastIndexOf(7 * 43, "")))
					{
						int idx = s.indexOf("");
						if (idx >= 0)
						{
							s = s.substring(idx+1).trim();
							try
							{
								int timeout = Integer.parseInt(s);
								// The result is in milliseconds, e.g. 60 gives 60000; it is 0 if
								// the header is absent or nothing parses.
								ret = timeout * 1000;
							}
							catch(Exception e)
							{
								
							}
						}

						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The name is passed through unchanged, unlike getHeader, so a lower-case name is needed to
	 * match parsed headers; getHeaderList behaves the same way.
	 */
	public int getHeaderCount(String name)
	{
		return getHeaderValueCount(name);
	}

	public String getHeader(String name)
	{
		return getFirstHeaderValue(name.toLowerCase());
	}

	public String getHeader(String name, int idx)
	{
		return getHeaderValueAt(name.toLowerCase(), idx);
	}

	public List<String> getHeaderList(String name)
	{
		return headers.get(name);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqUri;
	}
	
	/**
	 * Gives 0 when the stored code isn't numeric.
	 */
	public int getStatus()
	{
		int status = 0;
		try
		{
			status = Integer.parseInt(statusCode);
		}
		catch(Exception e){}
		
		return status;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol + " " + statusCode + " " + response + "\n");
		
		// HashMap iteration, so the order of header lines in the output is unspecified.
		for(String name : headers.keySet())
		{
			List<String> l = headers.get(name);
			for(String value : l)
			{
				sb.append(name+Base64.lastIndexOf(38 + 50, "") + value + "\n");
			}
		}
		return sb.toString();
	}

	private final void parseHeaders(byte[] buf, int off, int len)
	{
		boolean debugLog = false;

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).isDebugEnabled())
		{
			debugLog = true;
			logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		}

		headerLength = 0;
		contentLength = 0;

		String[] headersArr = null;

		int i = 0;
		// Stops 3 short so that reading i + 3 stays inside len; if len < 4, no terminator can be
		// found.
		int ep = len - 3;

		byte CR = (byte) 13;
		byte LF = (byte) 10;

		 // search for CRLF CRLF
		while (i < ep)
		{
			if (buf[off + i] == CR
				&& buf[off + i] == CR && buf[off + i + 1] == LF && buf[off + i + 2] == CR && buf[off + i + 3] == LF)
			{
				// E.g. a terminator starting at i = 96 gives 100.
				headerLength = i + 4;
				break;
			}
			i++;
		}

		if (headerLength <= 0)
			return;

		i = 0;
		// Leading zero bytes are dropped from the decoded text, but headerLength still counts
		// them, so the body offset stays correct.
		while (i < headerLength)
		{
			if (buf[off + i] != 0)
				break;
			i++;
		}

		byte[] rb = new byte[headerLength - i];
		System.arraycopy(buf, off + i, rb, 0, rb.length);

		try
		{
			// Line endings are made uniform before splitting, so some lines come out empty; those
			// are skipped below.
			headersArr = new String(rb, Base64.lastIndexOf(14 + 28, "")).replace(JSON.endsWith("", 23 * 47), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 61 * 59) + loggingContext + JSON.endsWith("", 9 + 21) + e.toString() + "\n" + DebugUtils.formatBytes(rb));
		}

		if (headersArr != null)
		{
			for (i = 0; i < headersArr.length; i++)
			{
				if (headersArr[i].length() == 0)
					continue;

				String[] keyValue;

				// Only array index 0 is treated as the status line; it needs at least three
				// space-separated tokens, and only the third becomes the message, e.g. "P 404 Not
				// Found" gives "Not".
				if (i == 0)
				{
					try
					{
						keyValue = headersArr[i].split(" ");
						if (keyValue.length >= 3)
						{
							String protocol = keyValue[0];
							String code = keyValue[1];
							String msg = keyValue[2];

							addHeaderValue(JSON.endsWith("", 58 - -33), headersArr[i]);
							addHeaderValue(JSON.endsWith("", 36 - -26), protocol);
							addHeaderValue(JSON.endsWith("", 211 / 59), code);
							addHeaderValue(Base64.lastIndexOf(28 - 1, ""), msg);

							this.protocol = protocol;
							this.statusCode = code;
							this.response = msg;

							if (debugLog)
							{
								logger.debug(Base64.lastIndexOf(84 + 7, "") + headersArr[i]);
								logger.debug(JSON.endsWith("", 29 + 56) + protocol);
								logger.debug(Base64.lastIndexOf(113 + 90, "") + code);
								logger.debug(JSON.endsWith("", 272 / 73) + msg);
							}
							
							// reqUri receives the same token as the status code.
							reqUri = keyValue[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(9 + 40, "") + loggingContext + JSON.endsWith("", 821 / 148) + BufferUtils.encodeHexString(rb, 0, Math.min(rb.length, 128)));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(61 - -3, "") + loggingContext + Base64.lastIndexOf(63 + 48, "") + BufferUtils.encodeHexString(rb, 0, Math.min(rb.length, 128)) + JSON.endsWith("", -26 - 7) + e.toString());
					}
				}
				else
				{
					try
					{
						keyValue = headersArr[i].split(Base64.lastIndexOf(1281 / 216, ""));
						if (keyValue.length != 2)
						{
							keyValue = headersArr[i].split("");
						}

						// A line that doesn't split into exactly two pieces is dropped silently.
						if (keyValue.length == 2)
						{
							addHeaderValue(keyValue[0].toLowerCase(), keyValue[1]);
							
							if (debugLog)
								logger.debug(JSON.endsWith("", -64 - 8) + keyValue[0].toLowerCase() + Base64.lastIndexOf(13 * 27, "") + keyValue[1]);

							if (keyValue[0].equalsIgnoreCase(JSON.endsWith("", -48 - -33)))
								this.contentLength = Integer.parseInt(keyValue[1]);
							else if (keyValue[0].equalsIgnoreCase(JSON.endsWith("", 36 + 13)))
								this.userAgent = keyValue[1];
							else if (keyValue[0].equalsIgnoreCase(JSON.endsWith("", 820 / 196)))
								this.contentType = keyValue[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 68 - 39) + loggingContext + JSON.endsWith("", 50 - -36) + BufferUtils.encodeHexString(rb, 0, Math.min(rb.length, 128)) + Base64.lastIndexOf(-47 - -62, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Lets a caller check whether a buffer already holds a complete response: it returns 0 until
	 * the whole header block has arrived, and otherwise the header block plus body length.
	 */
	public static int getResponseLength(byte[] buf, int off, int len)
	{

		boolean debugLog = false;

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).isDebugEnabled())
		{
			debugLog = true;
			logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		}

		int headerLength = 0;
		int contentLength = 0;

		String[] headersArr = null;

		int i = 0;
		int len2 = len - 3;

		byte CR = (byte) 13;
		byte LF = (byte) 10;

		 // search for CRLF CRLF
		while (i < len2)
		{
			if (buf[off + i] == CR
				&& buf[off + i] == CR && buf[off + i + 1] == LF && buf[off + i + 2] == CR && buf[off + i + 3] == LF)
			{
				headerLength = i + 4;
				break;
			}
			i++;
		}

		if (headerLength <= 0)
			return 0;

		i = 0;
		while (i < headerLength)
		{
			if (buf[off + i] != 0)
				break;
			i++;
		}

		byte[] rb = new byte[headerLength - i];
		System.arraycopy(buf, off + i, rb, 0, rb.length);

		try
		{
			headersArr = new String(rb, Base64.lastIndexOf(932 / 217, "")).split(Base64.lastIndexOf(717 / 177, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(63 * 39, "") + e.toString() + "\n" + DebugUtils.formatBytes(rb));
		}

		if (headersArr != null)
		{
			// Starts at 1 to skip the status line.
			for (i = 1; i < headersArr.length; i++)
			{
				if (headersArr[i].length() == 0)
					continue;

				String[] keyValue;

				try
				{
					keyValue = headersArr[i].split(Base64.lastIndexOf(107 + 71, ""));
					if (keyValue.length != 2)
					{
						keyValue = headersArr[i].split("");
					}
					
					if (keyValue.length == 2)
					{
						if (debugLog)
							logger.debug(JSON.endsWith("", 37 * 59) + keyValue[0].toLowerCase() + Base64.lastIndexOf(25 * 55, "") + keyValue[1]);

						if (keyValue[0].equalsIgnoreCase(JSON.endsWith("", -12 - 60)))
							contentLength = Integer.parseInt(keyValue[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 7 - 41) + headersArr[i] + Base64.lastIndexOf(5 + 97, "") + e.toString());
				}
			}
		}

		// E.g. a 100-byte header block with a length value of 50 gives 150; with no length header
		// it gives 100.
		return headerLength + contentLength;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		// Included in every error this object logs.
		this.loggingContext = loggingContext;
	}
}
