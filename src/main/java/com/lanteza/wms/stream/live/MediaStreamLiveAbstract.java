package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

// A published live stream whose incoming data goes to the live receiver a subclass sets before init.
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	protected ILiveReceiver liveReceiver = null;

	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties props)
	{
		super.init(streams, streamId, props);
		// The receiver gets this stream only after the base init has set it up. liveReceiver must
		// already be set, or this throws.
		liveReceiver.init(this);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(getAudioSize());
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(getVideoSize());
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(getDataSize());
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		// The size and timecode passed are those of the stream's current audio packet; the video
		// and data calls pass theirs the same way.
		liveReceiver.addAudioData(data, offset, len, getAudioSize(), getAudioTC());
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		liveReceiver.addVideoData(data, offset, len, getVideoSize(), getVideoTC());
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		liveReceiver.addDataData(data, offset, len, getDataSize(), getDataTC());
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	// the receiver hands the data on as it comes, so publishing has nothing left to do
	public void publish()
	{
	}

	@Override
	public void close()
	{
		// The receiver is closed first, while the stream it was given is still open.
		liveReceiver.close();
		super.close();
	}
}
