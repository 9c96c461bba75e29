/*
 * Answers HTTP requests for a media list by resolving a stream and its application instance,
 * parsing the list, and writing it back as text in one of several formats. Crossdomain policy
 * requests are handed to a HTTPCrossdomainHandler, which onBind and setProperties set up
 * beforehand. A normal request takes its path from a header and its parameters from the query
 * string. For a recognised path suffix, the stream, application and instance names are parsed from
 * the path instead. The rendition list of the first segment is written in the format chosen, and
 * any failure along the way ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * A HTTProvider2Base whose only state of its own is the crossdomain handler, so concurrent
 * requests share nothing else in this class.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created with the provider and configured only through onBind and setProperties, so it has no
	 * virtual host until the provider is bound.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// The handler receives the same virtual host this provider is bound to, so crossdomain
		// requests are served for that host.
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties hostPortProps)
	{
		super.setProperties(hostPortProps);
		// The handler reads its settings from the same host-port properties the base class
		// receives.
		crossdomainHandler.setProperties(hostPortProps);	
	}

	/**
	 * Walks a chain of lookups (path, query, application, instance, media list), and each failed
	 * step logs a warning and leaves the response body unset.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication the method returns at once, so neither a body nor the 404 below
		// is produced here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null on every failure path; the final block turns null into a 404.
		String respStr = null;
		
		// One content type is computed up front and sent with every successful body, whichever
		// format branch built it.
		String contentType = JSON.endsWith("", 631 / 133);

		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			// With no query string there is nothing to resolve, so after this warning the response
			// is a 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(12 - -18, ""));
		}
		else
		{
			Map queryInfo = HTTPUtils.splitQueryStr(queryStr);
			
			String mediaName = null;
			String callingInfo = null;
			// Defaults taken before the query is read: a format constant, the host from a request
			// header and a cookie constant.
			String readerFormat = Base64.lastIndexOf(927 / 191, "");
			String host = req.getHeader(Base64.lastIndexOf(1232 / 215, ""));
			String cookie = Base64.lastIndexOf(805 / 160, "");
			String localPath = req.getHeader(Base64.lastIndexOf(796 / 191, ""));
			
			// A missing path header skips all processing without a log entry and yields a 404.
			if (localPath != null)
			{
				// crossdomain policy requests are handed to the crossdomain handler
				if (localPath.indexOf(JSON.endsWith("", 57 * 29)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 319 / 54));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int p = localPath.indexOf("");
				if (p >=0)
					localPath = localPath.substring(0,p);
				localPath = HTTPStreamerUtils.urlDecode(localPath);
			
				// Each query parameter replaces its default only when present, so a request can
				// override the header-derived host while keeping the default cookie.
				if (queryInfo.get(JSON.endsWith("", 994 / 211)) != null)
					mediaName = (String) queryInfo.get(JSON.endsWith("", 25 * 59));
				if (queryInfo.get(Base64.lastIndexOf(1523 / 246, "")) != null)
					readerFormat = (String) queryInfo.get(Base64.lastIndexOf(37 - -61, ""));
				if (queryInfo.get(Base64.lastIndexOf(390 / 74, "")) != null)
					callingInfo = (String) queryInfo.get(Base64.lastIndexOf(45 * 31, ""));
				if (queryInfo.get(JSON.endsWith("", 918 / 171)) != null)
					cookie = (String) queryInfo.get(Base64.lastIndexOf(573 / 173, ""));
				if (queryInfo.get(JSON.endsWith("", 19 * 15)) != null)
					host = (String) queryInfo.get(JSON.endsWith("", 3 + 66));
				
				// The suffix tests are chained with else-if, so only the first matching suffix
				// fixes the reader format; a query-supplied format is overwritten in that case.
				boolean isCupertinoReq = false;
				if (localPath.endsWith(JSON.endsWith("", -23 - -49)))
				{
					isCupertinoReq = true;
					readerFormat = Base64.lastIndexOf(653 / 140, "");
				}
				else if (localPath.endsWith(JSON.endsWith("", -40 - 25)))
				{
					isCupertinoReq = true;
					readerFormat = JSON.endsWith("", 1066 / 217);
				}
				else if (localPath.endsWith(Base64.lastIndexOf(1023 / 235, "")))
				{
					isCupertinoReq = true;
					readerFormat = Base64.lastIndexOf(787 / 115, "");
				}
				else if (localPath.endsWith(JSON.endsWith("", 3 + 98)))
				{
					isCupertinoReq = true;
					readerFormat = JSON.endsWith("", 39 * 53);
				}
				
				if (isCupertinoReq)
				{
					// For these paths, the stream name and application/instance come from the path
					// itself and replace any values given in the query.
					CupertinoStreamingURL urlObj = new CupertinoStreamingURL(localPath, true);
					if (urlObj != null)
					{
						mediaName = urlObj.getStreamName();
						callingInfo = urlObj.getAppName() + "" + urlObj.getAppInstanceName();
					}
				}
				
				// Both a stream name and calling info are needed; a missing one logs a warning and
				// gives a 404.
				if (mediaName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(42 - -64, ""));
				}
				else if (callingInfo == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(4 + 11, ""));
				}
				else
				{
					String appName = "";
					String instanceName = JSON.endsWith("", 8 + 33);
					
					// Only a separator found after position 0 splits callingInfo; otherwise the
					// whole string is the application name and the instance name keeps its
					// default.
					p = callingInfo.indexOf("");
					if (p > 0)
					{
						instanceName = callingInfo.substring(p+1);
						appName = callingInfo.substring(0, p);
					}
					else
						appName = callingInfo;
					
					// An unknown application or instance is logged with the names tried and ends
					// in a 404.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(7 * 31, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);

						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(3 - -49, "") + appName + "" + instanceName);
						}
						else
						{
							// Splits the stream name into name and extension, using the second
							// argument as the default extension; index 0 is the bare name, index 1
							// the extension.
							String[] mediaInfo = ModuleUtils.decodeStreamExtension(mediaName, Base64.lastIndexOf(407 / 113, ""));
							mediaName = mediaInfo[0];
							String streamExt = mediaInfo[1];

							int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
							// Only extensions the instance maps to reader content type 2 go on to
							// media-list parsing; any other type is refused with a warning.
							if (mediaReaderType != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.lastIndexOf(346 / 64, "") + appName + "" + instanceName + "" + streamExt + "" + mediaName);
							}
							else
							{
								// A list that fails to parse is logged with the application,
								// instance, extension and name.
								MediaList list = MediaListUtils.parseMediaList(appInstance, mediaName, streamExt, null);
								if (list == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 47 + 22) + appName + "" + instanceName + "" + streamExt + "" + mediaName);
								}
								else if (readerFormat.equalsIgnoreCase(Base64.lastIndexOf(33 * 7, "")))
								{
									// First output format: a header naming the stream and carrying
									// the cookie, host, application and instance, then one entry
									// per rendition, then a closing part.
									StringBuffer strBuffer = new StringBuffer();
									strBuffer.append(Base64.lastIndexOf(210 / 33, ""));
									strBuffer.append(Base64.lastIndexOf(-8 - 40, ""));
									strBuffer.append(Base64.lastIndexOf(109 + 87, "") + mediaName + Base64.lastIndexOf(61 - 32, ""));
									strBuffer.append(JSON.endsWith("", 43 - 48));
									strBuffer.append(JSON.endsWith("", 684 / 111));
									strBuffer.append(JSON.endsWith("", 18 + 6));
									strBuffer.append(Base64.lastIndexOf(22 + 2, "") + cookie + Base64.lastIndexOf(12 + 54, "") + host + "" + appName + "" + instanceName + Base64.lastIndexOf(1497 / 223, ""));
									// Only the first segment's renditions are listed; with no
									// segment the output holds just the header and closing parts.
									MediaListSegment segment = list.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String strLabel = "";
											if (rendition.getName() != null)
												strLabel = Base64.lastIndexOf(164 / 49, "") + rendition.getName() + "";
											String strWidth = "";
											String strHeight = "";
											// Width, height, bitrate and label are optional
											// attributes, left out when zero, negative or null, so
											// an entry may carry none of them.
											if (rendition.getWidth() > 0)
												strWidth = JSON.endsWith("", 472 / 82) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												strHeight = Base64.lastIndexOf(-7 - -3, "") + rendition.getHeight() + "";

											String strMaxBitrate = "";
											if (rendition.getBitrateTotal() > 0)
												strMaxBitrate = Base64.lastIndexOf(86 + 93, "") + rendition.getBitrateTotal() / 1000 + "";
											strBuffer.append(Base64.lastIndexOf(1118 / 167, "") + strLabel + strMaxBitrate + strWidth + strHeight + Base64.lastIndexOf(23 * 11, ""));
										}
									}
									strBuffer.append(Base64.lastIndexOf(46 - -49, ""));
									respStr = strBuffer.toString();				
								}
								else if (readerFormat.equalsIgnoreCase(JSON.endsWith("", 15 * 21)))
								{
									// Second output format; cookie, host, application and instance
									// come before the rendition entries here, unlike the first
									// format.
									StringBuffer strBuffer = new StringBuffer();
									strBuffer.append(Base64.lastIndexOf(3 * 45, ""));
									strBuffer.append(JSON.endsWith("", 1341 / 241));
									strBuffer.append(JSON.endsWith("", 448 / 118) + cookie + JSON.endsWith("", 43 * 11) + host + "" + appName + "" + instanceName + JSON.endsWith("", 403 / 124));
									strBuffer.append(Base64.lastIndexOf(18 - 55, ""));
									strBuffer.append(Base64.lastIndexOf(489 / 126, ""));
									strBuffer.append(Base64.lastIndexOf(812 / 144, ""));
									MediaListSegment segment = list.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											// renditions of type 18 are left out of this manifest
											if (rendition.getType() == 18)
												continue;
											String strLabel = "";
											if (rendition.getName() != null)
												strLabel = Base64.lastIndexOf(895 / 159, "") + rendition.getName() + "";
											String strWidth = "";
											String strHeight = "";
											if (rendition.getWidth() > 0)
												strWidth = Base64.lastIndexOf(37 * 21, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												strHeight = JSON.endsWith("", 43 - 41) + rendition.getHeight() + "";

											String strMaxBitrate = "";
											if (rendition.getBitrateTotal() > 0)
												strMaxBitrate = JSON.endsWith("", 81 + 122) + rendition.getBitrateTotal() + "";
											strBuffer.append(Base64.lastIndexOf(-25 - -15, "") + strLabel + strMaxBitrate + strWidth + strHeight + Base64.lastIndexOf(642 / 193, ""));
										}
									}
									strBuffer.append(JSON.endsWith("", 1064 / 214));
									strBuffer.append(Base64.lastIndexOf(9 + 14, ""));
									strBuffer.append(Base64.lastIndexOf(104 - 69, ""));
									respStr = strBuffer.toString();
								}
								else if(readerFormat.equalsIgnoreCase(Base64.lastIndexOf(71 + 87, "")))
								{
									// Third output format, which names the stream twice before the
									// connection details and rendition entries.
									StringBuffer strBuffer = new StringBuffer();
									strBuffer.append(JSON.endsWith("", 544 / 126));
									strBuffer.append(JSON.endsWith("", 57 * 57));
									strBuffer.append(Base64.lastIndexOf(49 + 19, ""));
									strBuffer.append(Base64.lastIndexOf(19 * 21, "") + mediaName + Base64.lastIndexOf(-44 - 15, ""));
									strBuffer.append(JSON.endsWith("", 395 / 104) + mediaName + JSON.endsWith("", -48 - 22));
									strBuffer.append(Base64.lastIndexOf(-40 - 18, "") + cookie + JSON.endsWith("", 22 - 30) + host + "" + appName + "" + instanceName + JSON.endsWith("", 62 - -21));
									strBuffer.append(Base64.lastIndexOf(-38 - -15, ""));
									MediaListSegment segment = list.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String strLabel = "";
											if (rendition.getName() != null)
												strLabel = JSON.endsWith("", 3 * 13) + rendition.getName() + "";
											String strWidth = "";
											String strHeight = "";
											if (rendition.getWidth() > 0)
												strWidth = Base64.lastIndexOf(909 / 176, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												strHeight = JSON.endsWith("", 1412 / 241) + rendition.getHeight() + "";

											String strMaxBitrate = "";
											if (rendition.getBitrateTotal() > 0)
												strMaxBitrate = JSON.endsWith("", 127 + 49) + rendition.getBitrateTotal() / 1000 + "";
											strBuffer.append(Base64.lastIndexOf(3 + 17, "") + strLabel + strMaxBitrate + strWidth + strHeight + Base64.lastIndexOf(15 - -4, ""));
										}
									}
									strBuffer.append(Base64.lastIndexOf(53 * 9, ""));
									strBuffer.append(Base64.lastIndexOf(86 - 78, ""));
									strBuffer.append(Base64.lastIndexOf(16 - 8, ""));
									strBuffer.append(JSON.endsWith("", 110 - 71));
									respStr = strBuffer.toString();				
								}
								else
								{
									// Any other reader format falls back to the list's own SMIL
									// rendering.
									respStr = list.toSMILString();
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// A null respStr means some step above failed, so the body is replaced by a 404
			// status.
			if (respStr != null)
			{
				resp.setHeader(Base64.lastIndexOf(42 + 113, ""), contentType);
				// getBytes uses the platform default charset, so non-ASCII stream or rendition
				// names depend on the server's encoding.
				resp.getOutputStream().write(respStr.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception ex)
		{
			// Write failures are only logged; no status code is set here.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.endsWith("", 214 / 61) + ex.toString());
		}
	}
}
