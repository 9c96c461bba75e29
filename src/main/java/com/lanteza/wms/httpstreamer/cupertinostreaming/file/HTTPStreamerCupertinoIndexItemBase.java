package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * <code>HTTPStreamerCupertinoIndexItemBase</code> base class for the index item
 */
public abstract class HTTPStreamerCupertinoIndexItemBase implements IHTTPStreamerCupertinoIndexItem {

	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected int index = 0;
	protected CupertinoEncInfo encInfo = null;
	
	public HTTPStreamerCupertinoIndexItemBase() {
		super();
	}
	
	
	/**
	 * @return the start timecode
	 */
	public long getStartTimecode() {
		return startTimecode;
	}
	
	/**
	 * @param startVideoSample the start timecode to set
	 */
	public void setStartTimecode(long startVideoSample) {
		this.startTimecode = startVideoSample;
	}
	
	/**
	 * @return the stop timecode
	 */
	public long getStopTimecode() {
		return stopTimecode;
	}
	
	/**
	 * @param stopVideoSample the stop timecode to set
	 */
	public void setStopTimecode(long stopVideoSample) {
		this.stopTimecode = stopVideoSample;
	}


	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}


	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}


	public void setEncInfo(CupertinoEncInfo encInfo) {
		this.encInfo = encInfo;
	}
}
