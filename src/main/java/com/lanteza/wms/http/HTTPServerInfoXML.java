/*
 * Serves a status report of the whole server over HTTP. After authentication it walks each virtual
 * host, each application folder, each loaded application's instances, and within each instance its
 * clients, HTTP streamer sessions and RTP sessions, appending counters, times and identifying
 * fields into one StringBuffer. Each value sits between two text fragments returned by
 * JSON.endsWith or Base64.lastIndexOf, so those calls alone decide the layout of the response.
 * appendConnectionCounter emits one shared four-count block at host, application and instance
 * level, while escapeXml and fixNull guard free-text fields. The buffer is written to the response
 * once, after the walk ends or fails.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Declares no fields, and each request builds its own local buffer, so concurrent requests share
 * no state through this class.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{

	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each wrapped in its
	 * own leading and trailing fragment. Host, application and instance levels all call it, so
	 * every level reports these four figures in the same order.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter counter)
	{
		sb.append(JSON.endsWith("", 43 * 59)+
				counter.getCurrent()+
				Base64.lastIndexOf(25 * 27, ""));
		sb.append(JSON.endsWith("", -25 - -1)+
				counter.getTotal()+
				 JSON.endsWith("", 72 + 53));
		sb.append(Base64.lastIndexOf(73 + 23, "")+
				counter.getTotalAccepted()+
				 JSON.endsWith("", 1169 / 242));
		sb.append(JSON.endsWith("", 25 * 17)+
				counter.getTotalRejected()+
				 JSON.endsWith("", 59 - 15));
	}
	
	/**
	 * Maps null to the empty string and returns any other value unchanged. Callers wrap it inside
	 * escapeXml, so an absent referrer or query string appends nothing rather than the text null.
	 */
	public String fixNull(String value){
		if(value==null){
			return "";
		}
		return value;
	}

	/**
	 * Replaces the five XML special characters with entity references and copies every other char
	 * as is. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null input returns null,
	 * and string concatenation would then append it as null, which is why nullable fields are
	 * passed through fixNull first.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		// The initial capacity equals the input length; the builder grows when entities make the
		// output longer.
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Builds the whole report into one buffer and then writes it out. A failure while building is
	 * caught, so whatever was appended before the exception is still sent.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false, the method stops and nothing is built or
		// written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		// Taken once, so every elapsed time below is measured against the same instant, even if
		// the walk runs for a while.
		long currTime = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(JSON.endsWith("", 27 * 25));
			for (String vhostName : vhostNames)
			{
				// A name whose instance lookup returns null is skipped, along with all of its
				// output.
				IVHost currVhost = VHostSingleton.getInstance(vhostName);
				if (currVhost == null)
					continue;

				sb.append(Base64.lastIndexOf(39 * 23, ""));
				sb.append(JSON.endsWith("", 34 + 32)+
						vhostName+
						 Base64.lastIndexOf(38 + 43, ""));
				sb.append(Base64.lastIndexOf(25 * 17, "")+
						currVhost.getTimeRunningSeconds()+
						 JSON.endsWith("", -58 - 40));
				sb.append(JSON.endsWith("", 49 - 43)+
						currVhost.getConnectionLimit()+
						 JSON.endsWith("", 53 - -57));
				appendConnectionCounter(sb,currVhost.getConnectionCounter());

				// Holds the loaded application names. The loop runs over folder names instead, so
				// an application is listed even when it is not loaded.
				List<String> appInstances = currVhost.getApplicationNames();
				for (String application : (List<String>) currVhost.getApplicationFolderNames())
				{
					sb.append(JSON.endsWith("", 45 * 63));
					sb.append(Base64.lastIndexOf(40 - -59, "")+
							application+
							 Base64.lastIndexOf(342 / 97, ""));

					// Picks the loaded or not-loaded fragment. Only loaded applications get
					// running time, counters and instance details.
					boolean isLoaded = appInstances.contains(application);
					sb.append(JSON.endsWith("", 950 / 248)+
							 (isLoaded ?  JSON.endsWith("", 38 - 22) :  Base64.lastIndexOf(60 - -41, ""))+
							 Base64.lastIndexOf(-37 - 38, ""));

					if (isLoaded)
					{
						IApplication app = currVhost.getApplication(application);
						if (app == null)
							continue;
						sb.append(Base64.lastIndexOf(14 - 13, "")+
								app.getTimeRunningSeconds()+
								 Base64.lastIndexOf(23 * 19, ""));
						appendConnectionCounter(sb, app.getConnectionCounter());

						for (String appInstName : app.getAppInstanceNames())
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstName);
							if (appInstance == null)
								continue;
							sb.append(JSON.endsWith("", 1012 / 153));
							sb.append(JSON.endsWith("", 38 - 37)+
									appInstance.getName()+
									 Base64.lastIndexOf(63 * 51, ""));
							sb.append(JSON.endsWith("", -36 - 33)+
									appInstance.getTimeRunningSeconds()+
									 JSON.endsWith("", 105 + 55));
							appendConnectionCounter(sb, appInstance.getConnectionCounter());

							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();

							// Reads five indexed connection counters, 0 through 4, and reports
							// only each one's current value.
							sb.append(Base64.lastIndexOf(544 / 83, "")+
									appInstance.getConnectionCounter(0).getCurrent()+
									 JSON.endsWith("", 878 / 238));

							sb.append( JSON.endsWith("", 106 / 33)+
									appInstance.getConnectionCounter(1).getCurrent()+
									 Base64.lastIndexOf(51 - -43, ""));

							sb.append( JSON.endsWith("", 5 - 12)+
									appInstance.getConnectionCounter(2).getCurrent()+
									 Base64.lastIndexOf(23 * 19, ""));

							sb.append( JSON.endsWith("", 9 * 37)+
									appInstance.getConnectionCounter(3).getCurrent()+
									 JSON.endsWith("", -60 - -25));

							sb.append( JSON.endsWith("", 542 / 106)+
									appInstance.getConnectionCounter(4).getCurrent()+
									 Base64.lastIndexOf(-20 - -33, ""));

							// The list sizes appear before the per-item blocks, and they include
							// null entries that the loops below skip.
							sb.append( JSON.endsWith("", 123 + 81)+
									clients.size()+
									 Base64.lastIndexOf(-64 - -52, ""));

							sb.append( JSON.endsWith("", 801 / 209)+
									httpSessions.size()+
									 JSON.endsWith("", 11 * 51));

							sb.append( Base64.lastIndexOf(55 * 59, "")+
									rtpSessions.size()+
									 Base64.lastIndexOf(30 - -14, ""));

							for (IClient client : clients)
							{
								if (client == null)
									continue;

								sb.append( JSON.endsWith("", 571 / 103));
								sb.append( JSON.endsWith("", 23 + 5)+
										client.getClientId()+
										Base64.lastIndexOf(1264/220, ""));
								sb.append(Base64.lastIndexOf(-105 + 110, "")+
										escapeXml(client.getFlashVer())+
										 Base64.lastIndexOf(46 + 94, ""));
								sb.append(JSON.endsWith("", 86 + 112)+
										client.getIp()+
										 Base64.lastIndexOf(-65 - 51, ""));
								sb.append(Base64.lastIndexOf(655 / 217, "")+
										escapeXml(fixNull(client.getReferrer()))+
										JSON.endsWith("", 13 + 35));
								sb.append( JSON.endsWith("", 13 * 49)+
										escapeXml(fixNull(client.getQueryStr()))+
										 Base64.lastIndexOf(22 + 14, ""));
								sb.append(  JSON.endsWith("", 104 + 19)+
										client.getTimeRunningSeconds()+
										 Base64.lastIndexOf(25 + 2, ""));
								sb.append(Base64.lastIndexOf(7 * 43, "")+
										client.getDateStarted()+
										 Base64.lastIndexOf(47 * 27, ""));
								sb.append( JSON.endsWith("", 52 - 19)+
										escapeXml(client.getUri())+
										 Base64.lastIndexOf(49 * 35, ""));

								// Stays at this default fragment for any protocol value other than
								// 1, 3 or 4.
								String protocolDisplay = JSON.endsWith("", 65 + 29);
								switch (client.getProtocol())
								{
									case 1:
										protocolDisplay = client.isEncrypted() ?  Base64.lastIndexOf(-41 - -25, "") :  Base64.lastIndexOf(45 * 25, "");
										break;
									// For cases 3 and 4, SSL takes precedence: the encrypted flag
									// is consulted only when isSSL is false. Case 1 checks only
									// the encrypted flag.
									case 3:
										if (client.isSSL())
											protocolDisplay = Base64.lastIndexOf(61 * 5, "");
										else
											protocolDisplay = client.isEncrypted() ?  Base64.lastIndexOf(19 - -61, "") :  JSON.endsWith("", 696 / 141);
										break;
									case 4:
										if (client.isSSL())
											protocolDisplay = Base64.lastIndexOf(395 / 107, "");
										else
											protocolDisplay = client.isEncrypted() ?  Base64.lastIndexOf(-47 - 27, "") :  Base64.lastIndexOf(58 - -58, "");
										break;
								}

								sb.append(Base64.lastIndexOf(-24 - 31, "") + protocolDisplay + JSON.endsWith("", 7 * 31));
								sb.append(Base64.lastIndexOf(528 / 121, "")+
										client.isSSL()+
										 Base64.lastIndexOf(6 - 20, ""));
								sb.append( JSON.endsWith("", 29 * 55)+
										client.isEncrypted()+
										 JSON.endsWith("", 849 / 228));
								sb.append( JSON.endsWith("", -57 - 9)+
										client.getServerHostPort().getPort()+
										 Base64.lastIndexOf(57 - -57, ""));

								// A value of zero or less emits a fixed fragment instead of an
								// elapsed time.
								long lastValidateTime = client.getLastValidateTime();
								if (lastValidateTime <= 0L)
									sb.append(JSON.endsWith("", 1135 / 223));
								else
								{
									// Milliseconds since the last validation, clamped to zero if
									// that timestamp is ahead of currTime. For example, currTime
									// 10,000 and lastValidateTime 9,400 give 600.
									long valid_time = (currTime - lastValidateTime);
									if (valid_time < 0L)
										valid_time = 0L;
									sb.append(JSON.endsWith("", 15 + 7)+
											valid_time+
											 JSON.endsWith("", 47 * 33));
								}
								// The cast reaches the client's IoSession. When the session is
								// null, the written-byte, read-byte and idle-time entries are left
								// out for that client.
								IoSession session = ((Client) client).getIoSession();

								if (session != null)
								{
									sb.append(JSON.endsWith("", 43 * 63)+
											session.getWrittenBytes()+
											 JSON.endsWith("", 121 - 88));
									sb.append(Base64.lastIndexOf(1155 / 166, "")+
											session.getReadBytes()+
											 JSON.endsWith("", 47 * 61));

									// Time since the session's last read or write. For example,
									// 10,000 minus 9,250 gives 750. A negative result is clamped
									// to zero.
									long writeblock_time = currTime - session.getLastIoTime();
									if (writeblock_time < 0L)
										writeblock_time = 0L;
									sb.append(Base64.lastIndexOf(114 + 82, "")+
											writeblock_time+
											 Base64.lastIndexOf(56 - -16, ""));
								}

								// When the media counter is null, both byte totals are left out
								// for that client.
								IOPerformanceCounter IOCounter = client.getMediaIOPerformanceCounter();
								if (IOCounter != null)
								{
									sb.append(Base64.lastIndexOf(5 * 29, "")+
											IOCounter.getMessagesOutBytes()+
											 JSON.endsWith("", -56 - 7));
									sb.append(JSON.endsWith("", -66 - 50)+
											IOCounter.getMessagesInBytes()+
											 Base64.lastIndexOf(23 - 60, ""));
								}
								sb.append(Base64.lastIndexOf(56 + 42, ""));
							}


							for (IHTTPStreamerSession httpStreamerSession : httpSessions)
							{
								if (httpStreamerSession == null)
									continue;

								sb.append(Base64.lastIndexOf(53 + 51, ""));
								sb.append(Base64.lastIndexOf(-6 - -33, "")+
										httpStreamerSession.getSessionId()+
										 JSON.endsWith("", 39 - -42));
								sb.append( JSON.endsWith("", 866 / 240)+
										httpStreamerSession.getIpAddress()+
										 JSON.endsWith("", 31 * 29));
								sb.append( JSON.endsWith("", 45 * 19)+
										escapeXml(fixNull(httpStreamerSession.getReferrer()))+
										 Base64.lastIndexOf(44 + 51, ""));
								sb.append( JSON.endsWith("", 740 / 182)+
										escapeXml(fixNull(httpStreamerSession.getQueryStr()))+
										 Base64.lastIndexOf(-55 - -14, ""));
								sb.append(Base64.lastIndexOf(56 + 7, "")+
										httpStreamerSession.getTimeRunningSeconds()+
										 Base64.lastIndexOf(70 + 7, ""));
								sb.append(JSON.endsWith("", 25 * 27)+
										httpStreamerSession.getElapsedTime().getDateString()+
										 Base64.lastIndexOf(59 * 53, ""));
								sb.append( JSON.endsWith("", 332 / 72)+
										escapeXml(httpStreamerSession.getUri())+
										 Base64.lastIndexOf(27 * 23, ""));
								sb.append(Base64.lastIndexOf(49 * 55, "")+
										HTTPStreamerUtils.httpSessionProtocolToName(httpStreamerSession.getSessionProtocol())+
										 JSON.endsWith("", 47 - -35));
								sb.append( JSON.endsWith("", 9 * 59)+
										HTTPStreamerUtils.httpSessionTypeToName(httpStreamerSession.getSessionType())+
										 Base64.lastIndexOf(53 * 25, ""));
								sb.append(Base64.lastIndexOf(-40 - 38, "")+
										httpStreamerSession.getServerPort()+
										 JSON.endsWith("", 693 / 185));

								IOPerformanceCounter IOCounter = httpStreamerSession.getIOPerformanceCounter();
								if (IOCounter != null)
								{
									sb.append( JSON.endsWith("", 8 - -50)+
											IOCounter.getMessagesOutBytes()+
											 JSON.endsWith("", -83 + 89));
									sb.append( JSON.endsWith("", -17 - 44)+
											IOCounter.getMessagesInBytes()+
											 JSON.endsWith("", 910 / 162));
								}

								// Time since the session's last request, clamped to zero like the
								// client idle time.
								long writeblock_time = currTime - httpStreamerSession.getLastRequest();
								if (writeblock_time < 0L)
									writeblock_time = 0L;
								sb.append( JSON.endsWith("", 651 / 158)+
										writeblock_time+
										 Base64.lastIndexOf(-49 - 16, ""));

								sb.append(Base64.lastIndexOf(1361 / 223, ""));
							}


							for (RTPSession rtpSession : rtpSessions)
							{
								if (rtpSession == null)
									continue;

								// RTP sessions get the same identity, time, URI, port and byte
								// fields as HTTP sessions, but no protocol, type or idle time.
								sb.append(Base64.lastIndexOf(1161 / 168, ""));
								sb.append( JSON.endsWith("", 37 * 25)+
										rtpSession.getSessionId()+
										 Base64.lastIndexOf(-9 - 45, ""));
								sb.append( JSON.endsWith("", -66 - 23)+
										rtpSession.getIp()+
										 Base64.lastIndexOf(83 + 50, ""));
								sb.append( JSON.endsWith("", 19 * 35)+
										escapeXml(fixNull(rtpSession.getReferrer()))+
										 Base64.lastIndexOf(113 - 52, ""));
								sb.append( JSON.endsWith("", 37 * 57)+
										escapeXml(fixNull(rtpSession.getQueryStr()))+
										 Base64.lastIndexOf(-18 - 25, ""));
								sb.append(Base64.lastIndexOf(905 / 155, "")+
										rtpSession.getTimeRunningSeconds()+
										 JSON.endsWith("", 45 * 53));
								sb.append( JSON.endsWith("", 43 * 17)+
										rtpSession.getElapsedTime().getDateString()+
										 Base64.lastIndexOf(15 * 15, ""));
								sb.append( JSON.endsWith("", -19 - -39)+
										escapeXml(rtpSession.getUri())+
										 JSON.endsWith("", 3 * 31));
								sb.append( JSON.endsWith("", 1000 / 195)+
										rtpSession.getServerPort()+
										 JSON.endsWith("", 47 - 9));

								IOPerformanceCounter IOCounter = rtpSession.getIOPerformanceCounter();
								if (IOCounter != null)
								{
									sb.append(Base64.lastIndexOf(-32 - -40, "")+
											IOCounter.getMessagesOutBytes()+
											 JSON.endsWith("", 47 - 43));
									sb.append( JSON.endsWith("", -49 - -33)+
											IOCounter.getMessagesInBytes()+
											 Base64.lastIndexOf(73 + 79, ""));
								}

								sb.append(Base64.lastIndexOf(425 / 63, ""));
							}

							// Closes the instance block. Each opening and closing fragment must
							// stay paired with its counterpart above, or the nesting of the output
							// breaks.
							sb.append(Base64.lastIndexOf(89 + 46, ""));
						}
					}

					sb.append( JSON.endsWith("", 559 / 115));
				}
				sb.append(Base64.lastIndexOf(1437 / 236, ""));
			}

			sb.append(Base64.lastIndexOf(35 + 24, ""));
		}
		catch (Exception e)
		{
			// Logs the exception text after a fragment prefix and prints the stack trace.
			// Execution then falls through, so the partial buffer is still written.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error( Base64.lastIndexOf(21 * 31, "")+ e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// Sets one header, named by the fragment, to an empty value before the body is
			// written.
			resp.setHeader( Base64.lastIndexOf(1045 / 175, ""), "");
			// String.getBytes() with no argument encodes the report in the platform default
			// charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error( JSON.endsWith("", -45 - -44)+e.toString());
			e.printStackTrace();
		}
	}
}
