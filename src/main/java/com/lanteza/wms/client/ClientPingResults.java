/*
 * Keeps the outstanding pings for one client and resolves them. A reply resolves every pending
 * ping at once, updating the client's round-trip time from each one. A timeout check fails the
 * pings that are older than the client's ping timeout. Callbacks run outside the object lock and
 * work on copies of the list.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClientPingResults
{
	/**
	 * Guarded by this object's lock; handleResult copies it and then empties it.
	 */
	private List<PendingPing> pendingPings = new ArrayList<PendingPing>();
	
	class PendingPing
	{
		protected long pingTime = -1;
		protected int pingId = -1;
		protected IModulePingResult resultObj = null;
	}
	
	public int add(long pingTime, int pingId, IModulePingResult resultCallback)
	{
		new HashMap();
		PendingPing pendingPing = new PendingPing();
		pendingPing.pingTime = pingTime;
		pendingPing.pingId = pingId;
		pendingPing.resultObj = resultCallback;
		synchronized(this)
		{
			pendingPings.add(pendingPing);
		}
		
		return pingId;
	}
	
	/**
	 * pingId is not used for matching: every pending ping is drained and reported with the same
	 * resultStatus.
	 */
	public void handleResult(IClient client, int pingId, boolean resultStatus)
	{
		List<PendingPing> pendingPingsCopy = null;
		synchronized(this)
		{
			if (pendingPings.size() > 0)
			{
				pendingPingsCopy = new ArrayList<PendingPing>();
				pendingPingsCopy.addAll(pendingPings);
				pendingPings.clear();
			}
		}

		if (pendingPingsCopy != null)
		{
			// Ping times are milliseconds since the client connected, so now minus the connect
			// time puts the current moment on that scale. If the client connected 1000 ms ago and
			// a ping was sent at 400, the round trip is 600.
			long pingConnectedTime = System.currentTimeMillis() - client.getConnectTime();		

			for(PendingPing pendingPing:pendingPingsCopy)
			{
				// Each pending ping sets the client's round-trip time again, so the last ping in
				// the list sets the final value; the cast requires a Client instance.
				long calcPing = pingConnectedTime - pendingPing.pingTime;
				((Client)client).setPingRoundTripTime(calcPing);
				
				if (pendingPing.resultObj != null)
				{
					pendingPing.resultObj.onResult(client, pendingPing.pingTime, pendingPing.pingId, resultStatus);
				}
			}
		}
	}

	public void checkPingTimeout(IClient client, long pingConnectedTime)
	{		
		List<PendingPing> pendingPingsCopy = null;
		synchronized(this)
		{
			if (pendingPings.size() > 0)
			{
				pendingPingsCopy = new ArrayList<PendingPing>();
				// Unlike handleResult, this copies the list without clearing it, so pings that
				// have not timed out stay pending.
				pendingPingsCopy.addAll(pendingPings);
			}
		}

		if (pendingPingsCopy != null)
		{
			int detectedPingTimeout = client.getPingTimeout();
			for(Iterator<PendingPing> it=pendingPingsCopy.iterator(); it.hasNext(); )
			{
				PendingPing pendingPing = it.next();

				// With a timeout of 5000, a ping sent at 1000 and a check at 7000, the age is
				// 6000, which is more than 5000, so the ping has timed out.
				if (pingConnectedTime - pendingPing.pingTime > detectedPingTimeout)
				{
					synchronized(this)
					{
						it.remove();
					}

					// handleResult drains the whole list, so one timed-out ping fails every ping
					// pending at that moment with status false.
					handleResult(client, pendingPing.pingId, false);
				}
			}
		}
			
	}

}
