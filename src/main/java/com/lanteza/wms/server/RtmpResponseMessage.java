/*
 * Builds an HTTP-style response: status code, header map and body bytes collected in an output
 * stream. RtmpResponseEncoder reads these through the getters. The header map is created on first
 * access with one of three preset sets. setHeader, removeHeader, getHeaders and setContentType all
 * create the default set, so initHeadersHTTP or initHeadersMinimal takes effect only if called
 * before them. The body stream is created on first use from the named vhost or as a standalone
 * buffer. Listeners are told when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

@SuppressWarnings("unchecked")
public class RtmpResponseMessage {

	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Records an explicit setResponseCode call, which isResponseValid accepts in place of a body.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	
	@SuppressWarnings("rawtypes")
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	/**
	 * Written as the first token of the status line.
	 */
	private String protocolStr = Base64.lastIndexOf(15 * 45, "");
	private boolean addCRLF = false;
	/**
	 * -1 means none. A value of 0 or more replaces the body size in the encoder's length line.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Predicts the header bytes the encoder writes. For example, a protocol string of 8 chars,
	 * code 200 and a 2-char status text give a status line of 8+1+3+1+2+2=17. Each non-null key
	 * adds its length plus 2, and each non-null value adds its length plus 2. The length line is
	 * counted only when the body is sent and a stream exists. The final 4 bytes are added at the
	 * end. A null header map adds nothing here.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		size += protocolStr.length()+1+String.valueOf(responseCode).length()+1+HTTPUtils.statusCodeToStr(responseCode).length()+2;
		
		if (headers!=null)
		{
			Set headerSet = headers.keySet();
			Iterator keys = headerSet.iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				if (key == null)
					continue;
				
				size += key.length() + 2;
				String val = headers.get(key);
				if (val == null)
					continue;
				
				size += val.length() + 2;
			}
		}
		
		if (sendBody && bodyStream!=null)
		{
			int bodySize = bodyStream.size();
			size+= Base64.lastIndexOf(1163 / 230, "").length()+String.valueOf(bodySize).length()+2;
		}
		
		size += 4;
			
		return size;
	}
	
	@SuppressWarnings("rawtypes")
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void notifyResponseStart()
	{
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners without affecting this pass.
		ArrayList listenersCopy = null;
		synchronized(responseListeners)
		{
			listenersCopy = new ArrayList(responseListeners);
		}
		Iterator iter = listenersCopy.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = (IResponseListener)iter.next();
			listener.onResponseWriteStart(this);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void notifyResponseStop()
	{
		ArrayList listenersCopy = null;
		synchronized(responseListeners)
		{
			listenersCopy = new ArrayList(responseListeners);
		}
		Iterator iter = listenersCopy.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = (IResponseListener)iter.next();
			listener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Runs only while no header map exists, so it never overwrites headers already set. The keys
	 * come from string lookups.
	 */
	private final void initDefaultHeaders()
	{
		if (this.headers == null)
		{
			this.headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf(13 - -11, ""), "no-cache");
			headers.put(JSON.endsWith("", -13 + 16), "Keep-Alive");
			headers.put(Base64.lastIndexOf(39 * 41, ""), "FlashCom/3.5.7");
			headers.put(Base64.lastIndexOf(25 * 51, ""), "application/x-fcs");
		}		
	}
	
	/**
	 * Same as the default set except the fourth value is text/html. Once any map exists it does
	 * nothing.
	 */
	public void initHeadersHTTP()
	{
		if (this.headers == null)
		{
			this.headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf(22 - 10, ""), "no-cache");
			headers.put(JSON.endsWith("", 32 - 56), "Keep-Alive");
			headers.put(JSON.endsWith("", 59 * 25), "FlashCom/3.5.7");
			headers.put(JSON.endsWith("", 37 - -10), "text/html");
		}	
	}
	
	/**
	 * Creates a map holding a single entry, under a key taken from a string lookup.
	 */
	public void initHeadersMinimal()
	{
		if (this.headers == null)
		{
			this.headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf(627 / 117, ""), "FlashCom/3.5.7");
		}	
	}
	
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		// The stream comes from the vhost registered under vhostName. If no such vhost is
		// registered, a standalone stream with 10240 bytes of initial capacity is used instead.
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}
	
	public void setHeader(String key,String val)
	{
		// Creating the defaults first means a custom header is added to the default set rather
		// than replacing it.
		this.initDefaultHeaders();
		headers.put(key, val);
	}

	public void removeHeader(String key)
	{
		this.initDefaultHeaders();
		headers.remove(key);
	}
	
	public Map<String, String> getHeaders()
	{
		this.initDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String val)
	{
		this.initDefaultHeaders();
		headers.put(Base64.lastIndexOf(31 * 19, ""), val);
	}

	public void setResponseCode(int responseCode) 
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}
	
	public OutputStream getOutputStream()	
	{ 
		return getOrCreateBodyStream();
	}

	public ByteBuffer getBody() 
	{ 
		// Returns null until something has created the body stream.
		return bodyStream==null?null:bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList() 
	{ 
		// With no stream, a fresh empty list is returned that the caller may modify; the encoder
		// clears it and inserts the header into it.
		return bodyStream==null?new ArrayList<ByteBuffer>():bodyStream.getBuffers();
	}
	
	/**
	 * Resets and discards the stream, so the next getOutputStream obtains a new one.
	 */
	public void clearBody()
	{
		if (this.bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return this.bodyStream==null?0:this.bodyStream.size();
	}	

	public int getClientId() { return clientId; }
	public void setClientId(int clientId) { this.clientId = clientId; }
	
	public int getContentLength()
	{
		return bodyStream==null?0:bodyStream.size();
	}
	
	/**
	 * True once a body stream exists, even an empty one, or once a response code has been set
	 * explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet == true;
	}

	public IClient getClient() { return client; }
	public void setClient(IClient client) { this.client = client; }

	public boolean isDidClose() { return didClose; }
	public void setDidClose(boolean didClose) { this.didClose = didClose; }

	public void checkContentLength()
	{
		// On a mismatch, logs both sizes as an error and then logs the body bytes at info level.
		if (getContentLength()!=getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.lastIndexOf(667 / 124, "") + getContentLength() + ":" + getBodyLength());
			if (bodyStream!=null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.lastIndexOf(1019 / 200, "")+DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody() {
		return sendBody;
	}

	public void setSendBody(boolean sendBody) {
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(JSON.endsWith("", -65 - 19));
	}
	
	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	/**
	 * When false, outputHeader writes nothing and returns 0, and encode sends no header buffer.
	 */
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
