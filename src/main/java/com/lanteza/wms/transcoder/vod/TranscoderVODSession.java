/*
 * Transcodes the chunks of an HTTP VOD stream with a native encoder. index() picks the enabled
 * output destinations, either one name group's members or every destination. It also sizes each
 * destination's output frame from the source video info. Each chunk then goes through
 * fillChunkStart, fillChunkTranscode and fillChunkStop in that order: an encoder is acquired from
 * the virtual host's VOD context, the video packets are encoded, and the encoder is released.
 * Transcoding splits the chunk's packets by type, encodes the video list and merges the lists back
 * into the caller's list by timecode. A single lock guards the source codec info, the destination
 * list and the session-level encoder, and every destination shares it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroups;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVODSession {

	/**
	 * Every TranscoderVODDestination built in setupDestinations is handed this same object, and
	 * getLock exposes it, so the destinations, the callers and this session all synchronize on one
	 * monitor.
	 */
	private Object					lock = new Object();
	
	private IApplicationInstance	appInstance = null;
	private ILiveStreamTranscoder	liveStreamTranscoder = null;
	private IHTTPStreamerSession	httpStreamerSession = null;
	
	/**
	 * Starts true and only shutdown sets it false; isRunning reads it under the lock.
	 */
	private boolean					running = true;
	private MediaCodecInfoVideo		codecInfoVideo = null;
	private MediaCodecInfoAudio		codecInfoAudio = null;
	/**
	 * Both bitrates stay -1 until setSourceAudioInfo or setSourceVideoInfo is called; here they
	 * are only stored and returned by the getters.
	 */
	private int						audioBitrate = -1;
	private int						videoBitrate = -1;
	
	private String							indexName = null;
	/**
	 * Rebuilt from scratch by each setupDestinations call; getVODDestinations hands out a copy
	 * rather than this list.
	 */
	private List<TranscoderVODDestination>	vodDestinations = new ArrayList<TranscoderVODDestination>();
	
	private WMSProperties			properties = new WMSProperties();

	/**
	 * Session-level encoder acquired lazily by getVideoTranscoderAVCCBytes and released and nulled
	 * by index and shutdown. It is separate from the per-chunk encoders held in chunk contexts.
	 */
	private TranscoderVODEncoder	vodEncoder = null;
	
	public TranscoderVODSession()
	{
	}

	/**
	 * Returns null when no track of the chunk needs transcoding, when the host has no VOD context,
	 * or when no encoder can be acquired. fillChunkTranscode and fillChunkStop both accept that
	 * null, so callers can pass the result on unchecked.
	 */
	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination vodDestination, MediaReaderH264Chunk chunk)
	{
		TranscoderVODChunkContext vodChunkContext = null;
		
		if (canTranscodeChunk(vodDestination, chunk))
		{
			TranscoderVODContext appContextSession = appInstance.getVHost().getTranscoderVODContext();		
			if (appContextSession != null)
			{
				// Each chunk gets its own encoder, which fillChunkStop releases; the session field
				// vodEncoder is not touched here.
				TranscoderVODEncoder vodEncoder = appContextSession.acquireEncoder(this, vodDestination);
				if (vodEncoder != null)
					vodChunkContext = new TranscoderVODChunkContext(vodDestination, chunk, vodEncoder);
			}
		}
		
		return vodChunkContext;
	}


	/**
	 * Rewrites the packets list in place through transcodeChunk and mergePackets; a null context
	 * or encoder leaves the list unchanged.
	 */
	public void fillChunkTranscode(TranscoderVODChunkContext vodChunkContext, List<MediaReaderH264Packet> packets)
	{
		if (vodChunkContext != null)
		{
			TranscoderVODEncoder vodEncoder = vodChunkContext.getVODEncoder();
			
			if (vodEncoder != null)
				transcodeChunk(vodChunkContext, packets, vodEncoder);
		}
	}

	public void fillChunkStop(TranscoderVODChunkContext vodChunkContext)
	{		
		if (vodChunkContext == null)
			return;

		// The chunk's encoder is released only while the virtual host still returns a VOD context.
		TranscoderVODContext appContextSession = appInstance.getVHost().getTranscoderVODContext();
		if (appContextSession == null)
			return;		

		TranscoderVODEncoder vodEncoder = vodChunkContext.getVODEncoder();
		if (vodEncoder != null)
			vodEncoder.release();
	}

	/**
	 * Counts the chunk's tracks whose destination exists and is neither disabled nor pass-through.
	 * Example: a chunk with audio and video, audio pass-through and video enabled, gives 1, so the
	 * result is true. If both are pass-through the count is 0 and no encoder is acquired.
	 */
	private final boolean canTranscodeChunk(TranscoderVODDestination vodDestination, MediaReaderH264Chunk chunk)
	{
		int count = 0;
		
		TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
		if (streamDestination != null)
		{
			TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();
			TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
			
			if (chunk.includeAudio && (audioDestination != null && !audioDestination.isDisable() && !audioDestination.isPassThrough()))
				count++;
			if (chunk.includeVideo && (videoDestination != null && !videoDestination.isDisable() && !videoDestination.isPassThrough()))
				count++;
		}
		
		return count > 0;
	}

	/**
	 * Asks the session encoder for the video codec config built from this destination's settings.
	 * It returns the payload after the 5-byte video tag header, the same offset mergePackets uses
	 * for codec 7. The result is null when settings, VOD context or encoder are missing, or the
	 * call fails or yields no bytes.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		byte[] avccBytes = null;
		
		TranscoderNativeVODTranscoderSettings transcoderSettings = createSettings(vodDestination);
		if (transcoderSettings == null)
			return avccBytes;		


		//
		// Use session-level encoder
		//
		TranscoderVODContext appContextSession = appInstance.getVHost().getTranscoderVODContext();
		if (appContextSession != null)
		{
			// The encoder is acquired once and reused by later calls until index or shutdown
			// releases it.
			if (vodEncoder == null)
			{
				vodEncoder = appContextSession.acquireEncoder(this, vodDestination);				
				if (vodEncoder == null)
					return avccBytes;
			}
			
			TranscoderPacket pkt = new TranscoderPacket();

			long result = vodEncoder.getVideoCodecConfig(transcoderSettings, pkt);
			// A zero result is treated as success. Example: pkt.len 45 gives a 40-byte array
			// copied from buffer offset 5.
			if (result == 0 && pkt.buffer != null && pkt.len > 0)
			{
				int offset = 5;
				int len = (int)pkt.len-offset;
				avccBytes = new byte[len];
				System.arraycopy(pkt.buffer, offset, avccBytes, 0, avccBytes.length);
			}
				
		}

		return avccBytes;
	}

	/**
	 * Returns null only when the destination has no stream destination; every other field falls
	 * back to a default.
	 */
	private final TranscoderNativeVODTranscoderSettings createSettings(TranscoderVODDestination vodDestination)
	{
		TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
		if (streamDestination == null)
			return null;

		MediaCodecInfoVideo codecInfoVideo = getCodecInfoVideo();
		TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
		
		
		int vcodec = videoDestination.getCodec();
		int vimp = videoDestination.getImplementation();
		int vgpuid = videoDestination.getGPUID();
		int vProfile = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		int vFitMode = videoDestination.getFrameSizeFitMode();
		// 640x360 is used unless the destination's frame-size holder reports a positive actual
		// width and height.
		long vwidth = 640;
		long vheight = 360;
		int vbitrate = videoDestination.getBitrate();
		int vskipFrameCount = videoDestination.getSkipFrameCount();
		// The source codec frame rate is used first; a missing or non-positive rate falls back to
		// the live stream transcoder's source rate. That fallback needs the transcoder to be a
		// LiveStreamTranscoder.
		double vframeRate = codecInfoVideo == null ? 0 : codecInfoVideo.getFrameRate();
		if (vframeRate <= 0)
			vframeRate = ((LiveStreamTranscoder)getLiveStreamTranscoder()).getSourceStreamFrameRate();
		// Skipping frames lowers the output rate: 30 fps with a skip count of 2 gives 15.
		if (vskipFrameCount > 0)
			vframeRate = vframeRate / (double)vskipFrameCount;

		TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
		if (videoFrameSizeHolder != null)
		{
			if (videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
			{
				vwidth = videoFrameSizeHolder.getActualWidth();
				vheight = videoFrameSizeHolder.getActualHeight();
			}
		}
	
		//
		// construct settings
		//
		TranscoderNativeVODTranscoderSettings transcoderSettings = new TranscoderNativeVODTranscoderSettings();
		transcoderSettings.videoCodec = vcodec;
		transcoderSettings.videoImplementation = vimp;
		transcoderSettings.videoGPUID = vgpuid;
		transcoderSettings.videoProfile = vProfile;
		transcoderSettings.videoFitMode = vFitMode;
		transcoderSettings.videoWidth = (int)vwidth;
		transcoderSettings.videoHeight = (int)vheight;		
		transcoderSettings.videoBitrate = vbitrate;
		transcoderSettings.videoFrameRate = vframeRate;
		
		// The header stays null unless the codec is 7 and the source codec config splits into an
		// SPS and a PPS list.
		transcoderSettings.videoHeader = null;
		// codec id 7 is H.264: header is SPS and first PPS, each behind a 4-byte start code
		if (transcoderSettings.videoCodec == 7 && codecInfoVideo != null)
		{
			byte[] avccBytes = codecInfoVideo.getCodecConfig();
			if (avccBytes != null)
			{
				H264CodecConfigParts cc = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
				if (cc != null)
				{
					if (cc.sps != null && cc.ppss != null)
					{					
						byte[] sps = cc.sps;
						// Only the first PPS is used.
						byte[] pps = (byte[])cc.ppss.get(0);
						
						// Layout is start code, SPS, start code, PPS, where a start code is three
						// zero bytes (new Java arrays are zeroed) then a 1. Example: a 20-byte SPS
						// and a 4-byte PPS give 32 bytes, with the 1s at indexes 3 and 27.
						transcoderSettings.videoHeader = new byte[4 + sps.length + 4 + pps.length];
						int pos = 0;
						transcoderSettings.videoHeader[pos+3] = 1;
						pos += 4;
						System.arraycopy(sps, 0, transcoderSettings.videoHeader, pos, sps.length);
						pos += sps.length;
						transcoderSettings.videoHeader[pos+3] = 1;
						pos += 4;
						System.arraycopy(pps, 0, transcoderSettings.videoHeader, pos, pps.length);
						pos += pps.length;
					}
				}
			}
		}
		
		return transcoderSettings;
	}
	
	/**
	 * Holds, per packet type, the last timecode seen minus the first within one chunk; only
	 * videoDuration is read, for the timing log.
	 */
	class SplitResults
	{
		long videoDuration = 0;
		long audioDuration = 0;
		long dataDuration = 0;
	}
	
	/**
	 * Works only on destinations whose audio or video is neither disabled nor pass-through. Only
	 * video goes through the encoder, but both flags set vodIsEncode on the split packets, which
	 * decides how mergePackets rewraps them.
	 */
	private final void transcodeChunk(TranscoderVODChunkContext vodChunkContext, List<MediaReaderH264Packet> packets, TranscoderVODEncoder vodEncoder)
	{
		TranscoderVODDestination vodDestination = vodChunkContext.getVODDestination();
		
		boolean isTranscodeAudio = false;
		boolean isTranscodeVideo = false;
		int outputCount = 0;
		
		TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
		if (streamDestination != null)
		{
			TranscoderStreamDestinationAudio audioDestination = streamDestination.getAudio();
			TranscoderStreamDestinationVideo videoDestination = streamDestination.getVideo();
		
			int vcodec = -1;
			int acodec = -1;
			
			if (audioDestination != null && (!audioDestination.isDisable() && !audioDestination.isPassThrough()))
			{
				isTranscodeAudio = true;
				acodec = audioDestination.getCodec();
				outputCount++;
			}
			if (videoDestination != null && (!videoDestination.isDisable() && !videoDestination.isPassThrough()))
			{
				isTranscodeVideo = true;
				vcodec = videoDestination.getCodec();
				outputCount++;
			}
			
			if (isTranscodeAudio || isTranscodeVideo)
			{				
				List<TranscoderPacket> audioPackets = new ArrayList<TranscoderPacket>(); 
				List<TranscoderPacket> videoPackets = new ArrayList<TranscoderPacket>(); 
				List<TranscoderPacket> dataPackets = new ArrayList<TranscoderPacket>(); 
				List<TranscoderPacket> encodedVideoPackets = new ArrayList<TranscoderPacket>();
				
				// Every source packet becomes a TranscoderPacket that remembers its index in
				// packets, so mergePackets can reuse the original object.
				SplitResults splitResults = splitPackets(packets, audioPackets, videoPackets, dataPackets, isTranscodeAudio, isTranscodeVideo);
							
				if (isTranscodeVideo)
				{
					// Settings are rebuilt for every chunk, so the frame size, rate and header
					// follow the current source info.
					TranscoderNativeVODTranscoderSettings transcoderSettings = createSettings(vodDestination);
					
					long start = System.currentTimeMillis();
					vodEncoder.encodeVideo(transcoderSettings, videoPackets, encodedVideoPackets);
					long end = System.currentTimeMillis();


					// Logs the elapsed encode time in milliseconds, the chunk's video duration and
					// their ratio.
					WMSLoggerFactory.getLogger(TranscoderVODSession.class).info(JSON.endsWith("", 715 / 125) + getLogContext() + JSON.endsWith("", 17 * 11) + (end - start) + JSON.endsWith("", 569 / 112) + splitResults.videoDuration + Base64.lastIndexOf(-42 - 29, "") + (double)splitResults.videoDuration/(end-start));
				}

				
				// When the encoder returns no packets, the source video packets are merged back in
				// their place.
				List<TranscoderPacket> outputPackets = encodedVideoPackets.size() > 0 ? encodedVideoPackets : videoPackets;
				
				mergePackets(packets, audioPackets, outputPackets, dataPackets, acodec, vcodec);

			}
		}
	}
	
	private final String getLogContext()
	{
		// Log prefix: the application context string followed by the stream name.
		return appInstance.getContextStr() + "" + httpStreamerSession.getStreamName() + "";
	}
	
	/**
	 * Packet types other than 8, 9 and 18 go into no list, so they are absent from the list
	 * mergePackets rebuilds. Example: video timecodes 1000 through 1966 give videoDuration 966.
	 */
	private final SplitResults splitPackets(List<MediaReaderH264Packet> packets, List<TranscoderPacket> audioPackets, List<TranscoderPacket> videoPackets, List<TranscoderPacket> dataPackets, boolean isTranscodeAudio, boolean isTranscodeVideo)
	{
		SplitResults splitResults = new SplitResults();
		long vodFirstAudioTimecode = -1;
		long vodFirstVideoTimecode = -1;
		long vodFirstDataTimecode = -1;

		int numPackets = packets.size();
		for(int i = 0; i < numPackets; i++)
		{
			MediaReaderH264Packet rtp = packets.get(i);
			TranscoderPacket pkt = new TranscoderPacket();
			
			AMFPacket ampkt = rtp.getPacket();
			// The new packet points at the AMF packet's own data, read from offset 0 for its full
			// size.
			pkt.buffer = ampkt.getData();
			pkt.offset = 0;
			pkt.len = ampkt.getSize();
			pkt.type = rtp.getPacketType();
			pkt.timecode = ampkt.getAbsTimecode();
			pkt.timecodeOffset = 0;			
			pkt.vodPacketsIndex = i;
   
			// packet types: 8 audio, 9 video, 18 data
			switch(pkt.type)
			{
				case 8:
					if (vodFirstAudioTimecode < 0) {
						vodFirstAudioTimecode = pkt.timecode;
					}
					splitResults.audioDuration = pkt.timecode - vodFirstAudioTimecode;
					pkt.vodIsEncode = isTranscodeAudio;
					pkt.vodIsCodecConfig = FLVUtils.isAudioCodecConfig(ampkt);
					audioPackets.add(pkt);
					break;
				case 9:
					if (vodFirstVideoTimecode < 0) {
						vodFirstVideoTimecode = pkt.timecode;
					}
					splitResults.videoDuration = pkt.timecode - vodFirstVideoTimecode;
					pkt.frameType = FLVUtils.getVideoFrameType(ampkt);
					pkt.vodIsEncode = isTranscodeVideo;
					pkt.vodIsCodecConfig = FLVUtils.isVideoCodecConfig(ampkt);
					// Video packets also keep their frame type, codec-config flag and composition
					// time offset for the encoder.
					pkt.timecodeOffset = FLVUtils.getVideoTimecodeOffset(ampkt);
					videoPackets.add(pkt);
					break;
				case 18:
					if (vodFirstDataTimecode < 0) {
						vodFirstDataTimecode = pkt.timecode;
					}
					splitResults.dataDuration = pkt.timecode - vodFirstDataTimecode;
					dataPackets.add(pkt);
					break;
			}
		}
		
		return splitResults;
	}
	
	/**
	 * Rebuilds packets as a three-way merge on timecode; each exhausted list reports
	 * Long.MAX_VALUE, so it is never picked while others remain. On ties, data wins over video and
	 * video wins over audio. Example: audio 100, video 100, data 120 puts the video packet first.
	 * The output is in timecode order only if each input list is.
	 */
	private final void mergePackets(List<MediaReaderH264Packet> packets, List<TranscoderPacket> audioPackets, List<TranscoderPacket> videoPackets, List<TranscoderPacket> dataPackets, int acodec, int vcodec)
	{
		// The snapshot is needed because packets is cleared below, while originals are still
		// looked up by vodPacketsIndex.
		List<MediaReaderH264Packet> originalPackets = new ArrayList<MediaReaderH264Packet>();
		originalPackets.addAll(packets);
		
		packets.clear();
		
		int ctAudioPackets = audioPackets.size();
		int ctVideoPackets = videoPackets.size();
		int ctDataPackets = dataPackets.size();
		int audioPktIdx = 0;
		int videoPktIdx = 0;
		int dataPktIdx = 0;
		
		while(audioPktIdx < ctAudioPackets || videoPktIdx < ctVideoPackets || dataPktIdx < ctDataPackets)
		{
			long vodAudioTimecode = audioPktIdx < ctAudioPackets ? audioPackets.get(audioPktIdx).timecode : Long.MAX_VALUE;
			long vodVideoTimecode = videoPktIdx < ctVideoPackets ? videoPackets.get(videoPktIdx).timecode : Long.MAX_VALUE;
			long vodDataTimecode = dataPktIdx < ctDataPackets ? dataPackets.get(dataPktIdx).timecode : Long.MAX_VALUE;

			TranscoderPacket pkt = null;


			if (vodDataTimecode <= vodVideoTimecode && vodDataTimecode <= vodAudioTimecode)
			{
				pkt = dataPackets.get(dataPktIdx);
				dataPktIdx++;
			}
			else if (vodVideoTimecode <= vodAudioTimecode && vodVideoTimecode <= vodDataTimecode)
			{
				pkt = videoPackets.get(videoPktIdx);
				videoPktIdx++;
			}
			else
			{
				pkt = audioPackets.get(audioPktIdx);
				audioPktIdx++;
			}					

			MediaReaderH264Packet rtp = null;

			// A packet carrying a source index reuses the original reader packet; one with a
			// negative index gets a fresh MediaReaderH264Packet.
			if (pkt.vodPacketsIndex >= 0)
				rtp = originalPackets.get(pkt.vodPacketsIndex);
			else
				rtp = new MediaReaderH264Packet();



			// Packets not flagged for encoding keep their original AMF packet and settings
			// untouched.
			if (pkt.vodIsEncode)
			{
				AMFPacket ampkt = new AMFPacket(pkt.type, 1, pkt.buffer);
				ampkt.setAbsTimecode(pkt.timecode);
				
				rtp.setPacket(ampkt);
			
				int codec = -1;
				boolean isCodecConfig = false;
				// The offset is where the codec payload starts past the tag header. It is 1 byte
				// by default, 2 for AAC audio (codec 10) and 5 for H.264 video (codec 7).
				int offset = 1;

				// 8 audio (codec 10 is AAC), 9 video (codec 7 is H.264)
				switch (pkt.type)
				{
					case 8:
						codec = acodec;
						isCodecConfig = FLVUtils.isAudioCodecConfig(ampkt);
						if(codec == 10)
							offset = 2;
						break;
					case 9:
						codec = vcodec;
						if (codec == 7)
							offset = 5;
						isCodecConfig = FLVUtils.isVideoCodecConfig(ampkt);
						break;							
				}
	
				rtp.setDataOffset(offset);
				rtp.setCodec(codec);
				rtp.setCodecConfig(isCodecConfig);
			}
			
			packets.add(rtp);
		}
	}	
	
	/**
	 * Must run before index or any fillChunk call, since those use appInstance and the HTTP
	 * session without null checks. It does not take the lock.
	 */
	public void init(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, ILiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.httpStreamerSession = httpSession;
	}

	/**
	 * Under the lock because createSettings and setupDestinations read the codec info from other
	 * calls.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int bitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			audioBitrate = bitrate;
		}
	}

	/**
	 * Set this before index, or setupDestinations sizes every destination from a 640x360 source.
	 */
	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int bitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			videoBitrate = bitrate;
		}
	}

	/**
	 * Needs the transcoder to be a LiveStreamTranscoder. With a null index name or an unknown
	 * group, every enabled destination is used. Otherwise the group's members are used, skipping
	 * disabled ones and, with a warning, names with no destination. Callers must hold the lock, as
	 * index does.
	 */
	private final void setupDestinations(String indexName)
	{
		TranscoderStream transcoderStream = ((LiveStreamTranscoder)liveStreamTranscoder).getTranscodingStream();
		if (transcoderStream == null)
			return;

		TranscoderStreamNameGroups destinationNameGroups = transcoderStream.getNameGroups();
		TranscoderStreamNameGroup destinationNameGroup = null;
		
		if (indexName != null)
		{
			destinationNameGroup = destinationNameGroups.getNameGroup(indexName);
			if (destinationNameGroup != null)
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn(JSON.endsWith("", 30 - -57) + indexName);
		}
		
		vodDestinations.clear();
		
		if (destinationNameGroup != null)
		{			
			List<TranscoderStreamNameGroupMember> members = destinationNameGroup.getMembers();			
			for(TranscoderStreamNameGroupMember member : members)
			{
				TranscoderStreamDestination streamDestination = transcoderStream.getDestination(member.getName());
				if (streamDestination == null)
				{
					WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn(Base64.lastIndexOf(387 / 103, "") + indexName + JSON.endsWith("", 450 / 145) + member.getName());
					continue;
				}
				
				if (!streamDestination.isEnable())
					continue;

				TranscoderVODDestination vodDestination = new TranscoderVODDestination();

				vodDestination.lock = lock;
				vodDestination.setNameGroupMember(member);
				vodDestination.setStreamDestination(streamDestination);				
				
				vodDestinations.add(vodDestination);
			}			
		}
		else
		{
			List<TranscoderStreamDestination> streamDestinations = transcoderStream.getDestinations();
			for(TranscoderStreamDestination streamDestination : streamDestinations)
			{
				if (!streamDestination.isEnable())
					continue;

				TranscoderVODDestination vodDestination = new TranscoderVODDestination();
				
				vodDestination.lock = lock;
				vodDestination.setNameGroupMember(null);
				vodDestination.setStreamDestination(streamDestination);				
				
				vodDestinations.add(vodDestination);
			}
		}
		
		// The source size stays 640x360 unless the codec info reports a positive display width and
		// height.
		int width = 640;
		int height = 360;
		if (codecInfoVideo != null && codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
		{
			width = codecInfoVideo.getDisplayWidth();
			height = codecInfoVideo.getDisplayHeight();
		}		
		for(TranscoderVODDestination vodDestination : vodDestinations)
		{
			TranscoderStreamDestinationVideo videoDestination = vodDestination.getStreamDestination().getVideo();
			if (videoDestination == null)
				continue;
			
			// The per-codec rounding value is passed into the frame size used when computing the
			// output dimensions.
			int roundWidth2 = TranscoderStreamUtils.codecIdToFrameSizeRound(videoDestination.getCodec());
			
			TranscoderVideoFrameSize vodVideoFrameSize = new TranscoderVideoFrameSize(
				videoDestination.getFrameSizeWidth(),
				videoDestination.getFrameSizeHeight(),
				videoDestination.getFrameSizeFitMode(),
				videoDestination.getCrop(),
				videoDestination.getSrcRect(),
				videoDestination.getFourcc(),
				roundWidth2);		

			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(vodVideoFrameSize);
			// The actual size computed here from the source size is what createSettings later
			// reads as the encoder width and height.
			videoFrameSizeHolder.calculateActualSize(width, height);
			
			vodDestination.setVideoFrameSize(vodVideoFrameSize);
			vodDestination.setVideoFrameSizeHolder(videoFrameSizeHolder);
		}
	}


	/**
	 * Order matters: destinations are rebuilt before the HTTP session indexes them. Afterwards the
	 * session encoder is released, so the next getVideoTranscoderAVCCBytes acquires one for the
	 * new destinations.
	 */
	public void index(IHTTPStreamerApplicationContext httpContext, String indexName)
	{
		synchronized(lock)
		{
			this.indexName = indexName;
	
			setupDestinations(indexName);
			
			httpStreamerSession.indexTranscoderVOD(httpContext, indexName);
			
			if (vodEncoder != null)
			{
				vodEncoder.release();
				vodEncoder = null;
			}
		}
	}

	/**
	 * Marks the session stopped and frees its encoder under the lock, then closes and shuts down
	 * the transcoder outside it. Each step has its own try, so a failed close still lets shutdown
	 * run. The destroy notice is sent only if shutdown did not throw. stream must be non-null
	 * whenever a transcoder is set.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized(lock)
		{
			running = false;			
			if (vodEncoder != null)
			{
				vodEncoder.release();
				vodEncoder = null;
			}
		}
		
		if (liveStreamTranscoder != null)
		{
			try
			{
				liveStreamTranscoder.close(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).error(JSON.endsWith("", 1204 / 253) + e.toString());
			}
			
			try
			{
				liveStreamTranscoder.shutdown(stream);
				stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODSession.class).error(JSON.endsWith("", 23 * 29) + e.toString());
			}
		}
	}

	public boolean isRunning()
	{
		boolean isRunning = false;
		synchronized(lock)
		{
			isRunning = running;
		}
		
		return isRunning;
	}


	public Object getLock()
	{
		return lock;
	}

	
	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		synchronized(lock)
		{
			return liveStreamTranscoder;
		}
	}

	public void setLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			this.liveStreamTranscoder = liveStreamTranscoder;
		}
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		synchronized(lock)
		{
			return httpStreamerSession;
		}
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(lock)
		{
			this.httpStreamerSession = httpStreamerSession;
		}
	}

	/**
	 * Copies under the lock so the caller can iterate without holding it; the destination objects
	 * themselves are shared, not copied.
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		List<TranscoderVODDestination> currentDestinations = new ArrayList<TranscoderVODDestination>();
		synchronized(lock)
		{
			currentDestinations.addAll(vodDestinations);
		}
		return currentDestinations;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}
	
	public int getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	/**
	 * Not synchronized; the same properties instance is returned on every call.
	 */
	public WMSProperties getProperties() {
		return properties;
	}
}
