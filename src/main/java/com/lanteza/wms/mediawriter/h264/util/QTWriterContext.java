/*
 * Holds the shared state for writing one movie file: brands, creation time, timescale, tracks by
 * type, and offsets used when appending to an existing file. A track is created the first time its
 * type is requested and is kept both in a type map and in an ordered list. addPacket triggers
 * periodic non-final flushes of each track, and flush(out) performs a final one. A stack of start
 * locations pairs pushStartLoc and popStartLoc calls in last-in, first-out order.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext {
	/**
	 * Equals 2^32, one more than the largest unsigned 32-bit value.
	 */
	public final static long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * A 64-byte scratch buffer handed out by reference, so every caller shares it.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.lastIndexOf(-57 + 103, "h;f1");
	private int majorBrandVersion = 0;
	private String compatibleBrands[] = { JSON.endsWith("otgd", 60 + 74),
			                              JSON.endsWith("pn+2", -19 - -48),
                                          Base64.lastIndexOf(36 + 4, "e=|+") 
                                        };
	/**
	 * Keyed by track type and holds one track per type, while tracks keeps every added track in
	 * the order it was added.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Last-in, first-out stack of file positions; popStartLoc on an empty stack throws
	 * EmptyStackException.
	 */
	private Stack<Long> startLocations = new Stack<Long>();
	private long timescale = 90000;
	private long creationTime = 0;
	/**
	 * -1 until setMdatLocation stores a position.
	 */
	private long mdatLocation = -1;
	private long lastFlushTime = -1;
	/**
	 * Starts from the default timescale of 90000 and is not changed by setTimescale.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean isAppend = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;
	
	public QTWriterContext() {
		// Debug state is read once at construction, so later changes to the logger level are not
		// seen.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		creationTime = (new Date()).getTime();
		// Converts milliseconds to whole seconds and adds a fixed offset of 2082844800 seconds;
		// for example, 1000000000000 ms becomes 1000000000 + 2082844800 = 3082844800.
		creationTime = (int)(creationTime / 1000) + 2082844800L;
	}
	
	/**
	 * Keeps the highest version reported so far; lower values are ignored.
	 */
	public void updateHighestAtomVersion(int newHighestAtomVersion) {
		if (newHighestAtomVersion > highestAtomVersion) {
			highestAtomVersion = newHighestAtomVersion;
		}
	}	
	
	public void setIsAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}
	
	public boolean isAppend() {
		return isAppend;
	}

	public void setTmpOut(RandomAccessFile tmpOut) {
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut() {
		return tmpOut;
	}
		
	public long getTime() {
		return creationTime;
	}
	
	public byte[] getWorkBuffer() {
		return workBuffer;
	}
	
	/**
	 * Returns the internal array itself, so changes made by a caller affect this context.
	 */
	public String[] getCompatibleBrands() {
		return compatibleBrands;
	}
	
	public String getMajorBrand() {
		return majorBrand;
	}
	
	public int getMajorBrandVersion() {
		return majorBrandVersion;
	}
	
	/**
	 * Type 0 is used for video, 1 for audio and 2 for data; each getter creates the track the
	 * first time it is called.
	 */
	public QTWriterContextTrack getVideoTrack() {
		return getTrack(0);
	}
	
	public QTWriterContextTrack getAudioTrack() {
		return getTrack(1);		
	}
	
	public QTWriterContextTrack getDataTrack() {
		return getTrack(2);		
	}		

	public List<QTWriterContextTrack> getTracks() {
		return new ArrayList<QTWriterContextTrack>(tracks);
	}	
	
	/**
	 * If a track of the same type already exists, its map entry is replaced, but both tracks stay
	 * in the list.
	 */
	public void addTrack(QTWriterContextTrack track) {
		Integer tmpTrackType = new Integer(track.getTrackType());
		tracksByType.put(tmpTrackType, track);
		tracks.add(track);
	}
	
	public QTWriterContextTrack getTrack(int wmsTrackType) {
		Integer tmpTrackType = new Integer(wmsTrackType);
		
		QTWriterContextTrack track = tracksByType.get(tmpTrackType);
		if (track == null) {
			// A track created here gets a reference back to this context and is added to both
			// collections.
			track = new QTWriterContextTrack(this,wmsTrackType);
			tracksByType.put(tmpTrackType, track);
			tracks.add(track);
		}
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long trackType, long currentTime) {
		// The first packet only starts the flush clock.
		if (lastFlushTime < 0)
			lastFlushTime = currentTime;
		// For example, with the first packet at 1000 and flushInterval 90000, a packet at 91000
		// gives 90000 >= 90000, which triggers a non-final flush and restarts the clock at 91000.
		if (currentTime-lastFlushTime >= flushInterval) {
			flush(out, false);
			lastFlushTime = currentTime;
		}
	}
	
	public void flush(RandomAccessFile out) {
		flush(out, true);
	}	
	
	public void flush(RandomAccessFile out, boolean isFinal) {
		// Walks the type map, so the current track for each type is flushed once, in HashMap
		// order.
		Iterator<QTWriterContextTrack> itr = tracksByType.values().iterator();
		while (itr.hasNext()) {
			QTWriterContextTrack track = itr.next();
			track.flush(out, isFinal);
		}
	}	
	
	public void pushStartLoc(long newStartLoc) {
		startLocations.push(newStartLoc);
	}
	
	public long popStartLoc() {
		return startLocations.pop();
	}
	
	public long getTimescale() {
		return timescale;
	}
	
	public void setTimescale(long newTimescale) {
		timescale = newTimescale;
	}
	
	public long getDuration() {
		// Longest track duration in the movie timescale; 0 when there are no tracks.
		long maxDuration = 0;
		Iterator<QTWriterContextTrack> itr = tracksByType.values().iterator();
		while (itr.hasNext()) {
			QTWriterContextTrack track = itr.next();
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > maxDuration)
				maxDuration = trackDuration;
		}
		return maxDuration;
	}
	
	public int getNextTrackId() {
		// One more than the number of track types; for example, 3 once video and audio exist.
		return tracksByType.size()+1;
	}
	
	public long getMdatLocation() {
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation) {
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem() {
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem) {
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset() {
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset) {
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset() {
		return moovAppendOffset;
	}	
	
	public void setMoovAppendOffset(long moovAppendOffset) {
		this.moovAppendOffset = moovAppendOffset;
	}
	
	/**
	 * -1 means an offset has not been loaded; both offsets must be set.
	 */
	public boolean isAppendLoaded() {
		return (moovAppendOffset != -1) && (mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat() {
		// True only when both offsets are set and moov starts before mdat.
		return  (moovAppendOffset != -1) && (mdatAppendOffset != -1) && (moovAppendOffset < mdatAppendOffset);
	}	
	
	public long getAppendDuration() {
		return appendDuration;
	}
	
	public long getAppendDurationMillis() {
		// For example, 180000 units at timescale 90000 give 2000 ms; a timescale of 0 returns 0
		// instead of dividing.
		return (timescale==0) ? 0 : (appendDuration*1000)/timescale;
	}	
	
	public void setAppendDuration(long appendDuration) {
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom() {
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom mdatAppendAtom) {
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog() {
		return debugLog;
	}

	public String getOutPath() {
		return outPath;
	}
	
	public void setOutPath(String outPath) {
		this.outPath = outPath;
	}
	
	public int getHighestAtomVersion() {
		return highestAtomVersion;
	}
}
