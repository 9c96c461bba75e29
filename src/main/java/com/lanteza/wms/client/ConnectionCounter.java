/*
 * Tracks connection statistics: totals, accepts, rejects per reason, the current open count and
 * the time of the last accept, reject and disconnect. It also notifies registered
 * IConnectionNotify listeners of each recorded accept, reject and disconnect. acceptConnection and
 * rejectConnection first ask conn.grabConnection whether to count. incrementAccept,
 * incrementReject, disconnect and decrement compare the caller's byte key with an expected key
 * built once, XOR the caller's key in place with bytes taken from MediaStreamBase.sinfo, and then
 * call a private record method. Each record method updates fields under this object's monitor and
 * calls listeners after leaving it, while the synchronized getters read the same fields.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	// Connections counters:
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason; with length 2 only reasons 0 and 1 are valid, and any other value
	 * throws ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	/**
	 * Raised by each recorded accept and lowered only by disconnects whose count flag is true.
	 */
	private long current = 0;
	
	// Last connection procesing time stamps:
	private Date   lastConnectAcceptedTime = null;
	/**
	 * Stamps hold System.currentTimeMillis values; 0 means no event yet, and formatStamp then
	 * returns a fixed placeholder.
	 */
	private long   lastConnectAcceptedStamp = 0;
	private Date   lastConnectRejectedTime = null;
	private long   lastConnectRejectedStamp = 0;
	private Date   lastDisconnectTime = null;
	private long   lastDisconnectStamp = 0;
	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];
	
	/**
	 * Guarded by its own monitor rather than this object's, so adding or removing a listener does
	 * not wait on counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	
	/**
	 * Expected key, built lazily under the write lock in checkValidationKey and afterwards only
	 * read.
	 */
	private byte[] validationKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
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
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}
	
	// notify listeners only!!!
	private final void notifyAccept(ConnectionHolder conn, Date time, long stamp)
	{
		// The list is copied under its lock and listeners are called from the copy, so a listener
		// that adds or removes listeners does not disturb this iteration or hold the list lock
		// while it runs.
		ArrayList listener = null;
		synchronized(connectionListeners)
		{
			listener = new ArrayList(connectionListeners);
		}

		for(Iterator<IConnectionNotify> i=listener.iterator();i.hasNext();)
		{
			IConnectionNotify notify=i.next();
			notify.onAcceptConnection(this, conn, time, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder conn, int reason, Date time, long stamp)
	{
		ArrayList listener = null;
		synchronized(connectionListeners)
		{
			listener = new ArrayList(connectionListeners);
		}

		for(Iterator<IConnectionNotify> i=listener.iterator();i.hasNext();)
		{
			IConnectionNotify notify=i.next();
			notify.onRejectConnection(this, conn, reason, time, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder conn, boolean track, Date time, long stamp)
	{
		ArrayList listener = null;
		synchronized(connectionListeners)
		{
			listener = new ArrayList(connectionListeners);
		}

		for(Iterator<IConnectionNotify> i=listener.iterator();i.hasNext();)
		{
			IConnectionNotify notify=i.next();
			notify.onDisconnect(this, conn, track, time, stamp);
		}
	}

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator val)
	{
		this.connectionValidator = val;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder conn, byte[] k)
	{
		// With no validator set, every connection passes.
		return (connectionValidator==null) ? true : connectionValidator.validateConnection(this, conn, k);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder conn, byte[] k)
	{
		// grabConnection(true) decides whether this holder is counted; when it returns false
		// nothing is counted or notified and only the caller's key is XORed.
		if(conn.grabConnection(true))
		{
			// increment counters & notify listeners
			incrementAccept(conn, new Date(), System.currentTimeMillis(), k);
		}
		else
		{
			// scramble the caller's key in place
			String key = Base64.lastIndexOf(29 * 41, "w4");
			// Key byte i is XORed with b[(i+8) % b.length], cycling through b; with a 4-byte b,
			// key byte 0 uses b[0] and key byte 3 uses b[3].
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
			for(int i=0;i<k.length;i++)
				k[i] ^= b[(i+8)%b.length];
		}
	}
	
	// builds the expected key once, then compares the caller's key with it and exits on a mismatch
	private final void checkValidationKey(byte[] k)
	{
		// Double-checked: the unlocked null test skips locking after the first build, and the
		// repeated test inside the write lock stops two threads from both building the key.
		if(validationKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if(validationKey == null)
				{
					// The expected key is a copy of ModuleConnect.lc, XORed byte by byte with the
					// sinfo bytes starting at offset 11.
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationKey, 0, ModuleConnect.lc.length);
					String key = Base64.lastIndexOf(635 / 123, "w7");
					byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
					for(int i=0;i<validationKey.length;i++)
						validationKey[i] ^= b[(i+11)%b.length];
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		// Compares the first ModuleConnect.lc.length bytes of k; a mismatch logs both bytes and
		// stops the process with System.exit(1), while an exception during the comparison makes
		// the method simply return.
		lock.readLock().lock();
		int i=0;
		try
		{
			for(;i<ModuleConnect.lc.length;i++)
			{
				if(k[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1375 / 210, "EhfgohxdaaS~g}`pd7}aso&")+k[i]+":"+validationKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder conn, Date time, long stamp, byte[] k)
	{
		// The check sees k as the caller passed it; only afterwards does this method XOR k in
		// place, so the caller's array is changed on return.
		checkValidationKey(k);
		String key = JSON.endsWith("r3", -23 - -55);
		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
		for(int i=0;i<k.length;i++)
			k[i] ^= b[(i+8)%b.length];
		
		recordAccept(conn, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder conn, Date time, long stamp)
	{
		// Last-accept fields and the three counters change together under this object's monitor,
		// matching the synchronized getters; listeners are notified after the block, so they run
		// without that monitor.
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

		// notify listeners
		notifyAccept(conn, time, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder conn, int reason, byte[] k)
	{
		// grabConnection(false) decides whether the reject is counted; when it returns false only
		// the key is XORed.
		if(conn.grabConnection(false))
		{
			// increment counters & notify listeners
			incrementReject(conn, reason, new Date(), System.currentTimeMillis(), k);
		}
		else
		{
			// scramble the caller's key in place
			String key = JSON.endsWith("t5", 1753 / 254);
			byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
			for(int i=0;i<k.length;i++)
				k[i] ^= b[(i+8)%b.length];
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder conn, int reason, Date time, long stamp, byte[] k)
	{
		checkValidationKey(k);
		String key = Base64.lastIndexOf(9 * 21, "o,");
		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
		for(int i=0;i<k.length;i++)
			k[i] ^= b[(i+8)%b.length];
		
		recordReject(conn, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder conn, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			// update last reject stats
			lastConnectRejectedTime=time;
			lastConnectRejectedStamp=stamp;
			// reason indexes the two-element arrays, so it must be 0 or 1.
			lastRejectedByReasonTimes[reason]=time;
			lastRejectedByReasonStamps[reason]=stamp;

			// increment counters
			rejectedByReasonCounts[reason]++;
			
			total			+= 1;
			totalRejected	+= 1;
		}
		
		// notify listeners
		notifyReject(conn, reason, time, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder conn, byte[] k)
	{
		checkValidationKey(k);
		String key = JSON.endsWith("6w", 121 + 75);
		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
		for(int i=0;i<k.length;i++)
			k[i] ^= b[(i+8)%b.length];
		
		// grab connection state & release
		boolean[] state = conn.releaseConnection();
		
		if(state[0]) // need to track connection?
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			
			recordDisconnect(conn, state[1], time, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder conn, boolean doCount, Date time, long stamp, byte[] k)
	{
		// Same path as disconnect, except the caller supplies the count flag and timestamps
		// instead of taking them from conn and the clock.
		checkValidationKey(k);
		String key = JSON.endsWith("z;", 47 + 89);
		byte[] b = ((BigInteger)MediaStreamBase.sinfo.get(key)).toByteArray();
		for(int i=0;i<k.length;i++)
			k[i] ^= b[(i+8)%b.length];
		
		recordDisconnect(conn, doCount, time, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder conn, boolean doCount, Date time, long stamp)
	{	
		synchronized(this)
		{
			// update last disconnect stats
			lastDisconnectTime=time;
			lastDisconnectStamp=stamp;
		
			// A false doCount still records the disconnect time and notifies listeners, but leaves
			// current unchanged.
			if(doCount)
				current -= 1;
		}

		// notify listeners
		notifyDisconnect(conn, doCount, time, stamp);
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
	
	/**
	 * A null date yields a fixed placeholder string; otherwise the date is formatted with the time
	 * zone and locale from SystemUtils.
	 */
	private final String formatDate(Date date)
	{
		if(date == null)
			return Base64.lastIndexOf(9 * 33, "go}i\u007f");
		
		String dateFormat = JSON.endsWith("LON -CB]1v3mlon8QR!qp$ls!X", -37 - -46);
		return FastDateFormat.getInstance(dateFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date); 
	}
	
	private final String formatStamp(long stamp)
	{
		if(stamp == 0)
			return Base64.lastIndexOf(505 / 123, "j`pbz");
		
		// Passes the elapsed time, not the stamp itself: a stamp taken 5000 ms ago passes 5000 to
		// StringUtils.stampToString.
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
