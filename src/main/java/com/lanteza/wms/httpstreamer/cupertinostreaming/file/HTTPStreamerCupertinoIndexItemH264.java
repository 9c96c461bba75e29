package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/**
 * <code>HTTPStreamerCupertinoIndexItemH264</code> Information about one index item
 */
public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerCupertinoIndexItemBase {

	private long startSample = 0;
	private long lastSample = 0;

	
	public HTTPStreamerCupertinoIndexItemH264() {
		super();
	}
	
	
	/**
	 * @return the startVideoSample
	 */
	public long getStartVideoSample() {
		return startSample;
	}
	
	/**
	 * @param startVideoSample the startVideoSample to set
	 */
	public void setStartVideoSample(long startVideoSample) {
		this.startSample = startVideoSample;
	}
	
	/**
	 * @return the lastVideoSample
	 */
	public long getLastVideoSample() {
		return lastSample;
	}
	
	/**
	 * @param stopVideoSample the lastVideoSample to set
	 */
	public void setLastVideoSample(long stopVideoSample) {
		this.lastSample = stopVideoSample;
	}

}
