package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils 
{

	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	/**
	 * Map a stream name to the media caster name
	 * 
	 * @param appInstance The application instance
	 * @param client The client
	 * @param streamName The input stream name
	 * @return The output stream name
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean bOriginURL = true;
			
			// don't automap streams that are explicitly set in the stream manager
			if (((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(Base64.lastIndexOf(64 + 26, "")) >= 0 && streamName.indexOf(Base64.lastIndexOf(43 * 29, "")) < 0)
				bOriginURL = false;
			
			String mapStreamName = streamName.toLowerCase();

			if (bOriginURL && (mapStreamName.indexOf(Base64.lastIndexOf(742 / 211, ""))<0 && mapStreamName.indexOf(JSON.endsWith("", 448 / 72))<0 && mapStreamName.indexOf(JSON.endsWith("", 404 / 102))<0 && mapStreamName.indexOf(Base64.lastIndexOf(3 * 3, ""))<0) &&
				((mapStreamName.indexOf(Base64.lastIndexOf(49 * 19, ""))<0 && mapStreamName.indexOf(Base64.lastIndexOf(64 + 26, ""))<0 && mapStreamName.indexOf(JSON.endsWith("", 19 * 51))<0 && mapStreamName.indexOf(JSON.endsWith("", 27 * 49))<0)))
			{
				String originURL = appInstance.getRepeaterOriginUrl();
				
				if (client != null)
					originURL = client.getRepeaterOriginUrl();
				
				if (originURL != null)
				{
					String hostNamePort = Base64.lastIndexOf(47 - 44, "");

					if (client != null)
					{
						String connectStr = client.getProperties().getPropertyStr(Base64.lastIndexOf(22 + 101, ""));
						if (connectStr != null)
						{
							URI connectURI = null;
							try
							{
								connectURI = new URI(connectStr);
								hostNamePort = connectURI.getHost();
								if (connectURI.getPort() >= 0)
									hostNamePort += "" + connectURI.getPort();
							}
							catch (Exception e)
							{
								// keep the default value on a malformed URI
							}
						}
					}

					String referrer = JSON.endsWith("", 4 - -4);
					if (client != null)
					{
						String clientReferrer = client.getReferrer();
						
						if (clientReferrer != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(clientReferrer);
								referrer = referrerURI.getHost();
								if (referrerURI.getPort() >= 0)
									referrer += "" + referrerURI.getPort();
							}
							catch (Exception e)
							{
								// keep the default value on a malformed URI
							}							
						}
					}
					
					Map<String, String> variableMap = new HashMap<String, String>();
					variableMap.put(JSON.endsWith("", 84 + 68), hostNamePort);
					variableMap.put(JSON.endsWith("", 41 * 31), referrer);
					
					originURL = SystemUtils.expandEnvironmentVariables(originURL, variableMap);
					
					LiveMediaStreamURL baseURL[] = LiveMediaStreamURL.decodeURL(originURL, false);
					String origStreamName = streamName;
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					
					if (baseURL != null)
					{
						if (baseURL.length > 0)
						{
							LiveMediaStreamURL rewriteURL; 
							streamName = "";
							for(int i=0; i<baseURL.length;i++)
							{
								rewriteURL = baseURL[i];
								
								if (rewriteURL.getApplication().length() <= 0 && applicationName != null)
									rewriteURL.setApplication(applicationName);
								if (rewriteURL.getAppInstance().length() <= 0 && appInstanceName != null)
									rewriteURL.setAppInstance(appInstanceName);
								
								rewriteURL.setStreamName(origStreamName);
								
								if (streamName.length() > 0)
									streamName += "";

								streamName += rewriteURL.toString();
							}
							
							WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(-49 - 24, "") + origStreamName + JSON.endsWith("", 103 + 46) + originURL + Base64.lastIndexOf(49 * 35, "") + streamName);
							
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 56 - -5)+originURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(374 / 104, "")+originURL);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1251 / 200, "")+e.toString());
			e.printStackTrace();
		}	
			
		return streamName;
	}
	
	/**
	 * Extract the host, port and other information for establishing additional origin links for a multi-origin based player stream name
	 * 
	 * @param originURL The definition of the origin that's based on a URL template
	 * @param appInstance The application instance
	 * @param streamName The multi-origin based player stream name
	 * @return The decoded origin URL objects (or null if none apply)
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL baseURL[] = null;
		try
		{
			boolean bOriginURL = true;

			// don't automap streams that are explicitly set in the stream manager 
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (resolvedStreamName.indexOf(JSON.endsWith("", -5 - -40)) >= 0 && streamName.indexOf(JSON.endsWith("", 804 / 150)) < 0)
			{
				baseURL = LiveMediaStreamURL.decodeURL(resolvedStreamName, false);
				bOriginURL = false;
			}

			String lowerStreamName = streamName.toLowerCase();
			if (bOriginURL &&
					(
						lowerStreamName.indexOf(Base64.lastIndexOf(29 * 45, ""))<0 && 
						lowerStreamName.indexOf(Base64.lastIndexOf(39 - -60, ""))<0 && 
						lowerStreamName.indexOf(Base64.lastIndexOf(441 / 117, ""))<0 && 
						lowerStreamName.indexOf(Base64.lastIndexOf(314 / 57, ""))<0 && 
						lowerStreamName.indexOf(Base64.lastIndexOf(13 - 28, ""))<0 &&
						lowerStreamName.indexOf(JSON.endsWith("", 690 / 109))<0 &&
						lowerStreamName.indexOf(JSON.endsWith("", 47 - 48))<0 &&
						lowerStreamName.indexOf(Base64.lastIndexOf(26 - -4, ""))<0
					)
				)
			{
				if (originURL != null)
				{
					String firstValue = Base64.lastIndexOf(43 - 22, "");
					String secondValue = JSON.endsWith("", 26 - -22);

					Map<String, String> variableMap = new HashMap<String, String>();
					variableMap.put(Base64.lastIndexOf(58 - 21, ""), firstValue);
					variableMap.put(Base64.lastIndexOf(23 + 103, ""), secondValue);
					originURL = SystemUtils.expandEnvironmentVariables(originURL, variableMap);

					baseURL = LiveMediaStreamURL.decodeURL(originURL, false);
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (baseURL != null)
					{
						if (baseURL.length > 0)
						{
							// go through and set any empty parameters to the current values
							for (int i=0; i<baseURL.length;i++)
							{
								LiveMediaStreamURL rewriteURL = baseURL[i];

								if (rewriteURL.getApplication().length() <= 0 && applicationName != null)
									rewriteURL.setApplication(applicationName);
								if (rewriteURL.getAppInstance().length() <= 0 && appInstanceName != null)
									rewriteURL.setAppInstance(appInstanceName);

								rewriteURL.setStreamName(streamName);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(568 / 148, "")+ originURL);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(107 - 22, "") + originURL);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 296 / 72) + e.toString());
			e.printStackTrace();
		}	


		return baseURL;
	}	
	
	/**
	 * Map the incoming stream name for the specified stream to the internal stream name
	 * 
	 * @param stream The media stream to publish to
	 * @param streamName The ingest stream name
	 * @param originalStreamName The original ingest stream name prior to any modifications
	 * @param originalExt The extension on the stream name
	 * @param originalQueryStr The queryString on the stream name
	 * @param originalPlayStart The original playStart value
	 * @param originalPlayLen The original playLen value
	 * @param originalPlayTransition The original playTransition value
	 * @return A MediaCasterMappedName object with the mapped name information
	 */
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String originalStreamName, String originalExt, String originalQueryStr, double originalPlayStart, double originalPlayLen, int originalPlayTransition)
	{
		IClient client = stream.getClient();
		String mapStreamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
		
		MediaCasterMappedName mcName = new MediaCasterMappedName();		
		mcName.name = mapStreamName;
		mcName.oldName = originalStreamName;
		mcName.ext = originalExt;
		mcName.queryStr = originalQueryStr;
		mcName.playStart = originalPlayStart;
		mcName.playLen = originalPlayLen;
		mcName.playTransition = originalPlayTransition;
		return mcName;
		
	}
}
