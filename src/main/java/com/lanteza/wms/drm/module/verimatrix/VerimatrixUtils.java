/*
 * Static helpers for a key server: each public operation builds a request URL from host, port and
 * identifiers, sends it through httpRequest, and copies the HTTP status into a new
 * VerimatrixKeyResponse. Key requests also fill in the key bytes and location fields. Every
 * operation catches exceptions, logs them and still returns its response, so callers must check
 * code rather than expect a throw. httpRequest opens the connection, writes optional post data,
 * and reads the body only on status 200, up to a byte limit. The shared static flags debugLog and
 * useBackdoorURL change logging and the key location for every caller.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * VerimatrixUtils - support class for Verimatrix key server integration
 */
public class VerimatrixUtils
{
	static final public String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	static final public String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	static final public String VERIMATRIX_REQ_HTTP = "";
	static final public String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, delete, key request and create log the URL and status at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, non-smooth key requests ignore the server's location header and build the
	 * location base from host and port instead.
	 */
	public static boolean useBackdoorURL = false;
			
	/**
	 * Filled by httpRequest. If the request fails before a status is read, status stays 0, body
	 * stays null and headers stays empty.
	 */
	static class HTTPInternalResponse
	{
		int status = 0;
		byte[] body = null;
		Map<String,List<String>> headers = new HashMap<String,List<String>>();
		
	}
	
	/**
	 * Prints each header name, then each of its values, to standard output. A name whose value
	 * list is null prints alone.
	 */
	static public void vermatrixDumpOutHeaders(Map<String,List<String>> headers)
	{
		for(String headerName:headers.keySet())
		{
			System.out.println(JSON.endsWith("", 586 / 106)+headerName);
			List<String> headerValues = headers.get(headerName);
			if(headerValues == null)
				continue;
			for(String headerValue:headerValues)
			{
				System.out.println(JSON.endsWith("", 45 * 51)+headerValue);
			}
		}
	}
	
