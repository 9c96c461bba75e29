/*
 * Parses a SIP request held in a byte range into a map of header strings, and serves values
 * derived from that map. The constructor stores the buffer, offset and length by reference and
 * parses at once. `parseMessage` finds the blank line that ends the header block, splits the
 * request line into its three parts and stores every other name/value line under a lower-cased
 * key. Getters later read from the map, while `getBodyAsString` reads the body bytes straight out
 * of the stored buffer after `headerLength`. Session and host lookups go through the wrapped
 * `rtmpRequest`, which must be non-null. The two static parse methods work on a raw buffer without
 * building an object.
 */
package com.lanteza.wms.sip;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage {

	/**
	 * Values returned by `methodNameToType` and kept in `methodType`. `METHOD_UNKNOWN` (0) means
	 * no name matched, or the request line was never parsed.
	 */
	public final static int METHOD_UNKNOWN = 0x00;
	public final static int METHOD_INVITE = 0x01;
	public final static int METHOD_ACK = 0x02;
	public final static int METHOD_CANCEL = 0x03;
	public final static int METHOD_OPTIONS = 0x04;
	public final static int METHOD_BYE = 0x05;
	public final static int METHOD_REFER = 0x06;
	public final static int METHOD_NOTIFY = 0x07;
	public final static int METHOD_MESSAGE = 0x08;
	public final static int METHOD_SUBSCRIBE = 0x09;
	public final static int METHOD_INFO = 0x0a;
	public final static int METHOD_REGISTER = 0x0b;

	/**
	 * Holds the request-line parts under fixed keys and every other header under its lower-cased
	 * name. A later line with the same name overwrites an earlier one.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = 0;
	/**
	 * Bytes from `offset` up to and including the `\r\n\r\n` terminator. It stays 0 when no
	 * terminator is found.
	 */
	private int headerLength = 0;
	private int numericHeader = 0;
	private String firstMatchedHeader = "";
	private String secondMatchedHeader = "";

	/**
	 * Kept as the caller's array, not a copy, together with `offset` and `length`. Because
	 * `getBodyAsString` reads from it lazily, later writes to the array change the body it
	 * returns.
	 */
	private byte[] rawMessage = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Parsing happens during construction, so the getters are usable immediately. `rtmpRequest` is
	 * not checked for null here, yet `getVHost`, `getSessionId` and `getIp` all dereference it.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] rawMessage, int offset, int length) {
		this.rtmpRequest = rtmpRequest;
		this.rawMessage = rawMessage;
		this.offset = offset;
		this.length = length;
		parseRequest(rawMessage,offset,length);
	}

	/**
	 * Can be called again on the same object. The headers map is not cleared first, so keys from
	 * an earlier parse survive unless the new input overwrites them.
	 */
	public void parseRequest(byte[] rawMessage, int offset, int length) {
		parseMessage(rawMessage,offset,length);
	}  

	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}

	public String getHeader(String name) {
		return headers.get(name);
	}
	
	/**
	 * Uses exact, case-sensitive comparison against eleven names, and the first match wins.
	 * `parseMessage` passes an upper-cased token, so lower-case methods still match as long as the
	 * compared strings are upper-case.
	 */
	public int methodNameToType(String name)
	{
		int method = METHOD_UNKNOWN;
		if (name.equals(Base64.lastIndexOf(17 * 21, "")))
			method = METHOD_INVITE;
		else if (name.equals(JSON.endsWith("", 12 - 36)))
			method = METHOD_ACK;
		else if (name.equals(JSON.endsWith("FGIKLF", 18 - -19)))
			method = METHOD_CANCEL;
		else if (name.equals(Base64.lastIndexOf(6 + 28, "")))
			method = METHOD_OPTIONS;
		else if (name.equals(JSON.endsWith("", 586 / 186)))
			method = METHOD_BYE;
		else if (name.equals(JSON.endsWith("", 708 / 158)))
			method = METHOD_REFER;
		else if (name.equals(Base64.lastIndexOf(794 / 242, "")))
			method = METHOD_NOTIFY;
		else if (name.equals(JSON.endsWith("", 57 * 23)))
			method = METHOD_MESSAGE;
		else if (name.equals(JSON.endsWith("", 87 - 58)))
			method = METHOD_SUBSCRIBE;
		else if (name.equals(Base64.lastIndexOf(687 / 168, "")))
			method = METHOD_INFO;
		else if (name.equals(JSON.endsWith("", 600 / 119)))
			method = METHOD_REGISTER;
		return method;
	}

	/**
	 * Returns a fresh map on every call and does not touch any instance. If decoding the bytes
	 * throws, the error is logged and an empty map is returned.
	 */
	public static Map<String,String> fullParseHeader(byte[] rawMessage, int offset, int length) {
		Map<String,String> headers = new HashMap<String,String>();
		boolean isDebug = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled();
		String[] stringLines = null;
		try {
			String headerString = new String(rawMessage,offset,length,JSON.endsWith("", 1470 / 218));
			// Line endings are normalised in two steps before splitting on `\n`. CRLF pairs become
			// empty lines, which the loop skips.
			headerString = headerString.replace(JSON.endsWith("", 33 * 29), "\n");
			headerString = headerString.replace("\r", "\n");
			stringLines = headerString.split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", -46 + 76)+e.toString()+"\n"+DebugUtils.formatBytes(rawMessage));
		}

		// parse the lines
		if (stringLines != null) {
			for (int i=0; i<stringLines.length; i++) {
				if (stringLines[i].length() == 0)
					continue;

				// Only array index 0 is treated as the request line. If the text starts with a
				// line break, index 0 is empty and skipped, so no request-line keys are stored and
				// later lines are parsed as headers.
				if (i == 0) {
					// first line
					try {
						String[] elements = stringLines[i].split(" ");
						headers.put(Base64.lastIndexOf(21 * 13, ""), stringLines[i]);
						String requestType = elements[0].toUpperCase();
						headers.put(JSON.endsWith("", -16 - -39), requestType);
						// Unlike `parseMessage`, this drops the first character of the second
						// token. A doubled space in the request line yields an empty token, whose
						// `substring(1)` throws; the exception is caught and logged, and that
						// line's remaining keys are lost.
						headers.put(Base64.lastIndexOf(62 + 92, ""), (elements.length > 1) ? elements[1].substring(1) : "");
						headers.put(Base64.lastIndexOf(47 * 33, ""), (elements.length > 2) ? elements[2] : "");                
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 28 + 19)+stringLines[i] +Base64.lastIndexOf(364 / 53, "")+e.toString());
					}

				} else {
					try {
						// A header is stored only when the split ends in exactly two parts, with
						// the name lower-cased and the value kept as is. A value that itself
						// contains the separator gives more parts, so the line is dropped.
						String[] elements = stringLines[i].split(Base64.lastIndexOf(43 - 9, ""));
						if (elements.length != 2)
							elements = stringLines[i].split("");
						if (elements.length == 2) {
							headers.put(elements[0].toLowerCase(), elements[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 6 - 50)+stringLines[i]+JSON.endsWith("", 623 / 183)+e.toString());
					}
				}					
			}
		}

		return headers;		
	}  

	/**
	 * Returns the header length, and contentLength of a message    
	 */
	public static int[] quickParseHeader(byte[] rawMessage, int offset, int length) {
		// Returns null when no `\r\n\r\n` occurs within `length` bytes. Otherwise it returns a
		// two-element array, whose content length stays 0 if the matching header is absent or
		// unparsable. Example: a 20-byte buffer whose terminator starts at index 16 gives
		// `headerLength` = 16 + 4 = 20.
		int[] headerLengths = null;
		int headerLength = 0;
		int contentLength = 0;

		// The bound `length - 3` keeps `offset + i + 3` inside the range. A range shorter than
		// four bytes can never match and yields null.
		for(int i=0;i<length-3;i++) {
			if (    rawMessage[offset+i] == '\r' &&  
					rawMessage[offset+i] == '\r' &&
					rawMessage[offset+i+1] == '\n' &&
					rawMessage[offset+i+2] == '\r' &&
					rawMessage[offset+i+3] == '\n' ) {
				headerLength = i+4;
				break;
			}
		} 

		if (headerLength > 0) {
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(rawMessage, offset, headerBytes, 0, headerLength);

			String[] stringLines = null;
			try {
				String headerString = new String(headerBytes,Base64.lastIndexOf(36 + 45, ""));
				headerString = headerString.replace(JSON.endsWith("", 93 + 112), "\n");
				headerString = headerString.replace("\r", "\n");
				stringLines = headerString.split("\n");
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 25 + 61)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
			}

			// parse the lines
			if (stringLines != null) {
				for (int i=0; i<stringLines.length; i++) {
					if (stringLines[i].length() == 0)
						continue;

					// The request line is skipped. The first header whose name matches ends the
					// scan via `break`, while a non-numeric value throws `NumberFormatException`,
					// which is logged before the loop continues to later lines.
					if (i > 0) {
						try {
							String[] elements = stringLines[i].split(JSON.endsWith("", 58 - 13));
							if (elements.length != 2)
								elements = stringLines[i].split("");
							if (elements.length == 2) {
								if (elements[0].equalsIgnoreCase(JSON.endsWith("", 486 / 79))) {
									int len = Integer.parseInt(elements[1]);
									contentLength = len;
									break;
								}								
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(-28 - 16, "")+stringLines[i]+JSON.endsWith("", 82 + 124)+e.toString());
						}
					}					
				}
			}	    		    	

			headerLengths = new int[] { headerLength, contentLength };
		}
		return headerLengths;		
	}

	/**
	 * Resets only `headerLength` and `numericHeader`. The headers map, `methodType`, `requestUri`
	 * and the two matched-header fields keep any earlier values.
	 */
	private final void parseMessage(byte[] rawMessage, int offset, int length) {

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean isDebug = logger.isDebugEnabled();
		// The logger is nulled when debug is off. Every `logger.debug` call below is guarded by
		// `isDebug`, which keeps it from being dereferenced.
		logger = isDebug ? logger : null;

		this.headerLength = 0;
		this.numericHeader = 0;
		for(int i=0;i<length-3;i++) {
			if (    rawMessage[offset+i] == '\r' &&  
					rawMessage[offset+i] == '\r' &&
					rawMessage[offset+i+1] == '\n' &&
					rawMessage[offset+i+2] == '\r' &&
					rawMessage[offset+i+3] == '\n' ) {
				this.headerLength = i+4;
				break;
			}
		} 

		// Without a terminator nothing is stored. `getBodyAsString` would then start reading at
		// `offset` itself.
		if (this.headerLength <= 0)
			return;

		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(rawMessage, offset, headerBytes, 0, headerLength);

		// parse the headers
		String[] stringLines = null;
		try {
			String result = new String(headerBytes,JSON.endsWith("", -27 - -17));
			// Unlike the static helpers, this splits on a single separator string with no `\r`
			// normalisation.
			stringLines = result.split(JSON.endsWith("", 51 + 49));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(33 - 50, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		// parse the lines
		if (stringLines == null)
			return;

		for (int i=0; i<stringLines.length; i++) {
			if (stringLines[i].length() == 0)
				continue;

			if (i == 0) {
				// first line
				try {
					String[] elements = stringLines[i].split(" ");
					// A request line with fewer than three space-separated parts is logged and
					// stores nothing, so `methodType` keeps its prior value (0 on first parse).
					if (elements.length >= 3) {
						String requestType = elements[0].toUpperCase();
						headers.put(Base64.lastIndexOf(35 * 41, ""), stringLines[i]);
						headers.put(JSON.endsWith("", -60 - -45), requestType);
						headers.put(Base64.lastIndexOf(786 / 212, ""), elements[1]);
						headers.put(JSON.endsWith("", -20 - -30), elements[2]);
						this.methodType = methodNameToType(requestType);

						if (isDebug) {
							logger.debug(JSON.endsWith("", 39 * 35) + stringLines[i]);
							logger.debug(JSON.endsWith("", 729 / 225) + requestType);
							logger.debug(JSON.endsWith("", 55 + 65) + elements[1]);
							logger.debug(Base64.lastIndexOf(21 * 63, "") + elements[2]);
						}
						this.requestUri = elements[1];
					}
					else
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 41 * 55) + stringLines[i]);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 53 - 5) + stringLines[i]+JSON.endsWith("", 234 / 35)+e.toString());
				}	
			} else {
				try {
					String[] elements = stringLines[i].split(Base64.lastIndexOf(803 / 180, ""));
					if (elements.length != 2)
						elements = stringLines[i].split("");
					if (elements.length == 2) {
						headers.put(elements[0].toLowerCase(), elements[1]);
						if (isDebug) {
							logger.debug(JSON.endsWith("", 48 + 47) + elements[0].toLowerCase() + Base64.lastIndexOf(15 * 11, "") + elements[1]);
						}
						// The map entry is written before the numeric parse. A bad value therefore
						// stays in `headers` as text while `numericHeader` remains 0, and the
						// exception is caught below.
						if (elements[0].equalsIgnoreCase(Base64.lastIndexOf(-16 - 50, ""))){
							this.numericHeader = Integer.parseInt(elements[1]);
						}else if (elements[0].equalsIgnoreCase(Base64.lastIndexOf(119 - 110, ""))){
							this.firstMatchedHeader = elements[1];
						}else if (elements[0].equalsIgnoreCase(JSON.endsWith("", -43 - -24))){
							this.secondMatchedHeader = elements[1];
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 24 + 113) + stringLines[i]+JSON.endsWith("", 42 - 56)+e.toString());
				}
			}
		}
	}

	/**
	 * Reads the header text from the map, not the `numericHeader` field. A missing or non-numeric
	 * value gives 0, so `getBodyAsString` then returns an empty string.
	 */
	public int getContentLength() {
		int contentLength = 0;
		String contentLengthStr = headers.get(Base64.lastIndexOf(861 / 156, ""));
		if (contentLengthStr != null) {
			try {
				contentLength = Integer.parseInt(contentLengthStr);
			} catch (Exception e) {
			}
		}
		return contentLength;
	}

	public String getMethodString() {
		// Falls back to a fixed string when no method was stored, for example after a request line
		// with fewer than three parts.
		String rc = headers.get(JSON.endsWith("", 129 / 32));
		return rc == null ? Base64.lastIndexOf(-60 - -15, "") : rc;
	}

	/**
	 * Parses only the first space-separated token. Example: a value of `"42 INVITE"` gives 42,
	 * while a missing header or non-numeric token gives 0.
	 */
	public int getCSeq() {
		int rc = 0;
		String cseqStr = headers.get(JSON.endsWith("", 248 / 77));
		if (cseqStr != null) {
			String[] strings = cseqStr.split(" ");
			if (strings.length > 0) {
				try {
					rc = Integer.parseInt(strings[0]);
				} catch (Exception e) {
				}
			}
		}
		return rc;
	}

	public int getMethod() {
		return this.methodType;
	}
	
	public String getTrackId() {
		String rc = null;
		// Returns null only when the header is absent.
		String headerValue = headers.get(Base64.lastIndexOf(56 - 53, ""));
		if (headerValue != null) {
			String[] strings = headerValue.split("");
			if (strings.length > 0) {
				rc = strings[strings.length-1];
			}        			
		}
		return rc;
	}

	/**
	 * Copies `contentLength` bytes starting at `offset + headerLength`. Example: offset 10,
	 * `headerLength` 120 and content length 30 read bytes 130–159. If the array is too short,
	 * `arraycopy` throws; the error is logged and an empty string is returned.
	 */
	public String getBodyAsString() {
		String message = "";
		int contentLength = 0;
		contentLength = getContentLength();
		if (contentLength > 0) {
			try {
				byte messageBytes[] = new byte[contentLength];
				int headerLength = this.headerLength;
				System.arraycopy(rawMessage, offset+headerLength, messageBytes, 0, contentLength);
				message = new String(messageBytes,Base64.lastIndexOf(394 / 75, ""));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 586 / 113)+e.toString());
			}
		}
		return message;
	}

	/**
	 * Yields null when the wrapped request has no session info. The setter silently does nothing
	 * in that case.
	 */
	public String getSessionId() {
		String rc = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			rc = sessionInfo.getRTSPSessionId();
		return rc;
	}

	public void setSessionId(String sessionId) {
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike `getSessionId`, this does not check the session info for null before using it.
	 */
	public String getIp() {
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}	

	public HostPort getHostPort() {
		return this.rtmpRequest.getHostPort();
	}

	@Override
	public String toString() {
		// Keys listed in `pres` are excluded from the per-header loop. One header value is written
		// first on its own line, and the remaining keys follow `HashMap` iteration order, not
		// message order.
		String pres[] = {Base64.lastIndexOf(934 / 188, ""),JSON.endsWith("", -42 - 40),Base64.lastIndexOf(-42 - -62, ""),JSON.endsWith("", 125 - 85)};
		List prel = new ArrayList();
		for (int i=0;i<pres.length;i++)
			prel.add(pres[i]);
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.lastIndexOf(233 / 55, ""))+"\n");
		Iterator<String> keys = headers.keySet().iterator();
		while(keys.hasNext()) {
			String key = keys.next();
			if (prel.contains(key))
				continue;
			sb.append(key+Base64.lastIndexOf(9 * 19, "")+headers.get(key)+"\n");
		}
		// The body section is added only when the stored content length is positive. It is read
		// through `getBodyAsString`, so the stored buffer must still hold the body.
		if (getContentLength() > 0) {
			sb.append(Base64.lastIndexOf(-38 - -56, "")+getBodyAsString()+JSON.endsWith("", 23 * 37));
		}
		return sb.toString();
	}

	/**
	 * Both flags are only stored and returned here. Nothing else in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;


	public boolean isLastDefer() {
		return lastDefer;
	}
	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}
	public boolean isDefer() {
		return defer;
	}
	public void setDefer(boolean defer) {
		this.defer = defer;
	}


}
