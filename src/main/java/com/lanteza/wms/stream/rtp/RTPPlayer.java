/*
 * Called through MediaStreamRTPPlay.play for each round. play picks the live or the VOD path under
 * lock, hands each packet to the matching track's packetizer, and sums what the packetizer
 * reports. The live path takes the same-named source stream's play packets and skips those at or
 * below the last sequence seen; after a reset it drops video until a key frame. The VOD path reads
 * the media reader up to a timecode that advances with the wall clock plus VODBUFFERTIME, and
 * stops once the reader hits the end. reset and resetVODThrottling restart these states.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Sends a stream to an RTSP/RTP client: the packets of the live stream of the same name, or those the RTP stream's
// media reader reads, paced by the clock, through the packetizer of the audio or video track.
public class RTPPlayer
{
	/**
	 * Milliseconds read ahead of the wall-clock position in VOD play.
	 */
	public static final int VODBUFFERTIME = 1000;

	private MediaStreamRTPPlay playStream = null;
	/**
	 * Guards all play state; setLock replaces it so the caller and this player can share one lock.
	 */
	private Object lock = new Object();
	/**
	 * Sequence of the last live packet looked at; it is -1 so any packet passes after a reset.
	 */
	private long lastSeq = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Keeps the media reader's read position between VOD rounds.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private long vodBaseTC = 0;
	/**
	 * Wall-clock ms at which VOD pacing began from vodBaseTC; -1 until the next VOD round sets it.
	 */
	private long vodStartTime = -1;
	private boolean vodEnded = false;
	/**
	 * Statistics array handed to the media reader on each VOD read.
	 */
	private long[] statsInfo = new long[8];

	public RTPPlayer(MediaStreamRTPPlay playStream)
	{
		this.playStream = playStream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(true);
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(false);
	}

	private int getNextSequence(boolean isAudio)
	{
		RTPStream rtpStream = playStream.getParent().getRTPStream();
		RTPTrack track = rtpStream == null ? null : (isAudio ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack());
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// Gives 1 when there is no RTP stream, track or packetizer yet.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public void reset()
	{
		synchronized(lock)
		{
			// vodBaseTC and cursor are left as they are, so VOD play continues from the same
			// reader position and base, with the clock restarting at the next round.
			lastSeq = -1;
			waitForKeyFrame = true;
			vodStartTime = -1;
			vodEnded = false;
		}
	}

	// the VOD play goes on from this timecode as of now
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodBaseTC = timecode;
			vodStartTime = System.currentTimeMillis();
			vodEnded = false;
		}
	}

	// reads the packets of the next millis ms of the file and puts the reader back where it was
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int millis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		synchronized(lock)
		{
			// The reader's position is saved so that after the peek the next VOD round reads from
			// the same place.
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			// A fresh cursor, so the peek does not move the player's own cursor.
			PlaylistCursor peekCursor = new PlaylistCursor();
			PlaylistWriteControl writeControl = peekCursor.getWriteControl();
			// Example: with a base of 10000 and millis of 2000, the peek reads packets up to
			// timecode 12000.
			writeControl.setMaxTC(vodBaseTC + millis);
			mediaReader.writePackets(packets, peekCursor, writeControl, peekCursor.getWriteResults(), new long[8], null);
			mediaReader.setStreamPosition(position);
		}
		return packets;
	}

	public int play(OutputStream out)
	{
		IMediaStream stream = playStream.getParent();
		RTPStream rtpStream = stream.getRTPStream();
		// Nothing is sent while there is no RTP stream or the stream is closed.
		if (rtpStream == null || !stream.isOpen())
			return 0;

		synchronized(lock)
		{
			if (rtpStream.isLive())
				return playLive(out, stream, rtpStream);
			return playVOD(out, stream, rtpStream);
		}
	}

	private int playLive(OutputStream out, IMediaStream stream, RTPStream rtpStream)
	{
		// The live source is the stream of the same name in this stream's own map; without one,
		// nothing is sent.
		IMediaStream source = stream.getStreams().getStream(stream.getName());
		if (source == null)
			return 0;

		int sent = 0;
		List<AMFPacket> packets = source.getPlayPackets();
		for (AMFPacket packet : packets)
		{
			// Packets already seen in an earlier round are skipped, so each packet is handled at
			// most once.
			if (packet.getSeq() <= lastSeq)
				continue;
			// Set before the key-frame test, so a dropped frame is not looked at again.
			lastSeq = packet.getSeq();
			// Type 9 is FLV video; audio passes while video waits for a key frame.
			if (waitForKeyFrame && packet.getType() == 9)
			{
				if (!FLVUtils.isVideoKeyFrame(packet))
					continue;
				waitForKeyFrame = false;
			}
			sent += sendPacket(out, stream, rtpStream, packet);
		}
		return sent;
	}

	private int playVOD(OutputStream out, IMediaStream stream, RTPStream rtpStream)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || vodEnded)
			return 0;

		long timeNow = System.currentTimeMillis();
		// The first VOD round after a reset starts the clock now.
		if (vodStartTime < 0)
			vodStartTime = timeNow;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		// Example: with a base of 0, a start at 100000 ms and now at 103000, the reader reads up
		// to timecode 4000, which is 3 s of play plus the 1 s buffer.
		writeControl.setMaxTC(vodBaseTC + (timeNow - vodStartTime) + VODBUFFERTIME);

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		mediaReader.writePackets(packets, cursor, writeControl, results, statsInfo, null);

		int sent = 0;
		for (AMFPacket packet : packets)
			sent += sendPacket(out, stream, rtpStream, packet);

		// Once the reader reports the end, later rounds return 0 until reset or
		// resetVODThrottling.
		if (results.isHitEnd())
		{
			vodEnded = true;
			WMSLoggerFactory.getLogger(RTPPlayer.class).debug(stream.getName());
		}
		return sent;
	}

	private int sendPacket(OutputStream out, IMediaStream stream, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = null;
		// FLV type 8 is audio and 9 is video; any other type, such as data, is dropped and counts
		// 0.
		if (packet.getType() == 8)
			track = rtpStream.getAudioTrack();
		else if (packet.getType() == 9)
			track = rtpStream.getVideoTrack();
		if (track == null || track.getRTPPacketizer() == null)
			return 0;
		// Sent with the packet's absolute timecode; the packetizer's return value is what play
		// adds up.
		return track.getRTPPacketizer().handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}
}
