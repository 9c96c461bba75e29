/*
 * Holds one outgoing request as a request line (command, target, protocol), ordered headers and an
 * optional body, and turns them into text or raw bytes. addHeader writes the value into a map and
 * records the name in a list on first use, so toString and getMessage emit headers in
 * first-insertion order. getMessage also adds its own headers before serializing, which changes
 * the object's state. clone copies every field except handled, which it resets to false.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Latest value per header name; a repeated addHeader replaces the value, but the name keeps
	 * its original position in headerNames.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * First-insertion order of header names; this list alone decides the output order.
	 */
	List<String> headerNames = new ArrayList<String>();
	/**
	 * Body bytes; null means no body, so getMessage sizes the output from the header text alone.
	 */
	byte[] content = null;
	String command = Base64.lastIndexOf(70 - 14, "");
	String target = "";
	String protocol = JSON.endsWith("", 323 / 97);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest retObj = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		retObj.headers.putAll(headers);
		retObj.headerNames.addAll(headerNames);
		// The copy shares this same byte array; the header map and name list are new containers.
		retObj.content = content;
		retObj.command = command;
		retObj.target = target;
		retObj.protocol = protocol;

		// The copy starts out unhandled whatever this object's state is.
		retObj.handled = false;
		retObj.authResponse = authResponse;
		retObj.initialReq = initialReq;
		retObj.trackId = trackId;
		return retObj;
	}

	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		// A linear scan that keeps each name listed only once.
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cseq)
	{
		// The number is stored as decimal text, e.g. 42 becomes "42"; calling again replaces the
		// value in place.
		addHeader(Base64.lastIndexOf(29 * 47, ""), cseq + "");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] value)
	{
		this.content = value;
	}

	public void setContent(String value)
	{
		// Encoded with the platform default charset.
		this.content = value.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, e.g. "setup" becomes "SETUP".
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Uses "\n" line endings, which differ from the separators getMessage writes.
		sb.append(command + " " + target + " " + protocol + "\n");
		
		for(String name : headerNames)
		{
			String value = headers.get(name);
			sb.append(name + JSON.endsWith("", 207 / 31) + value + "\n");
		}
		
		return sb.toString();
	}

	public byte[] getMessage()
	{
		byte[] ret = null;
		try
		{
			// The value is the body size in decimal, e.g. a 120-byte body gives "120"; repeated
			// calls overwrite it with the current size.
			if (content != null)
				addHeader(Base64.lastIndexOf(-52 - 4, ""), "" + content.length);
			// Added only when absent, so a caller-set value is kept; the value combines
			// MediaStreamBase.p with the release version and build number.
			if (!containsHeader(Base64.lastIndexOf(533 / 124, "")))
				addHeader(Base64.lastIndexOf(1564 / 224, ""), Base64.lastIndexOf(27 - 32, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.endsWith("", 709 / 183) + ReleaseInfo.getBuildNumber());
			
			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + Base64.lastIndexOf(416 / 95, ""));

			for (String key : headerNames)
				sb.append(key + Base64.lastIndexOf(29 * 63, "") + headers.get(key) + JSON.endsWith("", 1162 / 226));

			sb.append(Base64.lastIndexOf(752 / 132, ""));

			byte[] hdr = sb.toString().getBytes();
			
			// E.g. 200 header bytes plus a 120-byte body gives 320.
			int capacity = hdr.length + (content == null ? 0 : content.length);
			
			int off = 0;
			ret = new byte[capacity];

			System.arraycopy(hdr, 0, ret, off, hdr.length);
			off += hdr.length;
			
			if (content != null)
			{
				System.arraycopy(content, 0, ret, off, content.length);
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown; the return is null if the failure came before
			// allocation.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.lastIndexOf(422 / 137, "") + e.toString());
		}

		
		return ret;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
