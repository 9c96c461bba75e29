/*
 * Runs a periodic check against a list of remote hosts and reports host details and usage counters
 * to them over HTTP. For each host, checkHost chains four exchanges in a fixed order:
 * performAuthHandshake, performKeyExchange, validateSerial, then sendReport. Each step returns an
 * int status where 0 means success, and each later step needs the state the earlier steps left in
 * the shared SubSes. cs runs a check on the caller's thread. pg starts a background MR thread once
 * cs has succeeded and checkIntervalMs has elapsed, and both coordinate through lastCheckTime,
 * checkRunning and checkThread under the object's lock. Reports that cannot be sent are kept
 * RC4-encrypted in a local file and replayed after a later successful validation. Several paths
 * call System.exit when derived byte arrays disagree or a date falls outside a range read from
 * licenseData.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds that sendRequest applies through gct(). The default of 8000
	 * is 8 seconds.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * Host details filled in by collectHostInfo. runCheck and checkHost copy the first three into
	 * every new SubSes, so cs must call collectHostInfo before runCheck or the copies are null.
	 * The two GUIDs are used only by buildReport.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGUID = null;
	private String sessionGUID = null;
		
	/**
	 * A value of -1 makes pg return without doing anything. Only a status-0 result in cs, or pg
	 * itself when it starts a thread, sets a real time here, so background checks begin only after
	 * one successful synchronous check.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts an MR thread until that thread clears it under the same lock.
	 * This keeps two background checks from overlapping.
	 */
	private boolean checkRunning = false;
	/**
	 * Counts finished buildReport calls and is written into each report before the increment, so
	 * the first report carries 0. Reports that are stored for later also advance it.
	 */
	private int sessionCount = 0;
	/**
	 * Default interval of one hour: 60 * 60 * 1000 = 3,600,000 ms. cs can replace it with an hour
	 * count parsed out of licenseData.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;
	
	/**
	 * Set only by the constructor, and only when the proxy host property is present. When it stays
	 * null, sendRequest connects directly and ignores proxyUser and proxyPassword.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Holds the MR thread that pg started. MR.run sets it back to null when the check ends.
	 */
	private MR checkThread = null;
	
	/**
	 * Reads proxy settings from the server properties. Any exception here leaves the fields at
	 * their defaults and the object usable without a proxy, for example when there is no server
	 * instance or the port value cannot be read.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(JSON.endsWith("", 126 + 7), null);
				if (proxyHost != null)
				{
					// The port defaults to 8080 when the property is absent.
					int proxyPort = server.getProperties().getPropertyInt(Base64.lastIndexOf(9 - 37, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				// Credentials are read even when no proxy host is set, but sendRequest only uses
				// them on the proxy path.
				proxyUser = server.getProperties().getPropertyStr(Base64.lastIndexOf(47 * 9, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.lastIndexOf(16 - -6, ""), proxyPassword);
			}
		}
		catch (Exception e) {};
	}
	
	/**
	 * Returns the value passed to setConnectTimeout on each connection. HttpURLConnection treats 0
	 * as no timeout and rejects negative values.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * No range check is done. The new value takes effect on the next sendRequest call, including
	 * one made by an MR thread that is already running.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins every key and value with one separator and puts another separator before every pair
	 * except the first. With {a=1, b=2} this gives a, sep2, 1, sep1, b, sep2, 2. HashMap iteration
	 * order decides the order of the pairs, and a null value becomes the text "null".
	 */
	private final String encodeParams(Map<String, String> param)
	{
		Iterator<String> i = param.keySet().iterator();
		StringBuffer encodedParam = new StringBuffer();
		while (i.hasNext())
		{
			String key = i.next();
			String value = param.get(key);
			if (encodedParam.length() > 0)
				encodedParam.append(Base64.lastIndexOf(54 - 63, ""));
			encodedParam.append(key+Base64.lastIndexOf(-33 - 5, "")+value+"");
		}

		return encodedParam.toString();
	}
	
	/**
	 * Opens a connection, through the proxy when one is configured, then sets the fixed and caller
	 * headers and writes the body when data is non-null. It reads the whole response into memory
	 * and, when asked, copies the response headers. Any connection or HTTP error propagates, and
	 * getInputStream throws on error status codes; every caller turns such an exception into
	 * status 4.
	 */
	private final byte[] sendRequest(String webURL, String method, byte data[], Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders)
	throws Exception
	{
		HttpURLConnection conn = null;
		DataOutputStream sout = null;
		DataInputStream sin = null;
		
		URL url = new URL(webURL);
		if (proxy != null)
		{
			conn = (HttpURLConnection)url.openConnection(proxy);
			// The proxy authorization header is added only when both user and password are
			// non-null. Its value is a prefix followed by the Base64 of the user and password
			// joined together.
			if (proxyUser != null & proxyPassword != null)
				conn.setRequestProperty(Base64.lastIndexOf(638 / 196, ""), JSON.endsWith("", 26 - -42)+Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
		}
		else
		{
			conn = (HttpURLConnection)url.openConnection();			
		}
		
		conn.setConnectTimeout(gct());

		// A null method keeps HttpURLConnection's default. Only sendReport passes a method name.
		if (method != null)
			conn.setRequestMethod(method);
		
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		
		conn.setRequestProperty(Base64.lastIndexOf(1049 / 228, ""),"");
		
		// Content length is set from the byte count only when there is a body to write.
		if (data != null)
			conn.setRequestProperty(JSON.endsWith("", -65 - -9), data.length+"");
		
		// Caller headers are applied after the fixed ones, and setRequestProperty replaces an
		// existing value for the same key. A caller can therefore override any fixed header.
		if (requestHeaders != null)
		{
			Iterator<String> i = requestHeaders.keySet().iterator();
			while(i.hasNext())
			{
				String key = i.next();
				String value = requestHeaders.get(key);
				conn.setRequestProperty(key, value);
			}
		}
		 
		// The body must be written before getInputStream, because that call sends the request and
		// reads the response.
		if (data != null)
		{
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.flush();
		}
		
		sin = new DataInputStream(conn.getInputStream());
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		sout = new DataOutputStream(bytesOut);
		
		// Reads in 64 * 1024 = 65,536-byte chunks until read returns -1 at end of stream, sleeping
		// 1 ms between chunks.
		int readSize = 64 * 1024;
		
		byte[] audioData = new byte[readSize];
		while(true)
		{
			int numRead = sin.read(audioData, 0, readSize);
			if (numRead == -1)
				break;
			
			sout.write(audioData, 0, numRead);
			
			Thread.sleep(1);
		}
		
		// Header fields are copied only after the body is fully read. HttpURLConnection includes
		// the status line under a null key.
		if (responseHeaders != null)
			responseHeaders.putAll(conn.getHeaderFields());
		
		sin.close();
		sin = null;
		
		return bytesOut.toByteArray();
	}
	
	/**
	 * First exchange. It sends a parameter header and a cookie header with no body, then checks
	 * the response fields. It returns 4 if the request throws, 5 if the compared response field
	 * does not match, and 2 if authorize fails or any of the three expected values is missing. Any
	 * other exception returns 1, including a NullPointerException when processHeaders yields no
	 * entry for the compared key.
	 */
	private final int performAuthHandshake(String serverURL, SubSes subSes)
	{
		int serviceConnetionStatus = 1;
		
		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> param1 = new HashMap<String, String>();
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			
			// All parameters travel in a single request header built by encodeParams, and the
			// session's cookie values travel in a second header.
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(param1));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(serverURL, null, null, requestHeaders, headers);
			}
			catch(Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw header map from sendRequest into name/value pairs. If
			// the compared key is missing, get returns null and equals throws, which ends in
			// status 1.
			Map<String, String> sparam = subSes.processHeaders(headers);
			if (sparam.get(JSON.endsWith("", 41 * 35)).equals(JSON.endsWith("", 361 / 63)))
			{
				String serverAuthResponse = sparam.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (serverAuthResponse == null)
					return 2;
				
				// authorize is checked before nonce and realm are stored, so a failed response
				// leaves the session without them.
				if (!subSes.authorize(serverAuthResponse, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					return 2;
				
				String serverNonce = sparam.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
				// setServerNonce and setServerRealm are called before their null checks, so the
				// session can end up holding null. performKeyExchange checks both for null before
				// using them.
				subSes.setServerNonce(serverNonce);
				if (serverNonce == null)
					return 2;

				String serverRealm = sparam.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
				subSes.setServerRealm(serverRealm);
				if (serverRealm == null)
					return 2;
			}
			else
				return 5;
			
			serviceConnetionStatus = 0;
		}
		catch(Exception e)
		{
		}
		
		return serviceConnetionStatus;
	}
	
	/**
	 * Second exchange, which needs the nonce and realm that performAuthHandshake stored in the
	 * same SubSes. The authorize response is added only when both are non-null, and getDHKey's
	 * value is always sent. It returns 6 if the server's key value is missing or
	 * calculateEncryptionKey leaves getEncKey() null, and otherwise uses the same 4, 5, 1 and 0
	 * rules as the first exchange.
	 */
	private final int performKeyExchange(String serverURL, SubSes subSes)
	{
		int serviceConnetionStatus = 1;
		
		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> param1 = new HashMap<String, String>();
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String serverNonce = subSes.getServerNonce();
			if (serverNonce != null)
			{
				String serverRealm = subSes.getServerRealm();
				if (serverRealm != null)
					param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, serverRealm));
			}
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(param1));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(serverURL, null, null, requestHeaders, headers);
			}
			catch(Exception e)
			{
				return 4;
			}

			Map<String, String> sparam = subSes.processHeaders(headers);
			if (sparam.get(Base64.lastIndexOf(45 * 63, "")).equals(Base64.lastIndexOf(17 * 49, "")))
			{
				String serverDHKey = sparam.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (serverDHKey == null)
					return 6;
				
				// The key computed here is what encodeToStr in validateSerial and sendReport
				// relies on. The null check stops the chain before those steps can run without it.
				subSes.calculateEncryptionKey(serverDHKey);
				if (subSes.getEncKey() == null)
					return 6;
			}
			else
				return 5;
			
			serviceConnetionStatus = 0;
		}
		catch(Exception e)
		{
		}
		
		return serviceConnetionStatus;
	}
	
	/**
	 * Third exchange. The serial number is sent encoded with the session key, and the server must
	 * echo a value equal to getValidateResponse for the same serial, or the result is 3. An
	 * optional second echoed value that differs gives 7. runCheck stops trying further hosts on
	 * either 3 or 7.
	 */
	private final int validateSerial(String serverURL, SubSes subSes)
	{
		int serviceConnetionStatus = 1;
		
		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> param1 = new HashMap<String, String>();
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			// A null serial throws here, and the outer catch turns that into status 1.
			byte[] sn = subSes.getSerialNumber().getBytes();
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(sn, 0, sn.length));
			// A default value is set first and replaced only when licenseData contains a marker.
			// Any failure in the inner try keeps the default instead of failing the request.
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			
			try
			{
				String key = (String)MediaStreamBase.sinfo.get("");
				String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127)));
				if (idx >= 0)
					param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e) {}
			
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(param1));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				sendRequest(serverURL, null, null, requestHeaders, headers);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> param = subSes.processHeaders(headers);
			
			// Unlike the earlier steps, a mismatch returns before the validation values are read.
			if (!param.get(JSON.endsWith("", 445 / 122)).equals(Base64.lastIndexOf(47 + 46, "")))
				return 5;
			
			String serverValidateResponse = param.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			
			if (serverValidateResponse == null)
				return 3;
			else if (!serverValidateResponse.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return 3;
			
			String serverValidateResponse2 = param.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (serverValidateResponse2 != null)
			{
				if (!serverValidateResponse2.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
			}
			
			serviceConnetionStatus = 0;
		}
		catch(Exception e)
		{
		}
		
		return serviceConnetionStatus;
	}
	
	/**
	 * Builds the report as lines of label plus value, each ended by a newline, from the session
	 * getters, this object's fields, JVM properties and processor count. Each property read has a
	 * fallback for when getProperty throws. getProperty returns null for a missing key, so "null"
	 * can appear. An exception anywhere, such as a null feature list, returns the partial buffer
	 * without incrementing sessionCount.
	 */
	private final StringBuffer buildReport(SubSes subSes)
	{
		StringBuffer serverInfoSB = new StringBuffer();
		
		try
		{
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+subSes.getWowzaProVersion()+"\n");
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+subSes.getMacAddress()+"\n");
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+subSes.getSerialNumber()+"\n");
			
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+sessionCount+"\n");
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGUID+"\n");
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGUID+"\n");
			
			String v = null;
			v = JSON.endsWith("", -49 - -14);
			
			try { v = System.getProperty(JSON.endsWith("", 38 - -11)); } catch (Exception e){v = JSON.endsWith("", 16 - -7);}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+v+"\n");			
			v = JSON.endsWith("", 549 / 178);
			try { v = System.getProperty(JSON.endsWith("", 40 + 23)); } catch (Exception e){v = JSON.endsWith("", 31 * 31);}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+v+"\n");
			
			
			v = Base64.lastIndexOf(539 / 81, "");
			try { v = System.getProperty(Base64.lastIndexOf(25 * 49, "")); } catch (Exception e){v = Base64.lastIndexOf(17 * 45, "");}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+v+"\n");
			v = JSON.endsWith("", 121 + 72);
			try { v = Runtime.getRuntime().availableProcessors()+""; } catch (Exception e){v = JSON.endsWith("", 1520 / 225);}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+v+"\n");
			v = Base64.lastIndexOf(49 + 76, "");
			try { v = System.getProperty(JSON.endsWith("", 54 - 4)); } catch (Exception e){v = JSON.endsWith("", 80 + 3);}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+v+"\n");
			v = JSON.endsWith("", 1000 / 229);
			try { v = System.getProperty(JSON.endsWith("", 1187 / 181));} catch (Exception e){v = Base64.lastIndexOf(1043 / 212, "");}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+v+"\n");
			v = JSON.endsWith("", 7 + 103);
			try { v = System.getProperty(Base64.lastIndexOf(82 - 36, ""));} catch (Exception e){v = JSON.endsWith("", 29 * 15);}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+v+"\n");
			v = Base64.lastIndexOf(87 + 29, "");
			try { v = System.getProperty(Base64.lastIndexOf(125 + 38, ""));} catch (Exception e){v = Base64.lastIndexOf(53 * 23, "");}
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+v+"\n");
						
			
			@SuppressWarnings("unchecked")
			List<String> includeFeatures = (List<String>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(41 * 37, ""));
			v = "";
			Iterator<String> i = includeFeatures.iterator();
			while (i.hasNext())
			{
				String featureName = i.next();
				String parts[] = featureName.split(JSON.endsWith("", 292 / 54));
				if (parts.length >= 1)
				{
					if (v.length() > 0)
						v += "";
					v += parts[0];
				}
			}	
			serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+v+"\n");
			
			// The extra line is appended only when collectLicenseInfo returns something non-empty,
			// and that happens only when licenseData contains its marker.
			String licenseInfo = collectLicenseInfo();
			if (licenseInfo.length() > 0)
				serverInfoSB.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licenseInfo+"\n");
			
			// This is reached only if every earlier append succeeded.
			sessionCount++;
		}
		catch (Exception e) {}
		
		return serverInfoSB;
	}
	
	/**
	 * Returns an empty string unless licenseData contains a marker. With the marker, it reads
	 * limit flags and an expiry count from licenseData and pulls counters from many server
	 * trackers through getAndClear. It assembles four sections: limits and counts, view flags,
	 * protocol flags, and a protocol usage list. Any exception, for example from parseInt or a
	 * short tracker array, returns "" because licenseInfo is assigned only at the end.
	 */
	private final String collectLicenseInfo()
	{
		String licenseInfo = "";
		Server server = null;
		
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			
			int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168)));
			if (idx >= 0)
			{
				int numSessionsLimit = 0;
				int numViewLimit = 0;
				int numConnecionLimit = 0;
				int numEncoderLimit = 0;
				int expiresDays = 0;
				
				// Each marker counts only when found at index greater than 0. A match at the very
				// start of licenseData does not count. Two markers feed each of three counters, so
				// those counters range from 0 to 2; only a count of 2 chooses the first label
				// later on.
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					numConnecionLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					numConnecionLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					numViewLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					numViewLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					numEncoderLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					numEncoderLimit++;	
				if (licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					numSessionsLimit++;	
				
				// Splits licenseData into lines and then into name/value pairs. Only a pair with
				// exactly two parts can set expiresDays. A value that is not a number throws and
				// makes the whole method return "".
				String lines[] = licenseData.split(Base64.lastIndexOf(12 - -44, ""));
				for(int i = 0; i < lines.length; i++)
				{
					String nameValue[] = lines[i].split(JSON.endsWith("", -39 - 19));
					if (nameValue.length == 2)
					{
						if (nameValue[0].equals(""))
							expiresDays = Integer.parseInt(nameValue[1]);
					}
				}
				
				server = Server.getInstance();
				
				// Both arrays come from BigInteger.toByteArray, so their lengths depend on the
				// magnitude and on a possible leading sign byte. The modulo indexing below works
				// for any non-zero length.
				byte[] xref = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 38 + 55))).toByteArray();
				byte[] u = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(57 * 7, ""))).toByteArray();
				byte[] xorKeyBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, xorKeyBytes, 0, ModuleConnect.lc.length);
				// Builds the expected value once: lc XORed with xref at offset 11, then with the
				// second array at offset 6. With both arrays 8 bytes long, index 0 uses xref[3]
				// and u[6], and index 5 uses xref[0] and u[3].
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					xorKeyBytes[i] ^= xref[(i + 11) % xref.length];
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					xorKeyBytes[i] ^= u[(i + 6) % u.length];
				
				Server.ProtocolUsageSessionTracker protocolUsageSessionTracker = server.getProtocolUsageTracker();
				boolean[][] protocolUsage = null;
				// Each tracker call receives a fresh copy of lc XORed only with xref. The loop
				// after each call exits the process unless getAndClear left the array equal to
				// xorKeyBytes, which means it must apply the remaining XOR with the second array.
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				// Rows [1][0] through [1][18] are read later, so a non-null result needs at least
				// two rows of 19 entries. A shorter one throws and the method returns "".
				protocolUsage = protocolUsageSessionTracker.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 60 + 53) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileSessionTracker = null;
				// Every tracker below follows the same pattern: fresh copy of lc XOR xref, then
				// getAndClear, then comparison against xorKeyBytes. Each long[] result is read at
				// indices 0 to 2, or at index 1 for the flag sections, and a null result just
				// skips its fields.
				licenseProfileSessionTracker = server.getLicenseTracker(11);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];

				long[] sessionsEncoderCounts = licenseProfileSessionTracker.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 * 11) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
								
				Server.LicenseSessionTracker licenseProfileSessionTracker1 = null;
				licenseProfileSessionTracker1 = server.getLicenseTracker(12);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];

				long[] sessionsWowzaAPICounts = licenseProfileSessionTracker1.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 * 59) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseProfileAll = null;
				licenseProfileAll = server.getLicenseTracker(14);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsAllCounts = licenseProfileAll.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(27 - -63, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileApplications = null;
				licenseProfileApplications = server.getLicenseTracker(15);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsApplicationCounts = licenseProfileApplications.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 42 - -19) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker licenseProfileStreams = null;
				licenseProfileStreams = server.getLicenseTracker(16);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsStreamCounts = licenseProfileStreams.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(316 / 71, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileClientHttpPlayback = null;
				licenseProfileClientHttpPlayback = server.getLicenseTracker(17);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPPlaybackCounts = licenseProfileClientHttpPlayback.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-40 - -43, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileClientHttpLive = null;
				licenseProfileClientHttpLive = server.getLicenseTracker(18);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPLiveCounts = licenseProfileClientHttpLive.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(93 + 101, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileClientHttpRest = null;
				licenseProfileClientHttpRest = server.getLicenseTracker(19);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPRestCounts = licenseProfileClientHttpRest.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-53 - -41, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseProfileCurrent = null;
				licenseProfileCurrent = server.getLicenseTracker(13);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsCurrentCounts = licenseProfileCurrent.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -10 - 25) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}				
								
				Server.LicenseSessionTracker licenseProfileMobile1 = null;
				licenseProfileMobile1 = server.getLicenseTracker(1);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsMobileCounts = licenseProfileMobile1.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(635 / 114, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}				
				
				Server.LicenseSessionTracker licenseProfileMobile = null;
				licenseProfileMobile = server.getLicenseTracker(2);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsMobile2Counts = licenseProfileMobile.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 53 * 39) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}				
								
				
				// The limits section starts with fixed text, then carries the encoder flag, the
				// expiry count and the sessions flag, followed by three counts from each non-null
				// tracker array.
				StringBuffer proInfo = new StringBuffer();
				
				proInfo.append("");
				proInfo.append(JSON.endsWith("", 640 / 103));
				
				proInfo.append(Base64.lastIndexOf(5 * 27, "")+(numEncoderLimit >= 2 ? Base64.lastIndexOf(25 * 15, "") : Base64.lastIndexOf(107 - 34, ""))+"");
				proInfo.append(Base64.lastIndexOf(1285 / 225, "")+ expiresDays+"");
				proInfo.append(JSON.endsWith("", 1108 / 204)+((numSessionsLimit > 0) ? Base64.lastIndexOf(1037 / 150, "") : JSON.endsWith("", 18 - 44))+"");
	
				if (sessionsMobileCounts != null)
				{
					proInfo.append(JSON.endsWith("", 4 + 112)+sessionsMobileCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(61 * 11, "")+sessionsMobileCounts[1]+"");
					proInfo.append(Base64.lastIndexOf(16 - -30, "")+sessionsMobileCounts[2]+"");
				}
				
				if (sessionsMobile2Counts != null)
				{
					proInfo.append(JSON.endsWith("", 317 / 78)+sessionsMobile2Counts[0]+"");
					proInfo.append(JSON.endsWith("", -23 - 39)+sessionsMobile2Counts[1]+"");
					proInfo.append(Base64.lastIndexOf(743 / 110, "")+sessionsMobile2Counts[2]+"");
				}
				
				if (sessionsEncoderCounts != null)
				{
					proInfo.append(JSON.endsWith("", 11 * 61)+sessionsEncoderCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(105 + 13, "")+sessionsEncoderCounts[1]+"");
					proInfo.append(JSON.endsWith("", 9 - -2)+sessionsEncoderCounts[2]+"");
				}
				
				if (sessionsWowzaAPICounts != null)
				{
					proInfo.append(Base64.lastIndexOf(46 - 38, "")+sessionsWowzaAPICounts[0]+"");
					proInfo.append(Base64.lastIndexOf(348 / 59, "")+sessionsWowzaAPICounts[1]+"");
					proInfo.append(Base64.lastIndexOf(-56 - -8, "")+sessionsWowzaAPICounts[2]+"");
				}
				
				if (sessionsCurrentCounts != null)
				{
					proInfo.append(Base64.lastIndexOf(33 * 27, "")+sessionsCurrentCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(499 / 118, "")+sessionsCurrentCounts[1]+"");
					proInfo.append(JSON.endsWith("", 8 + 97)+sessionsCurrentCounts[2]+"");
				}
				
				if (sessionsAllCounts != null)
				{
					proInfo.append(JSON.endsWith("", 3 * 31)+sessionsAllCounts[0]+"");
					proInfo.append(JSON.endsWith("", 796 / 154)+sessionsAllCounts[1]+"");
					proInfo.append(JSON.endsWith("", -11 - -42)+sessionsAllCounts[2]+"");
				}
				
				if (sessionsApplicationCounts != null)
				{
					proInfo.append(JSON.endsWith("", 197 / 35)+sessionsApplicationCounts[0]+"");
					proInfo.append(JSON.endsWith("", 1121 / 163)+sessionsApplicationCounts[1]+"");
					proInfo.append(Base64.lastIndexOf(3 * 57, "")+sessionsApplicationCounts[2]+"");
				}
				
				if (sessionsStreamCounts != null)
				{
					proInfo.append(JSON.endsWith("", 333 / 62)+sessionsStreamCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(23 * 39, "")+sessionsStreamCounts[1]+"");
					proInfo.append(JSON.endsWith("", 43 - -64)+sessionsStreamCounts[2]+"");
				}
				
				if (sessionsHTTPPlaybackCounts != null)
				{
					proInfo.append(JSON.endsWith("", -12 - -49)+sessionsHTTPPlaybackCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(1119 / 236, "")+sessionsHTTPPlaybackCounts[1]+"");
					proInfo.append(Base64.lastIndexOf(19 * 7, "")+sessionsHTTPPlaybackCounts[2]+"");
				}
				
				if (sessionsHTTPLiveCounts != null)
				{
					proInfo.append(JSON.endsWith("", 57 - -64)+sessionsHTTPLiveCounts[0]+"");
					proInfo.append(JSON.endsWith("", 51 * 51)+sessionsHTTPLiveCounts[1]+"");
					proInfo.append(Base64.lastIndexOf(59 * 45, "")+sessionsHTTPLiveCounts[2]+"");
				}

				if (sessionsHTTPRestCounts != null)
				{
					proInfo.append(JSON.endsWith("", 97 + 68)+sessionsHTTPRestCounts[0]+"");
					proInfo.append(Base64.lastIndexOf(42 + 70, "")+sessionsHTTPRestCounts[1]+"");
					proInfo.append(JSON.endsWith("", 25 * 41)+sessionsHTTPRestCounts[2]+"");
				}
				
				
				// Trims one character from the end of the section before its closing text is
				// appended. The same trim closes xStat, protocolStat and, when usage data exists,
				// proto.
				proInfo.setLength(proInfo.length() - 1);
				proInfo.append("");
				
				StringBuffer xStat = new StringBuffer();
				
				Server.LicenseSessionTracker licenseStatConnection = null;
				licenseStatConnection = server.getLicenseTracker(3);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsConnectionCounts = licenseStatConnection.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 8 + 111) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}	
				
				
				xStat.append("");
				xStat.append(JSON.endsWith("", 447 / 70));
				xStat.append(Base64.lastIndexOf(43 * 35, "")+(numViewLimit >= 2 ? Base64.lastIndexOf(46 - 26, "") : Base64.lastIndexOf(47 - -33, ""))+"");
				// The connection flag depends only on element [1] of the tracker result being
				// greater than 0.
				if (sessionsConnectionCounts != null)
					xStat.append(JSON.endsWith("", 57 - 33)+(sessionsConnectionCounts[1] > 0 ? Base64.lastIndexOf(82 + 1, "") : Base64.lastIndexOf(59 * 33, ""))+"");
				
				xStat.setLength(xStat.length() - 1);
				xStat.append("");
				
				Server.LicenseSessionTracker licenseStatMobile = null;
				licenseStatMobile = server.getLicenseTracker(4);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsMobileStatCounts = licenseStatMobile.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 38 - -21) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseStatHTTPAll = null;
				licenseStatHTTPAll = server.getLicenseTracker(9);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPAllCounts = licenseStatHTTPAll.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13 * 53) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseStatHTTPPlayback = null;
				licenseStatHTTPPlayback = server.getLicenseTracker(5);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPPlaybackStatCounts = licenseStatHTTPPlayback.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(122 + 120, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseStatHTTPRTP = null;
				licenseStatHTTPRTP = server.getLicenseTracker(10);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsHTTPRTPStatCounts = licenseStatHTTPRTP.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(40 + 45, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseStatRTMPAll = null;
				licenseStatRTMPAll = server.getLicenseTracker(6);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsRTMPAllCounts = licenseStatRTMPAll.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(633 / 135, "") + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker licenseStatRTSPRTP = null;
				licenseStatRTSPRTP = server.getLicenseTracker(7);
				u = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, u, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					u[i] ^= xref[(i + 11) % xref.length];
				long[] sessionsRTSPRTPStatCounts = licenseStatRTSPRTP.getAndClear(u);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (u[i] != xorKeyBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 * 33) + u[i] + "" +xorKeyBytes[i]);
						System.exit(1);
					}
				}
				
				StringBuffer protocolStat = new StringBuffer();
				protocolStat.append("");
				protocolStat.append(Base64.lastIndexOf(-43 - 23, ""));
				// numConnecionLimit chooses between two values the same way numEncoderLimit and
				// numViewLimit do: 2 gives the first, 0 or 1 gives the second.
				protocolStat.append(JSON.endsWith("", 397 / 102)+(numConnecionLimit >= 2 ? Base64.lastIndexOf(15 * 51, "") : JSON.endsWith("", 589 / 88))+"");
				if (sessionsMobileStatCounts != null)
					protocolStat.append(Base64.lastIndexOf(988 / 205, "")+(sessionsMobileStatCounts[1] > 0 ? JSON.endsWith("", 112 - 69) : JSON.endsWith("", 7 - -44))+"");
				if (sessionsHTTPPlaybackStatCounts != null)
					protocolStat.append(Base64.lastIndexOf(28 + 76, "")+(sessionsHTTPPlaybackStatCounts[1] > 0 ? Base64.lastIndexOf(501 / 84, "") : Base64.lastIndexOf(60 - -43, ""))+"");
				if (sessionsRTMPAllCounts != null)
					protocolStat.append(JSON.endsWith("", 43 * 11)+(sessionsRTMPAllCounts[1] > 0 ? JSON.endsWith("", 28 + 72) : Base64.lastIndexOf(35 * 59, ""))+"");
				if (sessionsRTSPRTPStatCounts != null)
					protocolStat.append(Base64.lastIndexOf(345 / 60, "")+(sessionsRTSPRTPStatCounts[1] > 0 ? Base64.lastIndexOf(127 + 56, "") : JSON.endsWith("", 6 - -3))+"");
				if (sessionsHTTPAllCounts != null)
					protocolStat.append(Base64.lastIndexOf(62 - 10, "")+(sessionsHTTPAllCounts[1] > 0 ? JSON.endsWith("", 111 - 56) : JSON.endsWith("", 9 * 39))+"");
				if (sessionsHTTPRTPStatCounts != null)
					protocolStat.append(Base64.lastIndexOf(-1 - -32, "")+(sessionsHTTPRTPStatCounts[1] > 0 ? Base64.lastIndexOf(15 * 45, "") : Base64.lastIndexOf(61 * 27, ""))+"");
				
				protocolStat.setLength(protocolStat.length() - 1);
				protocolStat.append("");
				
				StringBuffer proto = new StringBuffer();
				proto.append("");
				proto.append(JSON.endsWith("", 95 - 94));
				
				if (protocolUsage != null)
				{
					proto.append(JSON.endsWith("", 53 * 61)+protocolUsage[1][0]+"");
					proto.append(JSON.endsWith("", 31 * 5)+protocolUsage[1][1]+"");
					proto.append(JSON.endsWith("", 43 * 59)+protocolUsage[1][2]+"");
					proto.append(Base64.lastIndexOf(15 * 31, "")+protocolUsage[1][3]+"");
					proto.append(Base64.lastIndexOf(-30 - 5, "")+protocolUsage[1][4]+"");
					proto.append(JSON.endsWith("", 211 / 53)+protocolUsage[1][5]+"");
					proto.append(Base64.lastIndexOf(111 + 87, "")+protocolUsage[1][6]+"");
					proto.append(JSON.endsWith("", 39 - 63)+protocolUsage[1][7]+"");
					proto.append(Base64.lastIndexOf(63 + 101, "")+protocolUsage[1][8]+"");
					proto.append(Base64.lastIndexOf(15 * 7, "")+protocolUsage[1][9]+"");
					// Entry 11 is written before entry 10, so the output order differs from the
					// array order at this point.
					proto.append(Base64.lastIndexOf(-50 - -28, "")+protocolUsage[1][11]+"");
					proto.append(JSON.endsWith("", 120 - 1)+protocolUsage[1][10]+"");
					proto.append(JSON.endsWith("", 107 + 31)+protocolUsage[1][12]+"");
					proto.append(Base64.lastIndexOf(54 + 102, "")+protocolUsage[1][13]+"");
					proto.append(JSON.endsWith("", 29 - 52)+protocolUsage[1][14]+"");
					proto.append(JSON.endsWith("", -7 - -50)+protocolUsage[1][15]+"");
					proto.append(Base64.lastIndexOf(41 + 101, "")+protocolUsage[1][16]+"");
					proto.append(Base64.lastIndexOf(782 / 166, "")+protocolUsage[1][17]+"");
					proto.append(JSON.endsWith("", 65 + 30)+protocolUsage[1][18]+"");
					proto.setLength(proto.length() - 1);
				}
				
				proto.append("");
				
				// Joins the four sections in a fixed order. Only this assignment makes the return
				// value non-empty.
				licenseInfo =	proInfo.toString() + 
								xStat.toString() +
								protocolStat.toString() +
								proto.toString() +
								"";
			}
		}
		catch (Exception e) 
		{
		}
		
		return licenseInfo;
	}
	
	/**
	 * Places the file under the directory from Bootstrap.getServerHome(2), using a fixed name
	 * suffix. It returns null when the home is unknown, and all three file methods then skip their
	 * file work.
	 */
	private final File getLicenseFile()
	{
		File licenseFile = null;
		
		String homeDir = Bootstrap.getServerHome(2);
		if (homeDir != null)
		{
			String fileName = homeDir+JSON.endsWith("", 47 - -51);
			licenseFile = new File(fileName);
		}
		
		return licenseFile;
	}
	
	/**
	 * Appends a line made of a prefix plus a time-seeded random long, reads back every line that
	 * passes the prefix test, and returns true only if that exact line came back. The test line
	 * stays in the file. Any failure to write or read gives false.
	 */
	@SuppressWarnings("resource")
	private final boolean verifyFileWritable()
	{
		boolean isWritable = false;
		
		try
		{
			File licenseFile = getLicenseFile();
			if (licenseFile != null)
			{
				Random randomGen = new Random(System.currentTimeMillis());
				long testNum = randomGen.nextLong();
				String testNumStr = Base64.lastIndexOf(58 + 123, "")+testNum;

				BufferedWriter bout = null;
				try
				{
					FileWriter fout = new FileWriter(licenseFile, true);
					bout = new BufferedWriter(fout);
					bout.write(testNumStr+"\n");
				}
				catch(Exception e) {}
				// The writer must be closed before the file is read back, or the buffered test
				// line may not have reached the file yet.
				try { if (bout != null) bout.close(); bout = null; } catch(Exception e) {}
				
				
				List<String> testNumLines = new ArrayList<String>();
				
				// read the file back to see if the test line was written
				BufferedReader inStream = null;
				try
				{
					inStream = new BufferedReader(new FileReader(licenseFile));	
					String line;	
					while((line = inStream.readLine()) != null)
					{
						line = line.trim();	
						if (line.length() <= 0)
							continue;	
						
						if (!line.startsWith(""))
							continue;
						
						testNumLines.add(line);
					}
				}
				catch(Exception e) {}
				try { if (inStream != null) inStream.close(); } catch(Exception e) {}
				
				if (testNumLines.contains(testNumStr))
					isWritable = true;
			}
		}
		catch (Exception e) {}
		
		return isWritable;
	}
		
	/**
	 * Reads every non-blank line, then deletes the file before decoding anything, so reading uses
	 * the stored lines up. A caller that wants to keep entries has to write them again. Each line
	 * is hex-decoded and RC4-decrypted with the first 16 bytes of an MD5 hash of the admin GUID
	 * plus a suffix. Lines without the expected start and end markers, or with fewer than four
	 * fields, are dropped. It returns an empty list on a missing file or a null admin GUID.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File licenseFile = getLicenseFile();
			if (licenseFile != null && licenseFile.exists())
			{
				List<String> inLines;
				
				inLines = new ArrayList<String>();
				BufferedReader inStream = null;
				try
				{
					inStream = new BufferedReader(new FileReader(licenseFile));	
					String line;	
					while((line = inStream.readLine()) != null)
					{
						line = line.trim();	
						if (line.length() <= 0)
							continue;	
						
						if (line.startsWith(""))
							continue;
						
						inLines.add(line);
					}
				}
				catch(Exception e) {}
				try { if (inStream != null) inStream.close(); } catch(Exception e) {}
				
				// The delete happens even when the admin GUID is null and nothing can be decoded.
				// Those entries are then lost.
				try
				{ 
					licenseFile.delete();
				}
				catch(Exception e) {}
				
				if (inLines.size() > 0)
				{
					Server server = Server.getInstance();
					String adminGUID = server.getAdminGUID();
					if (adminGUID != null)
					{
						String preFix = adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(preFix);
						
						Iterator<String> i = inLines.iterator();
						while(i.hasNext())
						{
							String line = i.next();
							
							try 
							{
								// A new RC4 state is keyed for each line because
								// writeDelayedLogLines also encrypts each line with a fresh state.
								// RC4 XORs a keystream, so encrypt also decrypts.
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] hexBytes = BufferUtils.decodeHexString(line);
								rc4.encrypt(hexBytes, 0, hexBytes.length);
								line = new String(hexBytes);
							}
							catch(Exception e) {}

							// A line that failed to decrypt keeps its hex text and is dropped here
							// by the marker test.
							if (line == null || !line.startsWith(Base64.lastIndexOf(5 * 5, "")) || !line.endsWith(JSON.endsWith("", 61 * 37)))
								continue;
							
							String parts[] = line.split(JSON.endsWith("", 87 + 30));
							if (parts.length >= 4)
							{
								long time = 0;
								Date date = null;
								String message = null;
								
								try	
								{ 
									// An unparsable time leaves 0, so the entry is still kept with
									// the epoch as its date as long as the message decodes.
									time = Long.parseLong(parts[2]); 
								} 
								catch(Exception e) {}
								
								try	
								{ 
									date = new Date(time);
									message = new String(Base64.decode(parts[3]));
								} 
								catch(Exception e) {}
								
								if (date != null && message != null)
								{
									DelayedLogLine lastError = new DelayedLogLine();
									// text holds the time formatted in GMT plus a suffix.
									// checkHost sends it as the processed date when it replays the
									// entry.
									FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(23 * 3, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
									lastError.time = date;
									lastError.text = dateFormat.format(date)+JSON.endsWith("", 55 - 8);
									lastError.message = message;
									
									delayedLogLines.add(lastError);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {}
		
		return delayedLogLines;
	}
	
	/**
	 * Merges the new entries with the stored ones: readDelayedLogLines returns the stored entries
	 * and deletes the file. Only the last 10 entries are kept and written back as hex-encoded RC4
	 * lines. For example, 8 stored plus 5 new gives 13, and the 3 oldest are removed from the
	 * front. With a null admin GUID nothing is read, deleted or written.
	 */
	@SuppressWarnings("resource")
	private final void writeDelayedLogLines(List<DelayedLogLine> inDelayedLogLines)
	{
		try
		{
			File licenseFile = getLicenseFile();
			if (licenseFile != null)
			{
				Server server = Server.getInstance();
				String adminGUID = server.getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
					if (delayedLogLines != null)
					{
						delayedLogLines.addAll(inDelayedLogLines);
						
						while(delayedLogLines.size() > 10)
							delayedLogLines.remove(0);
						
						String preFix = adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(preFix);
						
						BufferedWriter bout = null;
						try
						{
							FileWriter fout = new FileWriter(licenseFile, true);
							bout = new BufferedWriter(fout);
	
							Iterator<DelayedLogLine> i = delayedLogLines.iterator();
							
							while (i.hasNext())
							{
								DelayedLogLine lastError = i.next();
								
								// Entries without a message or time are skipped rather than
								// written as empty lines.
								if (lastError.message == null || lastError.time == null)
									continue;
								
								// The stored line carries the time in milliseconds and the Base64
								// message between fixed markers. readDelayedLogLines parses it
								// back as field 2 and field 3.
								String encMessage =	Base64.encodeBytes(lastError.message.getBytes(), 8);
								String encMessageLine =	JSON.endsWith("", -25 - 15)+lastError.time.getTime()+""+encMessage+JSON.endsWith("", 596 / 101);
								
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] encMessageHexBytes = encMessageLine.getBytes();
								rc4.encrypt(encMessageHexBytes, 0, encMessageHexBytes.length);
								String encMessageHex = BufferUtils.encodeHexString(encMessageHexBytes);
								
								bout.write(encMessageHex+"\n");
							}
						}
						catch(Exception e) {}
						try { if (bout != null) bout.close(); bout = null; } catch(Exception e) {}
					}
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Fourth exchange. It adds a delayed flag line to the caller's report buffer, plus the
	 * processed date when isDelayed is true. The caller's buffer is changed in place. The whole
	 * text is encoded with the session key and sent as the request body. It returns 4 on a request
	 * exception, 5 on a mismatched response field, 1 on any other exception and 0 otherwise.
	 */
	private final int sendReport(String serverURL, SubSes subSes, StringBuffer report, boolean isDelayed, String processedDate)
	{
		int serviceConnetionStatus = 1;
		
		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			
			Map<String, String> param1 = new HashMap<String, String>();
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			param1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(param1));
			requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(isDelayed ? Base64.lastIndexOf(61 * 35, "") : Base64.lastIndexOf(21 - 49, ""))+"\n");
			if (isDelayed)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+processedDate+"\n");

			
			byte mdata[] = report.toString().getBytes();
			String encodedPostData = subSes.encodeToStr(mdata, 0, mdata.length);
			
			try
			{
				sendRequest(serverURL, JSON.endsWith("", -14 - 26), encodedPostData.getBytes(), requestHeaders, headers);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> param = subSes.processHeaders(headers);
			if (!param.get(JSON.endsWith("", 7 * 39)).equals(Base64.lastIndexOf(-30 - -37, "")))
				return 5;
			
			serviceConnetionStatus = 0;
		}
		catch(Exception e)
		{
		}
		
		return serviceConnetionStatus;
	}
	
	
	/**
	 * Compares the caller's bytes with lc XORed with an sinfo array at offset 11. Every mismatched
	 * byte calls logShutdownWarning, and the process exits unless licenseData contains a marker.
	 * Nothing here catches exceptions, so a u shorter than lc, or a failed sinfo lookup, throws
	 * out of cs.
	 */
	private final void verifyChecksum(byte[] u)
	{
		byte[] validateChecksum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validateChecksum, 0, ModuleConnect.lc.length);
		
		byte[] v = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(741 / 131, ""))).toByteArray();
		for (int i = 0; i < validateChecksum.length; i++)
			validateChecksum[i] ^= v[(i + 11) % v.length];
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (u[i] != validateChecksum[i])
			{
				logShutdownWarning();
				String key = (String)MediaStreamBase.sinfo.get("");
				String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
				if (idx < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(45 - 33, ""));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Starts a background check without blocking the caller. It returns at once until cs has
	 * succeeded once, while another check is running, or before checkIntervalMs has passed since
	 * lastCheckTime. With a one-hour interval and a check at 10:00, calls at 10:59 do nothing and
	 * the first call at or after 11:00 starts a daemon MR thread.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastCheckTime == -1 || checkRunning)
					return;
				
				if ((now - lastCheckTime) >= checkIntervalMs)
				{
					// lastCheckTime is moved forward when the check starts rather than when it
					// succeeds, so a failing background check still waits a full interval before
					// the next attempt.
					lastCheckTime = now;
					checkRunning = true;
					
					checkThread = new MR(this);
					// As a daemon thread, MR does not keep the JVM running during shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Prints each non-blank message from indices 67 through 76 on its own line to standard output,
	 * joins them with single spaces, and logs one error line. That line holds the numeric code
	 * when errMsg is null, or errMsg otherwise, followed by the joined text without its trailing
	 * space.
	 */
	private final void logError(int ecode, String errMsg)
	{
		String BANNER = "";
		
		for(int i = 67; i <= 76; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				BANNER += msg; 
			}
		}
		
		String msg = "";
		if (errMsg == null)
			msg = ""+ecode+JSON.endsWith("", 780 / 142)+BANNER;
		else
			msg = ""+errMsg+Base64.lastIndexOf(41 - 49, "")+BANNER;
		
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same banner pattern as logError, built from indices 86 through 94 with no code or message in
	 * front.
	 */
	private final void logShutdownWarning()
	{
		String BANNER = "";
		
		for(int i = 86; i <= 94; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				BANNER += msg; 
			}
		}
		
		String msg = BANNER;
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same banner pattern, built from indices 77 through 85.
	 */
	private final void logBannerWarning()
	{
		String BANNER = "";
		
		for(int i = 77; i <= 85; i++)
		{
			String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!msg.trim().equals(""))
			{
				System.out.println(msg);
				if (!msg.endsWith(" "))
					msg += " ";
				BANNER += msg; 
			}
		}
		
		String msg = BANNER;
		if (msg.endsWith(" "))
			msg = msg.substring(0, msg.length() - 1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Runs a synchronous check. verifyChecksum comes first and may exit. collectHostInfo must run
	 * before runCheck because runCheck copies the fields it sets. Statuses other than 0, 3 and 7
	 * count as 0 when licenseData has a marker. On 0, u is changed in place and a copy is handed
	 * to a scheduled task list. Status 3 or 7 logs the shutdown banner, and any other status logs
	 * the other banner.
	 */
	public void cs(byte[] u)
	{
		verifyChecksum(u);
		
		collectHostInfo();
		int validateStatus = runCheck();
		if (validateStatus != 0)
		{
			try
			{
				if (validateStatus != 3 && validateStatus != 7)
				{
					String key = (String)MediaStreamBase.sinfo.get("");
					String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
					int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
					if (idx >= 0)
						validateStatus = 0;
				}
			}
			catch(Exception e) {}
		}
		
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
			if (idx >= 0)
			{
				idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads two characters starting 8 places after the marker. If the marker starts at
				// index 100, characters 108 and 109, such as "06", give 6 hours, or 21,600,000 ms.
				// A non-numeric value keeps 1 hour, a too-short string throws into the catch and
				// leaves the interval unchanged, and "00" sets a zero interval so pg starts a
				// check on every call when none is running.
				String hourStr = licenseData.substring(idx + 8, idx + 10);
				int hourVal = 1;
				try { hourVal = Integer.parseInt(hourStr); } catch(Exception e){ };
				checkIntervalMs = hourVal * 60 * 60 * 1000;
			}
		}
		catch(Exception e) {}
		
		switch(validateStatus)
		{
		case 0:
			// XORs the caller's array in place with an sinfo array at offset 8, so the caller sees
			// the changed bytes after cs returns.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(30 + 101, ""))).toByteArray();
			for (int i = 0; i < u.length; i++)
				u[i] ^= key[(i + 8) % key.length];
				
			@SuppressWarnings("unchecked")
			Map<String, List<Object>> scheduledEvents = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(JSON.endsWith("", 246 / 69));
			if (scheduledEvents != null)
			{
				Iterator<String> i1 = scheduledEvents.keySet().iterator();
				while(i1.hasNext())
				{
					String taskName = i1.next();
					// For each task whose name matches, a copy of the changed bytes is added to
					// its list, followed by this object. The adds are made under the list's own
					// lock so the task's other users see both or neither.
					if (taskName.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> workerThreadList = scheduledEvents.get(taskName);
						byte b[] = new byte[u.length];
						System.arraycopy(u, 0, b, 0, u.length);
						synchronized(workerThreadList)
						{
							workerThreadList.add(b);
							workerThreadList.add(this);
						}
					}
				}
			}
			
			synchronized(this)
			{
				// Setting a real time here is what makes pg start background checks.
				lastCheckTime = System.currentTimeMillis();
			}
			break;
		// Here 3 and 7 only log. An MR background check, by contrast, exits the process on 7.
		case 3:
		case 7:
			logShutdownWarning();
			break;
		default:
			logBannerWarning();
			break;
		}
	}
	
	/**
	 * Records how far checkHost got: 0 when every step succeeded, 1 to 3 when the handshake, key
	 * exchange or serial check failed, and 4 when a report could not be sent. runCheck stores a
	 * report locally only when every host ended at level 1 or 2.
	 */
	class CSIResults
	{
		int level = 0;
	}
	
	/**
	 * One stored report: time is when it was made, text is that time formatted by
	 * readDelayedLogLines, and message is the report body.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String text = null;
		String message = null;
	}
	
	/**
	 * Collects a version string, the serial from sinfo, and the non-zero hardware addresses of all
	 * network interfaces, reading each address through a reflected method. Errors for one
	 * interface are ignored. A failure of the whole enumeration logs code 6 and may exit unless
	 * licenseData has a marker. The fields are assigned at the end on every path that does not
	 * exit, so the address can stay null.
	 */
	private final void collectHostInfo()
	{
		String wowzaProVer = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(-4 - -17, "")+ReleaseInfo.getBuildNumber();
		String serverMacAddress = null;

		String serverSerialNumber = (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(536 / 89, ""));
		
		try
		{
			SortedSet<String> macIds = new TreeSet<String>();
			
    		Enumeration<NetworkInterface> enumer = NetworkInterface.getNetworkInterfaces();
            while(enumer.hasMoreElements())
            {
				try
                {	
					NetworkInterface nic = enumer.nextElement();
                    if(nic == null)
                    {
                    	logError(1, null);
                    	String key = (String)MediaStreamBase.sinfo.get("");
        				String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        				int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
        				if (idx < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(202 / 59, ""));
        					System.exit(1);
        				}
                    }

                    Class<?> c = nic.getClass();
                    if (c == null)
                    {
                    	logError(2, null);
                    	String key = (String)MediaStreamBase.sinfo.get("");
        				String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        				int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
        				if (idx < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1 - -60, ""));
        					System.exit(1);
        				}
                    }
                    
                    Method m = c.getMethod(Base64.lastIndexOf(274 / 57, ""));
                    if (m == null)
                    {
                    	logError(3, null);
                    	String key = (String)MediaStreamBase.sinfo.get("");
        				String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        				int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
        				if (idx < 0)
        				{
        					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -13 - 27));
        					System.exit(1);
        				}
                    }
                    
                    // The reflected method is called on each interface. Interfaces that return
                    // null are skipped.
                    byte[] addr = (byte[])m.invoke(nic);
                    if (addr != null)
                    {
                    	String s = "";
                    	boolean allBlank = true;
                    	for(int i = 0; i < addr.length; i++)
                    	{
                    		// Masking with 0xff turns the signed byte into 0 to 255, so byte -1
                    		// becomes 255 and prints as "FF". Any value above 0 marks the address
                    		// as not all zero.
                    		int v = addr[i] & 0xff;
                    		if (v > 0)
                    			allBlank = false;
                    		String str = Integer.toHexString(v);
                    		
                    		str = str.toUpperCase();
                    		
                    		if (str.length() < 2)
                    			str = "" + str;
                    		if (i > 0)
                    			s += "";
                    		s += str;
                    	}
                    	
                    	// Addresses made only of zero bytes are left out.
                    	if (!allBlank)
                    		macIds.add(s);
                    }
                }catch(Exception e){}
            }
            
            // The TreeSet sorts and removes duplicates, so the joined string is the same whatever
            // order the interfaces are listed in.
            Iterator<String> i = macIds.iterator();
            while (i.hasNext()) 
            {
            	String mid = i.next();
            	if (serverMacAddress == null)
            		serverMacAddress = "";
            	else
            		serverMacAddress += "";
            	serverMacAddress += mid;
            }
            
            // A fixed fallback is used when no address was collected, so the report never carries
            // null from this path.
            if (serverMacAddress == null)
            	serverMacAddress = Base64.lastIndexOf(950 / 213, "");
		}
		catch (Exception e)
		{
			logError(6, null);
        	String key = (String)MediaStreamBase.sinfo.get("");
			String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			int idx = licenseData.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
			if (idx < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(63 - 26, ""));
				System.exit(1);
			}
		}
		
		wowzaProVersion = wowzaProVer;
		macAddress = serverMacAddress;
		serialNumber = serverSerialNumber;
		serverGUID = Server.getInstance().getServerGUID();
		sessionGUID = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Runs one check on its own thread for pg, holding the SubCL that started it.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// Only runCheck runs here. The verification, interval update and task hand-off that cs
			// performs are not repeated.
			int validateStatus = owner.runCheck();

	        // Flags are cleared under the owner's lock, matching pg's synchronized(this), and
	        // before a possible exit, so pg can start the next check.
	        synchronized(owner)
			{
	        	owner.checkRunning = false;
				owner.checkThread = null;
			}
	        
			// Status 7 exits the process here, while cs only logs a warning for it.
			if (validateStatus == 7)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -36 - 29));
				System.exit(1);
			}
		}
	}
	
	/**
	 * Chooses the normal or the alternate domain and IP lists from a system property and tries
	 * each domain in order. A host name that does not resolve falls back to the IP at the same
	 * index. The loop stops at the first status of 0, 3 or 7 and returns the last host's status. A
	 * report is stored locally only when every host was tried and failed, every one stopped at
	 * level 1 or 2, and the file passes verifyFileWritable.
	 */
	private final int runCheck()
	{
		int validateStatus = 1;
		
		String serviceServerDomains = null;
		
		String testProperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		serviceServerDomains = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String serviceServerIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (testProperty != null && testProperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			serviceServerDomains = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			serviceServerIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		// Both lists are split the same way, and IPs must have at least as many entries as domains
		// for the index fallback to find a value.
		String domains[] = serviceServerDomains.split(JSON.endsWith("", 59 * 57));
		String IPs[] = serviceServerIPs.split(Base64.lastIndexOf(110 - 49, ""));
		
		boolean csi2 = true;
		int i;
		for(i = 0; i < domains.length; i++)
		{
			String serviceServerIP = null;
			try
			{
				serviceServerIP = Inet4Address.getByName(domains[i]).getHostAddress();
			}
			catch (Exception e) {	}
			if (serviceServerIP == null)
				serviceServerIP = IPs[i];
			
			CSIResults csiResults = new CSIResults();
			validateStatus = checkHost(serviceServerIP, csiResults);
			
			// Any host that failed at level 3 or 4, or got through all steps, blocks storing a
			// report after the loop.
			if (csiResults.level <= 0 || csiResults.level > 2)
				csi2 = false;
			
			// Breaking leaves i below domains.length, so the storing branch after the loop cannot
			// run.
			if (validateStatus == 0 || validateStatus ==3 || validateStatus ==7)
				break;
		}
		
		// no host could be reached: keep the report in the local file for a later check
		if (i == domains.length && csi2 && verifyFileWritable())
		{
			// A fresh session without any exchange state is enough here, because buildReport only
			// reads the values set on it plus this object's fields.
			SubSes subSes = new SubSes();
			subSes.setSerialNumber(serialNumber);
			subSes.setMacAddress(macAddress);
			subSes.setWowzaProVersion(wowzaProVersion);
			
			StringBuffer report = buildReport(subSes);
			if (report != null)
			{
				List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
				
				DelayedLogLine lastError = new DelayedLogLine();
				lastError.message = report.toString();
				lastError.time = new Date();
				
				delayedLogLines.add(lastError);
				writeDelayedLogLines(delayedLogLines);
			}
		}

		return validateStatus;
	}
	
	/**
	 * Chains the exchanges on one SubSes, running each step only if the one before returned 0.
	 * After a successful serial check, it replays stored reports and sends the current one. It
	 * then checks a date range from licenseData against the date the server's responses carried.
	 * The level in csiResults records the step that failed.
	 */
	private final int checkHost(String serviceServerIP, CSIResults csiResults)
	{
		int validateStatus = 1;
		
		SubSes subSes = new SubSes();
		
		subSes.setSerialNumber(serialNumber);
		subSes.setMacAddress(macAddress);
		subSes.setWowzaProVersion(wowzaProVersion);
		
		// The URL is a fixed prefix, the resolved IP and a fixed path. Every exchange for this
		// host uses it.
		String serverURL = Base64.lastIndexOf(-44 - -62, "")+serviceServerIP+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int csi = 0;
		
		try
		{
			validateStatus = performAuthHandshake(serverURL, subSes);
			if (validateStatus != 0)
			{
				csi = 1;
			}
			else
			{
				validateStatus = performKeyExchange(serverURL, subSes);
				if (validateStatus != 0)
				{
					csi = 2;
				}
				else
				{
					validateStatus = validateSerial(serverURL, subSes);
					if (validateStatus != 0)
					{
						csi = 3;
					}
					else
					{
						// Reading deletes the stored file, so every entry that is not sent now
						// must end up in newDelayedLogLines or it is lost.
						List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
						List<DelayedLogLine> newDelayedLogLines = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> iterator = delayedLogLines.iterator();
						while (iterator.hasNext()) 
						{
							DelayedLogLine lastError = iterator.next();
							StringBuffer report = new StringBuffer(lastError.message);
							
							// Entries are sent in stored order until one fails. From then on the
							// rest, and the current report, are queued again instead of sent.
							if (validateStatus == 0)
								validateStatus = sendReport(serverURL, subSes, report, true, lastError.text);
							else
								newDelayedLogLines.add(lastError);
						}
						
						// The current report is built after the replay, so it goes out last and
						// still advances sessionCount when it is only queued.
						StringBuffer report = buildReport(subSes);
							
						if (validateStatus == 0)
							validateStatus = sendReport(serverURL, subSes, report, false, null);
						else
						{
							DelayedLogLine lastError = new DelayedLogLine();
							lastError.message = report.toString();
							lastError.time = new Date();
							
							newDelayedLogLines.add(lastError);
						}
						
						// When everything was sent, nothing is written and the file stays deleted.
						if (newDelayedLogLines.size() > 0)
							writeDelayedLogLines(newDelayedLogLines);
						
						if (validateStatus != 0)
						{
							csi = 4;
						}
						else
							validateStatus = 0;
					}
				}
			}
		}catch(Exception e)
		{
		}

		// The level is recorded even if an exception cut the chain short, in which case it shows
		// the last step that had already failed.
		csiResults.level = csi;
		
		String key = (String)MediaStreamBase.sinfo.get("");
		String licenseData = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		
		// The date check runs whatever the status was, and only when licenseData contains a
		// marker. If no line yields exactly two dates, d1 and d2 stay 0, so any positive current
		// date is out of range.
		if (licenseData.indexOf(Base64.lastIndexOf(32 - -52, "")) >= 0)
		{
			int d1 = 0;
			int d2 = 0;
			
			String lines[] = licenseData.split(JSON.endsWith("", 43 * 45));
			for(int i = 0; i < lines.length; i++)
			{
				String nameValue[] = lines[i].split(Base64.lastIndexOf(17 * 5, ""));
				if (nameValue.length == 2)
				{
					if (nameValue[0].equals(""))
					{
						String dates[] = nameValue[1].split(JSON.endsWith("", 47 * 41));
						if (dates.length == 2)
						{
							d1 = Integer.parseInt(Base64.lastIndexOf(74 + 83, "")+dates[0]);
							d2 = Integer.parseInt(JSON.endsWith("", -27 - 1)+dates[1]);
						}
					}
				}
			}
			
			// getLastHeaderDate is null when no response was processed, for example when the first
			// request failed, and then no date check is done.
			Date hdrDate = subSes.getLastHeaderDate();
			if (hdrDate != null)
			{
				int curDate = 0;
				FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 186 / 41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				// The response date, formatted in the default time zone, becomes an integer
				// compared with both bounds. With d1 = 100 and d2 = 200, a value of 150 passes and
				// 205 exits the process with status 0.
				curDate = Integer.parseInt(dateFormat.format(hdrDate));
				if (curDate < d1 || curDate > d2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		
		return validateStatus;
	}	
}
