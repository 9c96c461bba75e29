package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// The AMF captions of one language seen as a data track: caption n is sample n, its timecode in milliseconds.
public class TimedTextLanguageRenditionAMF extends TimedTextLanguageRendition
{
	private int trackIndex = 0;

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		super(languageId);
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	// the track's duration in seconds: to the end of its last caption
	public synchronized double getDuration()
	{
		TimedTextEntry last = getLastTimedText();
		// Milliseconds to seconds: a last caption ending at 12500 gives 12.5.
		return last == null ? 0 : last.getEndTime() / 1000.0;
	}

	private synchronized TimedTextEntry sample(long sample)
	{
		if (sample < 0 || sample >= entries.size())
			return null;
		// Sample n is the nth caption by start time. The values are copied into a list on each
		// call.
		return new ArrayList<TimedTextEntry>(entries.values()).get((int)sample);
	}

	public long sampleToTimecode(long sample)
	{
		TimedTextEntry entry = sample(sample);
		// A sample out of range gives timecode 0.
		return entry == null ? 0 : entry.getStartTime();
	}

	public long sampleToSize(int sample)
	{
		TimedTextEntry entry = sample(sample);
		// The size is the caption's UTF-8 byte count, so an accented letter counts as 2.
		return entry == null || entry.getText() == null ? 0 : entry.getText().getBytes(StandardCharsets.UTF_8).length;
	}

	// the last caption that starts at or before the timecode
	public synchronized long timecodeToSample(long timecode)
	{
		// Before the first caption this gives 0. With captions starting at 0, 2000 and 5000,
		// timecode 3000 is sample 1.
		return Math.max(0, entries.headMap(timecode + 1).size() - 1);
	}
}
