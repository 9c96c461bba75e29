/*
 * Presents one language rendition of a timed-text provider as a media track cursor, so caption
 * entries can be stepped through and timed like samples. The rendition and its caption count are
 * read once in the constructor. Every move updates one shared Cursor, whose timecode and size come
 * from the rendition. The time getters convert that timecode using a timescale of 1000 units per
 * second. Key-frame, composition-offset, file-location and bitrate queries return fixed values.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

/**
 * QTDataCursorCaptionProvider provides a cursor implementation to help interact with time-based data such as 
 * additional information stored in timed text format. 
 * 
 * It contains cursor implementation for moving between entries and utility methods to convert time codes to other metrics, as well. 
 * This is useful to convert a caption item time stamp into another metric.
 *
 */
public class QTDataCursorCaptionProvider implements IQTMediaCursor {

	/**
	 * Current caption position; only sample, timecode and sampleSize carry rendition data, while
	 * fillCursor sets the other fields to fixed values.
	 */
	class Cursor {
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		public int ctts;
		public long sampleSize;
		public long sampleDesc = 0;

		public String toString() {
			return JSON.endsWith("",19+126) + sample + Base64.lastIndexOf(106-54,"") + timecode + Base64.lastIndexOf(247/53,"") + fileLoc + JSON.endsWith("",72-37) + isKeyFrame;
		}
	}
	
	private ITimedTextProviderAMF provider = null;
	
	Cursor cursor = new Cursor();

	
	private String language = "";
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * 1000 units per second makes timecodes equal to milliseconds; e.g. timecode 2500 gives
	 * getTimeMillis 2500 and get90HzTime 225000.
	 */
	private long timescale = 1000L;
	/**
	 * Upper bound for every move; it stays 0 when there is no rendition, so every move then fails.
	 */
	private long captionCount = 0;
	
	public QTDataCursorCaptionProvider(String language, ITimedTextProviderAMF provider) {
		this.provider = provider;
		this.language = language;
		loadRendition();
		// Places the cursor on the first caption; with no captions the move is refused and the
		// cursor keeps its zero defaults.
		moveToSample(0);
	}

	private final void loadRendition() {
		if (provider != null) {
			rendition = provider.getLanguageRenditionAMF(language);
			if (rendition != null) {
				captionCount = rendition.getNumberCaptions();
			}
		}
	}

	/**
	 * Gets the total track size in bytes. Currently, returns zero if there is no data rendition.
	 *  
	 * @return Total layer size for this track. 
	 */
	public long getTotalTrackSize() {
		// Adds up the size of each caption in the rendition, one lookup per caption.
		long totalSz = 0;
		if (rendition != null) {
			int count = rendition.getNumberCaptions();
			for (int i = 0; i < count; i++) {
				totalSz+=rendition.sampleToSize(i);
			}
		}
		return totalSz;
	}

	@Override
	public int getCTTS() {
		return cursor.ctts;
	}

	@Override
	public int getCTTSMillis()
	{
		// Each end is rounded to milliseconds before subtracting, so the result is the difference
		// of the two rounded times.
		long time1 = Math.round(cursor.timecode * 1000.0 / timescale);
		long time2 = Math.round((cursor.timecode+cursor.ctts) * 1000.0 / timescale);
		
		return (int)(time2-time1);
	}

	@Override
	public long getTimeMillis() {
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}
	
	@Override
	public long getTimeSL() {
		// Converts to 100-nanosecond units with truncating division; e.g. timecode 1500 gives
		// 15000000.
		return cursor.timecode * 10000000L / timescale;
	}
	
	@Override
	public long getTimeScaled(int factor) {
		// The product is formed in long arithmetic and divided once, so rounding happens only at
		// the end.
		return Math.round((double)(cursor.timecode * factor) / timescale);
	}

	@Override
	public long timeMillisToTimecode(long timeMillis) {
		return Math.round((double)timeMillis * timescale / 1000.0); 
	}

	@Override
	public long timecodeToTimeMillis(long timecode) {
		return Math.round(timecode * 1000.0 / timescale); 
	}
	
	@Override
	public long timecodeToTimeSL(long timecode) {
		return timecode * 10000000L / timescale;
	}

