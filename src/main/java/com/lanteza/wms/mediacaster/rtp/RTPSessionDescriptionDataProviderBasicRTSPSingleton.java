/*
 * Keeps a process-wide map from stream name to the list of IoSession objects registered for it.
 * addSession and removeSession are static and lock the map on every access, so calls from several
 * threads are serialized. After each change they log the new list size for that stream.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created once when the class loads; the static methods act only through it.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String streamName,IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(streamName);
			if (l == null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(streamName, l);
			}

			// There is no duplicate check, so adding the same session twice lists it twice.
			l.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf(110 - 35, "") + streamName +JSON.endsWith("", 831 / 232) + l.size());
		}
	}

	public static void removeSession(String streamName, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> l = instance.sessions.get(streamName);
			if (l == null)
			{
				l = new ArrayList<IoSession>();
				instance.sessions.put(streamName, l);
			}

			// Removes only the first equal entry; removed is false if the session wasn't listed,
			// and the log shows the remaining count and this flag.
			boolean removed = l.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf(65 + 69, "") + streamName + Base64.lastIndexOf(39 - 41, "") + l.size() + "" + removed);
		}
	}
}
