/*
 * Holds one segment as an ordered list of byte blocks together with its playlist metadata. While
 * blocks are added, the chunk keeps a running byte size, a media payload size, per-type counts and
 * the first audio and video timecodes. Stream mode, codec info and encryption settings are set by
 * the code that builds the chunk and are read back when the chunk is served. Nothing is
 * synchronized, so one thread must fill the chunk before others read it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// one HLS media segment: its MPEG-TS (or ID3-tagged audio) blocks and what the playlist tells of it
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks are kept in the order they were added, and this order is the byte order of the
	 * segment.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Always the sum of the block lengths, as long as blocks are changed only through addBlock or
	 * setBlockList.
	 */
	private int size = 0;
	/**
	 * Counts media payload bytes as reported by whoever fills the chunk; it is not the same as
	 * size, which counts the bytes of the packetized blocks.
	 */
	private int dataSize = 0;
	/**
	 * -1 means no start timecode has been set yet.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * -1 means no audio block has been seen yet; the first call to newAudioTimecode replaces it.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private boolean cacheable = false;
	private int streamMode = 1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private int encMethod = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Adds the block and grows size by len. For example, adding blocks of 188 and 376 bytes gives
	 * a size of 564.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the whole list and recomputes size from its blocks. dataSize and the counts are
	 * left as they were.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Adds to the running payload total; a zero or negative count is accepted as it is.
	 */
	public void incDataSize(int count)
	{
		dataSize += count;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Keeps only the first non-negative timecode. Calls with 1000 and then 1040 leave 1000; a
	 * negative first call leaves the field unset, so a later call still records.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	/**
	 * Follows the same first-only rule as audio, applied to video blocks.
	 */
	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	/**
	 * Incremented alongside the video count for key-frame blocks, so it never exceeds videoCount
	 * when only the chunker fills the chunk.
	 */
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * Overwrites the count that incAudioCount built up.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	/**
	 * A flag kept for readers of the chunk; this class never sets it by itself.
	 */
	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
