/*
 * Describes one stream of a smooth-streaming index, identified by name, extension and bitrate
 * label. It holds the stream's audio and video flags, fragment maps, media and codec info,
 * bitrates and play window, along with a media reader that is opened on demand. open() builds a
 * disconnected stream and gets a reader from the factory by a type derived from the extension. It
 * configures, opens and registers the reader, passes the bitrates to any VOD transcoder session,
 * and only then publishes the reader. The fragment getters delegate to that reader, and close()
 * releases it. mediaReaderLock guards the pair of reader references shared by all of these.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry {

	/**
	 * Both flags start false. open() clears them again when no suitable reader is obtained, so a
	 * failed open leaves the entry with no tracks.
	 */
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader. open() sets both together, close() clears both together,
	 * and isOpen() and the fragment getters read mediaReader under the same lock.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate) {
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Compares only name and extension, ignoring bitrate and track flags. It returns false when
	 * this entry's name or extension is null or when the other entry's values differ. A null
	 * argument throws NullPointerException once both local fields are non-null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		boolean v = streamName.equals(indexEntry.streamName);
		v = v && streamExt.equals(indexEntry.streamExt);
		return v;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public SortedMap getVideoFrags() {
		return videoFrags;
	}

	public void setVideoFrags(SortedMap videoFrags) {
		this.videoFrags = videoFrags;
	}

	public SortedMap getAudioFrags() {
		return audioFrags;
	}

	public void setAudioFrags(SortedMap audioFrags) {
		this.audioFrags = audioFrags;
	}

	/**
	 * An exception from the reader's close is swallowed, so both references are still cleared. The
	 * outer catch only logs.
	 */
	public void close() {
		try {
			synchronized(mediaReaderLock) {
				if (baseReader != null) {
					try {
						baseReader.close();
					}
					catch(Exception e) {}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.endsWith("", 47 - 56)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks only mediaReader, because open() always assigns baseReader in the same synchronized
	 * block.
	 */
	public boolean isOpen() {
		boolean hasReader = false;
		synchronized(mediaReaderLock) {
			hasReader = mediaReader != null;
		}
		return hasReader;
	}
	
	/**
	 * Any exception is logged and swallowed rather than thrown. In that case the track flags are
	 * not cleared, because the closeEntry step is skipped.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion) {
		
		try {
			String currentFile = getStreamName();
			String currentFileExt = getStreamExt();
			
			MediaStreamMap streams = appInstance.getStreams();
			// A new disconnected stream is created on every open. It is named after this entry's
			// file and tied to the HTTP session before being handed to the reader.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(currentFile, null, currentFileExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The reader type is this entry's extension followed by a fixed suffix, which lets the
			// factory choose a reader registered for that kind of file.
			String readerType = this.streamExt+Base64.lastIndexOf(-20 - -5, "");
			
			IMediaReader baseMediaReader = null;
			IMediaReaderSmoothStreamer mr = null;
			
			baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerType);
			// Only a reader implementing IMediaReaderSmoothStreamer is used. A null or other
			// reader leaves mediaReader null, and the flags are then cleared below.
			if (baseMediaReader != null && (baseMediaReader instanceof IMediaReaderSmoothStreamer)) {
				String basePath = appInstance.getStreamStoragePath();
				mr = (IMediaReaderSmoothStreamer) baseMediaReader;
				mr.setSmoothVideo(isVideo);
				mr.setSmoothAudio(isAudio);
				mr.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mr.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mr.setHttpStreamerSession(httpSession);
				mr.init(appInstance, stream, readerType, basePath, currentFile);
				mr.open(basePath, currentFile);
				// The transcoder block below reads entryBitrateAudio, entryBitrateVideo and the
				// codec info after this registration. A bitrate of zero or less skips passing that
				// track's info.
				mr.indexEntry(this);
				
				TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession(); 
				if (transcoderVODSession != null) {
					if (entryBitrateAudio > 0)
						transcoderVODSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					if (entryBitrateVideo > 0)
						transcoderVODSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
					
				}			
				
				// The reader is published only after it has been initialised, opened and
				// registered. This means the getters, which check mediaReader under the same lock,
				// never use it part-way through setup.
				synchronized(mediaReaderLock) {
					baseReader = baseMediaReader;
					mediaReader = mr;
				}
			}

			// Runs whether or not a reader was found. A null reader means the entry cannot serve
			// anything, so both track flags are turned off.
			boolean closeEntry = false;
			synchronized(mediaReaderLock) {
				closeEntry = mediaReader == null;
			}
			if (closeEntry) {
				setVideo(false);
				setAudio(false);
			}			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.lastIndexOf(70 + 7, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Keeps only the first fragment, cut to the length stored in its first four bytes, which are
	 * read as an int at the fragment's offset. Any later fragments are dropped. The result is an
	 * empty list when there are no fragments or when the first is 8 bytes or shorter. For example,
	 * a 500-byte first fragment whose first four bytes encode 120 yields one 120-byte fragment at
	 * the same offset.
	 */
	private final PacketFragmentList trimFragmentHeader(PacketFragmentList tag) {
		PacketFragmentList newTag = new PacketFragmentList();
		List<IPacketFragment> frags = tag.getFragments();
		if (frags.size() > 0) {
			IPacketFragment frag = frags.get(0);
			if (frag.getLen() > 8) {
				newTag.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), BufferUtils.byteArrayToInt(frag.getBuffer(), frag.getOffset(), 4)));
			}
		}
		
		return newTag;
	}

	/**
	 * Returns null when the entry is not open or the reader returns null. The reader call is made
	 * under the lock so that close() cannot clear it mid-call. When fullFrag is set, trimming
	 * happens outside the lock on the returned list.
	 */
	public PacketFragmentList getAudioFragment(long fragStart, int fragDurection, boolean fullFrag) {
		PacketFragmentList audioFrag = null;
		synchronized(mediaReaderLock) {
			if (mediaReader != null) {
				audioFrag = mediaReader.getAudioFragment(this, fragStart, fragDurection);
			}
		}
		if (audioFrag != null && fullFrag) {
			audioFrag = trimFragmentHeader(audioFrag);
		}
		return audioFrag;
	}
	
	/**
	 * This is the video counterpart of getAudioFragment, with the same locking, null and trimming
	 * behaviour.
	 */
	public PacketFragmentList getVideoFragment(long fragStart, int fragDurection, boolean fullFrag) {
		PacketFragmentList videoFrag = null;
		synchronized(mediaReaderLock) {
			if (mediaReader != null) {
				videoFrag = mediaReader.getVideoFragment(this, fragStart, fragDurection);
			}
		}
		if (videoFrag != null && fullFrag) {
			videoFrag = trimFragmentHeader(videoFrag);
		}		
		return videoFrag;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need a single null check to know that no
	 * alternate playlist bitrate is set.
	 */
	public void setPlaylistBitrate(String altBitrate) {
		if (altBitrate != null && altBitrate.length() == 0)
			altBitrate = null;
		this.playlistBitrate = altBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}
	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}
	
	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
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

}
