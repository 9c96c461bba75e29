/*
 * Holds a byte offset into an FLV file as a reader stream position; a negative offset, such as the
 * default -1, marks the position as not valid.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class FLVStreamPosition implements IMediaReaderStreamPosition {
	
	long filePos = -1;
	
	public FLVStreamPosition(long filePos) {
		this.filePos = filePos;
	}
	
	public FLVStreamPosition() {
		filePos = -1;
	}
	
	public boolean isValid() {
		return filePos>=0 ? true : false;
	}

	public long getFilePos() {
		return filePos;
	}

	public void setFilePos(long filePos) {
		this.filePos = filePos;
	}
	
}
