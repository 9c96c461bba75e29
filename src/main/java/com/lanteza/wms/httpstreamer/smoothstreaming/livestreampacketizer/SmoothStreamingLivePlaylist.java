/*
 * Keeps entries in insertion order; put gives each entry its position as index, and get(int) finds
 * entries by position. The map methods are synchronized on the playlist, but the audio and bitrate
 * fields are not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The renditions of a live media list, in order, by bitrate key; with the audio rendition's stream and bitrate.
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is the count before insertion, so the first entry gets 0 and the third gets 2.
		// A key already present keeps its old place, but the new entry still gets the current
		// count.
		entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Copies the values to a list on each call; an index below 0, or at or past the size,
		// gives null.
		return index >= 0 && index < entries.size() ? new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index) : null;
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers may change it without touching the map.
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			names.add(entry.getStreamName());
		// The audio stream is listed last, and only if no video entry already has its name.
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// gives the entries the new bitrate keys, keeping their order
	public synchronized void remapBitrates(Map<String, String> bitrateRemap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> e : entries.entrySet())
		{
			// Keys missing from the remap stay as they are, and each entry's own bitrate is set to
			// its new key. Two old keys mapped to one new key leave only the later entry.
			String key = bitrateRemap.containsKey(e.getKey()) ? bitrateRemap.get(e.getKey()) : e.getKey();
			e.getValue().setBitrate(key);
			remapped.put(key, e.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
