/*
 * Holds the packets gathered for one H.264 chunk, along with its timing, video sample range,
 * target duration and bitrate, and which of audio, video and data it includes. The sample bounds,
 * endTimecode and bitrate start at -1, and all three include flags start true.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();

	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long chunkDurationTarget = 0;
	public int bitrate = -1;

	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;

	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = 0;
	public long endTimecode = -1;
	public long lastTimecode = 0;
}
