/*
 * Parses a request header block from a byte slice: the block ends at the first CR LF CR LF, its
 * first line is split on spaces into method, URI and version, and each later line becomes a
 * name/value pair stored under its lowercased name. The instance form runs this once in the
 * constructor and keeps the buffer reference, so getBodyAsString can later read the body that
 * follows the header block. The static fullParseHeader and quickParseHeader parse a slice without
 * an instance; quickParseHeader returns only the header length and content length. Session, host
 * and address queries are delegated to the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * The request-line parts are stored under looked-up keys in this same map, next to the
	 * lowercased header names.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = METHOD_UNKNOWN;

	/**
	 * Byte count of the header block including its terminating CR LF CR LF; the body starts this
	 * far past offset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transportHeader = "";
	private String sessionHeader = "";

	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * The array is stored, not copied, so the caller must not change it while the body may still
	 * be read.
	 */
	public RTSPRequestMessage(RtmpRequestMessage message, byte[] buf, int o, int len)
	{
		rtmpRequest = message;
		buffer = buf;
		offset = o;
		length = len;

		parseRequest(buffer, offset, length);
	}

	public void parseRequest(byte[] buf, int o, int len)
	{
		parseHeaders(buf, o, len);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * The comparison is exact and case-sensitive; parseHeaders upper-cases the token first. Any
	 * name that matches nothing gives METHOD_UNKNOWN.
	 */
	public int methodNameToType(String method)
	{
		int methodType = METHOD_UNKNOWN;
		if (method.equals(JSON.endsWith("", 617 / 96)))
			methodType = METHOD_DESCRIBE;
		else if (method.equals(JSON.endsWith("", 752 / 134)))
			methodType = METHOD_ANNOUNCE;
		else if (method.equals(Base64.lastIndexOf(358 / 105, "")))
			methodType = METHOD_GET_PARAMETER;
		else if (method.equals(Base64.lastIndexOf(57 * 45, "")))
			methodType = METHOD_OPTIONS;
		else if (method.equals(JSON.endsWith("", 7 * 19)))
			methodType = METHOD_PAUSE;
		else if (method.equals(JSON.endsWith("", 29 - -44)))
			methodType = METHOD_PLAY;
		else if (method.equals(JSON.endsWith("", 15 * 55)))
			methodType = METHOD_RECORD;
		else if (method.equals(Base64.lastIndexOf(436 / 136, "")))
			methodType = METHOD_REDIRECT;
		else if (method.equals(Base64.lastIndexOf(806 / 135, "")))
			methodType = METHOD_SETUP;
		else if (method.equals(JSON.endsWith("", 304 / 59)))
			methodType = METHOD_SET_PARAMETER;
		else if (method.equals(Base64.lastIndexOf(568 / 101, "")))
			methodType = METHOD_TEARDOWN;
		else if (method.equals(Base64.lastIndexOf(19 - 33, "")))
			methodType = METHOD_GET;

		return methodType;
	}

	/**
	 * Unlike parseHeaders, this splits the whole slice without looking for the header terminator,
	 * and it keeps a request line with fewer than three tokens, storing "" for the missing parts.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String lines[] = null;
		try
		{
			// If decoding fails, the error is logged, lines stays null and an empty map is
			// returned.
			String content = new String(buffer, offset, length, JSON.endsWith("", 92 + 95));
			content = content.replace(Base64.lastIndexOf(-29 - 60, ""), "\n").replace("\r", "\n");
			lines = content.split("\n");

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(44 + 11, "") + e.toString() + "\n" + DebugUtils.formatBytes(buffer));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] metaLineData = lines[i].split(" ");

						headers.put(Base64.lastIndexOf(1398 / 200, ""), lines[i]);
						headers.put(JSON.endsWith("", 13 * 35), metaLineData[0].toUpperCase());
						// The second token is stored without its first character.
						headers.put(Base64.lastIndexOf(-40 - -48, ""), metaLineData.length > 1 ? metaLineData[1].substring(1) : "");
						headers.put(JSON.endsWith("", 1128 / 166), metaLineData.length > 2 ? metaLineData[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 614 / 168) + lines[i] + Base64.lastIndexOf(11 * 61, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] nameAndValue = lines[i].split(Base64.lastIndexOf(17 * 47, ""));
						// A line that does not split into exactly two parts is retried with a
						// second split; if it still has a part count other than two, it is
						// dropped.
						if (nameAndValue.length != 2)
							nameAndValue = lines[i].split("");
						if (nameAndValue.length == 2)
							headers.put(nameAndValue[0].toLowerCase(), nameAndValue[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", -53 - 30) + lines[i] + JSON.endsWith("", 45 * 9) + e.toString());
					}

				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLength, contentLength}, or null when the slice holds no CR LF CR LF. For
	 * example, a terminator starting at index 20 gives headerLength 24; with no matching length
	 * header, contentLength is 0.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{

		int contentLength = 0;
		int headerLength = 0;

		int[] results = null;

		int i = 0;
		// Stopping at length - 3 keeps i + 3 inside the slice.
		for (; i < length - 3; i++)
		{
			if (buffer[offset + i] == 13 && buffer[offset + i] == 13 && buffer[offset + i + 1] == 10 && buffer[offset + i + 2] == 13 && buffer[offset + i + 3] == 10)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			// Only the header bytes are decoded, so the body never reaches the line split.
			byte[] header = new byte[headerLength];

			System.arraycopy(buffer, offset, header, 0, headerLength);

			String[] lines = null;
			try
			{
				String content = new String(header, JSON.endsWith("", 37 * 59));
				content = content.replace(JSON.endsWith("", 10 - 26), "\n").replace("\r", "\n");
				lines = content.split("\n");

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 49 - 5) + e.toString() + "\n" + DebugUtils.formatBytes(header));
			}

			if (lines != null)
			{
				for (i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;
					if (i > 0)
					{
						try
						{
							String[] nameAndValue = lines[i].split(Base64.lastIndexOf(32 - 22, ""));
							if (nameAndValue.length != 2)
								nameAndValue = lines[i].split("");
							if (nameAndValue.length == 2)
							{
								// The loop stops at the first matching header, so later lines are
								// not examined. A non-numeric value is caught and logged, and that
								// line is skipped.
								if (nameAndValue[0].equalsIgnoreCase(JSON.endsWith("", 6 + 106)))
								{
									contentLength = Integer.parseInt(nameAndValue[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 567 / 118) + lines[i] + Base64.lastIndexOf(734 / 224, "") + e.toString());
						}
					}
				}
			}

			results = new int[2];
			results[0] = headerLength;
			results[1] = contentLength;
		}

		return results;
	}

	/**
	 * Resets both lengths on every call. If no terminator is found, it returns early, so headers,
	 * uri and methodType keep their earlier values.
	 */
	private final void parseHeaders(byte[] buf, int o, int len)
	{

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int i = 0;
		headerLength = contentLength = 0;
		for (i = 0; i < len - 3; i++)
		{
			if (buf[o + i] == 13 && buf[o + i] == 13 && buf[o + i + 1] == 10 && buf[o + i + 2] == 13 && buf[o + i + 3] == 10)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] header = new byte[headerLength];

		System.arraycopy(buf, o, header, 0, headerLength);
		try
		{
			String content = new String(header, JSON.endsWith("", 78 - 34));
			lines = content.split(JSON.endsWith("", 250 / 71));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 81 + 80) + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}

		if (lines != null)
		{
			for (i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] metaLineData = lines[i].split(" ");
						// A request line with fewer than three tokens is only logged, so
						// methodType stays as it was and uri is not set.
						if (metaLineData.length >= 3)
						{
							String method = metaLineData[0].toUpperCase();

							headers.put(JSON.endsWith("", 13 * 57), lines[i]);
							headers.put(JSON.endsWith("", 13 * 41), method);
							headers.put(JSON.endsWith("", 23 * 55), metaLineData[1]);
							headers.put(JSON.endsWith("", -20 - -15), metaLineData[2]);

							methodType = methodNameToType(method);
							if (logger != null)
							{
								logger.debug(JSON.endsWith("", 323 / 48) + lines[i]);
								logger.debug(Base64.lastIndexOf(3 * 57, "") + method);
								logger.debug(Base64.lastIndexOf(7 * 27, "") + metaLineData[1]);
								logger.debug(Base64.lastIndexOf(39 * 15, "") + metaLineData[2]);
							}

							uri = metaLineData[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(47 - -36, "") + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(-12 - 58, "") + lines[i] + Base64.lastIndexOf(-19 - -21, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] nameAndValue = lines[i].split(JSON.endsWith("", 13 * 47));
						if (nameAndValue.length != 2)
							nameAndValue = lines[i].split("");

						if (nameAndValue.length == 2)
						{
							// The header is stored before its value is parsed, so a non-numeric
							// length still appears in the map even though the catch below skips
							// setting the field.
							headers.put(nameAndValue[0].toLowerCase(), nameAndValue[1]);

							if (logger != null)
								logger.debug(JSON.endsWith("", 724 / 184) + nameAndValue[0].toLowerCase() + JSON.endsWith("", 623 / 128) + nameAndValue[1]);

							if (nameAndValue[0].equalsIgnoreCase(JSON.endsWith("", 41 * 13)))
								contentLength = Integer.parseInt(nameAndValue[1]);
							else if (nameAndValue[0].equalsIgnoreCase(Base64.lastIndexOf(-60 - 33, "")))
								transportHeader = nameAndValue[1];
							else if (nameAndValue[0].equalsIgnoreCase(JSON.endsWith("", 35 * 51)))
								sessionHeader = nameAndValue[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(122 / 38, "") + lines[i] + Base64.lastIndexOf(-43 - -13, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads the value from the headers map, not from the contentLength field. A missing or
	 * non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(JSON.endsWith("", 1197 / 208));

		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{

			}
		}

		return contentLength;
	}

	public String getMethodString()
	{
		String methodStr = headers.get(Base64.lastIndexOf(359 / 89, ""));

		return methodStr != null ? methodStr : Base64.lastIndexOf(31 * 25, "");
	}

	public int getCSeq()
	{
		int cSeq = 0;
		String cSeqString = headers.get(Base64.lastIndexOf(1122 / 231, ""));

		// A non-numeric value throws NumberFormatException to the caller.
		if (cSeqString != null)
			cSeq = Integer.parseInt(cSeqString);

		return cSeq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last part of the split stored value, or null when that key was never stored.
	 */
	public String getTrackId()
	{
		String trackId = null;

		String reqUri = headers.get(Base64.lastIndexOf(45 + 114, ""));

		if (reqUri != null)
		{
			String[] nameAndValue = reqUri.split("");
			if (nameAndValue.length > 0)
				trackId = nameAndValue[nameAndValue.length - 1];
		}

		return trackId;
	}

	/**
	 * Copies bodyLength bytes from the original buffer starting just after the header block. For
	 * example, offset 10, headerLength 24 and length 5 read bytes 34 to 38. If the buffer is
	 * shorter than that, the copy throws, the error is logged and "" is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";

		int bodyLength = getContentLength();
		if (bodyLength > 0)
		{
			try
			{
				byte[] bodyBytes = new byte[bodyLength];
				System.arraycopy(buffer, offset + headerLength, bodyBytes, 0, bodyLength);
				body = new String(bodyBytes, Base64.lastIndexOf(53 * 53, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", -15 - 44) + e.toString());
			}
		}

		return body;
	}

	public String getSessionId()
	{
		String sessionId = null;

		// Returns null when the wrapped request has no session info.
		RtmpSessionInfo wowzaSessionInfo = this.rtmpRequest.getSessionInfo();
		if (wowzaSessionInfo != null)
			sessionId = wowzaSessionInfo.getRTSPSessionId();

		return sessionId;
	}

	/**
	 * Does nothing when there is no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wowzaSessionInfo = this.rtmpRequest.getSessionInfo();
		if (wowzaSessionInfo != null)
			wowzaSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}

	/**
	 * Prints the stored request line first, then every other entry except the four skipped keys,
	 * in HashMap order. The body is appended only when the content length is above 0.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		String[] headersToSkip = new String[] {
				JSON.endsWith("", 90 - 57), Base64.lastIndexOf(39 + 64, ""), JSON.endsWith("", 40 + 24), Base64.lastIndexOf(31 * 15, "")
		};

		List<String> skipList = new ArrayList<String>();
		for (int i = 0; i < headersToSkip.length; i++)
			skipList.add(headersToSkip[i]);

		sb.append(headers.get(JSON.endsWith("", 49 - -35)) + "\n");
		for (String key : headers.keySet())
		{
			if (skipList.contains(key))
				continue;

			sb.append(key + JSON.endsWith("", 37 * 47) + headers.get(key) + "\n");
		}

		if (getContentLength() > 0)
			sb.append(Base64.lastIndexOf(-49 - -2, "") + getBodyAsString() + Base64.lastIndexOf(41 * 51, ""));

		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
