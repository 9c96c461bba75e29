/*
 * Holds the mutable play state that a player and a media reader share while a play list plays. The
 * reader brackets each pass with enterReader and leaveReader, writes through the write control and
 * results objects, and polls isBreakLoop so that setInterruptPlay or setSeeking can end its loop.
 * reset clears only per-node state. The node, the start and real-start times, the per-type last
 * timecodes, the send sequence, the seek targets and locations and the absolute-timecode switches
 * all survive it. lastTC follows the highest audio or video timecode set since the last reset.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Where the play of a play list stands: the node, the timecodes sent so far, the pending seek and the write state
// a media reader works through.
public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;
	private PlaylistNode node = null;

	/**
	 * These are volatile so a flag set on one thread is seen by a loop polling isBreakLoop on
	 * another.
	 */
	private volatile boolean inReader = false;
	private volatile boolean interruptPlay = false;
	private volatile boolean seeking = false;

	/**
	 * reset does not touch firstStream, playlistReset or the three sendAbs switches; only their
	 * setters change them.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	/**
	 * Both targets start at fixed values and reset leaves them alone, so a value set for one seek
	 * stays for later ones.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 means no end timecode is set; reset puts it back.
	 */
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset puts it back.
	 */
	private long forceVideoTC = -1;

	/**
	 * These stay -1 until a description is recorded; resetSampleDesc, and so reset, return both to
	 * -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * reset does not clear sendSeqCount or lastSendBufferTime, but it does zero the three packet
	 * counters.
	 */
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	// clears what the play of the current node has done, so the next node (or the reopened one) starts fresh
	public void reset()
	{
		// lastTC is zeroed below but lastAudioTC and lastVideoTC are kept, so lastTC climbs again
		// only once a setter brings a timecode above 0.
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		seekType = 0;
		seekTypes.clear();
		seekVideoStreamPos = null;
		seekStartStreamPos = null;
		endTC = -1;
		lastTC = 0;
		forceVideoTC = -1;
		// This also drops the last codec configs, so the next compareAndSet call with a non-null
		// array returns false.
		resetSampleDesc();
		resetPacketCounts();
		// The write control keeps its video filter, audio filter and chunk size here; only the max
		// timecode, the skip-audio switch and the generated-key-frame switch are cleared.
		writeControl.reset();
		writeResults.reset();
	}

	// a play call enters the reader: what it writes starts new results
	public void enterReader()
	{
		inReader = true;
		// Clearing the results here makes them count only what this reader call writes.
		writeResults.reset();
	}

	public void leaveReader()
	{
		inReader = false;
		// Clearing the interrupt on the way out keeps an interrupt of one reader call from
		// breaking the next one.
		interruptPlay = false;
	}

	// stops the write loop of a play that is inside the reader
	public void setInterruptPlay()
	{
		// Outside a reader call the request is dropped, not kept for later.
		if (inReader)
			interruptPlay = true;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isBreakLoop()
	{
		// leaveReader does not clear seeking, so the loop keeps breaking until setSeeking(false)
		// is called.
		return interruptPlay || seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// the timecode on the play time line: fast play plays the distance from its start timecode faster
	public long calcTCAdj(long timecode)
	{
		// Without fast play settings the timecode passes unchanged. Example: base 1000, timecode
		// 5000 and multiplier 4 give 1000 + round(4000 / 4) = 2000.
		if (fastPlaySettings == null)
			return timecode;
		long base = fastPlaySettings.getStartTC();
		return base + Math.round(Math.abs(timecode - base) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// This is the fast-play form of the highest audio or video timecode set since the last
		// reset.
		return calcTCAdj(lastTC);
	}

	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Arrays.equals compares contents and counts two nulls as equal; the new array is stored
		// either way, as the same reference and not a copy.
		boolean matched = Arrays.equals(lastAudioCodecConfig, config);
		lastAudioCodecConfig = config;
		return matched;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		boolean matched = Arrays.equals(lastVideoCodecConfig, config);
		lastVideoCodecConfig = config;
		return matched;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// makes the codec descriptions go out again with the next packets
	public void resetSampleDesc()
	{
		// The configs are nulled together with the descriptions, so compareAndSet cannot match a
		// config sent before.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	/**
	 * The list itself is returned, so changes a caller makes to it change the cursor's seek types.
	 */
	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// The same type can be added more than once; reset and clearSeekTypes empty the list.
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// lastTC only rises here. Example: with lastTC 4000, audio 3980 leaves it at 4000, and a
		// later video 4040 raises it to 4040. Only setLastTC and reset can lower it.
		if (lastAudioTC > lastTC)
			lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		// This follows the same rule as the audio setter: lastTC becomes the larger of itself and
		// this value.
		if (lastVideoTC > lastTC)
			lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	/**
	 * The sequence count runs on across nodes, since reset does not clear it.
	 */
	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}
}
