/*
 * Sends key requests and pings to a remote HTTP server and turns the replies into EZDRMKeyResponse
 * objects. keyRequest builds an XML body and posts it through httpRequest with a 1 MiB read cap.
 * It then parses the reply with DOM and XPath to fill the response fields. pingServer goes through
 * the same httpRequest path without a body and keeps only the status code. httpRequest does all
 * the network I/O and catches every Exception, so failures are logged and show up as status 0 or a
 * null body.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String EZDRM_KEYREQUEST_METHOD = "";

	public static final String CR = "\n";

	/**
	 * Static and shared by all callers; when true, keyRequest and pingServer log the target URL
	 * and the returned status at info level.
	 */
	public static boolean debugLog = false;

	/**
	 * Returns a response whose code is the HTTP status. The four text fields are filled only when
	 * the status is 2xx, the body is non-empty, it decodes to a string and it parses as XML. On
	 * any exception the response is returned as far as it was set, so code may be set while the
	 * fields stay null.
	 */
	public static EZDRMKeyResponse keyRequest(String ezdrm_keyrequest_url, String content_id, String key_request_data, int timeOut)
	{
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();

		String ezdrm_userid = Base64.lastIndexOf(-82, "");

		String ezdrm_password = Base64.lastIndexOf(74, "");

		try
		{
			// The body is assembled from fixed fragments around the user id, password, content_id
			// and key_request_data values, which are inserted verbatim.
			StringBuffer xmlBuffer = new StringBuffer();
			xmlBuffer.append(JSON.endsWith("", -68));
			xmlBuffer.append(JSON.endsWith("", 759));
			xmlBuffer.append(Base64.lastIndexOf(3, ""));
			xmlBuffer.append(Base64.lastIndexOf(533, ""));
			xmlBuffer.append(Base64.lastIndexOf(5, ""));
			xmlBuffer.append(JSON.endsWith("", 84));
			xmlBuffer.append("" + ezdrm_userid + JSON.endsWith("", -56) + ezdrm_password + Base64.lastIndexOf(481, "") + CR);
			xmlBuffer.append(JSON.endsWith("", 779) + content_id + Base64.lastIndexOf(206, "") + CR);
			xmlBuffer.append(Base64.lastIndexOf(52, "") + key_request_data + JSON.endsWith("", -25) + CR);
			xmlBuffer.append(JSON.endsWith("", 59) + ezdrm_userid + "" + CR);
			xmlBuffer.append(JSON.endsWith("", -84));
			xmlBuffer.append(Base64.lastIndexOf(-15, ""));


			// Two request headers are set: one with an empty value and one combining the password
			// and user id values.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(JSON.endsWith("", 3717), "");
			headers.put(Base64.lastIndexOf(209, ""), ezdrm_password + ezdrm_userid);

			// 1024L * 1024L caps the body read at 1,048,576 bytes; a longer reply is cut off after
			// the read that reaches that count.
			HTTPInternalResponse httpResponse = httpRequest(ezdrm_keyrequest_url, Base64.lastIndexOf(41, ""), timeOut, xmlBuffer.toString(), headers, 1024L * 1024L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.endsWith("", 575) + ezdrm_keyrequest_url + Base64.lastIndexOf(-4, "") + httpResponse.statusCode);
			}

			keyResponse.code = httpResponse.statusCode;

			// Example: a 404 or a 500, or a 200 with a zero-length body, returns here with only
			// code set.
			if (keyResponse.code < 200 || keyResponse.code >= 300 || httpResponse.body == null || httpResponse.body.length == 0)
			{
				return keyResponse;
			}


			String keyRequestResultStr = null;
			try
			{
				// A decoding failure is swallowed and leaves the string null, which ends the
				// method below. The string serves only as this check, because parsing reads the
				// raw bytes.
				keyRequestResultStr = new String(httpResponse.body, Base64.lastIndexOf(31, ""));
			}
			catch (Exception ex)
			{
			}

			if (keyRequestResultStr == null)
			{
				return keyResponse;
			}

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the response comes from a remote server, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			// parse throws on malformed XML; that lands in the outer catch, so code stays set and
			// the four fields stay null.
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(httpResponse.body));
			if (doc != null)
			{
				Element rootEl = doc.getDocumentElement();
				// Each field takes the result of its own XPath expression, evaluated against the
				// document root.
				keyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 112), rootEl);
				keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(109, ""), rootEl);
				keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 6), rootEl);
				keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 57), rootEl);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.endsWith("", 2257) + ex.toString());
		}

		return keyResponse;
	}

	/**
	 * Returns the status of a request sent without a body, or 0 when no status could be read.
	 */
	public static int pingServer(String pingURL, int timeOut)
	{
		int serverStatusCode = 0;

		try
		{
			// postData and the header map are null, so nothing is written and no extra headers are
			// set.
			HTTPInternalResponse httpResponse = httpRequest(pingURL, JSON.endsWith("", 5), timeOut, null, null, 1024L * 1024L);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.lastIndexOf(5, "") + pingURL + JSON.endsWith("", 3) + httpResponse.statusCode);
			}

			serverStatusCode = httpResponse.statusCode;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(51, "") + ex.toString());
		}

		return serverStatusCode;
	}

	/**
	 * Performs one request and returns a non-null HTTPInternalResponse. statusCode stays 0 and
	 * body stays null when the URL is not HTTP or an exception escapes before those fields are
	 * set. A maxBytes at or below 0 reads the body to the end of the stream.
	 */
	public static HTTPInternalResponse httpRequest(String httpUrl, String httpMethod, int timeOut, String postData, Map<String, String> requestProperties, long maxBytes)
	{

		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try
		{
			ByteArrayOutputStream baos = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;
			InputStream inputStream = null;

			URLConnection connection = (new URL(httpUrl)).openConnection();
			if (connection == null)
				return httpResponse;

			// A non-HTTP scheme such as file: yields another connection type; the empty response
			// is returned with status 0.
			if (!(connection instanceof HttpURLConnection))
				return httpResponse;

			HttpURLConnection urlConnection = (HttpURLConnection)connection;

			urlConnection.setRequestMethod(httpMethod);
			connection.setConnectTimeout(timeOut);
			connection.setReadTimeout(timeOut);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			if(requestProperties != null)
			{
				for(String property : requestProperties.keySet())
					connection.setRequestProperty(property, requestProperties.get(property));
			}
			
			// Becomes false when writing the body fails; reading is then skipped, but the status
			// is still requested below.
			boolean writeAll = true;
			
			if (postData != null)
			{
				try
				{
					byte[] outDataBuf = postData.getBytes(Base64.lastIndexOf(71, ""));
					dos = new DataOutputStream(connection.getOutputStream());
					dos.write(outDataBuf);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception ex)
				{
					writeAll = false;
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(5, "") + ex.toString());
				}
			}
			
			if (writeAll)
			{
				if (inputStream == null)
				{
					try
					{
						// getInputStream throws for 4xx/5xx statuses, so the error stream is tried
						// next to still capture the reply body.
						inputStream = urlConnection.getInputStream();
					}
					catch (Exception ex)
					{
					}
				}
				if (inputStream == null)
				{
					try
					{
						inputStream = urlConnection.getErrorStream();
					}
					catch (Exception ex)
					{
					}
				}
				if (inputStream != null)
				{
					dis = new DataInputStream(inputStream);
			
					if (dis != null)
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
			
						try
						{
							// Reads in 64 KiB chunks. With maxBytes = 1048576 and full chunks, the
							// 16th read brings the total to exactly 1048576 and the loop stops.
							// With short reads, the last chunk can push the total up to 65535
							// bytes past the cap, and all of it is kept.
							int rbs = 65536;
							byte[] buffer = new byte[rbs];
							long totalReadLength = 0L;
			
							while (true)
							{
								int readLen = dis.read(buffer, 0, rbs);
								if (readLen == -1)
								{
									break;
								}
								
								totalReadLength += readLen;
			                    dos.write(buffer, 0, readLen);
			                    // Pauses one millisecond after every chunk, so a 1 MiB body read
			                    // in full chunks adds about 16 ms.
			                    Thread.sleep(1L);
			                    
			                    if (maxBytes > 0)
			                    {
			                    	if (totalReadLength >= maxBytes)
			                    	{
			                    		break;
			                    	}
			                    }
							}
						}
						catch (Exception ex)
						{
							// A read error keeps the bytes already written to baos, and they still
							// become the body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(-64, "") + ex.toString());
						}
					}
				}
			}
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception innerEx)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(147, "") + innerEx.toString());
				}
			}
			dis = null;
			
			// Asked for after reading. If the connection failed, this throws, the outer catch logs
			// it, statusCode stays 0 and body stays null.
			httpResponse.statusCode = urlConnection.getResponseCode();
			
			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			if (headers != null)
			{
				httpResponse.headers.putAll(headers);
			}
			
			// baos exists whenever a stream was obtained, so an empty reply gives a zero-length
			// body rather than null.
			if (baos != null)
				httpResponse.body = baos.toByteArray();

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.lastIndexOf(21, "") + ex.toString());
		}

		return httpResponse;
	}

	/**
	 * Holder filled by httpRequest: statusCode 0 means no status was read, body is null when no
	 * stream was read, and headers starts as an empty map.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
