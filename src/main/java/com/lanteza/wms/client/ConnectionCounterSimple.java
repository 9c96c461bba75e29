/*
 * Keeps the same connection statistics as ConnectionCounter (totals, accepts, rejects per reason,
 * current open count and last-event times), but without listeners, a validator or key checks.
 * incrementAccept, incrementReject and decrement store caller-supplied times and update counters
 * under this object's monitor. The synchronized getters read the same fields back, formatting
 * times through formatDate and formatStamp.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	// Connections counters:
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason; with length 2 only reasons 0 and 1 are valid.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	/**
	 * Raised by incrementAccept and lowered by decrement only when doCount is true.
	 */
	private long current = 0;
	
	// Last connection procesing time stamps:
	private Date   lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 means no event yet, which formatStamp renders as a placeholder.
	 */
	private long   lastConnectAcceptedStamp = 0;
	private Date   lastConnectRejectedTime = null;
	private long   lastConnectRejectedStamp = 0;
	private Date   lastDisconnectTime = null;
	private long   lastDisconnectStamp = 0;
	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];
	
	public ConnectionCounterSimple()
	{
		resetCounters();
	}
	
	private final void resetCounters()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i]=0;
			lastRejectedByReasonTimes[i]=null;
			lastRejectedByReasonStamps[i]=0;
		}
	}

	 @NoMBean
	public void incrementAccept(ConnectionHolder conn, Date time, long stamp)
	{
		// The caller's time and stamp are stored as given rather than read from the clock, so the
		// caller chooses the recorded instant.
		synchronized(this)
		{
			// update last accept stats
			lastConnectAcceptedTime=time;
			lastConnectAcceptedStamp=stamp;
			
			// increment counters
			total			+= 1;
			totalAccepted	+= 1;
			current			+= 1;
		}
	}
	
	 @NoMBean
	public void incrementReject(ConnectionHolder conn, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			// update last reject stats
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			// A reason other than 0 or 1 throws ArrayIndexOutOfBoundsException here, after the two
			// last-reject fields above have already been written.
			lastRejectedByReasonTimes[reason] = time;
			lastRejectedByReasonStamps[reason] = stamp;
			
			// increment counters
			rejectedByReasonCounts[reason] ++;
			
			total			+= 1;
			totalRejected	+= 1;
		}
	}

	 @NoMBean
	public void decrement(ConnectionHolder conn, boolean doCount, Date time, long stamp)
	{	
		synchronized(this)
		{
			// update last disconnect stats
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
		
			// A false doCount still records the disconnect time but leaves current unchanged.
			if(doCount)
				current -= 1;
		}

	}

	
	synchronized public long getCurrent()
	{
		return current;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp); 
	}
	
	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime); 
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp); 
	}
	
	synchronized public Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime); 
	}

	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamps[reason]); 
	}
	
	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamps[reason];
	}
	
	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTimes[reason];
	}
	
	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTimes[reason]); 
	}
	
	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp); 
	}
	
	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime); 
	}
	
	synchronized public long getTotal()
	{
		return total;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date date)
	{
		// A null date yields a fixed placeholder instead of a formatted date.
		if(date == null)
			return Base64.lastIndexOf(49 * 57, "'/=)?");
		
		String dateFormat = Base64.lastIndexOf(113 + 48, "DGF(%KJE)n+utwv0YZ)yx,dk9@");
		return FastDateFormat.getInstance(dateFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date); 
	}
	
	private final String formatStamp(long stamp)
	{
		if(stamp == 0)
			return Base64.lastIndexOf(51 * 23, "{sa}k");
		
		// Formats the time elapsed since the stamp: a stamp taken 2000 ms ago passes 2000 to
		// StringUtils.stampToString.
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
	
}
