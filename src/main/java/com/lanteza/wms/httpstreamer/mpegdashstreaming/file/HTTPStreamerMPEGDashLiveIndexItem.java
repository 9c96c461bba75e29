/*
 * indexStream empties the segment list and then passes this item to livePacketizer.indexStream;
 * addIndexItem is the way segments enter the list. All list access in this class goes through the
 * list's own monitor. Readers see the list as it stands at that moment, which can be empty right
 * after the clear. Every init and chunk getter forwards its client id, and its chunk number or
 * timecode, to the live packetizer and returns the packetizer's result unchanged.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// One live rendition of a DASH live index: its packetizer, what the packetizer last indexed of it (segments, codecs, sizes, rates) and its chunks.
public class HTTPStreamerMPEGDashLiveIndexItem
{
	/**
	 * The owning live index, set once in the constructor.
	 */
	private HTTPStreamerMPEGDashLiveIndex index = null;
	private String streamName = null;
	/**
	 * Must be set before indexStream or any init or chunk getter, since each of them calls it
	 * directly.
	 */
	private LiveStreamPacketizerMPEGDash livePacketizer = null;
	/**
	 * Holds the segments from the last indexing, in the order they were added.
	 */
	private List<IHTTPStreamerMPEGDashIndexItem> indexItems = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	/**
	 * These are public and created empty. The getters return these same objects, so changes made
	 * through either path are shared.
	 */
	public MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	public MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	/**
	 * The total, audio and video bitrates are each 0 until set.
	 */
	private long bitrate = 0;
	private long bitrateAudio = 0;
	private long bitrateVideo = 0;
	private String audioLang = null;
	private long duration = 0;
	private double frameRate = 0.0;
	private int width = 0;
	private int height = 0;
	private int sampleRate = 0;
	/**
	 * Audio and video timescales are kept apart, and both are 0 until set.
	 */
	private long timescaleAudio = 0;
	private long timescaleVideo = 0;
	private String mimeType = null;
	/**
	 * Stays null until setEncInfo is called.
	 */
	private MPEGDashEncInfo encInfo = null;

	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

	// asks the packetizer for the segments it holds now
	public void indexStream(IHTTPStreamerSession httpSession, String streamName)
	{
		synchronized (indexItems)
		{
			// The packetizer call runs after this monitor is released, so the monitor is not held
			// while indexing.
			indexItems.clear();
		}
		livePacketizer.indexStream(this);
	}

	public void addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		synchronized (indexItems)
		{
			indexItems.add(item);
		}
	}

	public int getItemCount()
	{
		synchronized (indexItems)
		{
			return indexItems.size();
		}
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int i)
	{
		synchronized (indexItems)
		{
			// A negative or too-large index returns null instead of throwing; with 3 items, i = 3
			// gives null.
			return i >= 0 && i < indexItems.size() ? indexItems.get(i) : null;
		}
	}

	public MPEGDashDashChunk getAudioInit(int clientId)
	{
		// The three init getters differ only in the packetizer method they call: audio, video or
		// combined media.
		return livePacketizer.getAudioInit(clientId);
	}

	public MPEGDashDashChunk getVideoInit(int clientId)
	{
		return livePacketizer.getVideoInit(clientId);
	}

	public MPEGDashDashChunk getMediaInit(int clientId)
	{
		return livePacketizer.getMediaInit(clientId);
	}

	public MPEGDashDashChunk getAudioChunk(int clientId, long chunkNumber)
	{
		// Selects a segment by its number, whereas the ByTime variants below select it by
		// timecode.
		return livePacketizer.getAudioChunk(clientId, chunkNumber);
	}

	public MPEGDashDashChunk getVideoChunk(int clientId, long chunkNumber)
	{
		return livePacketizer.getVideoChunk(clientId, chunkNumber);
	}

	public MPEGDashDashChunk getMediaChunk(int clientId, long chunkNumber)
	{
		return livePacketizer.getMediaChunk(clientId, chunkNumber);
	}

	public MPEGDashDashChunk getAudioChunkByTime(int clientId, long timecode)
	{
		return livePacketizer.getAudioChunkByTime(clientId, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(int clientId, long timecode)
	{
		return livePacketizer.getVideoChunkByTime(clientId, timecode);
	}

	public MPEGDashDashChunk getMediaChunkByTime(int clientId, long timecode)
	{
		return livePacketizer.getMediaChunkByTime(clientId, timecode);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizer;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		this.livePacketizer = livePacketizer;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
