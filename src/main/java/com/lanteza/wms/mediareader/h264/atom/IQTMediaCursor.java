/*
 * Declares, with no implementation, the operations a media cursor over a track's samples offers:
 * moving between sample numbers, reading the current sample's position, size and time in several
 * units, converting among timecodes, milliseconds and sample numbers, keyframe lookups and close.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor {
	public int getTrackBiterate(long timecode);
	public long getTotalTrackSize();
	public int getCTTS();
	public int getCTTSMillis();
	public long getTimeMillis();
	public long getTimeSL();
	public long getTimeScaled(int timescale);
	public long timeMillisToTimecode(long millis);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	public long timecodeToTimeSL();
	public int getKeyFrameCount();
	public long getKeyFrameSample(int keyFrame);
	public long findKeySample(long sample, int direction);
	public int sampleToCTTS(long sample);
	public long sampleToTimecode(long sample);
	/**
	 * Takes the sample number as an int while most other methods use long, so callers holding a
	 * long sample must narrow it here.
	 */
	public long sampleToSize(int sample);
	public long timecodeToSample(long timecode);
	public long getAudioTime();
	public long get90HzTime();
	public double getSeekPoint();
	public long getFileLoc();
	public long getSample();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public long getSize();
	public void setCursorType(int cursorType);
	public boolean isSampleValid(long sample);
	public boolean moveToSample(long sampleNo);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long getSampleCount();
	public long[] getKeyFrameTimecodes();
	public long[] getKeyFrameTimesMillis();
	public long getTimescale();
	
	public void close();
}
