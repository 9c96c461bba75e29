/*
 * Builds one output media chunk as an ordered list of byte-range blocks, plus its timing, codec,
 * encryption and count fields. size is the running total of bytes added through addBlock or
 * insertBlock. addRTMPHeader and addRTMPFooter wrap a payload in an FLV-style 11-byte tag header
 * and a 4-byte previous-tag size. addMDATHeader must come after all blocks are added, because it
 * sizes its header from the current total.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk {
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * setSize and setBlockList change this value or the list directly, so callers that replace the
	 * list must keep size consistent themselves.
	 */
	private int size = 0;
	/**
	 * Counted separately from size through incDataSize, so header and footer blocks are not
	 * included unless the caller adds them.
	 */
	private int dataSize = 0;
	/**
	 * Stays at -1 until a caller sets it.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	/**
	 * The block refers to the caller's array without copying it, so that array must not be reused
	 * while the chunk is alive.
	 */
	public void addBlock(byte[] buffer, int offset, int len) {
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		size += len;
	}

	public void insertBlock(int idx, byte[] buffer, int offset, int len) {
		blockList.add(idx, new LiveStreamingSanJoseBlock(buffer, offset, len));
		size += len;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public void setStartTimecode(long time) {
		this.startTimecode = time;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList() {
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList) {
		this.blockList = blockList;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
	
	public int getBlockCount() {
		return blockList.size();
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void incDataSize(int cnt) {
		dataSize += cnt;
	}

	public boolean isWritePAT() {
		return writePAT;
	}

	public void setWritePAT(boolean writePAT) {
		this.writePAT = writePAT;
	}

	public void incAudioCount() {
		audioCount++;
	}

	public void incVideoCount() {
		videoCount++;
	}

	public void incVideoKeyCount() {
		videoKeyCount++;
	}
	
	public int getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount() {
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount) {
		this.videoKeyCount = videoKeyCount;
	}	
	
	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	/**
	 * Lays out the tag as a type byte, a 24-bit length, the low 24 bits of the timecode, then the
	 * timecode's top byte, then three zero bytes. For example, datalen 0x012345 gives 01 23 45,
	 * and timecode 0x12345678 gives 34 56 78 12.
	 */
	public void addRTMPHeader(int type, int datalen, long timecode) {
		byte[] header = new byte[11]; 
		int i = 0;
		header[i + 0] = (byte) type;
		++i;
		header[i + 0] = (byte) (0xFF & (datalen >> 16));
		header[i + 1] = (byte) (0xFF & (datalen >> 8));
		header[i + 2] = (byte) (0xFF & datalen);
		i += 3;
		header[i + 0] = (byte) (0xFF & (timecode >> 16));
		header[i + 1] = (byte) (0xFF & (timecode >> 8));
		header[i + 2] = (byte) (0xFF & timecode);
		header[i + 3] = (byte) (0xFF & (timecode >> 24));
		i += 4;
		header[i + 0] = 0;
		header[i + 1] = 0;
		header[i + 2] = 0;
		i += 3;
		
		addBlock(header, 0, header.length);
	}
	
	/**
	 * Writes the payload length plus the 11-byte header as a 4-byte big-endian value. For example,
	 * len 100 gives 111, written as 00 00 00 6F.
	 */
	public void addRTMPFooter(int len) {
		byte[] footer = new byte[4];
		int i = 0;
		len += 11;
		footer[i + 0] = (byte) (0xFF & (len >> 24));
		footer[i + 1] = (byte) (0xFF & (len >> 16));
		footer[i + 2] = (byte) (0xFF & (len >> 8));
		footer[i + 3] = (byte) (0xFF & len);
		
		addBlock(footer, 0, footer.length);
	}
	
	/**
	 * Puts an 8-byte header at index 0: four bytes hold size plus 8, and the next four bytes hold
	 * the box type. Blocks totalling 1000 bytes give a header value of 1008, and insertBlock then
	 * raises size to 1008.
	 */
	public void addMDATHeader() {
		byte[] mdat = new byte[8];
		BufferUtils.intToByteArray(size + 8, mdat, 0, 4);
		System.arraycopy(Base64.lastIndexOf(95 + 72, "").getBytes(), 0, mdat, 4, 4);	
		insertBlock(0, mdat, 0, mdat.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}
}
