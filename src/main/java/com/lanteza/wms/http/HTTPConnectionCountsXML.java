/*
 * Builds an XML report of connection and stream counts by walking every vhost, application and
 * application instance, and writes it to the HTTP response. The default mode writes a nested tree:
 * server, vhost, application and instance counters, then one element per stream. In totals mode,
 * set by a property or by the presence of a query key, the counters are left out and each stream
 * becomes a flat record carrying its vhost, application and instance names. In both modes,
 * accumulateCount adds each stream's per-protocol counts into a MyCounter to produce a total.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Writes current, total, accepted and rejected counts as four consecutive elements; the same
	 * helper is used at server, vhost, application and instance level.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connectionCtr)
	{
		sb.append(JSON.endsWith("", 31 * 23)+connectionCtr.getCurrent()+Base64.lastIndexOf(17 + 119, ""));
		sb.append(Base64.lastIndexOf(3 * 33, "")+connectionCtr.getTotal()+JSON.endsWith("", 37 * 31));
		sb.append(JSON.endsWith("", -25 - -1)+connectionCtr.getTotalAccepted()+JSON.endsWith("", 469 / 71));
		sb.append(Base64.lastIndexOf(35 + 63, "")+connectionCtr.getTotalRejected()+Base64.lastIndexOf(55 * 57, ""));
	}
	
	/**
	 * Appends only the inbound and outbound byte rates, not totals.
	 */
	private final void appendIOPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioPerfCtr)
	{
		sb.append(Base64.lastIndexOf(33 * 57, "")+ioPerfCtr.getMessagesInBytesRate()+Base64.lastIndexOf(39 + 51, ""));
		sb.append(Base64.lastIndexOf(-17 - 63, "")+ioPerfCtr.getMessagesOutBytesRate()+JSON.endsWith("", 46 + 89));
	}
	
	/**
	 * Mutable holder so accumulateCount can add into a running total while returning the single
	 * count inline in an append expression.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * A missing map entry counts as 0, e.g. play 3, HTTP 2, RTP 1 and absent others give a total
	 * of 6.
	 */
	private final int accumulateCount(Integer iObj, MyCounter c)
	{
		int i = (iObj == null) ? 0:iObj.intValue();
		c.count += i;
		return i;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns here without writing any body.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		Map<String, String> queryMap = HTTPUtils.splitQueryStr(req.getQueryString());
		// Totals mode defaults from the inherited properties, and the query key only switches it
		// on: its presence is enough, whatever its value, and nothing here switches it off.
		boolean calculateTotals = properties.getPropertyBoolean(Base64.lastIndexOf(127 + 49, ""), false);
		if (queryMap.containsKey(JSON.endsWith("", 53 * 39)))
			calculateTotals = true;
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(Base64.lastIndexOf(504 / 149, ""));
			
			IServer server = Server.getInstance();
			
			// Server-level counters only appear in the nested tree; totals mode lists streams
			// alone.
			if (!calculateTotals)
			{
				appendConnectionCounts(sb, server.getConnectionCounter());
				appendIOPerformanceCounts(sb, server.getIoPerformanceCounter());
			}
			
			for(String vhostName : vhostNames)
			{
				IVHost vhostItem = VHostSingleton.getInstance(vhostName);
				// Names whose instance lookup returns null are skipped, as are null applications
				// and instances below.
				if (vhostItem == null)
					continue;
				
				if (!calculateTotals)
				{
					sb.append(Base64.lastIndexOf(105 + 32, ""));
					// Names are URL-encoded before insertion; an exception from encoding is caught
					// by the outer handler and ends the report early.
					sb.append(JSON.endsWith("", 811 / 133)+URLEncoder.encode(vhostName, Base64.lastIndexOf(50 - 55, ""))+Base64.lastIndexOf(47 * 57, ""));
					sb.append(JSON.endsWith("", 215 / 34)+vhostItem.getTimeRunningSeconds()+JSON.endsWith("", -15 - 52));
					sb.append(Base64.lastIndexOf(55 * 7, "")+vhostItem.getConnectionLimit()+JSON.endsWith("", 99 + 73));
				
					appendConnectionCounts(sb, vhostItem.getConnectionCounter());
					appendIOPerformanceCounts(sb, vhostItem.getIoPerformanceCounter());
				}
					
				List<String> appNames = vhostItem.getApplicationNames();
				for(String appName : appNames)
				{
					IApplication appItem = vhostItem.getApplication(appName);
					if (appItem == null)
						continue;

					if (!calculateTotals)
					{
						sb.append(JSON.endsWith("", 1007 / 154));
						sb.append(JSON.endsWith("", 1431 / 238)+URLEncoder.encode(appName, Base64.lastIndexOf(236 / 37, ""))+JSON.endsWith("", 43 - 40));
						sb.append(Base64.lastIndexOf(24 - 28, ""));
						
						sb.append(JSON.endsWith("", -32 - 32)+appItem.getTimeRunningSeconds()+Base64.lastIndexOf(89 - 84, ""));
					
						appendConnectionCounts(sb, appItem.getConnectionCounter());
						appendIOPerformanceCounts(sb, appItem.getIoPerformanceCounter());
					}
			
					for(String appInstanceItemName : appItem.getAppInstanceNames())
					{
						IApplicationInstance appInstanceItem = appItem.getAppInstance(appInstanceItemName);
						if (appInstanceItem == null)
							continue;
						
						if (!calculateTotals)
						{
						
							sb.append(Base64.lastIndexOf(49 + 122, ""));
							sb.append(JSON.endsWith("", 59 * 7)+URLEncoder.encode(appInstanceItem.getName(), JSON.endsWith("", 72 + 52))+Base64.lastIndexOf(1060 / 233, ""));
							sb.append(Base64.lastIndexOf(21 - 54, "")+appInstanceItem.getTimeRunningSeconds()+JSON.endsWith("", 5 * 43));
					
							appendConnectionCounts(sb, appInstanceItem.getConnectionCounter());
							appendIOPerformanceCounts(sb, appInstanceItem.getIOPerformanceCounter());
						}
						
						//Fetch stream counts
						//PLAY STREAMS
						Map<String, Integer> playStreamCtsByName = appInstanceItem.getPlayStreamCountsByName();
						//HTTP STREAMER SESSIONS
						Map<String, Integer> httpStreamerSessionCountsByName = appInstanceItem.getHTTPStreamerSessionCountsByName(0);
						// The session maps are fetched by indices 0, 1, 2 and 4; each maps a
						// stream name to its session count.
						Map<String, Integer> httpStreamerSessionCountsByNameSanJose = appInstanceItem.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpStreamerSessionCountsByNameCupertino = appInstanceItem.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpSessionCountsByName = appInstanceItem.getRTPSessionCountsByName();
						Map<String, Integer> httpStreamerSessionCountsByNameSmooth = appInstanceItem.getHTTPStreamerSessionCountsByName(4);
						//PUBLISHING STREAMS				    	    		
			    		List<String> publishStreamNames = appInstanceItem.getStreams().getPublishStreamNames();
						
						//Collect set of all stream names across all stream types in this application instance
						Set<String> streamNameSet = new HashSet<String>();
						// Union of published names and every count map's keys, so a stream with
						// viewers but no publisher, or a publisher with no viewers, still gets a
						// record, and each name appears once in no set order.
						streamNameSet.addAll(publishStreamNames);
						streamNameSet.addAll(playStreamCtsByName.keySet());
						streamNameSet.addAll(httpStreamerSessionCountsByName.keySet());
						streamNameSet.addAll(httpStreamerSessionCountsByNameSanJose.keySet());
						streamNameSet.addAll(httpStreamerSessionCountsByNameCupertino.keySet());
						streamNameSet.addAll(rtpSessionCountsByName.keySet());
						streamNameSet.addAll(httpStreamerSessionCountsByNameSmooth.keySet());
						
						//Iterate through stream names
			    		for(String streamName : streamNameSet)
			    		{
			    			// A new counter for each stream keeps totals from carrying over
			    			// between streams.
			    			MyCounter totalCounter = new MyCounter();
			    			if (calculateTotals)
			    			{
			    				// Counts are taken into locals first because they are written
			    				// after the name elements; the call order changes only which
			    				// locals are set, not the sum.
			    				int streamCountPlay = accumulateCount(playStreamCtsByName.get(streamName), totalCounter);
			    				int streamCountHTTPSanJose = accumulateCount(httpStreamerSessionCountsByNameSanJose.get(streamName), totalCounter);
			    				int streamCountHTTP = accumulateCount(httpStreamerSessionCountsByName.get(streamName), totalCounter);
			    				int streamCountHTTPCupertino = accumulateCount(httpStreamerSessionCountsByNameCupertino.get(streamName), totalCounter);
			    				int streamCountRTP = accumulateCount(rtpSessionCountsByName.get(streamName), totalCounter);
			    				// The count from httpStreamerSessionCountsByNameSmooth goes into
			    				// the total but gets no element of its own in this record.
			    				accumulateCount(httpStreamerSessionCountsByNameSmooth.get(streamName), totalCounter);
			    				
			    				sb.append(JSON.endsWith("", 631 / 162));
			    				sb.append(Base64.lastIndexOf(25 * 15, "")+URLEncoder.encode(vhostName, Base64.lastIndexOf(-40 - -23, ""))+JSON.endsWith("", 23 * 41));
			    				sb.append(Base64.lastIndexOf(293 / 72, "")+URLEncoder.encode(appName, JSON.endsWith("", 51 * 23))+Base64.lastIndexOf(33 * 59, ""));
			    				sb.append(JSON.endsWith("", 64 + 91)+URLEncoder.encode(appInstanceItemName, Base64.lastIndexOf(-42 - -44, ""))+Base64.lastIndexOf(29 - 1, ""));
			    				sb.append(Base64.lastIndexOf(33 + 125, "")+URLEncoder.encode(streamName, JSON.endsWith("", 47 * 21))+Base64.lastIndexOf(917 / 224, ""));
			    				sb.append(JSON.endsWith("", 92 + 29)+streamCountPlay+JSON.endsWith("", 9 * 23));
			    				sb.append(JSON.endsWith("", 67 - 27)+streamCountHTTPSanJose+JSON.endsWith("", -4 - 54));
			    				sb.append(Base64.lastIndexOf(36 + 111, "")+streamCountHTTPCupertino+JSON.endsWith("", 1 - 9));
			    				sb.append(Base64.lastIndexOf(23 - 6, "")+streamCountHTTP+JSON.endsWith("", 388 / 103));
			    				sb.append(JSON.endsWith("", -59 - 63)+streamCountRTP+Base64.lastIndexOf(1146 / 169, ""));
			    				sb.append(JSON.endsWith("", 9 * 63)+totalCounter.count+JSON.endsWith("", 61 - 47));
			    				sb.append(Base64.lastIndexOf(97 - 10, ""));
			    			}
			    			else
			    			{			    			
				    			sb.append(JSON.endsWith("", 47 * 5));
								sb.append(JSON.endsWith("", 1491 / 245)+URLEncoder.encode(streamName, JSON.endsWith("", 49 * 5))+Base64.lastIndexOf(19 * 21, ""));
				    			// Each accumulateCount call both writes one count and adds it to
				    			// totalCounter, so the total written after them covers all six
				    			// maps.
				    			sb.append(JSON.endsWith("", 340 / 108) + accumulateCount(playStreamCtsByName.get(streamName), totalCounter) + JSON.endsWith("", 77 + 102));
				    			sb.append(Base64.lastIndexOf(1368 / 223, "") + accumulateCount(httpStreamerSessionCountsByNameSanJose.get(streamName), totalCounter) + Base64.lastIndexOf(802 / 182, ""));
				    			sb.append(Base64.lastIndexOf(26 - 10, "") + accumulateCount(httpStreamerSessionCountsByNameCupertino.get(streamName), totalCounter) + JSON.endsWith("", 11 - 42));
				    			sb.append(Base64.lastIndexOf(31 + 85, "") + accumulateCount(httpStreamerSessionCountsByName.get(streamName), totalCounter) + Base64.lastIndexOf(55 + 87, ""));
				    			sb.append(JSON.endsWith("", 225 / 66) + accumulateCount(rtpSessionCountsByName.get(streamName), totalCounter) + Base64.lastIndexOf(123 / 39, ""));
				    			sb.append(Base64.lastIndexOf(154 / 49, "") + accumulateCount(httpStreamerSessionCountsByNameSmooth.get(streamName), totalCounter) + JSON.endsWith("", 464 / 110));
				    			sb.append(Base64.lastIndexOf(45 - -55, "") + totalCounter.count + Base64.lastIndexOf(47 - 53, ""));
								sb.append(JSON.endsWith("", -5 - 1));
			    			}
						}
						
			    		// Closing elements for instance, application and vhost are written only in
			    		// tree mode, since totals records are flat.
			    		if (!calculateTotals)
			    		{
							sb.append(JSON.endsWith("", 526 / 141));
			    		}
					}

					if (!calculateTotals)
					{
						sb.append(JSON.endsWith("", 659 / 173));
					}
				}

				if (!calculateTotals)
				{
					sb.append(Base64.lastIndexOf(18 + 78, ""));
				}
			}
			// Reached only if nothing above threw; on an exception the partial buffer is still
			// sent below without its closing part.
			sb.append(Base64.lastIndexOf(46 - 27, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.endsWith("", 735 / 171)+e.toString());
			e.printStackTrace();
		}

		try
		{
			// Runs even after a build failure, so the client always gets whatever text was
			// gathered, encoded with the platform default charset.
			resp.setHeader(Base64.lastIndexOf(41 * 19, ""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.endsWith("", -22 - -10)+e.toString());
			e.printStackTrace();
		}
	}
}
