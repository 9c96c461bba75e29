/*
 * Holds the video fields of a track's codec configuration and converts them to and from bytes.
 * parse lets the superclass read its part, then reads 66 bytes of video fields in a fixed order.
 * buildHeader writes the same order after the base bytes, and getSize adds those 66 bytes to the
 * superclass size. getBytes returns the stored bytes unchanged when the base is pre-formatted.
 * equals checks every instance field except extraData and then hands off to the base comparison.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig {
	/**
	 * Default compressor name given to each new instance; buildHeader writes it as a length byte
	 * followed by its bytes.
	 */
	public static String ENCODER_NAME = JSON.endsWith("[byuq\\ww}tErjo\u007fiLoq", -43 - 41);
	
	/**
	 * 4 vendor + 4 temporal + 4 spatial + 2 width + 2 height + 4 + 4 resolutions + 4 reserved + 2
	 * frame count + 32 name + 2 depth + 2 color table = 66 = 0x42.
	 */
	private static int headerSize = 0x42;
	
	/**
	 * -1 means width and height are not yet set; buildHeader writes each of them as 2 bytes.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int vendorName = 0;
	private int temporalQuality = 0x00;
	private int spatialQuality = 0x00;
	/**
	 * 0x480000 equals 72 × 65536; both resolutions are written as 4-byte values.
	 */
	private int horizontalRes = 0x480000;
	private int verticalRes = 0x480000;
	private short frameCount = 1;
	private short depth = 24;
	/**
	 * Filled by parse and used by equals, but buildHeader writes -1 in this slot whatever the
	 * field holds.
	 */
	private short colorTableId = -1;
	private String compressorName = ENCODER_NAME;
	private int reserved = 0;
	private byte[] extraData = null;
	
	public int getVideoHeight() {
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	public int getVideoWidth() {
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	public int getVendorName() {
		return vendorName;
	}
	public void setVendorName(int vendorName) {
		this.vendorName = vendorName;
	}
	public int getTemporalQuality() {
		return temporalQuality;
	}
	public void setTemporalQuality(int temporalQuality) {
		this.temporalQuality = temporalQuality;
	}
	public int getSpatialQuality() {
		return spatialQuality;
	}
	public void setSpatialQuality(int spatialQuality) {
		this.spatialQuality = spatialQuality;
	}
	public int getHorizontalRes() {
		return horizontalRes;
	}
	public void setHorizontalRes(int horizontalRes) {
		this.horizontalRes = horizontalRes;
	}
	public int getVerticalRes() {
		return verticalRes;
	}
	public void setVerticalRes(int verticalRes) {
		this.verticalRes = verticalRes;
	}
	public short getFrameCount() {
		return frameCount;
	}
	public void setFrameCount(short frameCount) {
		this.frameCount = frameCount;
	}
	public short getDepth() {
		return depth;
	}
	public void setDepth(short depth) {
		this.depth = depth;
	}
	public short getColorTableId() {
		return colorTableId;
	}
	public void setColorTableId(short colorTableId) {
		this.colorTableId = colorTableId;
	}
	/**
	 * A pre-formatted base is returned unchanged; otherwise the 66 video bytes are rebuilt on each
	 * call.
	 */
	public byte[] getBytes() {
    	if (super.isPreFormatted())
    		return super.getBytes();
    	
    	return buildHeader();
    }
    public int getSize() {
    	return super.getSize()+headerSize;
    }
    public boolean equals(Object obj) {
    	boolean ret = false;
    	if (obj instanceof QTWriterTrackCodecConfigVideo) {
    		QTWriterTrackCodecConfigVideo codecConfigVideo2 = (QTWriterTrackCodecConfigVideo)obj;
       		if (videoHeight != codecConfigVideo2.videoHeight)
    			return ret;
    		if (videoWidth != codecConfigVideo2.videoWidth)
    			return ret;   		
    		if (vendorName != codecConfigVideo2.vendorName)
    			return ret;
    		if (temporalQuality != codecConfigVideo2.temporalQuality)
    			return ret;
    		if (spatialQuality != codecConfigVideo2.spatialQuality)
    			return ret;
    		if (horizontalRes != codecConfigVideo2.horizontalRes)
    			return ret;
    		if (verticalRes != codecConfigVideo2.verticalRes)
    			return ret;
    		if (frameCount != codecConfigVideo2.frameCount)
    			return ret;
    		if (depth != codecConfigVideo2.depth)
    			return ret;
    		if (colorTableId != codecConfigVideo2.colorTableId)
    			return ret;
    		if (reserved != codecConfigVideo2.reserved)
    			return ret;
    		// Names are compared by content; after parse this holds whatever name the input
    		// carried.
    		if (!compressorName.equals(codecConfigVideo2.compressorName))
    			return ret;
    		    		
    		ret = super.equals(obj);
    	}
    	return ret;
    }
    
    public int parse(byte[] data)
	{
		int retSize = 0;
		int offset = 0;
		
		// Video fields are read only when the superclass offset is positive; otherwise that offset
		// is returned as it is. No encoding version check is made here.
		offset = super.parse(data);
		if (offset > 0) {
			// start parsing the codec video input data
			this.vendorName = BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.temporalQuality = BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.spatialQuality = BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			// Width comes before height in the byte stream, in the same order buildHeader writes
			// them.
			this.videoWidth = BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			this.videoHeight = BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			this.horizontalRes = BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.verticalRes = BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.reserved = (int)BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.frameCount = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			// The name field has a fixed 32-byte size: one length byte, then 31 bytes of which
			// only the first compressorNameLen are decoded.
			int compressorNameLen = (int)data[offset];
			offset+=1;
			this.compressorName = BufferUtils.byteArrayToString(data, offset, compressorNameLen);
			// Advancing 31 bytes whatever the name length keeps depth at a fixed position.
			offset+=31;
			this.depth = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			this.colorTableId = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
		}
		
		// After a successful parse the result is the base offset plus 66; for example, 16 becomes
		// 82.
		retSize = offset;
		return retSize;
	}  
    
	private final byte[] buildHeader()
	{
		int offset = 0;
		int size = getSize();
		byte[] headerBuffer = new byte[size];

		// base codec config header
		byte[] codecBuffer = super.getBytes();
		System.arraycopy(codecBuffer, 0, headerBuffer, offset, super.getSize());
		offset+=super.getSize();
		
		BufferUtils.intToByteArray(vendorName, headerBuffer, offset, 4); 
		offset+=4;
		BufferUtils.intToByteArray(temporalQuality, headerBuffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(spatialQuality, headerBuffer, offset, 4);
		offset+=4;	
		BufferUtils.intToByteArray(videoWidth, headerBuffer, offset, 2);
		offset+=2;
		BufferUtils.intToByteArray(videoHeight, headerBuffer, offset, 2);
		offset+=2;	
		BufferUtils.intToByteArray(horizontalRes, headerBuffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(verticalRes, headerBuffer, offset, 4);
		offset+=4;		
		// The reserved slot is written as zero, not taken from the reserved field.
		BufferUtils.intToByteArray(0, headerBuffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(frameCount, headerBuffer, offset, 2);
		offset+=2;
		// The length prefix is the character count; the name bytes go into the 31-byte area after
		// it, and unused bytes stay zero from the new array.
		headerBuffer[offset] = (byte)compressorName.length();
		offset+=1;
		System.arraycopy(compressorName.getBytes(), 0, headerBuffer, offset, compressorName.length());
		offset+=31;
		BufferUtils.intToByteArray(depth, headerBuffer, offset, 2);
		offset+=2;
		// The color table slot is always -1 in a built header; colorTableId is not written.
		BufferUtils.intToByteArray(-1, headerBuffer, offset, 2);
		
		return headerBuffer;		
	}
}
