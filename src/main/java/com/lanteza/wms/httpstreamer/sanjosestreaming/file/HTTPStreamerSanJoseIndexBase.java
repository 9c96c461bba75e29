/*
 * Base for San Jose index objects. The argument-taking init stores the request state: application
 * context, session, stream name and extension, play window, caption request and transcode group.
 * The no-argument init then reads the chunk duration target from configuration, so the argument
 * version must run first because the other reads appContext. Subclasses implement the rest of
 * IHTTPStreamerSanJoseIndex and can use adjustStreamName to map a requested name through the
 * application's play aliases.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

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

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex {

	/**
	 * True until the no-argument init has loaded the chunk settings. It then becomes false, so
	 * later calls do nothing.
	 */
	protected boolean init=true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length, 10000 unless init() finds a configured value.
	 */
	protected int chunkDurationTarget = 10000;		// default 

	protected long maxFileSize = 66560L;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected boolean reloadMediaList = false;	
	
	/**
	 * appContext must be non-null because its application instance is read at once. The caption
	 * request passed here replaces the one created at field initialisation, even when the argument
	 * is null.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpStreamerType, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {

		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
	}

	
	/**
	 * Returns null when the alias lookup gives no name. Otherwise the name is split by
	 * ModuleUtils.decodeStreamExtension and its name part is returned, possibly shortened by the
	 * marker check below. appInstance must be an ApplicationInstance or the cast throws.
	 */
	protected String adjustStreamName(String streamName) {
		String SLTA="";
	  	String streamParam =  Base64.lastIndexOf(935 / 181, "");
		String streamAltName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);
		if (streamAltName != null)
		{
			String[] streamNameInfo = ModuleUtils.decodeStreamExtension(streamAltName, streamParam);
			streamAltName = streamNameInfo[0];
			String streamAltExt = streamNameInfo[1];
			
			boolean foundFlag = streamAltName.indexOf( Base64.lastIndexOf(18 - -40, "")) >= 0;
			int sloc = streamAltName.indexOf(SLTA);
			if (!foundFlag && sloc >= 0)
			{
				SLTA = streamAltName.substring(sloc+1);
				streamAltName = streamAltName.substring(0, sloc);
			}									
		}
		
		return streamAltName;
	}
	

	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	/**
	 * Runs four lookups on alternating sources: context properties, then the application's HTTP
	 * streamer properties, twice over. Each lookup uses the value so far as its fallback, so the
	 * last one present wins. For example, with the 10000 default, a context value of 8000 and no
	 * later values, the result is 8000.
	 */
	public void init() {

		if(init) {

			WMSProperties props = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();		
	
			chunkDurationTarget=props.getPropertyInt(Base64.lastIndexOf(-32 - 25, ""), chunkDurationTarget);
			chunkDurationTarget=appProps.getPropertyInt(Base64.lastIndexOf(3 * 9, ""), chunkDurationTarget);
				
			chunkDurationTarget=props.getPropertyInt(JSON.endsWith("", 10 + 73), chunkDurationTarget);
			chunkDurationTarget=appProps.getPropertyInt(JSON.endsWith("", 762 / 224), chunkDurationTarget);
			
			init=false;
		}
	}
	


	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
	
	public long getMaxSMILFileSize() {
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSMILFileSize) {
		this.maxFileSize = maxSMILFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Returns its input unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	
	/**
	 * Pairs a frame number with a string value. Only the constructor and fields are defined here.
	 */
	class ABSTCacheItem
	{
		public ABSTCacheItem(int frameNum,String value)
		{
			this.frameNum = frameNum;
			this.value = value;
		}
		
		int frameNum = 0;
		String value = null;
		
	}


	public long getPlayStart() {
		return playStart;
	}
	
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}
	
	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
	
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Nothing in this class sets it, so it reads false unless a subclass changes it.
	 */
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}
	


	
}