	@Override
	public long timecodeToTimeSL() {
		// Same unit as getTimeSL, but rounded instead of truncated.
		return getTimeScaled(10000000);
	}

	@Override
	public int getKeyFrameCount() {
		return 0;
	}

	@Override
	public long getKeyFrameSample(int keyFrameNum) {
		return -1L;
	}

	@Override
	public long findKeySample(long sample, int mode) {
		return sample;
	}

	@Override
	public int sampleToCTTS(long fileSampleNumber) {
		return 0;
	}

	@Override
	public long sampleToTimecode(long fileSampleNumber) {
		// A negative sample or a missing rendition gives timecode 0 without consulting the
		// rendition.
		if (fileSampleNumber < 0 || rendition == null)
			return 0;
		return rendition.sampleToTimecode(fileSampleNumber);
	}

	@Override
	public long sampleToSize(int fileSampleNumber) {
		
		if (fileSampleNumber < 0 || rendition == null)
			return 0;
		return rendition.sampleToSize(fileSampleNumber);
	}

	@Override
	public long timecodeToSample(long timecode) {
		
		// Timecodes of zero or less map to sample 0.
		if (timecode <= 0 || rendition == null)
			return 0;
		return rendition.timecodeToSample(timecode);
	}

	@Override
	public long getAudioTime() {
		// Scales the timecode to 32000 units per second; e.g. timecode 1000 gives 32000.
		return cursor.timecode * 8000L * 4L / timescale;
	}

	@Override
	public long get90HzTime() {
		return Math.round(cursor.timecode * 90000.0 / timescale);
	}

	@Override
	public double getSeekPoint() {
		return (double)cursor.timecode / timescale;
	}

	@Override
	public long getFileLoc() {
		return -1;
	}

	@Override
	public long getSample() {
		return cursor.sample;
	}

	@Override
	public long getSampleDesc() {
		// sampleDesc is read as one-based; values below 1, including the -1 that fillCursor sets,
		// report 0.
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
		return 0;
	}

	@Override
	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	@Override
	public long getSize()
	{
		return cursor.sampleSize;
	}

	private final void fillCursor(Cursor toUpdate) {
		// Every caller passes the shared cursor, so the sample read here is the one just set.
		cursor.timecode = sampleToTimecode(toUpdate.sample);
		cursor.fileLoc = 0;
		// The size lookup takes an int, so the sample number is narrowed.
		cursor.sampleSize=sampleToSize((int)toUpdate.sample);
		cursor.sampleDesc = -1;
		cursor.isKeyFrame = false;
		cursor.ctts = 0;
	}

	/**
	 * Caption stepping does not depend on cursor type, so the value is ignored.
	 */
	@Override
	public void setCursorType(int cursorType) {

	}

	@Override
	public boolean isSampleValid(long atPos) {
		// Valid positions run from 0 to captionCount-1.
		return atPos >= 0 && atPos < captionCount;
	}

	@Override
	public boolean moveToSample(long atPos) {

		boolean ret = false;
		
		// An out-of-range position leaves the cursor unchanged and returns false.
		if (atPos >= 0 && atPos < captionCount) {
			cursor.sample = atPos;
			fillCursor(cursor);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean movePrevSample() {
		boolean ret = false;
		
		if (cursor.sample <= 0)
			ret = false;
		else {
			cursor.sample--;
			fillCursor(cursor);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean moveNextSample() {
		
		boolean ret = false;
		
		// Stops at the last caption; with captionCount 0 the bound is -1, so 0 >= -1 and no step
		// is taken.
		if (cursor.sample >= captionCount - 1)
			ret = false;
		else {
			cursor.sample++;
			fillCursor(cursor);
			ret = true;
		}
		return ret;
	}

	@Override
	public long getSampleCount() {
		return captionCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		return null;
	}
	
	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	@Override
	public long getTimescale()
	{
		return timescale;
	}

	@Override
	public void close()
	{
		// After close, captionCount is 0, so every later move is refused.
		timescale = 0;
		captionCount = 0;
	}

	@Override
	public int getTrackBiterate(long time) {
		return 0;
	}
}
