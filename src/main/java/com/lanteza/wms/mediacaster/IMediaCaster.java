/*
 * Declares the contract for a media caster, an object that pulls a source stream into an
 * application instance over network sessions and reports its state. Callers set it up through
 * init, then drive it with sessionOpened and sessionClosed as connections change, registerPlayer
 * and unregisterPlayer as viewers come and go, and doWatchdog, forceReset and shutdown to
 * supervise it. The many getters expose the connect and timeout bookkeeping a supervisor reads to
 * decide whether a reset is due. getLock returns the monitor that implementations use to guard
 * that shared state.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	// STREAM TIMEOUT REASON
	public final static int STREAMTIMEOUTREASON_UNKNOWN = 0; 
	/**
	 * The timeout reason codes form two groups: 0 to 6 describe why no timeout check could run or
	 * what was absent, while 100 and 101 report the outcome of a check that did run.
	 */
	public final static int STREAMTIMEOUTREASON_NOTIMEOUT = 1;
	public final static int STREAMTIMEOUTREASON_NOSESSION = 2;
	public final static int STREAMTIMEOUTREASON_NOURL = 3;
	public final static int STREAMTIMEOUTREASON_NOSTREAM = 4;
	public final static int STREAMTIMEOUTREASON_RECONNECTRUNNING = 5;
	public final static int STREAMTIMEOUTREASON_NORTSPSESSION = 6;
	/**
	 * Kept apart from the low codes, so a caller can test for a value of 100 or more to tell that
	 * the check ran.
	 */
	public final static int STREAMTIMEOUTREASON_GOOD = 100;
	public final static int STREAMTIMEOUTREASON_MISSING = 101;
	
	// MEDIACASTER TYPES
	public final static int MEDIACASTERTYPE_UNKNOWN = 0;
	/**
	 * Returned by getMediaCasterType; MediaCaster starts at MEDIACASTERTYPE_UNKNOWN until
	 * setMediaCasterType is called.
	 */
	public final static int MEDIACASTERTYPE_LIVEREPEATER = 1;
	public final static int MEDIACASTERTYPE_SHOUTCAST = 2;
	public final static int MEDIACASTERTYPE_RTPLIVE = 3;
	
	// SET MEDIACASTER VARIABLES
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String name, String mediaCasterExt);
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String name);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	
	// SHUTDOWN AND FORCE RESET
	public void shutdown(boolean dispose);
	/**
	 * Also part of the contract: forceReset and doWatchdog are the hooks a supervisor calls; the
	 * base class only logs in forceReset and returns false from doWatchdog.
	 */
	public void forceReset();
	public boolean doWatchdog();
	
	// KEEP TRACK OF PLAYERS
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	
	public int getIdleTimeout();
	
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	
	public MediaCasterStreamItem getMediaCasterStreamItem();
	
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public long getStreamMissingTime();
	public long getStreamLastSeq();
	public boolean isStreamIsRunning();
	public boolean isStream();
	public boolean isSession();
	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();

	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	
	/**
	 * Callers that need several fields to agree should synchronize on this object, as the base
	 * class does around its session list and stream.
	 */
	public Object getLock();

	/**
	 * The base class notifies the application instance only when this value actually changes.
	 */
	public void setStreamRunning(boolean running);

}
