package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// The play side of a stream an RTSP/RTP client plays: an RTPPlayer sends it through the RTP stream's tracks.
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	/**
	 * The player gets this object so it can reach the parent stream's RTP stream.
	 */
	protected RTPPlayer internalPlayer = new RTPPlayer(this);
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	// the RTP sequence numbers the RTP-Info header announced to the client
	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		// Only the output stream is used; the AMF objects and status array are ignored. The return
		// is the sum the packetizers report for the packets sent.
		return internalPlayer.play(outputStream);
	}

	// the RTP stream's own thread plays this stream, so the client's response loop has nothing to send
	public boolean play()
	{
		return false;
	}

	/**
	 * reset, resetNoLookup and close all reset the player, so it waits for a key frame again and
	 * restarts VOD timing.
	 */
	public void reset(boolean restart)
	{
		internalPlayer.reset();
	}

	public void resetNoLookup()
	{
		internalPlayer.reset();
	}

	public void close()
	{
		internalPlayer.reset();
	}

	// the name, buffer and start are set on the RTP stream by the RTSP requests
	public void setName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int time)
	{
	}

	public void pause(int isPause, long location)
	{
	}

	public void pauseRaw(int isPause, long location)
	{
	}

	public void shutdown()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
