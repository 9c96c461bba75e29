/*
 * Declares an HDS index for one stream. init supplies the context, session, streamer type, stream
 * name and extension, play window, caption request and a transcode setting. open and indexFile
 * prepare the index, and close releases it. The index then maps a bitrate string to a stream name,
 * gives the playlist text and the ABST bytes for each bitrate, and returns the chunk for a quality
 * level at a timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpStreamerType, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	/**
	 * HTTPStreamerSanJoseLiveIndex leaves this method and open empty, because its renditions come
	 * from packetizers.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public boolean isReloadMediaList();
	public IHTTPStreamerSession getHttpStreamerSession();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String bitrateStr);
	public LiveStreamPacketizerSanJoseChunk getChunk(int qualityLevel, long timecode);
}
