/*
 * Records a media stream by forwarding each incoming audio, video or data chunk to a
 * RecordReceiver, together with that track's current size and timecode. The size and timecode come
 * from the inherited fields and are read under the inherited lock; the receiver call runs outside
 * it. init must run before data arrives, because it copies two boolean stream properties into the
 * receiver and then calls the receiver's own init. length and size report the base stream's values
 * while in play mode and the receiver's values otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {
    /**
     * Created in the constructor and kept for the life of this object; every recording, publishing
     * and codec call below is passed to it.
     */
    private RecordReceiver recordReceiver = null;

	public MediaStreamRecord() {
		super();
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int uniqueStreamIndex, WMSProperties props) {
		super.init(mediaStreamMap, uniqueStreamIndex, props);
		// Both flags default to false when the property is absent. They are set on the receiver
		// before recordReceiver.init so that init sees them.
		boolean versionFile = getProperties().getPropertyBoolean(JSON.endsWith("", 627/115), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.endsWith("", 701/192), false);
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}
	
	public void resetRecord() {
		recordReceiver.resetRecord();
	}
	
	public void addVideoData(byte[] data, int offset, int length) {
		long tc=0;
		int size=0;
		// Copies the size and timecode together under the shared lock so the receiver gets a
		// matching pair. The receiver call then runs without holding the lock.
		synchronized(this.lock) {
			tc = this.videoTC; 
			size = this.videoSize; 
		}
	    recordReceiver.addVideoData(data, offset, length, size, tc);
	}

	public void addDataData(byte[] data, int offset, int length) {
		long tc=0;
		int size=0;
		
		synchronized(this.lock) {
			tc = this.dataTC;
			size = this.dataSize; 
		}

		recordReceiver.addDataData(data, offset, length, size, tc);
	}
	
	public void addAudioData(byte[] data, int offset, int length) {
		long tc=0;
		int size=0;

		synchronized(this.lock) {
			tc = this.audioTC;
			size = this.audioSize; 
		}

		recordReceiver.addAudioData(data, offset, length, size, tc);
	}

	/**
	 * The receiver compares its own state with the audio size read under the lock; the video and
	 * data variants below follow the same pattern.
	 */
	public int getAudioMissing() {
		int size=0;
		synchronized(this.lock) {
			size = this.audioSize;
		}
		return recordReceiver.getAudioMissing(size);
	}
	public int getVideoMissing() {
		int size=0;
		synchronized(this.lock) {
			size = this.videoSize;
		}
		return recordReceiver.getVideoMissing(size);
	}
	public int getDataMissing() {
		int size=0;
		synchronized(this.lock) {
			size = this.dataSize;
		}
		return recordReceiver.getDataMissing(size);
	}
	
	public void publish() {
		recordReceiver.publish();
		// Calls the base reset directly, since this class overrides reset with an empty body.
		super.reset();
	}
	
	public void trim() {
	}

	public boolean play() {
		return false;
	}
	
	public void resetNoLookup() {
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		// The receiver's logging values are refreshed only when the stream is not in play mode.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length() {
		// In play mode the value comes from the base stream; otherwise it is what the receiver has
		// recorded.
		if (isPlay())
			return super.length();
		else
			return recordReceiver.length();
	}
	
	@Override
	public long size() {
		if (isPlay())
			return super.size();
		else
			return recordReceiver.size();
	}
	
	public void startPublishing() {
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile) {
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket() {
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		recordReceiver.startVideoPacket();
		
	}

	public void startDataPacket() {
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId() {
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId) {
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId) {
		recordReceiver.setAudioCodecId(codecId);
	}
}
