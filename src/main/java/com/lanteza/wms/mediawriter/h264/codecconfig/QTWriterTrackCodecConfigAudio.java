/*
 * Holds the audio fields of a track's codec configuration and converts them to and from bytes.
 * parse lets the superclass read its part, then reads 16 bytes of audio fields. buildHeader writes
 * the same layout after the base bytes. getSize and getBytes both build on the superclass result.
 * equals compares some of the audio fields and then hands off to the base comparison.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig {
	/**
	 * Length of the audio fields after the base header: 4 reserved bytes plus six 2-byte fields
	 * (channels, sample size, compression id, packet size, rate, rate fraction), so 4 + 12 = 16.
	 */
	public static int DATA_SIZE = 16;
	
	private int sampleRate = 0;
	private short sampleRateFraction = 0;

	private int channelCount = 2;
	private short sampleSize = 16;
	private short compressionId = 0;
	private int samplesPerPacket = 1024;
	private int bytesPerPacket = 1;
	private int bytesPerFrame = 1;
	private int bytesPerSample = 2;
	private int reserved = 0;
	private short packetSize = 0;
	
	public void setEncodingRevision(short newEncodingRevision) {
		super.setEncodingRevision((short)0);
	}	
	public int getAudioSampleRate() {
		return sampleRate;
	}
	public void setAudioSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	public int getAudioChannelCount() {
		return channelCount;
	}
	public void setAudioChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}
	public short getSampleSize() {
		return sampleSize;
	}
	public void setSampleSize(short sampleSize) {
		this.sampleSize = sampleSize;
	}
	public short getCompressionId() {
		return compressionId;
	}
	public void setCompressionId(short compressionId) {
		this.compressionId = compressionId;
	}
	public int getSamplesPerPacket() {
		return samplesPerPacket;
	}
	public void setSamplesPerPacket(int samplesPerPacket) {
		this.samplesPerPacket = samplesPerPacket;
	}
	public int getBytesPerPacket() {
		return bytesPerPacket;
	}
	public void setBytesPerPacket(int bytesPerPacket) {
		this.bytesPerPacket = bytesPerPacket;
	}
	public int getBytesPerFrame() {
		return bytesPerFrame;
	}
	public void setBytesPerFrame(int bytesPerFrame) {
		this.bytesPerFrame = bytesPerFrame;
	}
	public int getBytesPerSample() {
		return bytesPerSample;
	}
	public void setBytesPerSample(int bytesPerSample) {
		this.bytesPerSample = bytesPerSample;
	}	
    /**
     * A pre-formatted configuration is returned as the superclass holds it; otherwise a new header
     * is built on each call.
     */
    public byte[] getBytes() {
    	if (super.isPreFormatted())
    		return super.getBytes();
    	
    	return buildHeader();
    }
    public int getSize() {
    	return super.getSize()+DATA_SIZE;
    }
    public boolean equals(Object obj) {
    	boolean ret = false;
    	if (obj instanceof QTWriterTrackCodecConfigAudio) {
    		QTWriterTrackCodecConfigAudio codecConfigAudio2 = (QTWriterTrackCodecConfigAudio)obj;
    		// Only reserved, channel count, sample size, compression id, packet size and sample
    		// rate are compared; the rate fraction and the per-packet, per-frame and per-sample
    		// counts are not.
    		if (reserved != codecConfigAudio2.reserved)
    			return ret;
    		if (channelCount != codecConfigAudio2.channelCount)
    			return ret;
    		if (sampleSize != codecConfigAudio2.sampleSize)
    			return ret;
    		if (compressionId != codecConfigAudio2.compressionId)
    			return ret;
    		if (packetSize != codecConfigAudio2.packetSize)
    			return ret;
    		if (sampleRate != codecConfigAudio2.sampleRate)
    			return ret;
    		
    		ret = super.equals(obj);
    	}
    	return ret;
    }
    
    public int parse(byte[] data)
	{
		int retSize = 0;
		int offset = 0;
		
		// The superclass returns the offset just past its own fields; audio fields are read only
		// when that offset is positive.
		offset = super.parse(data);
		int version = getEncodingVersion();
		// Only version 0 is accepted; any other version returns 0 before any audio field is read.
		if (version != 0)
			return retSize;
		
		if (offset > 0) {
			this.reserved = (int)BufferUtils.byteArrayToInt(data, offset);
			offset+=4;
			this.channelCount = (int)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			this.sampleSize = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			// compression id
			offset+=2;
			// The two bytes skipped just above are not stored, so compressionId keeps the value it
			// had before parsing.
			this.packetSize = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
			// The mask keeps the low 16 bits as an unsigned value, so 0xAC44 reads as 44100 rather
			// than a negative number.
			this.sampleRate = BufferUtils.byteArrayToShort(data, offset)&0xFFFF;
			offset+=2;
			this.sampleRateFraction = (short)BufferUtils.byteArrayToShort(data, offset);
			offset+=2;
		}

		// A nonzero packet size makes the parse report 0 bytes, even though the fields above were
		// already overwritten.
		if (packetSize != 0)
			return retSize;

		// On success the result is the base offset plus 16; for example, a base offset of 16 gives
		// 32.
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
		
		// The reserved slot is written as zero, not taken from the reserved field that parse
		// fills.
		BufferUtils.intToByteArray(0, headerBuffer, offset, 4); 
		offset+=4;		
		
		BufferUtils.intToByteArray(channelCount, headerBuffer, offset, 2);
		offset+=2;
		BufferUtils.intToByteArray(sampleSize, headerBuffer, offset, 2);
		offset+=2;
		BufferUtils.intToByteArray(compressionId, headerBuffer, offset, 2);
		offset+=2;		
		BufferUtils.intToByteArray(packetSize, headerBuffer, offset, 2);
		offset+=2;
		BufferUtils.intToByteArray(sampleRate, headerBuffer, offset, 2);
		offset+=2;
		// This last 2-byte field ends exactly at size, because getSize reserves DATA_SIZE bytes
		// after the base header.
		BufferUtils.intToByteArray(sampleRateFraction, headerBuffer, offset, 2);
			
		return headerBuffer;		
	}
}
