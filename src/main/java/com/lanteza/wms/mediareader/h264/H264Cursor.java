/*
 * Merges up to three track cursors (video, audio and data, each over a QuickTime track atom) into
 * one sequence of samples in timestamp order. Each track has its own IQTMediaCursor and an at-end
 * flag, and a missing track gets a null cursor that starts at end. getCurrentType compares the
 * current timestamps of the unfinished tracks to choose the earliest one, and the shared getters
 * and moveNextSample or movePrevSample forward to that chosen cursor. The per-track methods call
 * one cursor directly and return -1, 0, false or null when that track is absent.
 * getCurrentPosition and setCurrentPosition snapshot and restore the sample indexes and flags.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{

	/**
	 * containsAudio, containsVideo and containsData test these atoms rather than the cursors, so
	 * they still report a track after close.
	 */
	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;

	/**
	 * Each track pairs a cursor with an at-end flag; a true flag removes that track from the
	 * timestamp comparison in getCurrentType.
	 */
	protected IQTMediaCursor dCursor = null;
	protected boolean dAtEnd = false;
	protected IQTMediaCursor vCursor = null;
	protected boolean vAtEnd = false;
	protected IQTMediaCursor aCursor = null;
	protected boolean aAtEnd = false;

	/**
	 * Handed to every cursor when it is created. Field initialisers run before the constructor
	 * body, so the cursors built from the constructors receive 0.
	 */
	protected int cursorType = 0;
	
	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		initCursors();
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int refSampleType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		initCursors();
	}
	
	/**
	 * The three init methods are independent, so their order does not change the result.
	 */
	private void initCursors()
	{
		initDataCursor();
		initVideoCursor();
		initAudioCursor();
	}
	
	/**
	 * A null audio atom gives a null cursor and sets aAtEnd to true, so audio never competes in
	 * getCurrentType; the video and data init methods follow the same rule.
	 */
	protected void initAudioCursor()
	{
		aCursor = (this.audioTrackAtom==null)?null:new QTMediaCursor(this.audioTrackAtom);
		if (aCursor != null)
			aCursor.setCursorType(this.cursorType);
		if (aCursor == null)
			aAtEnd = true;
	}

	protected void initVideoCursor()
	{
		vCursor = (videoTrackAtom==null)?null:new QTMediaCursor(this.videoTrackAtom);
		if (vCursor != null)
			vCursor.setCursorType(this.cursorType);
		if (vCursor == null)
			vAtEnd = true;
	}

	protected void initDataCursor()
	{
		dCursor = (this.dataTrackAtom==null)?null:new QTMediaCursor(this.dataTrackAtom);
		if (dCursor != null)
			dCursor.setCursorType(this.cursorType);
		if (dCursor == null)
			dAtEnd = true;
	}

	public boolean containsAudio()
	{
		return (this.audioTrackAtom != null);
	}

	public boolean containsVideo()
	{
		return (this.videoTrackAtom != null);
	}

	public boolean containsData()
	{
		return (this.dataTrackAtom != null);
	}

	/**
	 * Closes and drops each cursor but leaves the at-end flags as they are; afterwards the
	 * null-guarded per-track methods return their defaults.
	 */
	public void close()
	{
		if (dCursor != null)
			dCursor.close();
		dCursor = null;
		if (vCursor != null)
			vCursor.close();
		vCursor = null;
		if (aCursor != null)
			aCursor.close();
		aCursor = null;
	}

	/**
	 * Returns null once every track is at end. The getters below dereference the result directly,
	 * so they need at least one track that is not at end.
	 */
	private final IQTMediaCursor currentCursor()
	{
		IQTMediaCursor cursor = null;

		if (vAtEnd && aAtEnd && dAtEnd)
			return null;

		// sample types: 8 = audio, 9 = video, 18 = data
		switch (getCurrentType())
		{
		case 8:
			cursor = aCursor;
			break;
		case 9:
			cursor = vCursor;
			break;
		case 18:
			cursor = dCursor;
			break;
		}

		return cursor;
	}

	/**
	 * Returns 18 for data, 8 for audio, 9 for video or 0. On a tie, data beats audio and audio
	 * beats video; for example, with data absent, audio at 40 ms and video at 40 ms, the result is
	 * 8, while video at 33 ms gives 9.
	 */
	public int getCurrentType()
	{
		int rtn = 0;

		if (vAtEnd && aAtEnd && dAtEnd)
			return rtn;

		// A finished or missing track counts as Long.MAX_VALUE, so it loses against any real
		// timestamp.
		long dt = ((dAtEnd == false) && (dCursor != null)) ? dCursor.getTimeMillis() : Long.MAX_VALUE;
		long vt = ((vAtEnd == false) && (vCursor != null)) ? vCursor.getTimeMillis() : Long.MAX_VALUE;
		long at = ((aAtEnd == false) && (aCursor != null)) ? aCursor.getTimeMillis() : Long.MAX_VALUE;

		// pick the track with the earliest timestamp: data, then audio, then video
		if ((dt <= at) && (dt <= vt))
		{
			rtn = 18;
		}
		else if ((at <= dt) && (at <= vt))
		{
			rtn = 8;
		}
		else
		{
			rtn = 9;
		}

		IQTMediaCursor cursor = null;
		switch (rtn)
		{
		case 8:
			cursor = aCursor;
			break;
		case 9:
			cursor = vCursor;
			break;
		case 18:
			cursor = dCursor;
			break;
		}

		// If the chosen cursor is null (for example after close while its flag is still false), 0
		// is returned; currentCursor then yields null and the move methods do nothing.
		if (cursor == null)
			rtn = 0;

		return rtn;
	}

	public boolean isAtEnd()
	{
		return (vAtEnd && aAtEnd && dAtEnd);
	}

	public boolean isAtAudioEnd()
	{
		return aAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return (vAtEnd && aAtEnd);
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	/**
	 * These getters read whichever track getCurrentType picks at the moment of the call, so their
	 * results can come from different tracks between calls.
	 */
	public long getTimeMillis()
	{
		return currentCursor().getTimeMillis();
	}

	public long getTimeSL()
	{
		return currentCursor().getTimeSL();
	}

	public long getTimeScaled(int tscale)
	{
		return currentCursor().getTimeScaled(tscale);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long getDataTimescale()
	{
		return dCursor == null ? 0 : dCursor.getTimescale();
	}

	public long getVideoTimescale()
	{
		return vCursor == null ? 0 : vCursor.getTimescale();
	}
	
	public double getSeekPoint()
	{
		return currentCursor().getSeekPoint();
	}

	public int getCTTS()
	{
		return currentCursor().getCTTS();
	}

	public int getCTTSMillis()
	{
		return currentCursor().getCTTSMillis();
	}

	public long getFileLoc()
	{
		return currentCursor().getFileLoc();
	}

	public long getSample()
	{
		return currentCursor().getSample();
	}

	public long getSampleDesc()
	{
		return currentCursor().getSampleDesc();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor == null ? false : aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor == null ? false : dCursor.isSampleValid(sample);
	}

	public boolean getVideoSampleValid(long sample)
	{
		return vCursor == null ? false : vCursor.isSampleValid(sample);
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	/**
	 * A negative sample or an absent track is ignored. The at-end flag is cleared only when
	 * moveToSample reports success, so a failed move leaves the flag unchanged.
	 */
	public void setAudioSample(long sample)
	{
		if ((aCursor != null) && (sample >= 0L))
		{
			if (aCursor.moveToSample(sample))
				aAtEnd = false;
		}
	}

	public void setDataSample(long sample)
	{
		if ((dCursor != null) && (sample >= 0L))
		{
			if (dCursor.moveToSample(sample))
				dAtEnd = false;
		}
	}

	/**
	 * Leaves the data cursor on its last sample (10 samples puts it on sample 9) and marks data
	 * ended; with no samples, only the flag is set.
	 */
	public void setDataAtEnd()
	{
		if (dCursor != null)
		{
			if(dCursor.getSampleCount() >0)
				dCursor.moveToSample(dCursor.getSampleCount() - 1);
			dAtEnd = true;
		}
	}

	public void setVideoSample(long sample)
	{
		if ((vCursor != null) && (sample >= 0L))
		{
			if (vCursor.moveToSample(sample))
				vAtEnd = false;
		}
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public boolean isKeyFrame()
	{
		return currentCursor().isKeyFrame();
	}

	public long getSize()
	{
		return currentCursor().getSize();
	}

	public long dataGetTotalTrackSize()
	{
		return dCursor == null ? 0 : dCursor.getTotalTrackSize();
	}

	public int videoGetTrackBitrate(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.getTrackBiterate(timeMillis);
	}

	public int audioGetTrackBitrate(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.getTrackBiterate(timeMillis);
	}
	
	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public long dataFindKeySample(long timeMillis, int method)
	{
		return dCursor == null ? -1 : dCursor.findKeySample(timeMillis, method);
	}

	public long videoFindKeySample(long timeMillis, int method)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(timeMillis, method);
	}

	public long dataTimecodeToSample(long timeMillis)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timeMillis);
	}

	public long videoTimecodeToSample(long timeMillis)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timeMillis);
	}

	public long dataSampleToTimecode(long timeMillis)
	{
		return dCursor == null ? -1 : dCursor.sampleToTimecode(timeMillis);
	}

	public long videoSampleToTimecode(long timeMillis)
	{
		return vCursor == null ? -1 : vCursor.sampleToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}
	
	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}
	
	public long dataTimecodeToTimeMillis(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timeMillis);
	}

	public long dataTimecodeToTimeSL(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeSL(timeMillis);
	}

	public long dataTimecodeToTimeSL()
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeSL();
	}

	public long videoTimecodeToTimeSL(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timeMillis);
	}

	public long videoTimecodeToTimeSL()
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL();
	}
	
	public long audioTimecodeToSample(long timeMillis)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timeMillis);
	}

	public long audioSampleToTimecode(long timeMillis)
	{
		return aCursor == null ? -1 : aCursor.sampleToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}
	
	public long audioTimecodeToTimeMillis(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timeMillis);
	}
	
	public long audioTimecodeToTimeSL(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timeMillis);
	}

	public long audioTimecodeToTimeSL()
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? -1 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? -1 : dCursor.getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? -1 : vCursor.getSampleCount();
	}

	/**
	 * Steps back on the track with the earliest current timestamp, not the latest. A track that
	 * cannot step back is marked ended and drops out of later choices. The loop body runs once,
	 * and true is returned only when all three tracks are ended.
	 */
	public boolean movePrevSample()
	{
		for (;;)
		{
			switch (getCurrentType())
			{
			case 8:
				if (!aCursor.movePrevSample())
					aAtEnd = true;
				break;
			case 9:
				if (!vCursor.movePrevSample())
					vAtEnd = true;
				break;
			case 18:
				if (!dCursor.movePrevSample())
					dAtEnd = true;
				break;
			}

			break;
		}

		return (vAtEnd && (aAtEnd && dAtEnd) ? true : false);
	}

	/**
	 * Advances only the earliest track: with audio at 40 ms and video at 33 ms, video moves. A
	 * track that fails to advance is marked ended, so the next call picks the next earliest track.
	 */
	public boolean moveNextSample()
	{
		for (;;)
		{
			switch (getCurrentType())
			{
			case 8:
				if (!aCursor.moveNextSample())
					aAtEnd = true;
				break;
			case 9:
				if (!vCursor.moveNextSample())
					vAtEnd = true;
				break;
			case 18:
				if (!dCursor.moveNextSample())
					dAtEnd = true;
				break;
			}

			break;
		}

		return (vAtEnd && (aAtEnd && dAtEnd) ? true : false);
	}

	/**
	 * Advances audio alone, whatever the timestamps are; the result still reports whether every
	 * track has ended.
	 */
	public boolean moveNextAudioSample()
	{
		for (;;)
		{
			if (aCursor != null)
			{
				if (!aCursor.moveNextSample())
					aAtEnd = true;
			}

			break;
		}

		return (vAtEnd && (aAtEnd && dAtEnd) ? true : false);
	}

	public boolean moveNextVideoSample()
	{
		if (vCursor != null)
		{
			if (!vCursor.moveNextSample())
				vAtEnd = true;
		}
		return (vAtEnd && aAtEnd && dAtEnd ? true : false);
	}

	public boolean moveNextDataSample()
	{
		if (dCursor != null)
		{
			if (!dCursor.moveNextSample())
				dAtEnd = true;
		}
		return (vAtEnd && aAtEnd && dAtEnd ? true : false);
	}

	/**
	 * Makes audio take part in the merge again, unless there is no audio cursor.
	 */
	public void resetAudioAtEnd()
	{
		aAtEnd = false;
		if(aCursor==null)
			aAtEnd = true;
	}

	public void resetVideoAtEnd()
	{
		vAtEnd = false;
		if(vCursor==null)
			vAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
		if(dCursor==null)
			dAtEnd = true;
	}

	/**
	 * The sample setters may clear flags as they move, and the flags are then overwritten from the
	 * snapshot, so the stored flags win. Setting the flags first would let a successful move clear
	 * a stored end flag.
	 */
	public void setCurrentPosition(H264CursorPosition cpos)
	{
		this.setAudioSample(cpos.getAudioSample());
		this.setVideoSample(cpos.getVideoSample());
		this.setDataSample(cpos.getDataSample());
		this.vAtEnd = cpos.isVAtEnd();
		this.aAtEnd = cpos.isAAtEnd();
		this.dAtEnd = cpos.isDAtEnd();
	}

	/**
	 * An absent track is stored as sample -1, which the setters skip when the position is restored
	 * because they require sample >= 0.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition cpos = new H264CursorPosition(this.getVideoSample(), this.vAtEnd, this.getAudioSample(), this.aAtEnd, this.getDataSample(), this.dAtEnd);
		return cpos;
	}

	public int getDataKeyFrameCount()
	{
		if (dCursor == null)
		{
			return 0;
		}

		return dCursor.getKeyFrameCount();
	}

	public int getVideoKeyFrameCount()
	{
		if (vCursor == null)
		{
			return 0;
		}

		return vCursor.getKeyFrameCount();
	}

	public long getDataKeyFrameSample(int index)
	{
		if (dCursor == null)
		{
			return -1;
		}

		return dCursor.getKeyFrameSample(index);
	}

	public long getVideoKeyFrameSample(int index)
	{
		if (vCursor == null)
		{
			return -1;
		}

		return vCursor.getKeyFrameSample(index);
	}

	public long[] getDataKeyFrameTimesMillis()
	{
		long rtn[] = null;
		if (dCursor != null)
			rtn = dCursor.getKeyFrameTimesMillis();
		return rtn;
	}

	/**
	 * Works on the video track, like getKeyFrameTimecodes, and returns null when there is no video
	 * cursor.
	 */
	public long[] getKeyFrameTimesMillis()
	{
		long rtn[] = null;
		if (vCursor != null)
			rtn = vCursor.getKeyFrameTimesMillis();
		return rtn;
	}

	public long[] getDataKeyFrameTimecodes()
	{
		long rtn[] = null;
		if (dCursor != null)
			rtn = dCursor.getKeyFrameTimecodes();
		return rtn;
	}

	public long[] getKeyFrameTimecodes()
	{
		long rtn[] = null;
		if (vCursor != null)
			rtn = vCursor.getKeyFrameTimecodes();
		return rtn;
	}

}
