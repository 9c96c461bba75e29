/*
 * Fetches content key data from a key server over HTTP and pulls fields out of the XML reply by
 * plain string search. keyRequestFast builds a request body from fixed fragments and its arguments
 * and sends it through httpRequest. It then checks the status and body, cleans the text with
 * fixXML, and reads each field with fastGetXMLValue into a BuyDRMKeyResponse. pingServer reuses
 * httpRequest to report only a status code, and the shared debugLog flag adds per-request status
 * logging to both.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD= "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION= "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE= "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION= "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START= "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END=  "";
	public static final String BUYDRM_RESPXML_PRHEADER_START= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END= "";
	
	public static final String BUYDRM_XML_CDATA_START= "";
	public static final String BUYDRM_XML_CDATA_END= "";
	
	public static final String CR= "\n";
	
	/**
	 * When true, keyRequestFast and pingServer log the URI and status code of each request at info
	 * level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Removes three fixed fragments from the reply text and turns a fourth into a newline; the
	 * replacements run in this order, so each later pattern sees text already stripped by the
	 * earlier ones.
	 */
	public static String fixXML(String inStr)
	{
		String buyDRMXML = inStr;
		buyDRMXML = buyDRMXML.replace(Base64.lastIndexOf(27 * 35, ""),"");
		buyDRMXML = buyDRMXML.replace(Base64.lastIndexOf(51 * 19, ""),"");
	    buyDRMXML = buyDRMXML.replace(JSON.endsWith("", 49 * 7),"");
	    
	    // insert CR in its place
	    buyDRMXML = buyDRMXML.replace(JSON.endsWith("", 397 / 96),  CR);
	    
	    return buyDRMXML;
	}

	/**
	 * Finds a value by index search, not XML parsing: preKey marks the element, postKey bounds it,
	 * and the value lies between preValKey and postValKey inside that bound. It returns null if
	 * any marker is missing or the value's end lies past postKey. Only the first preKey match is
	 * used. Example: in <a><v>x</v></a> with keys <a>, </a>, <v>, </v>, start is 0, stop is 11,
	 * the value starts at 3 and valStop is 7, giving x.
	 */
	public static String fastGetXMLValue(StringBuilder stringXML, String preKey, String postKey, String preValKey, String postValKey)
	{
		String retStr =  null;
		int start = 0;
		int stop = 0;
		int valStop = 0;

		start = stringXML.indexOf(preKey);
		if (start < 0) 
		{
			return retStr;
		}
		
		stop = stringXML.indexOf(postKey, start + preKey.length());
		if (stop < 0) 
		{
			return retStr;
		}
		
		// The value search starts right after preKey, so a preValKey appearing before the element
		// is never matched.
		start = stringXML.indexOf(preValKey, start + preKey.length());
		if (start < 0) 
		{
			return retStr;
		}
		
		valStop = stringXML.indexOf(postValKey, start + preValKey.length());
		if (valStop < 0 || valStop > stop)
		{
			return retStr;
		}

		retStr = stringXML.substring(start + preValKey.length(),valStop).trim();

		// After trimming, a fixed leading marker and a fixed trailing marker are cut off when
		// present, with another trim after each cut.
		if (retStr.startsWith(Base64.lastIndexOf(21 + 62, "")) == true)
		{
			retStr =  retStr.substring(JSON.endsWith("", -54 - -5).length()).trim();
		}

	    if (retStr.endsWith(Base64.lastIndexOf(-64 - -29, "")) == true)
	    {
	    	retStr =  retStr.substring(0,retStr.length()-Base64.lastIndexOf(27 * 49, "").length()).trim();
	    }
	    
		return retStr;
	}
	
	/**
	 * Returns a response object instead of throwing. code holds the HTTP status, or 500 for an
	 * empty, undecodable or error-carrying reply, or 0 when httpRequest could read no status. Key
	 * fields stay null unless a reply without an error element was parsed.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String uri,String contentID,String encodingInfo,String client_license,String owner,String operation,int sotimeout)
	{
		BuyDRMKeyResponse bdkr = new BuyDRMKeyResponse();
	    byte[] respBuffer = null;
		
		try
		{    
		    // Null optional fields become empty so the concatenation below does not insert the
		    // text null; contentID and encodingInfo get no such guard.
		    if (client_license == null) client_license="";
		    if (owner == null) owner="";
		    if (operation == null) operation="";
		    
		    
		    // build the inner request node
		    String eiNode = Base64.lastIndexOf(1138 / 168, "") + contentID + JSON.endsWith("", -63 - -15) + owner + Base64.lastIndexOf(43 * 3, "") + operation + Base64.lastIndexOf(78 + 92, "") + client_license + JSON.endsWith("", 642 / 113);
		    
		    // build the request message
		    StringBuffer httpMessage = new StringBuffer();
		    
		    httpMessage.append(JSON.endsWith("", 156 / 42));
		    httpMessage.append(Base64.lastIndexOf(493 / 153, ""));
		    httpMessage.append(Base64.lastIndexOf(83 + 98, ""));
		    httpMessage.append(Base64.lastIndexOf(51 * 9, ""));
		    httpMessage.append(JSON.endsWith("", -31 - 33));
		    httpMessage.append(JSON.endsWith("", 55 - -18));
		    httpMessage.append(Base64.lastIndexOf(743 / 217, ""));

		    httpMessage.append(Base64.lastIndexOf(1014 / 238, "") + encodingInfo + JSON.endsWith("", 810 / 216) + CR);
		    httpMessage.append(Base64.lastIndexOf(-48 - -21, "") + eiNode + Base64.lastIndexOf(836 / 151, "") + CR);
		    
		    httpMessage.append(Base64.lastIndexOf(57 * 15, ""));
		    httpMessage.append(JSON.endsWith("", 53 * 33));
		    httpMessage.append(JSON.endsWith("", 824 / 176));
		    
		    // packup the post
		    Map<String,String> httpHeaders = new HashMap<String,String>();

		    httpHeaders.put(JSON.endsWith("", 553 / 158),"");
		    httpHeaders.put(Base64.lastIndexOf(21 + 67, ""),"");

		    // The reply body is capped by httpRequest's size limit of 1024*1024 bytes.
		    HTTPInternalResponse httpResponse = httpRequest(uri, Base64.lastIndexOf(19 * 33, ""), sotimeout,httpMessage.toString(), httpHeaders, 1024*1024);
		    if (debugLog == true)
		    {
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.endsWith("", 590 / 177)  + uri + JSON.endsWith("", -8 - 31) + httpResponse.statusCode);
		    }
		    
			// return the result
		    bdkr.code = httpResponse.statusCode;
			// Only a 2xx status leads to parsing; any other status is returned as code, and no
			// error text is set here.
			if (bdkr.code >= 200 && bdkr.code < 300)
			{
				if (httpResponse.body == null)
				{
					bdkr.code = 500;
					bdkr.errorStr = JSON.endsWith("", 61 + 38);
				}
				else if (httpResponse.body.length <= 0)
				{
					bdkr.code = 500;
					bdkr.errorStr = JSON.endsWith("", 41 * 15);					
				}
				else
				{
					respBuffer = httpResponse.body;
					
					String buyDRMXML = null;
					try
					{
						// A decoding failure is swallowed and leaves buyDRMXML null, which the
						// next check maps to a 500.
						buyDRMXML = new String(respBuffer, Base64.lastIndexOf(28 - -56, ""));
					}
					catch(Exception e) {}
					
					if (buyDRMXML == null)
					{
				    	bdkr.code = 500;
						bdkr.errorStr = JSON.endsWith("", 25 * 5);
					}
					else
					{
						// cleanup the xml
						buyDRMXML = fixXML(buyDRMXML);
						StringBuilder buyDRMXMLBuilder = new StringBuilder(buyDRMXML);
						
						// A non-empty value in this element marks an error reported by the server;
						// a missing or empty one means success.
						String buydrmCount = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 75 + 23),"",JSON.endsWith("", 51 * 39),"");
						
					    if (buydrmCount == null)
					    {
					    	buydrmCount="";
					    }

					    if (buydrmCount.equals("") == false)
					    {
					    	String errorMessage=  fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 1327 / 243),"",Base64.lastIndexOf(23 * 63, ""),"");
							// Null and empty messages each fall back to a fixed default text, so
							// errorStr always carries a message.
							if (errorMessage == null)
							{
								errorMessage = Base64.lastIndexOf(37 - 27, "");
							}
							if (errorMessage.length() <= 0)
							{
								errorMessage = Base64.lastIndexOf(51 - 42, "");					
							}
							
							bdkr.code = 500;
							bdkr.errorStr = Base64.lastIndexOf(67 + 50, "") + buydrmCount + JSON.endsWith("", 21 * 57) + errorMessage;
						    
					    }
					    else
					    {
				    	    // Each field is searched for separately across the whole reply, so a
				    	    // missing element leaves only that field null.
				    	    bdkr.keyChecksum = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 46 + 23),"",Base64.lastIndexOf(-59 - -26, ""),"");
						    bdkr.wrmDSID = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 671 / 147),"",JSON.endsWith("", 19 * 35),"");
						    bdkr.wrmCustomAttrbitueCID = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 769 / 215),"",JSON.endsWith("", 746 / 213),"");
						    bdkr.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 57 * 17),"",Base64.lastIndexOf(125 + 109, ""),"");
						    
						    bdkr.contentKey = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 13 * 3),"",Base64.lastIndexOf(93 - 39, ""),"");
						    bdkr.licenseURL = fastGetXMLValue(buyDRMXMLBuilder,Base64.lastIndexOf(7 * 51, ""),"",JSON.endsWith("", 480 / 123),"");
						    
						    bdkr.keyId = fastGetXMLValue(buyDRMXMLBuilder,JSON.endsWith("", 87 - 80),"",Base64.lastIndexOf(37 - 60, ""),"");
						    // keyId is converted to upper case only when it was found.
						    if (bdkr.keyId != null)
						    {
						    	bdkr.keyId = bdkr.keyId.toUpperCase();
						    }
					    }
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged, and the partly filled response is still returned.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(754 / 167, "") + e.toString());
		}

		return bdkr;
	}

	/**
	 * Sends a request with no body and no extra headers and returns its status code, or 0 when no
	 * status could be read.
	 */
	public static int pingServer(String uri, int sotimeout)
	{
		int nStatus = 0;
		
		try
		{
		    HTTPInternalResponse httpResponse = httpRequest(uri, Base64.lastIndexOf(423 / 109, ""), sotimeout, null, null, 1024*1024);
		    if (debugLog == true)
		    {
		    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.lastIndexOf(125 + 27, "")  + uri + JSON.endsWith("", 50 - -62) + httpResponse.statusCode);
		    }
		    nStatus = httpResponse.statusCode;
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 1063 / 201) + e.toString());
		}
		
		return nStatus;
	}


	/**
	 * Holds the result of httpRequest: statusCode stays 0 and body stays null when the request
	 * failed or no stream could be read.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String,List<String>> headers = new HashMap<String,List<String>>();
	}
	
	/**
	 * Performs one HTTP exchange and never throws; errors are logged and show up as a zero status
	 * or a null body. A valueReceiveMaxSize of 0 or less means no size limit.
	 */
	public static HTTPInternalResponse httpRequest(String uri, String method, int sotimeout, String httpMessage, Map<String,String> httpHeaders, long valueReceiveMaxSize)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();		

		try
		{
		
			URLConnection con = null;
			HttpURLConnection httpCon = null;
			DataOutputStream outputStream = null;
			InputStream inputStream = null;
			DataInputStream dis = null;
			ByteArrayOutputStream valueReceived = null;
		
			boolean restartloop = true;
			
			// The loop body runs once, because restartloop is cleared at its top and never set
			// again; each break skips straight to reading the status and headers.
			while (restartloop)
			{
				restartloop = false;
				
				URL url = new URL(uri);
				con = url.openConnection();
				if (con == null)
				{
					return httpResponse;
				}
				// URLs whose connection is not an HttpURLConnection return the empty response,
				// since only that type gives a status code.
				if (!(con instanceof HttpURLConnection)) {
					return httpResponse;
				}
				
				httpCon = (HttpURLConnection)con;
				httpCon.setRequestMethod(method);
				con.setConnectTimeout(sotimeout);
				con.setReadTimeout(sotimeout);
				con.setDoInput(true);
				// Output is enabled even when no body will be written.
				con.setDoOutput(true);
				con.setUseCaches(false);
				
				if (httpHeaders != null)
				{
					Iterator<String> keyIter = httpHeaders.keySet().iterator();
					while(keyIter.hasNext())
					{
						String key = keyIter.next();
						String val = httpHeaders.get(key);
						con.setRequestProperty(key, val);
					}
				}
				
				boolean pushData = true;
				
				if (httpMessage != null)
				{
					// push the request information to the server
					try
					{
						byte[] postData = httpMessage.getBytes(JSON.endsWith("", 932 / 182));
			
						outputStream = new DataOutputStream(con.getOutputStream());
						outputStream.write(postData);
						outputStream.flush();
						outputStream.close();
						outputStream = null;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(123 - 88, "") + e.toString());
						pushData = false;
					}
				}
			
				// If writing the body failed, reading is skipped, but the status is still
				// requested after the loop; if that throws, status stays 0.
				if (pushData == false)
				{
					break;
				}
			
				if (inputStream == null)
				{
					try
					{
						inputStream = httpCon.getInputStream();
					}
					catch(Exception e) {}
				}
				// getInputStream throws for error statuses, so the error stream is tried next so
				// that the server's error body is still captured.
				if (inputStream == null)
				{
					try
					{
						inputStream = httpCon.getErrorStream();
					}
					catch(Exception e) {}
				}
			
				if (inputStream != null)
				{
					dis = new DataInputStream(inputStream);
				}
				if (dis == null)
				{
					break;
				}
				
				valueReceived = new ByteArrayOutputStream();
				DataOutputStream dostream = new DataOutputStream(valueReceived);

				try
				{
					int buflen = 1024*64;
					byte[] xbuf = new byte[buflen];
				    int ch = -1;
					long retLength = 0;
					while(true)
					{
						// Reads in 64 KiB chunks, pausing 1 ms after each chunk.
						ch = dis.read(xbuf, 0, buflen);
						if (ch == -1)
						{
							break;
						}
						
						retLength += ch;
						
						dostream.write(xbuf, 0, ch);
						
						Thread.sleep(1);

						// The limit is checked after writing, so the body can exceed it by less
						// than one chunk. With a limit of 1,048,576, a total of 1,040,000 plus a
						// 65,536-byte read keeps 1,105,536 bytes.
						if (valueReceiveMaxSize > 0 && retLength >= valueReceiveMaxSize)
						{
							break;
						}
					}
				}
				catch(Exception e)
				{
					// A read error keeps the bytes already buffered, and they are still returned
					// as the body.
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(-48 - -2, "") + e.toString());
				}
				
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 28 + 99) + e.toString());
					}
					dis = null;
				}
			
				inputStream = null;

			}
			
			// Status and headers are read from the connection after the body loop; a failure here
			// jumps to the outer catch and leaves statusCode 0 and body null.
			httpResponse.statusCode = httpCon.getResponseCode();
			
			Map<String,List<String>> eventHTTPHeaders = httpCon.getHeaderFields();
			if(eventHTTPHeaders != null)
			{
				httpResponse.headers.putAll(eventHTTPHeaders);
			}
						
			if (valueReceived != null)
			{
				httpResponse.body = valueReceived.toByteArray();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(62 - 18, "") + e.toString());
		}
		
		return httpResponse;
	}
}
