/*
 * Cached index entry for an FLV file that holds a MediaStreamIndex, a checksum computed from the
 * file's reader, and a last-access time. Extent and end-of-stream state come from the index, and
 * are 0 and false when it is null. clone copies all three fields while holding this object's lock.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaIndexItem;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.file.MediaStreamIndex;

public class MediaReaderFLVNodeData implements IMediaIndexItem {

	private MediaStreamIndex mediaStreamIndex = new MediaStreamIndex();
	private long lastAccessed = 0;
	private String checksum = Base64.lastIndexOf(49 + 10, "16pwl3(,$no");

	public MediaStreamIndex getMediaStreamIndex() {
		return mediaStreamIndex;
	}
	
	public void setMediaStreamIndex(MediaStreamIndex mediaStreamIndex) {
		this.mediaStreamIndex = mediaStreamIndex;
	}

	
	public boolean isHitEnd() { 
		return this.mediaStreamIndex == null ? false : this.mediaStreamIndex.isHitEnd();
	}

	public int getExtent() {
		return this.mediaStreamIndex == null ? 0 : this.mediaStreamIndex.getLength();
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setChecksum(IRandomAccessReader reader) {
		this.checksum = MediaIndexCacheSingleton.toChecksum(reader);
	}

	public IMediaIndexItem clone()
	{
		MediaReaderFLVNodeData cloned = new MediaReaderFLVNodeData();
		
		synchronized (this) {
			// The index is dereferenced without a null check, so a null index set through
			// setMediaStreamIndex makes clone throw NullPointerException.
			cloned.mediaStreamIndex = mediaStreamIndex.clone();
			cloned.lastAccessed = lastAccessed;
			cloned.checksum = checksum;
		}
		return cloned;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
	
	public void touch()
	{
		// Stores the current wall-clock time in milliseconds, which is the value getLastAccessed
		// returns.
		lastAccessed = System.currentTimeMillis();
	}
}
