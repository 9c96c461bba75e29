/*
 * Tracks the health of one media stream by repeatedly scanning its buffered play packets and
 * turning what it finds into one of the MONITORSTATE codes. A caller binds a stream with init or
 * setStream, then calls monitor on a schedule. Each pass uses packet sequence numbers to pick only
 * the packets added since the previous pass. It then checks per-track timecode jumps and
 * audio/video drift, and applies startup and signal-loss timeouts measured in wall-clock
 * milliseconds. The packet scan, counters, health state and thresholds are guarded by the one lock
 * object, which getLock hands to callers. A recorded problem state stays until reset, or until a
 * later pass records a different problem.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
    /**
     * Set by init when the class logger has debug enabled; when true, every monitor pass logs a
     * one-line summary of its counts and state.
     */
    public boolean debugLog = false;

	/**
	 * Health codes returned by getHealthState; NOTSTARTED is the initial and post-reset value, and
	 * it only moves to HEALTHY once packets have been seen with no problem detected.
	 */
	public static final int MONITORSTATE_HEALTHY 			= 0;
	public static final int MONITORSTATE_NOTSTARTED 		= 1;

	/**
	 * Whole-stream timeouts: the startup one applies only before any packet has been seen, the
	 * other only afterwards.
	 */
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT 		= 2;
	public static final int MONITORSTATE_STREAMTIMEOUT 				= 3;

	/**
	 * Timecode-jump states per track; NEG means a timecode went backwards further than the
	 * negative tolerance, POS means it jumped forward further than the positive tolerance.
	 */
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE 	= 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE		= 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE 	= 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE 	= 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE 		= 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE 		= 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE 		= 10;

	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT		= 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT				= 12;

	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT		= 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT				= 14;

	/**
	 * Shared monitor for every state change; getLock exposes it so outside code can hold it across
	 * several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet examined; -1 means the next pass scans the whole buffer
	 * from index 0.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the last video, audio and data packet seen; -1 means that track has
	 * not been seen since the last reset or sequence gap.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	/**
	 * Wall-clock time (ms) of the monitor pass that last saw each track, used by the per-track
	 * signal-loss timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;

	/**
	 * Wall-clock time of the last pass that found new packets, the base for the whole-stream
	 * signal-loss timeout.
	 */
	protected long lastNewPacketsRT = -1;

	/**
	 * Wall-clock time of the first pass since reset (base for the startup timeouts) and of the
	 * latest pass (used only for the logged interval).
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;

	/**
	 * Becomes true on the first pass that finds any buffered packet, and false again only through
	 * reset.
	 */
	protected boolean isStreamStarted = false;

	/**
	 * Cumulative counts since reset of individual out-of-tolerance events; they grow even when the
	 * matching enable flag is false, because the flags only decide whether the health state
	 * changes.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/*
	 * Sets how long to wait before announcing that the streams is dead
	 * Setting this to a value <= 0 will disable stream timeout checking for streams that never start
	 */
	protected int streamMonitorStreamStartTimeout = 20000;

	/*
	 * Sets the stream signal loss timeout
	 * Setting this to a value <= 0 will disable stream timeout checking
	 */
	protected int streamMonitorStreamTimeout = 12000;

	/*
	 * Video start timeout (stream will be considered unhealthy if the stream does not start after these many milliseconds)
	 * Setting this to a value <= 0 will disable video stream timeout checking for streams that never start 
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	
	/*
	 * Video stream signal loss timeout
	 * Setting this to a value <= 0 will disable video stream signal loss timeout checking
	 */
	protected int streamMonitorVideoTimeout = 0;

	/*
	 * Audio start timeout (stream will be considered unhealthy if the stream does not start after these many milliseconds)
	 * Setting this to a value <= 0 will disable audio stream timeout checking for streams that never start 
	 */
	protected int streamMonitorAudioStartTimeout = 0;
	
	/*
	 * Audio stream signal loss timeout
	 * Setting this to a value <= 0 will disable audio stream signal loss timeout checking
	 */
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * Tolerances are limits on the difference between consecutive timecodes of one track, in the
	 * same units as the packet timecodes; the negative limit is expected to be below zero.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * Example: previous video timecode 1000, next 400 gives a difference of -600, which is below
	 * -500, so it counts as a negative jump.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Limit on the absolute gap between the latest video and the latest audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Binds the stream without taking the lock and decides once whether debug summaries are
	 * logged; debugLog is never switched back off here.
	 */
	public void init(IMediaStream stream)
	{
        this.stream = stream;

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
        if(logger.isDebugEnabled())
        	this.debugLog = true;
	}

	/**
	 * Callers can synchronize on this to read several getters as one consistent snapshot.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream reference without the lock; later monitor passes then see no packets, so a
	 * started stream eventually reports the stream timeout.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the per-packet tracking, so the next scan restarts at buffer index 0 and no
	 * timecode comparison spans the break; start times, counters and health state are kept.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}

	/**
	 * Logs the stream description outside the lock, then returns every piece of monitoring state
	 * to its initial value so the next monitor pass begins a fresh startup window.
	 */
	public void reset()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
		logger.info(JSON.endsWith("", 35 * 3) + describeStream() + "");

		// firstMonitorTC going back to -1 makes the next monitor pass restart the startup-timeout
		// clock.
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Uses the stream's context string when a stream is bound, otherwise a fixed helper-produced
	 * text, so logging never dereferences a null stream.
	 */
	private final String describeStream()
	{
		return stream == null?Base64.lastIndexOf(250 / 71, ""):stream.getContextStr();
	}

	/**
	 * Runs one check pass; meant to be called repeatedly, since all timeouts are judged against
	 * wall-clock time between passes and the packet state of earlier passes.
	 */
	public void monitor()
	{
		List<AMFPacket> playPackets = null;
		// The same wall-clock reading serves as the pass time for every timeout and every
		// lastXxxRT value set in this pass.
		long tc = System.currentTimeMillis();
		long timeDiff = 0L;
		// The first pass has no previous one, so its logged interval stays 0.
		if (lastMonitorTC > 0L)
			timeDiff = tc - lastMonitorTC;
		lastMonitorTC = tc;
		if (firstMonitorTC < 0L)
			firstMonitorTC = tc;

		long firstSeq = -1;
		long last = -1;

		// Any exception is caught and only logged, leaving the health state as the last completed
		// pass set it.
		try
		{
			boolean hasAnyPackets = false;
			boolean hasNewPackets = false;
			boolean audioOutOfPosTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean videoOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;

			long deltaSeq = 0;

			int packetCount = 0;
			int audioCount = 0;
			int videoCount = 0;
			int dataCount = 0;
			// Each holds the difference of the last out-of-tolerance jump in this pass for its
			// track, or 0, and is only logged.
			long audioDiff = 0;
			long videoDiff = 0;
			long dataDiff = 0;

			synchronized (lock)
			{
				if(stream != null)
				{
					// The buffer may still hold packets seen in earlier passes, so the sequence
					// numbers below decide where new ones start.
					playPackets = stream.getPlayPackets();
					if(playPackets != null)
					{
						int size = playPackets.size();
						if(size > 0)
						{
							// Any buffered packet counts as started, even if none of them is new
							// this pass.
							hasAnyPackets = true;

							AMFPacket lastPacket = playPackets.get(size-1);

							int startIdx = 0;
							// Example, assuming consecutive sequence numbers: 10 buffered packets,
							// last seq 105, lastSeq 100 gives deltaSeq 5 and startIdx 5, so
							// indexes 5 to 9 (seq 101 to 105) are scanned. If deltaSeq is 0,
							// startIdx equals size and nothing is scanned.
							deltaSeq = lastPacket.getSeq() - lastSeq;
							if (lastSeq >= 0)
								startIdx = (int)(size - deltaSeq);
							// More new packets arrived than the buffer holds (for example deltaSeq
							// 15 with size 10 gives -5). Timecode history is dropped so the first
							// scanned packet is not compared against a stale one, and the scan
							// covers the whole buffer.
							if(startIdx < 0)
							{
								resetLastTimestamps();
								startIdx = 0;
							}

							// lastSeq advances per packet, so an exception partway through still
							// leaves the next pass starting after the last packet handled.
							for(int i=startIdx;i<size;i++)
							{
								AMFPacket packet = playPackets.get(i);
								lastSeq = packet.getSeq();

								packetCount++;

								int type = packet.getType();
								long tcAbsolute = packet.getAbsTimecode();

								if (firstSeq < 0)
									firstSeq = lastSeq;
								last = lastSeq;

								switch (type)
								{
								case 9: // video
									if (lastVideoTC >= 0)
									{
										// Only the first packet of a track after a reset skips the
										// check; each out-of-range step sets the pass flag and
										// adds one to the cumulative count.
										if (tcAbsolute - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											videoOutOfPosTolerance = true;
											videoDiff = tcAbsolute - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if (tcAbsolute - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											videoOutOfNegTolerance = true;
											videoDiff = tcAbsolute - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}

									// The new timecode is stored whether or not it was in
									// tolerance, so one jump is reported once, not on every later
									// packet.
									lastVideoTC = tcAbsolute;
									lastVideoRT = tc;
									
									videoCount++;
									break;

								case 8: // audio
									if (lastAudioTC >= 0)
									{
										if (tcAbsolute - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											audioOutOfPosTolerance = true;
											audioDiff = tcAbsolute - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if (tcAbsolute - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											audioOutOfNegTolerance = true;
											audioDiff = tcAbsolute - lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}

									lastAudioTC = tcAbsolute;
									lastAudioRT = tc;

									audioCount++;
									break;

								case 15: // data
								case 18:
									if (lastDataTC >= 0)
									{
										if (tcAbsolute - lastDataTC > streamMonitorDataTCPosTolerance)
										{
											dataOutOfPosTolerance = true;
											dataDiff = tcAbsolute - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if (tcAbsolute - lastDataTC < streamMonitorDataTCNegTolerance)
										{
											dataOutOfNegTolerance = true;
											dataDiff = tcAbsolute - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}

									lastDataTC = tcAbsolute;
									lastDataRT = tc;

									dataCount++;
									break;
								}

								// Checked after each audio or video packet once both tracks have a
								// timecode. Example: video 10000 and audio 8200 differ by 1800,
								// above 1500, so it counts; several drifting packets in one pass
								// add several counts.
								if ((lastVideoTC >= 0) && (lastAudioTC >= 0))
									if ((type == 9) || (type == 8))
									if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfTolerance = true;
										avSyncOutOfToleranceCount++;
									}
							}

							// Packets scanned in this pass; false when the buffer held only
							// already-seen packets.
							hasNewPackets = packetCount > 0;
						}
					}
				}

				// -1 means no problem found this pass. The checks below run in priority order, and
				// each later group is skipped once an earlier one has set a state.
				int newHealthState = -1;

				// Before the first packet, only the stream startup timeout can apply; a timeout
				// value of 0 or less disables it.
				if (!isStreamStarted)
				{
					if (hasAnyPackets)
						isStreamStarted = true;
					else if (tc - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}

				// A started stream that found new packets refreshes lastNewPacketsRT; otherwise it
				// times out once the gap since the last new packets exceeds
				// streamMonitorStreamTimeout.
				if (isStreamStarted && newHealthState < 0)
				{
					if(hasNewPackets)
					{
						lastNewPacketsRT = tc;
					}
					else if (tc - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;

					if (newHealthState < 0)
					{
						// A track never seen since reset is judged by its start timeout from the
						// first pass. A track seen before times out only when this pass had none
						// of its packets and the wall-clock gap since it was last seen is too
						// long.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && tc - firstMonitorTC > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							if ((videoCount <= 0) && (streamMonitorVideoTimeout > 0) && (tc - lastVideoRT > streamMonitorVideoTimeout))
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						if (newHealthState < 0)
						{
							// Audio timeouts are checked only when no stream or video problem was
							// found, so video wins when both apply.
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && tc - firstMonitorTC > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if ((audioCount <= 0) && (streamMonitorAudioTimeout > 0) && (tc - lastAudioRT > streamMonitorAudioTimeout))
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							if (newHealthState < 0)
							{
								// Tolerance groups do not stop each other: a later enabled group
								// overwrites an earlier one. If video, audio, data and A/V sync
								// all fail in one pass, the A/V sync state is the one recorded.
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
	
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
	
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
	
								// Uses only the pass flag, so drift reports the state only in a
								// pass where drift was seen.
								if (streamMonitorAVSyncToleranceEnable
										&& avSyncOutOfTolerance)
									newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
							}
						}
					}
				}

				// With no new problem, a problem state from an earlier pass is left in place; the
				// only automatic change is from NOTSTARTED to HEALTHY once the stream has started.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if ((healthState == MONITORSTATE_NOTSTARTED) && (isStreamStarted))
					healthState = MONITORSTATE_HEALTHY;

				// Built inside the lock, so the logged values match the state this pass left
				// behind.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.endsWith("", 49 - 33) + describeStream() + Base64.lastIndexOf(-38 - 20, ""));
					sb.append(JSON.endsWith("", 62 - 6) + timeDiff);
					sb.append(JSON.endsWith("", 27 - -14) + firstSeq + "" + last + "" + lastSeq);
					sb.append(JSON.endsWith("", 63 - 18) + healthState);
					sb.append(Base64.lastIndexOf(740 / 228, "") + packetCount + "" + audioCount + "" + videoCount + "" + dataCount);
					sb.append(JSON.endsWith("", 9 * 43) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioDiff);
					sb.append(JSON.endsWith("", 546 / 148) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoDiff);
					sb.append(JSON.endsWith("", 611 / 88) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataDiff);
					sb.append(JSON.endsWith("", 25 - 45) + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
					logger.info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamMonitor.class);
			logger.error(JSON.endsWith("", -49 - 25) + e.toString());
		}
	}

	/**
	 * Read under the lock, so the result is either the state before or after a whole monitor pass,
	 * never one halfway through it.
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a health code to a display name; a value outside the defined codes returns the default
	 * assigned before the switch.
	 */
	public static String healthStateToName(int state)
	{
		String name = JSON.endsWith("", 31 * 17);
		switch(state)
		{
			case MONITORSTATE_HEALTHY:
				name = JSON.endsWith("", 63 - -20);
				break;

			case MONITORSTATE_NOTSTARTED:
				name = JSON.endsWith("", 24 - 40);
				break;

			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = JSON.endsWith("", 106 - 28);
				break;

			case MONITORSTATE_STREAMTIMEOUT:
				name = JSON.endsWith("", 655 / 100);
				break;

			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = Base64.lastIndexOf(722 / 201, "");
				break;

			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = JSON.endsWith("", 560 / 115);
				break;

			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = Base64.lastIndexOf(29 * 49, "");
				break;
				
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = JSON.endsWith("", 11 * 39);
				break;

			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = JSON.endsWith("", 52 + 127);
				break;

			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = JSON.endsWith("", 13 - -10);
				break;

			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = JSON.endsWith("", 103 + 118);
				break;

			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = JSON.endsWith("", -61 - -64);
				break;
			
			case MONITORSTATE_VIDEOTIMEOUT:
				name = JSON.endsWith("", 497 / 79);
				break;

			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = Base64.lastIndexOf(52 - 8, "");
				break;
			
			case MONITORSTATE_AUDIOTIMEOUT:
				name = Base64.lastIndexOf(63 - -21, "");
				break;
		}

		return name;
	}

	/**
	 * Like the other threshold setters, this takes the lock so a value changed mid-pass takes
	 * effect whole at the next monitor pass; values of 0 or less turn the matching timeout off.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	/**
	 * The enable flags only decide whether a tolerance breach changes the health state; breaches
	 * are counted either way.
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(
			boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(
			int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(
			int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(
			boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(
			int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(
			int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(
			boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(
			int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(
			int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(
			boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Wall-clock milliseconds of the first pass since the last reset, or -1 if monitor has not run
	 * since then.
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These counters are cumulative since reset and count individual packets, not passes.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init, this swaps the stream under the lock and leaves debugLog as it is; tracking
	 * state is not cleared, so a new stream usually calls for reset as well.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * The video and audio start timeouts are measured from the first monitor pass, not from when
	 * the stream started, and apply only while that track has not been seen.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * The video and audio signal-loss timeouts apply only after the track has been seen, and only
	 * to passes that contain none of its packets.
	 */
	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
