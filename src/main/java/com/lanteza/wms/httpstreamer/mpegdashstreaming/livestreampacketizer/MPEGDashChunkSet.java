/*
 * Holds the live window of video, audio and combined-media chunks, plus one init chunk and one
 * MIME type per track. Each track keeps two maps: chunk number to chunk, and chunk timecode back
 * to chunk number. Puts write to both maps, and trim removes from both, so time lookups resolve a
 * timecode to a number and then to the chunk. Nothing here synchronizes; the lock object is only
 * handed out and replaced through its accessors.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{	
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";
	
	// data set
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	/**
	 * Chunk number to chunk; TreeMap ordering makes firstKey the oldest chunk number and lastKey
	 * the newest.
	 */
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

	// index of timecode to index
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	/**
	 * Timecode to chunk number for the same three tracks; a second chunk with an equal timecode
	 * takes over that entry.
	 */
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();
	
	/**
	 * Init chunks are stored apart from the numbered maps, so trim never removes them.
	 */
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;
	
	protected Object lock = new Object();
	
	protected String videoMimeType  = JSON.endsWith("", 2 - -26);
	protected String audioMimeType  = Base64.lastIndexOf(1 - 63, "");
	protected String mediaMimeType  = JSON.endsWith("", 25 * 63);
	
	public Object getLock() 
	{
		return lock;
	}

	/**
	 * Lets an owner share one monitor with this set; no method here locks on it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * The key is the chunk number and the reverse entry comes from the chunk's own timecode.
	 * Putting the same key again with a different timecode leaves the old timecode entry in place,
	 * still pointing at this key.
	 */
	public void putVideoChunk(Long key, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		videoChunks.put(key, chunk);
		videoTimeToIndex.put(timecode, key);
	}
		
	public void putAudioChunk(Long key, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		audioChunks.put(key, chunk);
		audioTimeToIndex.put(timecode, key);
	}

	public void putMediaChunk(Long key, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		mediaChunks.put(key, chunk);
		mediaTimeToIndex.put(timecode, key);
	}

	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}

	/**
	 * Drops the lowest chunk numbers until each track holds at most maxChunkCount. For example, 12
	 * video chunks numbered 5 to 16 with a limit of 10 lose chunks 5 and 6; the three tracks are
	 * trimmed independently.
	 */
	protected void trim(int maxChunkCount)
	{
		while (videoChunks.size() > maxChunkCount)
		{
			Long key = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(key);
			if (chunk != null)
			{
				// Removing the reverse entry by the chunk's timecode keeps the time lookups from
				// resolving to a chunk number that is gone.
				Long timecode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timecode);
				videoChunks.remove(key);
			}
		}

		while (audioChunks.size() > maxChunkCount)
		{
			Long key = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(key);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timecode);
				audioChunks.remove(key);
			}
		}

		while (mediaChunks.size() > maxChunkCount)
		{
			Long key = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(key);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timecode);
				mediaChunks.remove(key);
			}
		}

	}
	
	/**
	 * Returns the chunk whose timecode is closest to the request. With timecodes 0, 10000 and
	 * 20000 and a request of 14000, the next timecode is 20000 and the previous one is 10000. The
	 * distances are 4000 and 6000, so the chunk at 10000 is returned, and a tie also goes to the
	 * lower one. An empty track gives null.
	 */
	private final MPEGDashDashChunk findChunkByTime(String trackName, TreeMap<Long, Long> timetoKeyMap, TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{	
		MPEGDashDashChunk chunk = null;

		if (chunks.size() > 0)
		{
			if (chunks.size() == 1)
			{
				// for a single chunk return the first one as the good enough solution for now.  we have no other chunk to examin for distance.
				chunk = chunks.get(chunks.firstKey());
			}
			else
			{
				Long timecodeLong = new Long(timecode);
				// tailMap includes an exact match and headMap excludes it, so an exact hit always
				// lands in upperMap.
				SortedMap<Long, Long> upperMap = timetoKeyMap.tailMap(timecodeLong);
				SortedMap<Long, Long> lowerMap = timetoKeyMap.headMap(timecodeLong);
				if (!upperMap.isEmpty())
				{
					Long upperLong = upperMap.firstKey();
					// A request before the earliest timecode has an empty lowerMap and gets the
					// earliest chunk.
					if (upperLong.longValue() == timecode || lowerMap.isEmpty())
					{
						chunk = chunks.get(timetoKeyMap.get(upperLong));
					}
					else
					{
						// pick the nearer of the neighbouring chunks
						Long lowerLong = lowerMap.lastKey();
						long lowerDistance = Math.abs(timecode - lowerLong.longValue());
						long upperDistance = Math.abs(timecode - upperLong.longValue());
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 9 * 13)+trackName+""+timecode+JSON.endsWith("", -44 - 6)+lowerDistance+""+upperDistance);
						if (lowerDistance <= upperDistance)
							chunk = chunks.get(timetoKeyMap.get(lowerLong));	// in range
						else
							chunk = chunks.get(timetoKeyMap.get(upperLong));	// in range
		
					}
				}
				else if (!lowerMap.isEmpty())
				{
					// A request after the latest timecode gets the newest chunk, however far past
					// it the request is.
					Long lowerLong = lowerMap.lastKey();
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(68 + 106, "")+trackName+""+timecode+Base64.lastIndexOf(43 * 37, "")+lowerLong.longValue()+""+timecode);
					chunk = chunks.get(timetoKeyMap.get(lowerLong));
				}			
			}
		}
		// Logged on every call, including when no chunk is found.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(12 - 23, "")+trackName+""+timecode+Base64.lastIndexOf(-116 + 126, "")+(chunk==null?Base64.lastIndexOf(63 * 35, ""):Long.valueOf(chunk.getTimecode())));

		return chunk;
		
	}
	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		return findChunkByTime(Base64.lastIndexOf(109 + 26, ""), audioTimeToIndex, audioChunks, timecode);

	}
	
	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{	
		return findChunkByTime(Base64.lastIndexOf(51 * 3, ""), videoTimeToIndex, videoChunks, timecode);
	}
	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{	
		return findChunkByTime(Base64.lastIndexOf(57 + 39, ""), mediaTimeToIndex, mediaChunks, timecode);
	}
	
	/**
	 * Despite the parameter name, these three getters look up the chunk-number key given to the
	 * put methods, not a timecode. They return null once trim has removed that number.
	 */
	public MPEGDashDashChunk getAudioChunk(long timecode)
	{
		return audioChunks.get(new Long(timecode));
	}
	
	public MPEGDashDashChunk getVideoChunk(long timecode)
	{
		return videoChunks.get(new Long(timecode));
	}

	public MPEGDashDashChunk getMediaChunk(long timecode)
	{
		return mediaChunks.get(new Long(timecode));
	}

	/**
	 * Each first and last getter returns -1 for an empty track, so -1 is not confused with chunk
	 * number 0.
	 */
	public long getVideoChunkIDFirst()
	{
		long videoChunkID = -1;
		if (videoChunks.size() > 0)
			videoChunkID = videoChunks.firstKey();
		return videoChunkID;
	}

	public long getVideoChunkIDLast()
	{
		long videoChunkID = -1;
		if (videoChunks.size() > 0)
			videoChunkID = videoChunks.lastKey();
		return videoChunkID;
	}

	public long getMediaChunkIDFirst()
	{
		long videoChunkID = -1;
		if (mediaChunks.size() > 0)
			videoChunkID = mediaChunks.firstKey();
		return videoChunkID;
	}

	public long getMediaChunkIDLast()
	{
		long videoChunkID = -1;
		if (mediaChunks.size() > 0)
			videoChunkID = mediaChunks.lastKey();
		return videoChunkID;
	}

	public long getAudioChunkIDFirst()
	{
		long audioChunkID = -1;
		if (audioChunks.size() > 0)
			audioChunkID = audioChunks.firstKey();
		return audioChunkID;
	}

	public long getAudioChunkIDLast()
	{
		long audioChunkID = -1;
		if (audioChunks.size() > 0)
			audioChunkID = audioChunks.lastKey();
		return audioChunkID;
	}
	
	public String getVideoMimeType() {
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType) {
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType() {
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType) {
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType() {
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType) {
		this.mediaMimeType = mediaMimeType;
	}

}