	/**
	 * httpRequest catches its own exceptions, so a failed connection usually shows up here as code
	 * 0 rather than in the catch block.
	 */
	static public VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean requireSsl)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try{
			// 1048576L caps the read body at 1024 × 1024 bytes, the same limit every operation
			// here uses.
			response.code = httpRequest((requireSsl?Base64.lastIndexOf(472 / 99, ""):JSON.endsWith("", 121 - 116))+host+""+port+"", JSON.endsWith("", 185 / 38), timeout, null, null, 1048576L).status;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 720 / 189)+ex.toString());			
		}
		
		return response;
	}
	
	static public VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeout, boolean requireSsl, long contentId, String assetId)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
        
		try
		{
			String url = (requireSsl?Base64.lastIndexOf(31 * 19, ""):Base64.lastIndexOf(58 - -27,""))+host+""+port+Base64.lastIndexOf(-39 - -52, "")+contentId+JSON.endsWith("", -53 - 22)+assetId;
			// No post data and no extra headers are sent, so only the status matters.
			HTTPInternalResponse httpResponse = httpRequest(url, JSON.endsWith("", 516 / 123), timeout, null, null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.endsWith("", 21 * 51)+url+JSON.endsWith("", 799 / 130)+httpResponse.status);
			
			response.code = httpResponse.status;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", -20 - -55)+ex.toString());			
		}
		
		return response;
	}
	
	/**
	 * Fills key and location fields only on status 200. On any other status, only code is set.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeout, boolean requireSsl, long contentId, String assetId, long keyIndex, int resourceType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
        
		try
		{
			String url = null;
			// Smooth resources use a different URL layout and return the key in headers instead of
			// the body.
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				url = (requireSsl?Base64.lastIndexOf(-34 - -53, ""):JSON.endsWith("", 353 / 72))+host+""+port+Base64.lastIndexOf(784 / 149, "")+contentId+Base64.lastIndexOf(-65 + 98, "")+assetId+JSON.endsWith("", 1647 / 247)+keyIndex;
			}
			else
			{
				url = (requireSsl?JSON.endsWith("", 66 - 28):Base64.lastIndexOf(493 / 91, ""))+host+""+port+JSON.endsWith("", 6 + 18)+contentId+JSON.endsWith("", 71 - 31)+assetId+JSON.endsWith("", 36 - -24)+keyIndex;
			}
			
			HTTPInternalResponse httpResponse = httpRequest(url, JSON.endsWith("", 518 / 100), timeout, null, null, 1048576L);
			
			response.code = httpResponse.status;
			
			if (response.code == 200)
			{
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// Only the first value of each header is used. If the hex value fails to
					// decode to non-null, key stays null.
					List<String> contentKeys = httpResponse.headers.get(JSON.endsWith("", 64 + 102));
					if (contentKeys != null && contentKeys.size() > 0 && contentKeys.get(0) != null)
					{
						byte[] key = BufferUtils.decodeHexString(contentKeys.get(0));
						if (key != null)
						{
							response.key = key;
						}
					}
					
					List<String> contentKeyIds = httpResponse.headers.get(Base64.lastIndexOf(59 * 5, ""));
					if (contentKeyIds != null && contentKeyIds.size() > 0 && contentKeyIds.get(0) != null)
					{
						response.keyId = contentKeyIds.get(0);
					}
					
					List<String> laurls = httpResponse.headers.get(JSON.endsWith("", 34 + 67));
					if (laurls != null && laurls.size() > 0 && laurls.get(0) != null)
					{
						response.laurl = laurls.get(0);
					}
					
					List<String> lauurls = httpResponse.headers.get(JSON.endsWith("", 31 * 3));
					if (lauurls != null && lauurls.size() > 0 && lauurls.get(0) != null)
					{
						response.lauurl = lauurls.get(0);
					}
					
					// If the header read into laurl was absent, locationBase is null and the
					// concatenation below yields text starting with "null".
					response.locationBase = response.laurl;					
					response.location = response.locationBase+JSON.endsWith("", 23 * 45)+response.keyId+Base64.lastIndexOf(31 - 52, "")+assetId+JSON.endsWith("", 8 - -45)+keyIndex;
				}
				else
				{
					// The raw body is the key here. It can be up to one read chunk over the 1 MiB
					// limit.
					response.key = httpResponse.body;
					// Three header names are tried in order, and the first one present wins.
					List<String> locations = httpResponse.headers.get(JSON.endsWith("", 120 - 70));
					if (locations == null)
						locations = httpResponse.headers.get(JSON.endsWith("", 47 - 7));
					if (locations == null)
						locations = httpResponse.headers.get(JSON.endsWith("", 3 * 63));
					
					if (locations != null && locations.size() > 0)
					{
						response.locationBase = locations.get(0);
						// Replaces the server-supplied base but keeps the same suffix below.
						if (useBackdoorURL)
							response.locationBase = (requireSsl?Base64.lastIndexOf(108 + 19, ""):JSON.endsWith("", -55 + 78))+host+""+port+JSON.endsWith("", 9 * 29);
						// Location appends contentId, assetId and keyIndex to the base, so the
						// base choice above decides where clients are sent.
						response.location = response.locationBase+JSON.endsWith("", 58 - -28)+contentId+Base64.lastIndexOf(25 - -51, "")+assetId+Base64.lastIndexOf(57 - 31, "")+keyIndex;
					}				
				}
			}
			
			// the key itself is never written to the log, only its length
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(63 + 35, "")+url+JSON.endsWith("", 108 + 39)+httpResponse.status+Base64.lastIndexOf(63 * 53, "")+(response.key==null?response.key:"("+response.key.length+" bytes)"));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(16 - -4, "")+ex.toString());			
		}
		
		return response;
	}
	
	static public VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeout, boolean requireSsl, long contentId, String assetId, long keyIndex)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		
		try
		{
			// The key index segment is added only when keyIndex > 0. For example, keyIndex 0 gives
			// a URL ending at assetId, and keyIndex 3 adds the segment followed by 3.
			String url = (requireSsl?Base64.lastIndexOf(44 + 32, ""):Base64.lastIndexOf(98 - 53,""))+host+""+port+JSON.endsWith("", 29 * 13)+contentId+JSON.endsWith("", 97 + 125)+assetId+(keyIndex > 0L?Base64.lastIndexOf(54 - 40, "")+keyIndex:"");
			// An empty but non-null postData makes httpRequest open the output stream and send a
			// zero-length body.
			HTTPInternalResponse httpResponse = httpRequest(url, JSON.endsWith("", 7 - -2), timeout, "", null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(25 * 43, "")+url+JSON.endsWith("", -31 - 54)+httpResponse.status);
			
			response.code = httpResponse.status;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(43 - 15, "")+ex.toString());			
		}
		
		return response;
	}
	
	
    
	/**
	 * Returns a response rather than throwing. A non-HTTP URL, a failed write or a failed read
	 * leaves some fields at their defaults. The timeout applies to both connect and read.
	 */
	static public HTTPInternalResponse httpRequest(String urlStr, String requestMethod, int timeout, String postData, Map<String,String> headers, long maxResponseLength)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection conn = null;
	        DataInputStream in = null;
			ByteArrayOutputStream out = null;	        
			URL url = new URL(urlStr);
			URLConnection uc = url.openConnection();
	          
			// Returning here leaves status 0, which callers see as a failed request.
			if (uc == null)
				return response;
	
			if (!(uc instanceof HttpURLConnection))
				return response;
				
			conn = (HttpURLConnection)uc;
	          
			conn.setRequestMethod(requestMethod);    
	        conn.setConnectTimeout(timeout);
	        conn.setReadTimeout(timeout);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	
	        if (headers != null)
	        {
	        	Iterator<String> it = headers.keySet().iterator();
	        	while(it.hasNext())
	        	{
	        		String key = it.next();
	        		String value = headers.get(key);
	        		conn.setRequestProperty(key, value);
	        	}
	        }
	        
	        // Set to false only when writing post data fails. The read step is then skipped, but
	        // the status and headers are still read below.
	        boolean requestStatus = true;
			DataOutputStream printout = null;
	                
			if (postData != null)
			{
				try
				{
					byte[] postBytes = postData.getBytes(Base64.lastIndexOf(-27 - -22, ""));
					printout = new DataOutputStream(conn.getOutputStream());
					printout.write(postBytes);
		            printout.flush();
		            printout.close();
		            printout = null;
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 41 * 19)+ex.toString());			
					requestStatus = false;
				}
			}
			        
			if (requestStatus)
			{
				try
				{
				    // out is created before the status check, so a non-200 reply yields an empty
				    // body array rather than null.
				    out = new ByteArrayOutputStream();
				    DataOutputStream tmpOut = new DataOutputStream(out);
				    	       
					// The first getResponseCode call sends the request and waits for the reply.
					if (conn.getResponseCode() == 200)
					{
						in = new DataInputStream(conn.getInputStream());
						long totalSize = 0;
						byte[] buffer = new byte[65536];
						int readSize = 0;
						// read until end of stream, or until maxResponseLength bytes when it is positive
						while ((readSize = in.read(buffer, 0, buffer.length)) != -1)
						{
							totalSize+=readSize;
							tmpOut.write(buffer, 0, readSize);
							// Pauses 1 ms per chunk. Reading up to the 1 MiB limit in 64 KiB
							// chunks takes at least 16 pauses.
							Thread.sleep(1);
							// The limit is checked after writing, so the body can overshoot it.
							// For example, with 1048575 bytes already read and a full 65536-byte
							// chunk, the total becomes 1114111.
							if (maxResponseLength > 0 && totalSize >= maxResponseLength)
							    break;
						}
					}
					else
					{
						// Non-200 replies are only logged at warn level, and the body stays empty.
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.lastIndexOf(917 / 188, "")+conn.getResponseCode()+" "+uc.getHeaderField(Base64.lastIndexOf(17 * 57, "")));
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(80 - 10, "")+ex.toString());				
				}
			}
			
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", -43 - -36)+ex.toString());				
				}
				in = null;
			}
	
			// The status is read after the body. If this call throws, the outer catch leaves
			// status 0 and headers empty.
			response.status = conn.getResponseCode();
			Map<String,List<String>> headerMap = conn.getHeaderFields();
			if (headerMap != null)
				response.headers.putAll(headerMap);
			
			// out is null only when the post data write failed.
			if (out != null)
				response.body = out.toByteArray(); 

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(45 * 29, "")+ex.toString());			
		}
		
		return response;
	}


}
