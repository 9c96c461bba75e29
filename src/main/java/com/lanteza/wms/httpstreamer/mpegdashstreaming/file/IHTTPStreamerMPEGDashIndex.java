/*
 * Declares a DASH index for one stream. init supplies the application context, session, context
 * string, stream name and extension, play window, caption request and a transcode setting. open,
 * indexFile and close handle the underlying media. Manifests are then served for a format and
 * type, and chunks by chunk id. The index also reports stream names and bitrates, as strings and
 * as numbers.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * playStart and playDuration set the play window, and each can be changed later through its
	 * own setter.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	/**
	 * Indexes relative to baseDir and reports the outcome as a boolean.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String baseDir);
	public void close();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNames();
	public List<String> getBitratesStrings();
	public List<Long> getBitratesLongs();
	/**
	 * The manifest depends on the format and the type given.
	 */
	public MPEGDashProfileManifest getManifest(int format, int type);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerApplicationContext getAppContext();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public String getStreamExt();
	public IMediaStream getStream();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public boolean isReloadMediaList();
}
