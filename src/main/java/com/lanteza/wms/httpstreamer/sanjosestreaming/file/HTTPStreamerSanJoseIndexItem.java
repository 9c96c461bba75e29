/*
 * Describes one media file of a San Jose index: its frame size, bitrates, duration, codec details
 * and the list of fragment items built from it. open() finds a media reader for the file's
 * extension and keeps it only if it is an IMediaReaderSanJose. indexFile() has that reader fill
 * the fragment list, then passes source bitrates to any VOD transcoder session. getChunk() has the
 * reader fill one chunk per fragment. Every use of the reader goes through mediaReaderLock, and
 * close() releases it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem {

	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	/**
	 * Width, height and their display pair stay -1 until set.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	/**
	 * A value of -1 means unknown. indexFile forwards a bitrate only when it is above zero.
	 */
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType=JSON.endsWith("", 51 * 7);
	/**
	 * Fragment entries in order. The entry at position i serves chunk number i+1 in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so open, close, indexFile and getChunk never use
	 * a reader that another thread is replacing.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index) {
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex() {
		return index;
	}

	/**
	 * Returns the new entry's position, which is the size minus one after the add. The first add
	 * returns 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem) {
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getIndexCount() {
		return items.size();
	}

	/**
	 * Returns null for a position at or past the end. A negative position is not checked and makes
	 * items.get throw.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int itemNum) {
		if (itemNum < items.size())
			return items.get(itemNum);
		return null;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * With entries, the result is the last entry's stop timecode minus the first entry's start
	 * timecode; for example, 2000 to 62000 gives 60000. With no entries it falls back to duration,
	 * which is -1 until set.
	 */
	public long getTrimmedDuration() {
		if (items.size() > 0) {
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size() - 1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		return this.duration;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Without an open reader the fragment list is left as it is, but the transcoder step below
	 * still runs. httpStreamerSession must be non-null.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession) {
		synchronized (mediaReaderLock) {
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		if (transcoderVODSession != null) {
			if (audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	/**
	 * Closes and drops the reader under the lock. Exceptions are logged, not thrown.
	 */
	public void close() {
		try {
			synchronized (mediaReaderLock) {
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf(-12 - 58, "") + e.toString());
		}
	}

	public void open() {
		// close() takes the same lock again, which Java monitors allow for the thread that already
		// holds it.
		synchronized (mediaReaderLock) {
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try {
			IApplicationInstance appInstance = index.getAppInstance();
			String streamParam = Base64.lastIndexOf(26 - 18, "");
			String streamName = this.streamName;
			String SLTA="";
			// Aliases are resolved only when resolvePlayAlias is set. A null result skips all
			// reader setup and leaves mediaReader null.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			if (streamName != null) {
				// decode stream name
				String[] streamNameInfo = ModuleUtils.decodeStreamExtension(streamName, streamParam);
				streamName = streamNameInfo[0];
				String streamExt = streamNameInfo[1];

				
				boolean foundFlag = streamName.indexOf(JSON.endsWith("", 755 / 115)) >= 0;
				int sloc = streamName.indexOf(SLTA);
				if (!foundFlag && sloc >= 0)
				{
					SLTA = streamName.substring(sloc+1);
					streamName = streamName.substring(0, sloc);
				}
				
				// get media reader for the extension
				String realReaderName = streamExt + JSON.endsWith("", 114 - 100);
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), realReaderName);
				if (mediaReader != null) {
					// init media reader
					String sourceRoot = appInstance.getStreamStoragePath();
					// init must come before open. Both use the application's stream storage path
					// as the root.
					mediaReader.init(appInstance, index.getStream(), realReaderName, sourceRoot, streamName);

					mediaReader.open(sourceRoot, streamName);
					// A reader without San Jose support is closed and logged, which leaves this
					// item without a reader.
					if (mediaReader instanceof IMediaReaderSanJose) {
						synchronized (mediaReaderLock) {
							this.mediaReader = (IMediaReaderSanJose) mediaReader;
						}
					} else {
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.lastIndexOf(-43 - -34, "") + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 63 * 59) + e.toString());
		}
	}

	/**
	 * Chunk numbers start at 1: chunk 1 uses items[0] and chunk 3 uses items[2]. Returns null when
	 * the number is past the list, when no reader is open, or when filling throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNum, int httpStreamerVersion) {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try {
			// A chunkNum of 0 gives -1, so items.get throws before chunk is assigned; the
			// exception is logged and null returned.
			int itemNum = (int) (chunkNum - 1);
			if (itemNum < items.size()) {
				IHTTPStreamerSanJoseIndexItem item = items.get(itemNum);
				chunk = new LiveStreamPacketizerSanJoseChunk(itemNum);
				// The reader fills the chunk under the lock so it cannot be closed mid-fill. The
				// MDAT header is then added outside the lock, and only to a filled chunk.
				synchronized (mediaReaderLock) {
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, chunk, httpStreamerVersion);
					else
						chunk = null;
				}
				if (chunk != null)
					chunk.addMDATHeader();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 43 * 19) + e.toString());
		}

		return chunk;
	}

	public int getAvcLevel() {
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel) {
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() {
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) {
		this.avcProfile = avcProfile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate() {
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate) {
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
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

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}
	
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes() {
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) {
		this.metaDataBytes = metaDataBytes;
	}

}
