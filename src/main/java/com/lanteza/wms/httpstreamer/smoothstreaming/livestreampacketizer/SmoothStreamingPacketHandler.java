/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments kept by the
 * owning packetizer. Each packet goes through handlePacket, which can reorder it first, and then
 * handlePacketSorted. That method reads codec config into the media-info objects and converts
 * millisecond timecodes to 100 ns units. It then adds the payload to the track's pending fragment
 * and closes that fragment on a keyframe or duration rule. Closed fragments wait in per-track
 * lists until more than readAheadSize newer ones exist, because each MP4 header carries the start
 * times and durations of the fragments after it. init must run before startStream, since
 * clearStreamState calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * SPS/PPS parts split from the AVCC record. Video media packets are dropped while this is
	 * null, and media versions below 2 use it to frame NAL units.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC details. Only the picture sizes and nalUnitLen are read here.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Audio track description filled from codec config. A non-null wave-format value is the gate
	 * that lets audio packets into fragments.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame. Used only to replace a zero timecode gap when adding to
	 * durationAccum.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently receiving packets for each track. It is null from the moment one closes
	 * until the next accepted packet opens another.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments still waiting for headers. Each list holds back readAheadSize entries so
	 * that the header of an older fragment can describe the ones after it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * True until the first video keyframe; non-key video before that is dropped. Only
	 * clearStreamState sets it back to true.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track in 100 ns units, or -1 for none. A later packet with an
	 * earlier timecode is dropped and counted.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Each warning flag allows a single log line until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Backward packets per track since the last forward one. More than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by any H.264 media packet after config. Together with alignAudioWithVideo it switches
	 * audio cutting to follow video keyframes.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video keyframe and cleared when an audio fragment closes. In aligned mode, audio
	 * therefore cuts at the first audio packet after a keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts short keyframe cuts skipped in a row; the fourth forces the cut.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	

	/**
	 * Ring of the last three video fragment durations. The index only ever grows, so the summary
	 * check that needs it to equal 3 logs once per clearStreamState.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	// sorter
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	// data events
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Packet timecode in ms of the last data-track callback; -1 makes the next packet fire one.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	/**
	 * Must be called before startStream, because clearStreamState calls the packetizer's clear
	 * methods.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	public void startStream(IMediaStream stream)
	{
		// Full reset so a restarted stream waits for a keyframe and builds headers from nothing
		// queued.
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 39 + 119) + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Partial reset used after repeated backward timecodes. It clears timecode tracking and the
	 * sorter, but keeps pending fragments, queued lists, codec config and the keyframe wait, so
	 * the next packet is accepted whatever its timecode.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount= 0;
		lastAdjVideoTimecodeBackwardsCount= 0;
		
		videoMinDurationSkipBreakCount = 0;
		
		lastLiveDataRequestTimecode = -1;
		// A new sorter drops any packets still held for reordering.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Resets every per-stream field and also clears the packetizer's current audio and video
	 * fragments.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount= 0;
		lastAdjVideoTimecodeBackwardsCount= 0;
		
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;

		// Fresh array so that the once-only duration summary covers the first three fragments of
		// this stream.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;

		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between frame timecodes, plus the gap from the last frame to endTimecode, and
	 * replaces a negative gap with the last positive one. Example: frames at 0, 400000 and 300000
	 * with end 700000 give 400000 + 400000 + 400000 = 1,200,000. An empty frame list returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long duration = 0;
		long prevTimecode = -1;
		long timecode;
		long dT = 0;
		long lastDT = 0;
		
		for(IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			timecode = mediaPacket.getTimecode();
			
			if (prevTimecode >= 0)
			{
				dT = timecode - prevTimecode;
				
				// A backward step reuses the previous gap and does not update lastDT.
				if (dT < 0)
					dT = lastDT;
				else
					lastDT = dT;
				
				duration += dT;
			}
			
			prevTimecode = timecode;
		}
		
		// Skipped when there are no frames, leaving the duration at 0.
		if (prevTimecode >= 0)
		{
			dT = endTimecode - prevTimecode;
			
			// A negative tail reuses lastDT, which is 0 for a single-frame fragment.
			if (dT < 0)
				dT = lastDT;
			
			duration += dT;
		}
		
		return duration;
	}
		
	/**
	 * A sort time of 0 or below bypasses the sorter. Otherwise the packet is added and only the
	 * packets the sorter releases for this timecode are processed.
	 */
	public void handlePacket(long timecode, IMediaStream stream, AMFPacket amfPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0) {
			handlePacketSorted(timecode, stream, amfPacket);
			return;
		}
		
		packetSorter.addPacket(amfPacket, timecode);
		
		List<AMFPacket> packets = packetSorter.getPackets(timecode, smoothStreamingPacketizer.packetSortTime);
		// Empty means every packet is still held inside the sort window.
		if (packets.size() <= 0)
			return;
		
		for(AMFPacket sortedPacket : packets) {
			// handlePacketSorted takes timing from each packet's own absolute timecode, so sorted
			// packets keep their own times.
			handlePacketSorted(timecode, stream, sortedPacket);
		}
	}
	
	public void handlePacketSorted(long timecode, IMediaStream stream, AMFPacket amfPacket)
	{
		int packetType = amfPacket.getType();
		int srcPacketSize = amfPacket.getSize();
		
		long packetTimecode = amfPacket.getAbsTimecode();
		// Milliseconds to 100 ns units: 1500 ms becomes 15,000,000.
		long packetTimecode100ns = packetTimecode * 10000L;

		try
		{
			// Data track events
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// With a frequency of 1000 and the last callback at 5000, the next one fires on
				// the first packet at 6000 or later.
				if (lastLiveDataRequestTimecode == -1 || (packetTimecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
				{
					performDataTrackCallbacks(packetTimecode);
					lastLiveDataRequestTimecode = packetTimecode;
				}
			}

			// AUDIO
			if (packetType == 8)
			{
				// Needs the FLV audio header byte plus one more byte.
				if (srcPacketSize < 2)
					return;
				
				byte [] srcPacketData = amfPacket.getData();
				
				// first byte is the audio header, second the AAC packet type
				int audioHeaderByte = srcPacketData[0] & 0xFF;
				int audioPacketType = srcPacketData[1] & 0xFF;

				// 10 = AAC, 2 = MP3, 1 = AC3
				int codecId = FLVUtils.getAudioCodec(audioHeaderByte);
				// Any codec other than AAC, MP3 or AC3 is dropped without a log.
				if ((codecId != 10) && (codecId != 2) && (codecId != 1))
					return;

				// AAC packets other than raw frames are never media. Only type 0 is parsed, and
				// every branch returns.
				if (codecId == 10 && (audioPacketType != 1))
				{
					// AAC codec config
					if (audioPacketType == 0)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(srcPacketData, 2);
						
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// 16-bit samples give 2 bytes per channel, so stereo becomes 4.
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * 2);
						}
						
						mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf(198 / 42, ""));
						mediaInfoAudio.setAudioTag(JSON.endsWith("", -29 - -22));
						
						// Config bytes start after the 2-byte FLV AAC header.
						byte [] aacCodecConfig = AACUtils.codecConfigToWaveFormatEX(srcPacketData, 2, srcPacketSize-2);
						mediaInfoAudio.setAudioWaveFormatEx(aacCodecConfig);
					}
					return;
				}
				else if (codecId == 2 && (mediaInfoAudio.getAudioWaveFormatEx() == null))
				{
					// One FLV header byte plus the 4-byte MP3 frame header copied below.
					if (srcPacketSize < 5)
						return;
					
					byte [] mp3Header = new byte[4];
					System.arraycopy(srcPacketData, 1, mp3Header, 0, mp3Header.length);
					
					// Deal with the MP3 headers
					byte [] mp3CodecConfig = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
					if (mp3CodecConfig != null)
						mediaInfoAudio.setAudioWaveFormatEx(mp3CodecConfig);
						
					MP3HeaderData headerData = new MP3HeaderData();
					
					int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
					// A result of 0 means no sync was found. Rate and channels then stay
					// unchanged, but fourCC and tag are still set below.
					if (mp3Sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Sync, 0, headerData);
						int mp3Freq = MP3BufferedDecoder.frequency(headerData);
						
						int bitsPerSample = 16;
						int channels = 2;
						
						// mode 3 is single channel, all others are two channels
						switch (headerData.h_mode)
						{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;						
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
						}
	
						mediaInfoAudio.setAudioSamplingRate(mp3Freq);
						mediaInfoAudio.setAudioChannels(channels);
						mediaInfoAudio.setAudioBitsPerSample(bitsPerSample);
						// 16-bit stereo gives 4 bytes per sample frame.
						mediaInfoAudio.setAudioPacketSize(channels * (bitsPerSample / 8));
					}
					
					mediaInfoAudio.setAudioFourCC(JSON.endsWith("", 677 / 110));
					mediaInfoAudio.setAudioTag(headerData.h_layer < 3 ? JSON.endsWith("", 7 * 27) : Base64.lastIndexOf(61 * 39, ""));
					
					// Layers below 3 log a single warning per clearStreamState.
					if (headerData.h_layer < 3)
					{
						String objTypeStr = Base64.lastIndexOf(427 / 91, "") + MP3Utils.layerToObjectType(headerData.h_layer);
						if (lastAudioCodecWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(1487 / 247, "") + stream.getContextStr() + Base64.lastIndexOf(-21 - -30, "") + objTypeStr + JSON.endsWith("", 118 + 12));
							lastAudioCodecWarning = false;
						}
					}
				}
				else if (codecId == 1 && (mediaInfoAudio.getAudioWaveFormatEx() == null))
				{
					// The AC3 frame starts after the single FLV audio header byte.
					if (srcPacketSize <= 8)
						return;

					int frameOffset = 1;
					int frameLen = srcPacketData.length-frameOffset;

					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(srcPacketData, frameOffset, frameLen);
					if (ac3Frame != null)
					{
						boolean isEAC3 = ac3Frame.isEAC3();
						
						byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
						if (ac3Box != null)
						{
							byte[] smoothPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
							if (smoothPrivateData != null)
							{
								// Set only if both the box and the private data could be built;
								// otherwise the wave format stays null and the check below drops
								// the packet.
								mediaInfoAudio.setAudioWaveFormatEx(smoothPrivateData);
								mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
								mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Unlike AAC and MP3, the packet size here is the frame length in
								// bytes.
								mediaInfoAudio.setAudioPacketSize(frameLen);
								mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.lastIndexOf(-39 + 67, "") : Base64.lastIndexOf(1021 / 228, ""));
								mediaInfoAudio.setAudioTag(JSON.endsWith("", 17 + 25));
							}
						}
					}
				}

				// No usable audio config yet, so the packet is dropped.
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					return;

				// end the fragment
				if (pendingAudioFragment != null)
				{
					boolean onNextFragment = false;
					
					// Aligned mode needs at least one frame, plus either a keyframe since the last
					// audio cut or an accumulated duration over the maximum (ms × 10000).
					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
						onNextFragment = (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000));
					else
						onNextFragment = (pendingAudioFragment.startTime >= 0 && (packetTimecode100ns < pendingAudioFragment.startTime || (packetTimecode100ns - pendingAudioFragment.startTime) > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000));

					if (onNextFragment)
					{
						// Clearing here means the next keyframe is needed before the next aligned
						// audio cut.
						videoHitKeyFrame = false;
						
						// Duration runs up to the packet that opens the next fragment. A negative
						// value after a timecode jump is rebuilt from the frame gaps.
						pendingAudioFragment.duration = packetTimecode100ns - pendingAudioFragment.startTime;
						
						if (pendingAudioFragment.duration < 0)
							pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, packetTimecode100ns);
						
						pendingAudioFragments.add(pendingAudioFragment);

						// The packetizer is told the fragment ended before its header exists;
						// headers arrive later through setFragmentAudioHeader.
						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, packetTimecode100ns);

						// build header for audio
						Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioFragmentHeaders(pendingAudioFragments);
						
						for(Long fragmentTimecode : headerMap.keySet())
						{
							SmoothStreamingFragmentHeader ssmh = headerMap.get(fragmentTimecode);
							smoothStreamingPacketizer.setFragmentAudioHeader(fragmentTimecode, ssmh, mediaInfoAudio);
						}

						headerMap.clear();

						pendingAudioFragment = null;
					}
				}

				// start a new audio fragment if none exist
				if (pendingAudioFragment == null)
				{
					// The new fragment starts at the current packet, so the packet that closed the
					// old fragment becomes the first of the new one.
					pendingAudioFragment = new SmoothStreamingPendingFragment();

					if (pendingAudioFragment.startTime == -1)
						pendingAudioFragment.startTime = packetTimecode100ns;

					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				}
				
				// A backward packet is dropped, not added to the fragment.
				if (lastAdjAudioTimecode >= 0 && packetTimecode100ns < lastAdjAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 234 / 63) + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 46 - 40) + packetTimecode100ns + "" + lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					
					lastAdjAudioTimecodeBackwardsCount++;					
				}
				else
				{
					if (lastAdjAudioTimecode >= 0)
					{
						long diff = packetTimecode100ns - lastAdjAudioTimecode;
						// Only an equal timecode reaches this branch, since earlier ones were
						// handled above. At 48000 Hz the replacement is 48000/1024 = 46 by integer
						// division.
						if (diff <= 0)
						{
							int samplingRate = 48000;
							if (mediaInfoAudio != null)
								samplingRate = mediaInfoAudio.getAudioSamplingRate();
							diff = samplingRate/audioSamplesPerFrame;
						}
						
						pendingAudioFragment.durationAccum += diff;
					}

					lastAdjAudioTimecode = packetTimecode100ns;
					lastAdjAudioTimecodeBackwardsCount = 0;

					// AAC payload follows a 2-byte header; MP3 and AC3 payloads follow 1 byte.
					int frameOffset = codecId == 10 ? 2 : 1;
					
					// Add audio packet to pending fragment
					SmoothStreamingMediaPacket ssmp = new SmoothStreamingMediaPacket();
					ssmp.setType(8);
					ssmp.setTimecode(packetTimecode100ns);
					
					if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
					{
						PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, srcPacketData, frameOffset, srcPacketSize-frameOffset);
						if (result != null)
						{
							ssmp.setFragmentList(result.getFragments());
							pendingAudioFragment.playReadySampleData.add(result);
						}
					}
					else
						ssmp.getFragmentList().addPacketFragment(new PacketFragment(srcPacketData, frameOffset, srcPacketSize-frameOffset));

					// Registered with the packetizer under the fragment start, and kept locally
					// for header building and bitrate.
					smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, ssmp);

					pendingAudioFragment.frames.add(ssmp);
					pendingAudioFragment.size += ssmp.getSize();
				}
			}
			// VIDEO
			else if (packetType == 9)
			{
				// The FLV video header is 5 bytes: header byte, packet type and a 3-byte
				// composition offset.
				if (srcPacketSize < 5)
					return;
				
				byte [] srcPacketData = amfPacket.getData();
				int offset = 5;
				int length = srcPacketSize-offset;

				// VIDEO packet header is first 5 bytes
				int videoHeaderByte =  srcPacketData[0] & 0xFF;
				int videoPacketType =  srcPacketData[1] & 0xFF;
				
				// 7 = H.264
				int codecId = FLVUtils.getVideoCodec(videoHeaderByte);
				if (codecId != 7)
					return;
				
				// Decode codec config to SmoothStreaming Media Info
				if (codecId == 7 && (videoPacketType != 1))
				{
					if (videoPacketType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(srcPacketData, offset, length);
						h264CodecConfigInfo = H264Utils.decodeAVCC(srcPacketData, offset);

						if (h264CodecConfigPart != null)
						{
							// Builds the codec private data from the SPS/PPS parts.
							byte [] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(smoothPrivateData);
						}

						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(JSON.endsWith("", -38 - 18));
					}
					return;
				}

				// Frame type 1 is a keyframe.
				int frameType = FLVUtils.getFrameType(videoHeaderByte);
				
				int pts = 0;
				videoExists = true;
				if (codecId == 7 && srcPacketSize >= 5)
				{
					// Composition offset in ms, converted to 100 ns and stored as CTTS.
					pts = FLVUtils.getVideoTimecodeOffset(srcPacketData) * 10000;
				}
				
				// cannot create a video fragment before a keyframe
				if (waitingForKeyFrame && frameType != 1)
				{
					return;
				}
				
				if (frameType == 1)
					videoHitKeyFrame = true;
				
				waitingForKeyFrame = false;
				
				// If no config packet was seen by this handler, the stream's stored config is
				// used, skipping its 5-byte header.
				if (h264CodecConfigPart == null)
				{
					AMFPacket codecConfig = stream.getVideoCodecConfigPacket(packetTimecode);
					if (codecConfig != null)
					{
					    h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfig.getData(), 5, codecConfig.getSize()-5);
					}
				}
				
				// Without config parts, video cannot be framed and is dropped.
				if (h264CodecConfigPart == null)
				{
					return;
				}

				// end the fragment
				if (pendingVideoFragment != null)
				{
					boolean onNextFragment = false;
					
					// Cuts only at a keyframe with frames pending, so each fragment begins with a
					// keyframe.
					onNextFragment = (frameType == 1 && pendingVideoFragment.frames.size() > 0);
					
					if (onNextFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
					{
						long duration = packetTimecode100ns-pendingVideoFragment.startTime;
						// With a minimum of 2000 ms (20,000,000), a keyframe 1 s after the start
						// is skipped unless it is the fourth short one in a row.
						if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
						{
							videoMinDurationSkipBreakCount ++;
							if (videoMinDurationSkipBreakCount >= 4)
								onNextFragment = true;
							else
								onNextFragment = false;
						}
					}
					
					if (onNextFragment)
					{
						// Duration runs up to the keyframe that opens the next fragment; a
						// negative value is rebuilt from the frame gaps.
						pendingVideoFragment.duration = packetTimecode100ns - pendingVideoFragment.startTime;
						
						if (pendingVideoFragment.duration < 0)
							pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, packetTimecode100ns);

						pendingVideoFragments.add(pendingVideoFragment);

						smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, packetTimecode100ns);
							
						videoMinDurationSkipBreakCount = 0;

						fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
						fragmentDurationIndex++;
						
						if (fragmentDurationIndex == fragmentDurations.length)
						{
							String durationStr = "";
							boolean goodFragments = true;
							for(int i=0; i<fragmentDurations.length; i++)
							{
								if (i > 0)
									durationStr += "";
								// Integer division by 1,000,000 gives tenths of a second:
								// 20,000,000 becomes 20, then 2.0 s. Any value of 4.1 s or more
								// switches the summary to a warning.
								double sec = fragmentDurations[i] / 1000000 / 10.0;
								
								if (sec >= 4.1)
									goodFragments = false;
								
								durationStr += sec + "";
							}
							
							if (goodFragments)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-22 - -50, "") + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 8 - -55) + durationStr + "");
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 60 - 53) + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 59 * 15) + durationStr + "");
						}

						// build header for video
						Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoFragmentHeaders(pendingVideoFragments);
						
						for(Long fragmentTimecode : headerMap.keySet())
						{
							SmoothStreamingFragmentHeader ssmh = headerMap.get(fragmentTimecode);
							smoothStreamingPacketizer.setFragmentVideoHeader(fragmentTimecode, ssmh, mediaInfoVideo);
						}
						
						headerMap.clear();
						
						pendingVideoFragment = null;
					}
				}

				// start a new video fragment if none exist
				if (pendingVideoFragment == null)
				{
					// As with audio, the keyframe that closed the old fragment opens the new one.
					pendingVideoFragment = new SmoothStreamingPendingFragment();

					if (pendingVideoFragment.startTime == -1)
						pendingVideoFragment.startTime = packetTimecode100ns;

					smoothStreamingPacketizer.startFragmentVideo(packetTimecode100ns);

					if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
				}
				
				// A backward video packet is dropped and counted.
				if (lastAdjVideoTimecode >= 0 && packetTimecode100ns < lastAdjVideoTimecode)
				{
					if (lastAdjVideoTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(875 / 250, "") + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", -61 - 63) + packetTimecode100ns + "" + lastAdjVideoTimecode);
						lastAdjVideoTimecodeWarning = false;	
					}
					
					lastAdjVideoTimecodeBackwardsCount++;
				}
				else
				{
					lastAdjVideoTimecode = packetTimecode100ns;
					lastAdjVideoTimecodeBackwardsCount = 0;
					// Add video packet to pending fragment
					
					int srcPacketNALUnitLen = 4;
					
					if(h264CodecConfigInfo != null)
						srcPacketNALUnitLen = h264CodecConfigInfo.nalUnitLen;
					
					if (srcPacketNALUnitLen != 4)
					{
						byte [] newSrcPacketData = H264Utils.fixNALUnitSizeLen(srcPacketData, offset, length, srcPacketNALUnitLen, 4);
						if (newSrcPacketData != null)
						{
							srcPacketData = newSrcPacketData;
							// The rewritten array has no FLV header, so reading starts at 0.
							offset=0;
							length=srcPacketData.length;
						}
					}

					PacketFragmentList fragments = null;
					
					// Media version 2 or later keeps length-prefixed samples, encrypted with
					// smoothPlayReadyH264ClearSize clear bytes when PlayReady is on. Older
					// versions are converted into delimited NAL units using the config parts.
					if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
					{
						if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						{
							PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, srcPacketData, offset, length, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
							
							if (result != null)
							{
								fragments = result.getFragments();
								pendingVideoFragment.playReadySampleData.add(result);
							}
						}
						else
						{
							fragments = new PacketFragmentList();
							fragments.addPacketFragment(new PacketFragment(srcPacketData, offset, length));
						}
					}
					else
					{
						fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(srcPacketData, offset, length, frameType, h264CodecConfigPart);
					}
					
					// A null list leaves the packet out of the fragment.
					if (fragments != null)
					{
						SmoothStreamingMediaPacket ssmp = new SmoothStreamingMediaPacket();
	
						ssmp.setType(9);
						ssmp.getFragmentList().addPacketFragments(fragments);
						ssmp.setTimecode(packetTimecode100ns);
						ssmp.setCTTS(pts);
						ssmp.setFrameType(frameType);

						smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, ssmp);

						pendingVideoFragment.frames.add(ssmp);
						pendingVideoFragment.size += fragments.size();
					}				
				}
			}
			else if (packetType == 18 || packetType == 15)
			{
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(amfPacket);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(1 + 120, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backward packets on either track resets timing, so later
		// packets are accepted again.
		if (lastAdjAudioTimecodeBackwardsCount> 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(101 + 35, "") + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 25 + 119) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.lastIndexOf(402 / 69, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second over all listed fragments, with durations in 100 ns units. For example,
	 * 500,000 bytes over 20,000,000 gives 500000 × 8 × 10^7 / 2×10^7 = 2,000,000. A total duration
	 * of 0 returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		Iterator<SmoothStreamingPendingFragment> iter;
		SmoothStreamingPendingFragment fragment;

		long totalIFrameDuration = 0;
		long totalIFrameSize = 0;

		iter = fragments.iterator();
		while (iter.hasNext())
		{
			fragment = iter.next();
			
			totalIFrameDuration += fragment.duration;
			totalIFrameSize += fragment.size;
		}
		
		int totalBitrate = 0;
		
		if(totalIFrameDuration > 0)
			totalBitrate = (int)(totalIFrameSize*8*10000000L/totalIFrameDuration);
		
		return totalBitrate;
	}

	/**
	 * Builds moof headers for the oldest video fragments, keyed by start time, while more than
	 * readAheadSize remain. With readAheadSize 2 and three queued fragments, it builds one header
	 * and leaves two.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
    {
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		SmoothStreamingPendingFragment currentFragment = null;
		SmoothStreamingFragmentHeader headers = null;
		while(fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is estimated once from every queued fragment, read-ahead ones included,
			// and kept after that.
			if(mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int totalBitrate = calculateBitrate(fragments);
				if(totalBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(9 - -39, "") + smoothStreamingPacketizer.getContextStr() + JSON.endsWith("", 7 * 49) + totalBitrate);
					mediaInfoVideo.setVideoBitrate(totalBitrate);
				}
			}
			
			try
			{
				currentFragment = fragments.remove(0);
				// The next fragment's start is passed as lastTimecode so the writer can give the
				// last sample a duration.
				long nextFragmentTimecode = fragments.get(0).startTime;
					
				headers=null;
	
				MP4FragmentWriterContext mfwc=new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMediaInfo=new MP4FragmentWriterMedia();
				
				writerMediaInfo.packets = currentFragment.frames;
				writerMediaInfo.lastTimecode = nextFragmentTimecode;
				writerMediaInfo.timescaleAdjust = 1;
				
				writerMediaInfo.playReadySampleData = currentFragment.playReadySampleData;
				// Flushes the collected encryption results before the PlayReady box is written.
				if(writerMediaInfo.playReadySampleData != null)
					writerMediaInfo.playReadySampleData.flush();
	
				writerMediaInfo.startTimecode = currentFragment.startTime;
				writerMediaInfo.duration = currentFragment.duration;
	
				writerMediaInfo.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMediaInfo.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				// Read-ahead entries come from the fragments after the current one, in queue
				// order.
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMediaInfo.readAheadStartTimes[i] = fragments.get(i).startTime;
					writerMediaInfo.readAheadDurations[i] = fragments.get(i).duration;
				}
	
				// The buffer holds only the headers. mediaSize fills the mdat size field, and the
				// media bytes are served from the packets added earlier.
				int trafRelated = MP4FragmentWriter.getFragmentSize(writerMediaInfo, false);
				int mediaSize   = MP4FragmentWriter.getMediaSize(writerMediaInfo);
				
				byte [] headerBuffer = new byte[trafRelated];
				int size = 0;
				
				// Each write returns the offset for the next one. The order nests traf inside moof
				// and must match what getFragmentSize counted.
				size = MP4FragmentWriter.writeStartMOOF(headerBuffer, 0, mfwc);
				size = MP4FragmentWriter.writeAtomMFHD(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4FragmentWriter.writeStartTRAF(headerBuffer, size, mfwc);
				size = MP4FragmentWriter.writeAtomTFHD(headerBuffer, size, mfwc, writerMediaInfo);
				
			    size = MP4FragmentWriter.writeAtomTRUN(headerBuffer, size, mfwc, writerMediaInfo);
				size =  MP4FragmentWriter.writeAtomSDTP(headerBuffer, size, mfwc, writerMediaInfo);
				
				if(writerMediaInfo.playReadySampleData != null)
				{
					size = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerBuffer, size, mfwc, writerMediaInfo);
				}
				
				size = MP4FragmentWriter.writeAtomUUID(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4FragmentWriter.writeStopTRAF(headerBuffer,  size, mfwc);
				size = MP4FragmentWriter.writeStopMOOF(headerBuffer, size, mfwc);
				size = MP4FragmentWriter.writeStartMDAT(headerBuffer, size, mfwc);

				size = MP4FragmentWriter.writeStopMDAT(headerBuffer, size, mfwc, mediaSize);
				
				headers = new SmoothStreamingFragmentHeader();
				headers.setHeaderData(new PacketFragment(headerBuffer, 0, trafRelated));
				
				// Keyed by the fragment start in 100 ns units, the same key used when adding its
				// media packets.
				fragmentHeaders.put(new Long(currentFragment.startTime), headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(103 - 9, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	/**
	 * Same steps as the video builder, with the bitrate estimate stored on the audio media info.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
    {
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		SmoothStreamingPendingFragment currentFragment = null;
		SmoothStreamingFragmentHeader headers = null;
		while(fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if(mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int totalBitrate = calculateBitrate(fragments);
				if(totalBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(981 / 162, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(770 / 155, "") + totalBitrate);
					mediaInfoAudio.setAudioBitrate(totalBitrate);
				}
			}

			try
			{
				currentFragment = fragments.remove(0);
				long nextFragmentTimecode = fragments.get(0).startTime;

				headers=null;
	
				MP4FragmentWriterContext mfwc=new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMediaInfo=new MP4FragmentWriterMedia();
					
				writerMediaInfo.packets = currentFragment.frames;
				writerMediaInfo.lastTimecode = nextFragmentTimecode;
				writerMediaInfo.timescaleAdjust = 1;

				writerMediaInfo.playReadySampleData = currentFragment.playReadySampleData;
				if(writerMediaInfo.playReadySampleData != null)
					writerMediaInfo.playReadySampleData.flush();

				writerMediaInfo.startTimecode = currentFragment.startTime;
				writerMediaInfo.duration = currentFragment.duration;
				   
				writerMediaInfo.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMediaInfo.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMediaInfo.readAheadStartTimes[i] = fragments.get(i).startTime;
					writerMediaInfo.readAheadDurations[i] = fragments.get(i).duration;
				}
	
				int trafRelated = MP4FragmentWriter.getFragmentSize(writerMediaInfo, false);
				int mediaSize   = MP4FragmentWriter.getMediaSize(writerMediaInfo);
				
				byte [] headerBuffer = new byte[trafRelated];
				int size = 0;
				
				size = MP4FragmentWriter.writeStartMOOF(headerBuffer, 0, mfwc);
				size = MP4FragmentWriter.writeAtomMFHD(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4FragmentWriter.writeStartTRAF(headerBuffer, size, mfwc);
				size = MP4FragmentWriter.writeAtomTFHD(headerBuffer, size, mfwc, writerMediaInfo);
				
			    size = MP4FragmentWriter.writeAtomTRUN(headerBuffer, size, mfwc, writerMediaInfo);
				size =  MP4FragmentWriter.writeAtomSDTP(headerBuffer, size, mfwc, writerMediaInfo);
				
				if(writerMediaInfo.playReadySampleData != null)
				{
					size = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerBuffer, size, mfwc, writerMediaInfo);
				}
				
				size = MP4FragmentWriter.writeAtomUUID(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4FragmentWriter.writeStopTRAF(headerBuffer,  size, mfwc);
				size = MP4FragmentWriter.writeStopMOOF(headerBuffer, size, mfwc);
				size = MP4FragmentWriter.writeStartMDAT(headerBuffer, size, mfwc);

				size = MP4FragmentWriter.writeStopMDAT(headerBuffer, size, mfwc, mediaSize);
	
				headers = new SmoothStreamingFragmentHeader();
				headers.setHeaderData(new PacketFragment(headerBuffer, 0, trafRelated));
									
				fragmentHeaders.put(new Long(currentFragment.startTime), headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 13 * 35) + e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	/**
	 * Builds text-track headers for queued data fragments; here the payload is placed inside the
	 * buffer after the mdat header.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> fragments)
    {
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		SmoothStreamingPendingDataFragment currentFragment = null;
		SmoothStreamingFragmentHeader headers = null;
		while(fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				currentFragment = fragments.remove(0);
				
				String dataPayload = currentFragment.dataPayload;
				int dataPayloadSize = 0;
				if (dataPayload == null)
					dataPayload = "";
				dataPayloadSize = dataPayload.length();
				
				long currentTimecode = currentFragment.startTime;
				long currentDuration = currentFragment.duration;
				
				MP4FragmentWriterContext mfwc=new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMediaInfo=new MP4FragmentWriterMedia();
					
				writerMediaInfo.timescaleAdjust = 1;
				writerMediaInfo.startTimecode = currentTimecode;
				writerMediaInfo.duration = currentDuration;
				
				writerMediaInfo.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMediaInfo.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMediaInfo.readAheadStartTimes[i] = fragments.get(i).startTime;
					writerMediaInfo.readAheadDurations[i] = fragments.get(i).duration;
				}
				
				int trafRelated = MP4TextTrackFragmentWriter.getFragmentSize(writerMediaInfo);
				
				// Sized for the headers plus the payload carried inline.
				byte [] headerBuffer = new byte[trafRelated+dataPayloadSize];
				int size = 0;
				
				size = MP4TextTrackFragmentWriter.writeStartMOOF(headerBuffer, 0, mfwc);
				size = MP4TextTrackFragmentWriter.writeAtomMFHD(headerBuffer, size, mfwc, writerMediaInfo); 
				size = MP4TextTrackFragmentWriter.writeStartTRAF(headerBuffer, size, mfwc);
				size = MP4TextTrackFragmentWriter.writeAtomTFHD(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4TextTrackFragmentWriter.writeAtomTRUN(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4TextTrackFragmentWriter.writeAtomSDTP(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4TextTrackFragmentWriter.writeAtomUUID(headerBuffer, size, mfwc, writerMediaInfo);
				size = MP4TextTrackFragmentWriter.writeStopTRAF(headerBuffer,  size, mfwc);
				size = MP4TextTrackFragmentWriter.writeStopMOOF(headerBuffer, size, mfwc);
				
				size = MP4TextTrackFragmentWriter.writeStartMDAT(headerBuffer, size, mfwc);
				
				// The payload goes immediately after the mdat start header.
				int dataPayloadOffset = size;
				
				size = MP4TextTrackFragmentWriter.writeStopMDAT(headerBuffer, size, mfwc, dataPayloadSize);

				System.arraycopy(dataPayload.getBytes(), 0, headerBuffer, dataPayloadOffset, dataPayload.length());

				headers = new SmoothStreamingFragmentHeader();
				PacketFragment pf = new PacketFragment(headerBuffer, 0, trafRelated+dataPayloadSize);
				headers.setHeaderData(pf);									
				fragmentHeaders.put(new Long(currentFragment.startTime), headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("", 83 + 37) + e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	/**
	 * Asks the data-track handler for a payload at this ms timecode and queues it as a fragment.
	 * It then hands the packetizer every data header that has enough read-ahead fragments behind
	 * it.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler smoothLivePacketizerDataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		
		if(smoothLivePacketizerDataTrackHandler == null)
			return;

		String dataPayload = smoothLivePacketizerDataTrackHandler.getTrackData(timecode);
		
		// Each data fragment lasts exactly one callback interval, whatever the real spacing
		// between packets.
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pf = new SmoothStreamingPendingDataFragment();
		pf.startTime = timecode * 10000L;
		pf.duration = duration;
		pf.dataPayload = dataPayload;
		
		pendingDataFragments.add(pf);
		
		Map<Long, SmoothStreamingFragmentHeader> headerMap = buildDataFragmentHeaders(pendingDataFragments);
		
		for(Long ts : headerMap.keySet())
		{
			SmoothStreamingFragmentHeader header = headerMap.get(ts);
			// Each ready header is registered with its start key and the fixed interval duration.
			smoothStreamingPacketizer.addDataFragment(ts, duration, header);
		}
		
		headerMap.clear();
	}
}
