/*
 * Walks EBML elements in a WebMRandomAccessReaderBuffer. parseTracks steps through elements,
 * descends into Tracks, and hands each TrackEntry to parseTrackEntry. parseTrackEntry collects the
 * entry into a TrackValues through parseElements and then notifies the context's listener.
 * parseElements recurses into the Video and Audio children using the same record, so their values
 * land beside the entry's own. Each loop seeks to the element's end after handling it, so unknown
 * elements are skipped and a partly read one does not shift the next id.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.io.UnsupportedEncodingException;

// reads the Tracks element or TrackEntry elements and reports each track to the context's listener
public class WebMReaderParser
{
	/**
	 * Values of one TrackEntry, with defaults for fields the entry leaves out: 8000 Hz sampling,
	 * one channel and a 0 by 0 display size.
	 */
	static class TrackValues
	{
		long trackNumber = 0;
		long trackUID = 0;
		byte[] codecPrivate = null;
		long defaultDuration = 0;
		String codecID = null;
		String name = null;
		byte[] codecName = null;
		boolean hasVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		long[] displaySize = {0, 0};
		double frameRate = 0;
		boolean interlaced = false;
		boolean hasAudio = false;
		double samplingFrequency = 8000;
		/**
		 * 0 means no output frequency was read, and parseTrackEntry then reports the sampling
		 * frequency in its place.
		 */
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;
	}

	/**
	 * Decodes as UTF-8 and falls back to the platform charset only if UTF-8 is reported as
	 * unsupported.
	 */
	private static String toString(byte[] data)
	{
		try
		{
			return new String(data, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}

	// parses the elements that start in the first size bytes
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long size)
	{
		// size is an end position measured from the buffer start, not a length from here, so the
		// Tracks recursion passes elementEnd. The second test stops at the end of the data when
		// size runs past it.
		while (reader.getFilePointer() < size && reader.getFilePointer() < reader.length())
		{
			long id = reader.readVInt(true);
			long elementSize = reader.readVInt(false);
			// A size of -1 from readVInt, where every value bit is set, means the size is unknown;
			// the element then runs to the end of the data.
			long elementEnd = elementSize < 0 ? reader.length() : reader.getFilePointer() + elementSize;
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(reader, context, elementEnd);
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(reader, context, elementEnd);
			// Seeking to elementEnd after any branch skips unknown elements and whatever a nested
			// parse left unread. seek clamps the position to the data end.
			reader.seek(elementEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long end)
	{
		TrackValues track = new TrackValues();
		parseElements(reader, end, track);
		WebMReaderParserNotifyBase listener = context.getParserListener();
		// A track holding both Video and Audio children reports both. onTrack is called afterwards
		// for every entry.
		if (track.hasVideo)
			listener.onTrackVideo(track.trackNumber, track.trackUID, track.pixelWidth, track.pixelHeight, track.displaySize, track.frameRate, track.interlaced);
		if (track.hasAudio)
			listener.onTrackAudio(track.samplingFrequency, track.outputSamplingFrequency > 0 ? track.outputSamplingFrequency : track.samplingFrequency, track.channels, track.bitDepth);
		listener.onTrack(track.trackNumber, track.trackUID, track.codecPrivate, track.defaultDuration, track.codecID, track.name, track.codecName);
	}

	private static void parseElements(WebMRandomAccessReaderBuffer reader, long end, TrackValues track)
	{
		while (reader.getFilePointer() < end)
		{
			long id = reader.readVInt(true);
			int size = (int)reader.readVInt(false);
			long elementEnd = reader.getFilePointer() + size;
			if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				track.hasVideo = true;
				// The same end-bounded loop reads the Video children into this record, so a width
				// inside Video sets pixelWidth directly.
				parseElements(reader, elementEnd, track);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				track.hasAudio = true;
				parseElements(reader, elementEnd, track);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				track.trackNumber = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				track.trackUID = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				track.codecPrivate = reader.read(size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				track.defaultDuration = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				track.codecID = toString(reader.read(size));
			else if (id == WebMConstants.MATROSKA_ID_TRACKNAME)
				track.name = toString(reader.read(size));
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				track.codecName = reader.read(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				track.pixelWidth = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				track.pixelHeight = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				track.displaySize[0] = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				track.displaySize[1] = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				track.frameRate = reader.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				track.interlaced = reader.readUnsigned(size) != 0;
			else if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				track.samplingFrequency = reader.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				track.outputSamplingFrequency = reader.readFloat(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				track.channels = reader.readUnsigned(size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				track.bitDepth = reader.readUnsigned(size);
			// Moves past the element whatever was read, so unknown ids and any bytes after a value
			// are skipped.
			reader.seek(elementEnd);
		}
	}
}
