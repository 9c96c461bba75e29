/*
 * Abstract base for media casters that holds the state every concrete caster shares: its id,
 * owning application instance, source stream, merged properties, connect and timeout timestamps,
 * and an ordered list of network sessions. init copies the definitions and properties in and must
 * run before most other methods, because getIdleTimeout and the notifications dereference the
 * definition and application instance it sets. The session list, the stream reference and the
 * running flag are guarded by one lock object, and the newest session in the list counts as the
 * current one. Changes to the source stream and to the running flag are reported back to the
 * application instance, and optional validator hooks let the application veto running or
 * resetting.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster {
	
	/**
	 * Shared by every instance; when true, each session add, remove and current-session check logs
	 * the whole session list.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.endsWith("", -30 - 37);
	protected IMediaStream stream = null;
	protected String streamExt = JSON.endsWith("", 817 / 247);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * The timestamps and sequence fields start at -1 to mark that nothing has been recorded yet;
	 * getReconnectDelay relies on this by ignoring a negative last attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;

	/**
	 * Ordered by arrival: addSession appends, so the last element is treated as the current
	 * session by isCurrentSession and getLastSession.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * Guards sessions, stream, streamIsRunning and the missing-time fields; exposed through
	 * getLock so subclasses and callers can share it.
	 */
	protected Object lock = new Object();
	
	/**
	 * Milliseconds; init may replace it from the merged properties, keeping 3000 when the property
	 * is absent.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = MEDIACASTERTYPE_UNKNOWN;

	protected String contextStr = JSON.endsWith("", 58 + 14);
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Clears both missing-time and last-sequence together under the lock, so a reader holding the
	 * lock never sees one reset without the other.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			this.streamMissingTime=-1;
			this.streamLastSeq = -1;
		}
	}

	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			int n = 0;
			for(IoSession s : sessions)
			{
				out += "" + n + JSON.endsWith("", -21 - -15) + s.hashCode() + " ";
				n++;
			}
		}
		return out + "";
	}
	
	/**
	 * Compares by identity with the newest session only; an older session still in the list
	 * returns false, and an empty list returns false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isLastSession = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				IoSession s = sessions.get(sessions.size()-1);
				isLastSession = s == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 55 * 55) + session.hashCode() + "" + getSessionListDebug() );
			}
		}
		return isLastSession;
	}

	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				session = sessions.get(sessions.size()-1);
		}
		return session;
	}
	
	/**
	 * The same session added twice appears twice, and removeSession removes only the first
	 * occurrence.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 363 / 86) + session.hashCode() + "" + getSessionListDebug() );
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 11 + 73) + session.hashCode() + "" + getSessionListDebug() );
		}
	}
	
	/**
	 * Must run before getIdleTimeout, setStream or property lookups; a null mediaCasterDef or
	 * appInstance makes the property copy throw.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String mediaCasterExt) {
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = mediaCasterExt;
		
		// Built after the id and application instance are assigned, because initContextString
		// reads both.
		this.contextStr = initContextString();
		
		// Properties are copied from the caster definition first and then from the application
		// instance into the same object, in that order.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		// Reads the wait time from the merged properties, falling back to the current value, which
		// is 3000 unless a subclass changed it.
		reconnectWaitTime = properties.getPropertyInt(Base64.lastIndexOf(934 / 162, ""), reconnectWaitTime);
	}
	
	/**
	 * Joins the application instance's context string with the caster id, skipping whichever is
	 * null; any exception yields a fixed fallback string instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder b = new StringBuilder();
			if(appInstance != null && appInstance.getContextStr() != null)
				b.append(appInstance.getContextStr());
			
			if(mediaCasterId != null)
				b.append("" + this.mediaCasterId);
			
			return b.toString();
		}
		catch(Exception e)
		{
			return JSON.endsWith("", 43 * 17);
		}
	}
	
	/**
	 * Never returns null: a null context falls back to a fixed string.
	 */
	public String getContextStr()
	{
		if (contextStr == null)
			return Base64.lastIndexOf(888 / 224, "");
		
		return contextStr;
		
	}
	
	/**
	 * The flag is compared and flipped under the lock, but the application is notified after the
	 * lock is released, and only when the value changed, so repeated calls with the same value
	 * send nothing.
	 */
	public void setStreamRunning(boolean streamRunning)
	{
		boolean change = false;
		synchronized(lock)
		{
			if (streamIsRunning != streamRunning)
			{
				change = true;
				this.streamIsRunning = streamRunning;
			}
		}
		if (change && appInstance != null)
		{
			if (streamRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			
		}
	}
	
	public IVHost getVHost() {
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}


	public IMediaStream getStream() {
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * The notification runs while the lock is held and assumes appInstance is an
	 * ApplicationInstance; a null or different type makes this throw.
	 */
	public void setStream(IMediaStream stream) {
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Delegates to the caster definition, so it throws if init has not set one.
	 */
	public int getIdleTimeout() {
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}

	/**
	 * The base implementation only logs a warning; subclasses that can reconnect are expected to
	 * override it.
	 */
	public void forceReset() {
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.lastIndexOf(920 / 250, ""));
	}
	
	/**
	 * Returning false tells a supervisor that this caster does no watchdog work of its own.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession() {
		synchronized(lock)
		{
			return sessions.size() > 0;
		}
	}

	public boolean isStream() {
		synchronized(lock)
		{
			return stream != null;
		}
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}


	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how many milliseconds to wait before a new attempt. With a recorded attempt at 1000,
	 * a new attempt at 2500 and a wait time of 3000, elapsed is 1500 and the delay is 1500; with
	 * no recorded attempt, zero elapsed or elapsed of at least the wait time, the delay is 0.
	 */
	protected int getReconnectDelay(long connectLastAttempt) {
		int sleep = 0;
		if (this.connectLastAttempt >= 0)
		{
			long elapsed = connectLastAttempt - this.connectLastAttempt;
			if (elapsed > 0 && elapsed < reconnectWaitTime)
				sleep = (int) (reconnectWaitTime - elapsed);
		}
		
		return sleep;
	}
	
	public int getMediaCasterType() {
		return mediaCasterType;
	}
	
	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Defaults to allowing the caster to run when there is no application instance or no validator
	 * registered.
	 */
	protected boolean validateMediaCaster()
	{
		boolean canRun = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
				canRun = validate.onValidateMediaCaster(appInstance, this);
		}
		return canRun;
	}
	
	/**
	 * Same fallback as validateMediaCaster, but asks the validator whether a reset may proceed.
	 */
	protected boolean resetMediaCaster()
	{
		boolean canRun = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
				canRun = validate.onResetMediaCaster(appInstance, this);
		}
		return canRun;
	}

}
