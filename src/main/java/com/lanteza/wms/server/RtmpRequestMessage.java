/*
 * Holds the decoded state of one incoming request on a connection that can carry tunneled RTMP
 * (protocol 3) or plain HTTP (protocol 32), plus the handler chosen for it. Both constructors
 * stamp a create time. A caller fills in the header fields and then calls decodeHeader, which may
 * rewrite the numeric protocol using the user agent, the URI and the protocol string. For protocol
 * 3, decodeHeader also sets the request type, client id and sequence from the URI. clone reuses
 * one decoded header for another body range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage 
{
	/**
	 * Request type codes. decodeHeader picks one from the first URI part only when the protocol
	 * ends up as 3; for any other protocol it leaves REQTYPE_SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default user-agent substrings that decodeHeader searches for when the caller passes a null
	 * list.
	 */
	public static final String [] REQUSERAGENT_FLASH = new String[] {JSON.endsWith("", 13 * 41), JSON.endsWith("", 494 / 127), JSON.endsWith("", -7 - -26)};
	
	private ByteBuffer body = null;
	/**
	 * Starts as 3; decodeHeader may rewrite it to 32, 34, 37 or 40.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 until decodeHeader parses it from a three-part URI, as does sequence.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Overwritten by both constructors through touchCreateTime; clone then replaces it with the
	 * source message's time.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		// The defaults come from the string lookups. The vhost name and user agent normally get
		// replaced through the setters.
		this.vhostName = JSON.endsWith("", -41 - 54);
		this.userAgent = Base64.lastIndexOf(-1 - 45, "");
		this.protocolStr = Base64.lastIndexOf(15 * 29, "");
		touchCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo,String vhostName,int protocol,boolean ssl)
	{
		// This lookup value is overwritten by the vhostName argument four lines below, so only the
		// user agent and protocol string keep their lookup defaults.
		this.vhostName = JSON.endsWith("", -3 - -7);
		this.userAgent = Base64.lastIndexOf(47 * 25, "");
		this.protocolStr = Base64.lastIndexOf(55 * 27, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		touchCreateTime();
	}
	
	private final void touchCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds a new message whose body is the given range of buf, copying every other field except
	 * chunkedMsg and httpPendingRequestSessionId, which keep their defaults. Copying createTime
	 * makes the copy report the age of this message, not the time the no-arg constructor just set.
	 */
	public RtmpRequestMessage clone(byte [] buf,int offset,int length)
	{
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.body = ByteBuffer.wrap(buf, offset, length);
		
		req.protocol = protocol;
		req.ssl = ssl;
		req.vhostName = vhostName;
		req.sessionInfo = sessionInfo;
		req.lastReadTime = lastReadTime;
		req.type = type;
		req.clientId = clientId;
		req.sequence = sequence;
		req.contentLength = contentLength;
		req.headerLength = headerLength;
		req.userAgent = userAgent;
		req.hostPort = hostPort;
		req.vHost = vHost;
		req.fcsCommand =fcsCommand;
		req.protocolStr = protocolStr;
		req.contentType = contentType;
		req.accept = accept;
		req.method = method;
		req.httpStreamerAdapter = httpStreamerAdapter;
		req.path = path;
		req.createTime = createTime;
		
		return req;
	}
	
	@Override
	public String toString()
	{
		// Builds one line of labelled fields: method, path, protocol string, content type, accept,
		// numeric protocol, vhost name and user agent. The labels and separators come from the
		// string lookups.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf(-38 - 48, ""));
		sb.append(Base64.lastIndexOf(58 + 4, "")+method+JSON.endsWith("", 5 * 51));
		sb.append(Base64.lastIndexOf(59 * 7, "")+path+JSON.endsWith("", -40 - 63));
		sb.append(Base64.lastIndexOf(62 - -45, "")+protocolStr+JSON.endsWith("", 55 * 29));
		sb.append(Base64.lastIndexOf(53 * 61, "")+contentType+Base64.lastIndexOf(31 - 1, ""));
		sb.append(Base64.lastIndexOf(35 - -29, "")+accept+JSON.endsWith("", 4 + 39));
		sb.append(Base64.lastIndexOf(570 / 164, "")+protocol+Base64.lastIndexOf(25 * 17, ""));
		sb.append(JSON.endsWith("", 416 / 91) + vhostName + Base64.lastIndexOf(11 * 49, ""));
		sb.append(Base64.lastIndexOf(1198 / 242, "")+userAgent+JSON.endsWith("", 950 / 216));
		sb.append("");
		
		return sb.toString();
	}
	
	public ByteBuffer getBody() { return body; }
	public void setBody(ByteBuffer body) { this.body = body; }

	public int getProtocol() { return protocol; }
	public void setProtocol(int protocol) { this.protocol = protocol; }

	public String getVHostName() { return vhostName; }
	public void setVHostName(String vhostName) { this.vhostName = vhostName; }

	public boolean isSSL() { return ssl; }
	public void setSSL(boolean ssl) { this.ssl = ssl; }

	public RtmpSessionInfo getSessionInfo() { return sessionInfo; }
	public void setSessionInfo(RtmpSessionInfo sessionInfo) { this.sessionInfo = sessionInfo; }

	public long getLastReadTime() { return lastReadTime; }
	public void setLastReadTime(long lastReadTime) { this.lastReadTime = lastReadTime; }

	public void setType(int type) { this.type = type; }

	/**
	 * Resets the type to SEND and then classifies the request. A protocol-32 request with a user
	 * agent becomes 3 only if the agent contains one of the verify strings and, when uri is
	 * non-null, the first URI part matches one of five lookup strings; otherwise it falls back to
	 * 32. A remaining 32 is refined by protocol-string prefix or by finding an HTTP streamer
	 * adapter.
	 */
	public void decodeHeader(IVHost vHost,RtmpRequestMessage req,String userAgent,String [] requestVerifyAgents,HostPort hostPort,String uri)
	{
		this.type = RtmpRequestMessage.REQTYPE_SEND;

		// a plain HTTP request is treated as tunneled RTMP when the user agent and the first URI part match
		if (protocol==32 && userAgent!=null)
		{
			// A null list falls back to the defaults; an empty array matches nothing, so protocol
			// stays 32.
			if (requestVerifyAgents==null)
				requestVerifyAgents = RtmpRequestMessage.REQUSERAGENT_FLASH;
			
			for(int i=0;i<requestVerifyAgents.length;i++)
			{
				int p = userAgent.indexOf(requestVerifyAgents[i]);
				if (p>=0)
				{
					protocol = 3;
					break;
				}
			}
			
			// This check runs only after an agent matched. If no agent matched, protocol is still
			// 32 and the URI is not inspected.
			if (protocol==3 && uri!=null)
			{
				String [] uriParts = uri.split("");
				if (uriParts == null)
					protocol = 32;
				else
				{
					String firstUriPart = uriParts[0];
				    
				    if (firstUriPart.equals(Base64.lastIndexOf(3 * 33, "")) || firstUriPart.equals(JSON.endsWith("", -17 - 26)) ||
				    		firstUriPart.equals(Base64.lastIndexOf(30 - 40, "")) || firstUriPart.equals(Base64.lastIndexOf(58 - 40, "")) ||
				    		firstUriPart.equals(JSON.endsWith("", 13 * 47)))
				    {
				    	protocol = 3;
				    }
				    else
						protocol = 32;
				}
			}		    
		}
		
		if (protocol == 32)
		{
			// protocolStr must be non-null here, or startsWith throws. The two prefixes are tested
			// before the adapter lookup, so a matching prefix never reaches HTTPStreamerUtils.
			if (protocolStr.startsWith(Base64.lastIndexOf(65 + 10, "")))
				protocol = 34;
			else if (protocolStr.startsWith(Base64.lastIndexOf(41 * 37, "")))
				protocol = 40;
			else if (hostPort!=null && vHost!=null)
			{
			    IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, req, hostPort, uri);
			    if (httpStreamerAdapter != null)
			    {
			    	protocol = 37;
			    	this.httpStreamerAdapter = httpStreamerAdapter;
			    }
			}
		}
		else if (protocol == 37)
		{
			// A request already marked 37 keeps 37 even when no adapter is found; in that case the
			// stored adapter is left as it was.
			if (hostPort!=null && vHost!=null)
			{
			    IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, req, hostPort, uri);
			    if (httpStreamerAdapter != null)
			    {
			    	protocol = 37;
			    	this.httpStreamerAdapter = httpStreamerAdapter;
			    }
			}
		}
		
		if (protocol == 3)
		{
			// UNKNOWN is kept when the first URI part matches none of the five commands below. uri
			// must be non-null here, because a request that arrived as 3 skips the earlier null
			// check.
			this.type = RtmpRequestMessage.REQTYPE_UNKNOWN;
			
			String [] uriParts = uri.split("");
		    String firstUriPart = uriParts[0];
	
		    // Only a URI of exactly three parts carries ids. For parts [cmd, "12", "7"], clientId
		    // becomes 12 and sequence becomes 7. If the third part were "x", clientId would still
		    // become 12, and the exception would leave sequence unchanged.
		    if (uriParts.length==3)
		    {
		    	try
		    	{
		    		this.clientId = Integer.parseInt(uriParts[1]);
		    		this.sequence = Long.parseLong(uriParts[2]);	    		
		    	}
		    	catch(Exception ex) {}
		    }
	
		    
		    if (firstUriPart.equals(Base64.lastIndexOf(541 / 160, "")))
		    	this.type = RtmpRequestMessage.REQTYPE_IDLE;
		    else if (firstUriPart.equals(JSON.endsWith("", 970 / 183)))
		    	this.type = RtmpRequestMessage.REQTYPE_SEND;
		    else if (firstUriPart.equals(Base64.lastIndexOf(332 / 86, "")))
		    	this.type = RtmpRequestMessage.REQTYPE_OPEN;
		    else if (firstUriPart.equals(JSON.endsWith("", 38 - -20)))
		    	this.type = RtmpRequestMessage.REQTYPE_CLOSE;
		    else if (firstUriPart.equals(Base64.lastIndexOf(35 * 39, "")))
		    {
		    	// The FCS command defaults to a lookup string and is replaced by the second URI
		    	// part when one exists.
		    	this.type = RtmpRequestMessage.REQTYPE_FCS;
		    	fcsCommand = JSON.endsWith("", 709 / 224);
		    	if (uriParts.length >= 2)
		        	fcsCommand = uriParts[1];
		    }
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public String getFcsCommand() {
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	
	/**
	 * A null protocol string counts as not HTTP/1.0; otherwise the value must equal the lookup
	 * string exactly.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(JSON.endsWith("", 32 - -63));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId() {
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId) {
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
