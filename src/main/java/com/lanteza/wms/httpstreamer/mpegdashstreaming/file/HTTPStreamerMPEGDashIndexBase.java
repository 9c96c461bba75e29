/*
 * Holds per-session state for streaming index objects and leaves the remaining work to subclasses.
 * The nine-argument init stores the application context, session, stream name and extension, play
 * window, caption request and transcode value. The no-argument init then reads chunk duration
 * settings from two property sets, at most once. adjustStreamName maps a requested name through
 * the application's play aliases, and the other accessors expose or replace the stored fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * True until the no-argument init has read its properties, so those lookups run at most once
	 * per object.
	 */
	protected boolean init = true;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default of 10000, kept when none of the four property lookups in init finds a value.
	 */
	protected int chunkDurationTarget = 10*1000;

	/**
	 * 65*1024 = 66560; read and written only through the SMIL file size accessors.
	 */
	protected long maxFileSize = 65*1024;
	protected long playStart = 0;
	/**
	 * Stays -1 until the nine-argument init or setPlayDuration stores a value.
	 */
	protected long playDuration = -1;

	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected boolean reloadMediaList = false;
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// The instance is taken from the context, so appContext must not be null when this init
		// runs.
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Returns null when no play alias matches, so callers must handle that case; the cast below
	 * requires appInstance to be an ApplicationInstance.
	 */
	protected String adjustStreamName(String streamName)
	{
		String defaultExt = Base64.lastIndexOf(329 / 54, "kw<");
		String streamSrc = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		// if the alias was found replace URL
		if (streamSrc != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(streamSrc, defaultExt);
			// Only the first element of the decoded result is used further on.
			streamSrc = parts[0];
			String streamExtSrc = parts[1];
				
			int indexHTTPPlaylistSrc = streamSrc.indexOf(Base64.lastIndexOf(61 + 23, "nzy"));
			// In the SMIL case the query string is kept; otherwise everything from the first "?"
			// is dropped, so "a.mp4?x=1" becomes "a.mp4".
			boolean isSMIL = (indexHTTPPlaylistSrc >= 0);
				
			int indexQS = streamSrc.indexOf("?");
			if (!isSMIL && indexQS >= 0)
				streamSrc = streamSrc.substring(0, indexQS);
		}
		return streamSrc;
	}	
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	// helper methods
	public void init()
	{
		// For each key pair props is read before serverProps, so a value found by the later lookup
		// replaces the earlier one. Each lookup passes the current value as its default, so a
		// missing key leaves the value unchanged.
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(1105 / 165, "eo}gaOy\u007fo{y~|Gugqrl"), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(Base64.lastIndexOf(142 / 47, "`lphlL|xjxdaaDp`tqa"), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(5 * 29, "|bvsqwdpZrnrvZjr`vjkkRfzno\u007f"), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(JSON.endsWith("pnzgecplFnrfbN~~lzf\u007f\u007fFrfrsc", 19 * 15), chunkDurationTarget);

			// Cleared only after all four lookups, so later calls keep these values even if the
			// properties change.
			init = false;
		}
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String getStreamExt()
	{
		return streamExt;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String str)
	{
		return str;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}	
	
	/**
	 * Pairs an integer id with a string value; as a non-static inner class, each instance is tied
	 * to an enclosing index object.
	 */
	class ABSTCacheItem
	{
		int id = 0;
		String value = null;
		public ABSTCacheItem(int id, String value)
		{
			this.id = id;
			this.value = value;
		}
	}

	@Override
	public boolean isReloadMediaList()
	{
		// This class only ever holds false here; subclasses can change the protected field.
		return reloadMediaList;
	}
	
}
