/*
 * Declares the contract for a stream index used by this streaming path. An implementation is set
 * up through init with the application context, session, stream name and extension, title, a play
 * window, a caption request and a transcode group, and it builds its contents in indexFile. The
 * contract then provides the master playlist text, per-item access, chunks and their filling,
 * encryption settings, codec and bitrate details, ID3 frames and WebVTT subtitles. It also exposes
 * lookups by stream name or bitrate and a flag for whether the media list should be reloaded.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public String getPlaylistStr(boolean doFilter);

	/**
	 * Passes in everything that indexFile and the playlist methods later rely on, including the
	 * play window and the transcode group name.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSessionStreamer,
			String streamName, String streamExt, String titleStr, long playStart, long playDuration,
			TimedTextRequest captionRequest, String vodTranscodeNGRP);
	public void indexFile(IHTTPStreamerSession httpSessionStreamer);
	public void close();
	public void open();
	
	/**
	 * Adds one item to the index and returns an int result.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem streamIndexItem);
	
	public int getIndexCount();
	
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public String getTitleStr();

	public void setTitleStr(String titleStr);
	
	public boolean isDoEncryption();
	
	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();
	
	/**
	 * Returns a chunk for the named stream starting at a timecode, with flags to skip encryption
	 * and to control packetizing.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String streamName, boolean skipEncryption, long startTimecode, boolean packetize);
	
	public void fillChunk(IHTTPStreamerCupertinoIndexItem streamIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean fillIframes, long iFramesOffset, boolean isCheckpoint);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	
	public List<String> getStreamNames();
	
	public List<Long> getStreamBitrates();
	
	public List<String> getStreamNamesRaw();
	
	public int getStreamMode();
	
	public void setStreamMode(int streamMode);
	
	public int getAudioBitrate();
	public void setAudioBitrate(int bitrate);
	
	public int getVideoBitrate();
	public void setVideoBitrate(int bitrate);
	
	public int getAudioCodec();
	public void setAudioCodec(int audioCodec);
	
	public int getID3Bitrate(boolean audioOnly);
	
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	
	/**
	 * Both codec string methods take a format id, which lets the caller pick the codec string
	 * format; the playlist class reads that id from its application context.
	 */
	public String getCodecsStr(int codecStringFormatId);
	public String getCodecsAudioStr(int codecStringFormatId);
	public String getResolutionStr();
	
	public double getDuration();
	public void setDuration(double duration);
	
	public WMSProperties getProperties();
	
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);

	public String getStreamNameByBitrate(long bitrate);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	/**
	 * Reports whether the media list should be parsed again; the playlist implementation raises
	 * this flag when parsing gives no usable renditions.
	 */
	public boolean isReloadMediaList();
	
	public String getSubtitlelistStr(String streamName);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);

	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProvider);
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	
	/**
	 * Returns subtitle chunk text for a stream, given an ID3 track tag and a preload flag.
	 */
	public String getSubtitleChunk(String streamName, String ID3TrackTag, boolean preLoad);
}
