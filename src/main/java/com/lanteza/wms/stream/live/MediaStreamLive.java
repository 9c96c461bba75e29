/*
 * A live media stream whose buffering, timecode tracking, codec config lookup and packetizer
 * access are delegated to one LiveReceiver created with the stream. init binds the receiver to
 * this stream, applies a maximum live latency (default 8000) and a maximum packets per second
 * (default 200) from the stream properties, sets the source id and makes the receiver the metadata
 * provider. The add*Data and get*Missing methods copy the inherited per-kind size and timecode
 * fields under lock, then call the receiver outside the lock with that snapshot. Nearly all other
 * methods forward straight to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream and used for its whole life; init must run before other calls so it
	 * is bound to this stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
    public void init(MediaStreamMap streams, int streamId, WMSProperties props)
	{
		// The superclass is initialized first; the property reads below go through getProperties.
		super.init(streams, streamId, props);
		
		liveReceiver.init(this);
		
		// The helper supplies the property name; 8000 is used when the property is absent.
		int maximumLatency = getProperties().getPropertyInt(JSON.endsWith("", 96 + 18), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLatency);

		// Likewise, 200 is used when this property is absent.
		int maxpps = getProperties().getPropertyInt(Base64.lastIndexOf(15 * 31, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxpps);
		
		// The stream id given to init is passed to the receiver with setSrc.
		liveReceiver.setSrc(streamId);
		
		setMetaDataProvider(liveReceiver);
	}

	/**
	 * Empty here; publishing state is handled through the receiver instead.
	 */
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Only the size is read under lock; the receiver call happens outside it so the lock is not
	 * held during that work.
	 */
	public int getVideoMissing()
    {
        int size = 0;
    	synchronized(lock)
    	{
    		size = videoSize;
    	}
    	
    	return liveReceiver.getVideoMissing(size);
    }

	public int getDataMissing()
    {
        int size = 0;
    	synchronized(lock)
    	{
    		size = dataSize;
    	}
    	
    	return liveReceiver.getDataMissing(size);
    }
    
	public int getAudioMissing()
    {
        int size = 0;
    	synchronized(lock)
    	{
    		size = audioSize;
    	}
    	
    	return liveReceiver.getAudioMissing(size);
    }
    
	/**
	 * Timecode and size are read in the same locked section, so the receiver gets a consistent
	 * pair even if another thread updates them.
	 */
	public void addVideoData(byte[] data, int offset, int len)
	{
		long videoTC = 0l;
		int videoSize = 0;
		
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(data, offset, len, videoSize, videoTC);
	}
	
	public void addDataData(byte[] data, int offset, int len)
	{
		long dataTC = 0l;
		int dataSize = 0;
		
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(data, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		long audioTC = 0l;
		int audioSize = 0;
		
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(data, offset, len, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{		
	}

	/**
	 * The receiver is shut down before the base stream, and close below uses the same order.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}	

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}	

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		
		// Receiver values are updated only when this stream is not a play stream.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
		// The RTP session values are updated only when both the RTP stream and its session exist;
		// either null ends the method.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return;
		RTPSession rtpSession = rtpStream.getSession();
		if (rtpSession == null)
			return;
		rtpSession.updateLoggingValues();
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Returns the receiver's stored config packet for the given absolute timecode; it may be null,
	 * which callers must handle.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(absTimecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(absTimecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

    public void flush()
    {
        liveReceiver.flush();
    }
    
    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }

    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }

    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }
    
    public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
    {
    	return liveReceiver.getLiveStreamPacketizer(id);
    }
    
	/**
	 * Both flags are passed to the receiver unchanged.
	 */
	public boolean isPublishStreamReady(boolean waitForLocalPlay, boolean resetPublish)
	{
		return liveReceiver.isPublishStreamReady(waitForLocalPlay, resetPublish);
	}
	
    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }

    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

}
