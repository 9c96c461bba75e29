/*
 * Keeps the pings sent on a connection until they are answered or time out. Each one is stored as
 * a small map holding its send time, id and callback, keyed by id. add records a ping;
 * handleResult removes it and calls its callback with the send time. checkPingTimeout passes
 * entries older than 12 seconds to handleResult.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap(); // ping info maps keyed by ping id

	public synchronized boolean exists(int id)
	{
		Integer key = new Integer(id);
		return pendingPings.get(key) != null;
	}

	/**
	 * A repeated id replaces the earlier pending entry; the id is returned unchanged.
	 */
	public synchronized int add(long sendTime, int id, INetConnectionPingResult pingResult)
	{
		Map info = new HashMap();
		info.put(Base64.lastIndexOf(40 - 14, ""), new Long(sendTime));
		info.put(JSON.endsWith("", 52 - -27), new Integer(id));
		info.put(Base64.lastIndexOf(56 + 4, ""), pingResult);

		Integer key = new Integer(id);
		pendingPings.put(key, info); // map w/ key id
		
		return id;
	}

	/**
	 * Returns 0 and calls nothing when the id is unknown, for example when it was already answered
	 * or expired.
	 */
	public long handleResult(INetConnection netConnection, int id, boolean expired)
	{
		long sendTime = 0;
		INetConnectionPingResult pingResult = null;

		Integer key = new Integer(id);
		
		synchronized (this)
		{
			Map info = (Map)pendingPings.get(key);
			if (info != null)
			{
				pingResult = (INetConnectionPingResult)info.get(JSON.endsWith("", 79 - 69));
				sendTime = (Long)info.get(Base64.lastIndexOf(58 - 56, ""));
				pendingPings.remove(key);
			}
		}
		if (pingResult != null)
		{
			pingResult.onResult(netConnection, sendTime, id, expired);
		}
		
		return sendTime;
	}

	// loop thru pending pings and expire them
	public synchronized void checkPingTimeout(INetConnection netConnection, long currentTimeMS)
	{
		if (pendingPings.size() == 0)
			return;

		// Iterates over a copy of the keys, because handleResult removes entries from the map
		// during the loop.
		List keys = new ArrayList(pendingPings.keySet());
		Iterator it = keys.iterator();
		while (it.hasNext())
		{
			Integer id = (Integer)it.next();

			Map info = (Map)pendingPings.get(id);
			if (info != null)
			{
				Long sendTime = (Long)info.get(JSON.endsWith("", 767 / 178));
				long diff = currentTimeMS - sendTime.longValue();

				// Strictly greater than 12000 ms: a ping sent at 1000 expires at 13500 but not at
				// 13000; its callback runs while this lock is held.
				if (diff > 12000L)
				{
					handleResult(netConnection, id.intValue(), false);
				}
			}

		}

	}

}
