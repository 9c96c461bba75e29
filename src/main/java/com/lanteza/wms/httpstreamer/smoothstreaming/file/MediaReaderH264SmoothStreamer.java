/*
 * Builds a per-entry seek index for the audio and video tracks of an MP4-style file, then serves
 * one fragment at a time as a moof/mdat byte layout. indexEntry scans the moov atom through the
 * shared cursor and does three things: it records fragment start points in sorted maps on the
 * entry, fills the entry's media info (bitrates, codec private data, sizes), and updates the video
 * start time on the shared streamer index. getAudioFragment and getVideoFragment look up the map
 * entry at or after a requested offset and read the packets up to the next entry. They then
 * encrypt the samples or collect their existing sample encryption info, and pass them to
 * createAudioFragment or createVideoFragment, which write the box headers and sample bytes. Index
 * building and packet reading hold the shared lock; fragment writing runs after it is released on
 * local objects only. indexEntry must run for an entry before its fragments are requested, because
 * the fragment methods read the maps it stores.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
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
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	public static final int	MINCHUNKDURATION		= 10 * 1000;
	public static final int	SORTBUFFERDURATION		= 500;
	public static final int	MAXCHUNKCOUNT			= 10;
	public static final int	PLAYLISTCHUNKCOUNT		= 3;
	public static final int	TARGETDURATION			= 10 * 1000;
	public static final int	ENCODINGSLOP			= 100;
	public static final int	BITRATESAMPLES			= 1000;
	public static final int PLAYREADY_BUFFERSIZE	= 2048;
	
	private int	minChunkDuration		= MINCHUNKDURATION;
	private int	sortBufferDuration		= SORTBUFFERDURATION;
	private int	encodingSlop			= ENCODINGSLOP;
	private int	maxChunkCount			= MAXCHUNKCOUNT;
	private int	playlistChunkCount		= PLAYLISTCHUNKCOUNT;
	private int	targetDuration			= TARGETDURATION;
	private int defaultPlaylistChunkCount = PLAYLISTCHUNKCOUNT;

	/**
	 * Values below 2 make getVideoFragment rewrite each video sample into delimited NAL units
	 * before packaging it.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * Copied into openVideoTrack and openAudioTrack by open, so changing these after open does not
	 * change those fields.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry registers the stream's file length and duration with this session after
	 * indexing.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds. In the video scan, if the first keyframe at or after playStart is further away
	 * than this, the keyframe before playStart is indexed as well.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * Stays true until init finds an application context, so the property lookups keep being
	 * retried until then and are skipped afterwards.
	 */
	protected boolean init = true;

	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Minimum spacing in milliseconds between audio fragment starts: a new audio map entry is
	 * added at the first sample at least this far past the previous one.
	 */
	private int audioDurationThreshold = AUDIODURATIONTARGET;

    /** @exclude */
	@Override
	public void open(String fileName, String mode)
	{
		// The track flags and cursor type are fixed before super.open runs.
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		setCursorType(0);
		super.open(fileName, mode);
	}

    /** @exclude */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		// Runs its body at most once per reader; a null context leaves init true so a later call
		// tries again.
		if (init)
		{
			IHTTPStreamerApplicationContext httpContext = indexEntry.getStreamerIndex().getAppContext();
			if (httpContext != null)
			{
				WMSProperties props = httpContext.getProperties();
				WMSProperties httpStreamerProps = httpContext.getAppInstance().getHTTPStreamerProperties();
				
				// optimize file reads
				optimizeFileReads = props.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 225 / 39), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 894 / 167), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(23 * 45, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 44 - 19), optimizeFileReads);
				
				// optimize file reads buffer size
				optimizeFileReadsBufferSize = props.getPropertyInt(com.lanteza.util.Base64.lastIndexOf(-50 - 2, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(com.lanteza.util.JSON.endsWith("", 703 / 211), optimizeFileReadsBufferSize);
					
				// Cleared only inside the context check, so a missing context never marks the
				// reader as initialised.
				init = false;
			}
		}
	}

	/**
	 * Fills the entry's audio and video fragment maps and media info from the open file; a track
	 * that is missing, or not wanted by the entry, is switched off on the entry. The maps are
	 * keyed by offset from the first indexed fragment, in SL units (10,000,000 per second, from
	 * the conversion below), and each value holds the absolute SL timecode plus the sample number
	 * where reading starts.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		init(entry);
		
		// The whole scan holds the lock because it moves the shared cursor and reads the shared
		// file streams.
		synchronized(lock)
		{
			try
			{	
				long playStart = entry.getPlayStart();
				long playDuration = entry.getPlayDuration();
				
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak atomTrack = null;
				QTAtomstbl atomstbl = null;
				
				// PlayReady media info from the moov atom is copied to the entry whether or not
				// either track is present.
				entry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());

				atomTrack = moov.getAudioTrack(this.trackIndexAudio);
				if (atomTrack != null && entry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();
					double playDurationSeconds = 0.0;
					long trackTimescale;
					long trackDuration;
					
					trackTimescale = atomTrack.getMdiaAtom().getTimescale();
					trackDuration = atomTrack.getMdiaAtom().getDuration();
					
					// Track length in seconds is duration over timescale, for example 4,410,000 /
					// 44,100 = 100 s.
					playDurationSeconds = (Double)(((double)trackDuration)/trackTimescale);
				
					if (playDurationSeconds >= 0)
					{
						// Average bitrate is total track bytes times 8 over seconds; 1,600,000
						// bytes over 100 s gives 128,000.
						int bitrate = (int)Math.round((this.cursor.audioGetTotalTrackSize()*8)/playDurationSeconds);
						mediaInfoAudio.setAudioBitrate(bitrate);	
						entry.setEntryBitrateAudio(bitrate);
					}
	
					isPlayReadyEncryptedAudio = atomTrack.isPlayReadySampleInfo();
					// isPlayReadyDecryptRequired depends only on the reader's encryption info, so
					// the entry gets the same decrypt flag from the audio and video branches.
					entry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoAudio(atomTrack,entry.getCodecInfoAudio());
	
					mediaInfoAudio.setAudioTrackDuration(this.cursor.audioTimecodeToTimeSL(trackDuration));
					
					// The map is stored on the entry before it is filled, so the entry keeps
					// whatever was added even if the scan later throws.
					SortedMap<Long, SmoothStreamerIndexAudioFrag> map = new TreeMap<Long, SmoothStreamerIndexAudioFrag>(); 
					entry.setAudioFrags(map);
					
		        	byte[] codecConfig;
		        	AACFrame aacFrame;
	
					long sampleCount = this.cursor.getAudioSampleCount();
					// -1 means no fragment has been recorded yet; the first recorded fragment
					// becomes the base, and its key is therefore 0.
					long baseTimecode = -1;
					if (sampleCount >= 0)
					{
						long lastAudioTimecodeMillis = 0;
						long videoStartTimecode = 0;
						if (playStart > 0)
						{
							// Audio is aligned to the video start stored on the shared streamer
							// index; the video scan further down in this method writes that value
							// only after this read.
							videoStartTimecode = entry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							// Without a play start, the first fragment is fixed at offset 0, SL
							// time 0, sample 0.
							baseTimecode = 0;
							map.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
						}
						
						boolean start = false;
						long audioTimescale = this.cursor.getAudioTimescale();
						
						long timecodeMillisFirstSample = 0;
						long timecodeSLFirstSample = 0;
						long timeCodeMillisFirst = 0;
						long lastAACSampleRate = -1;
						long lastAACSampleRateFramesPerPacket = -1;
						long lastCodecConfigSampleDesc = -1;
						long sampleRate = -1;
						long duration = -1;
						
						for(long sample=0; sample<sampleCount-1; sample++)	// NOSONAR
						{
							long timecode = this.cursor.audioSampleToTimecode(sample);
							long timecodeMillis = this.cursor.audioTimecodeToTimeMillis(timecode);
							long timecodeSL = this.cursor.audioTimecodeToTimeSL(timecode);
							
							long sampleDesc = this.cursor.getSampleDesc();
							
			            	// The AAC config is decoded only when the sample description changes,
			            	// caching the sample rate and the samples per frame for the position
			            	// tracking below.
			            	if (this.audioCodec == 10 && lastCodecConfigSampleDesc != sampleDesc)
			            	{
		            			codecConfig = this.getAudioCodecConfig(sampleDesc);
		            			if (codecConfig != null)
		            			{
			            			aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
			            			if (aacFrame != null)
			            			{
			            				sampleRate = aacFrame.getSampleRate();
			            				duration = aacFrame.getSampleCount();
			            			}
		            			}
		            			lastCodecConfigSampleDesc = sampleDesc;
			            	}	
			            	
			            	// calculate the audio timecode for the smooth audio fragment
			            	if (this.audioCodec == 10 && sampleRate > 0 && audioTimescale != sampleRate)
			            	{
								// we have to adjust the timecodeSL to line up with the sample rate numbers
								if (lastAACSampleRate != -1 && lastAACSampleRate == sampleRate)
								{
									// Trace at 44,100 Hz with 1,024-sample frames: position
									// 102,400 becomes 103,424. That is 2,345 ms after rounding, so
									// if the cursor time is within 1 ms of it, timecodeSL becomes
									// 103,424 × 10,000,000 / 44,100 = 23,452,154.
									long nextSamplePosition = lastAACSampleRateFramesPerPacket + duration;
									if ((int)Math.abs(Math.round((nextSamplePosition*1000.0)/lastAACSampleRate)-timecodeMillis) <= 1)
									{
										timecodeSL = (nextSamplePosition*10000000)/lastAACSampleRate;
										lastAACSampleRateFramesPerPacket = nextSamplePosition;
									}
									else
									{
										// A gap of more than 1 ms resynchronises the running
										// position from the cursor's millisecond time and leaves
										// timecodeSL as the cursor reported it.
										lastAACSampleRateFramesPerPacket = Math.round(timecodeMillis*lastAACSampleRate/1000.0);
									}
								}
								else
								{
									// On the first AAC sample, or after a sample-rate change,
									// tracking restarts from the cursor time.
									lastAACSampleRate = sampleRate;
									lastAACSampleRateFramesPerPacket = Math.round(timecodeMillis*lastAACSampleRate/1000.0);
								}
			            	}   	            	
			            	
							// With a play start, samples before the video start are skipped while
							// the last one is remembered. At the first sample at or after the
							// start, whichever of the two lies closer to the video start opens the
							// first fragment.
							if (!start && playStart>0)
							{
								if (timecodeMillis < videoStartTimecode)
								{
									timeCodeMillisFirst = timecodeMillis;
									timecodeMillisFirstSample = sample;
									timecodeSLFirstSample = timecode;
									continue;
								}
								
								long diffTimecodeMillis = Math.abs(timecodeMillis-videoStartTimecode);
								// Example with video start 10,000 ms: skipped sample at 9,998 and
								// current at 10,020 gives 2 < 20, so the earlier sample's
								// millisecond time and sample number replace the current ones.
								// With 9,980 and 10,003 the current sample is kept.
								if (Math.abs(timeCodeMillisFirst-videoStartTimecode) < diffTimecodeMillis)
								{
									timecodeMillis = timeCodeMillisFirst;
									sample = timecodeMillisFirstSample;
									timecode = timecodeSLFirstSample;
								}
								
								if (baseTimecode<0)
									baseTimecode = timecodeSL;
								
								map.put(new Long(timecodeSL-baseTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, sample));
								
								lastAudioTimecodeMillis = timecodeMillis;
							}
	
							start = true;
	
							// Playback stops at playStart + playDuration. The last fragment gets
							// that end time converted from milliseconds to SL units by × 10,000;
							// for example 5,000 + 60,000 ms gives 650,000,000.
							if (playDuration>0 && timecodeMillis>=(playStart+playDuration))
							{
								if (map.size()>0)
								{
									map.get(map.lastKey()).endTimecode = (playStart+playDuration)*10000;
								}
									
								break;
							}
	
							// With lastAudioTimecodeMillis starting at 0 and the default 2000 ms
							// threshold, the next entries fall on the first samples at or after
							// 2,000 ms, then 2,000 ms past that, and so on.
							if (timecodeMillis - lastAudioTimecodeMillis >= audioDurationThreshold)
							{
								if (baseTimecode<0)
									baseTimecode = timecodeSL;
								
								map.put(new Long(timecodeSL-baseTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, sample));
								lastAudioTimecodeMillis = timecodeMillis;
							}
						}
					}
										
					// Private data for the manifest is built per codec. Only the three branches
					// below set it, so any other codec leaves it null.
					byte[] audioPrivateData = null;
					
		        	if (this.audioCodec == 10)
			    	{
		        		// The manifest uses the config of sample description 0, even though the
		        		// scan above follows description changes.
		        		codecConfig = this.getAudioCodecConfig(0);
		        		if (codecConfig != null)
		        		{
		        			audioPrivateData = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
		        			
			        		aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
			        		if (aacFrame != null)
			        		{
			        			mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
				        		mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
				        		mediaInfoAudio.setAudioBitsPerSample(16);
				        		// Packet size is channels × 2 for 16-bit samples, so stereo gives
				        		// 4.
				        		mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
			        		}
			        		
		        			mediaInfoAudio.setAudioFourCC(com.lanteza.util.Base64.lastIndexOf(61 * 63, ""));
		        			mediaInfoAudio.setAudioTag(com.lanteza.util.JSON.endsWith("", 1377 / 219));
		        		}
			    	}
		        	else if (this.audioCodec == 1)
					{
		        		boolean isEAC3 = false;
		        		// A dac3 box is tried first; if none is found, a dec3 box is tried and the
		        		// stream is treated as the enhanced variant.
		        		atomstbl = (atomTrack == null)?null:atomTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		        		byte[] dac3Data = (atomstbl!=null)?atomstbl.getDAC3Data():null;
			    			
			    		if (dac3Data == null)
			    		{
			    			isEAC3 = true;
			    			dac3Data = (atomstbl!=null)?atomstbl.getDEC3Data():null;
			    		}
			    		
				    	if (dac3Data != null)
				    	{
			    			AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(dac3Data, 0, dac3Data.length, isEAC3);
			    			if (ac3Frame != null)
			    			{
			    				audioPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame,dac3Data);
			    				// A separate cursor on the track reads the first sample size, so
			    				// the shared cursor's position is not disturbed here.
			    				QTMediaCursor audioCursor = new QTMediaCursor(atomTrack);
				        		mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
				        		mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
				        		mediaInfoAudio.setAudioBitsPerSample(16);	
				        		
				        		int sampleSize = (int)audioCursor.getSize();
			        			mediaInfoAudio.setAudioPacketSize(sampleSize);
				        		mediaInfoAudio.setAudioFourCC((isEAC3)?com.lanteza.util.Base64.lastIndexOf(-20 - 33, ""):com.lanteza.util.Base64.lastIndexOf(137 / 41, ""));
			        			mediaInfoAudio.setAudioTag(com.lanteza.util.Base64.lastIndexOf(50 - -21, ""));
			    			}
				    	}
					}
		           	else if (this.audioCodec == 2)
		           	{
		           		byte[] buffer = null;
		           		int type = 0;   
						long sampleLen = 0;
						long fileLoc = 0;
						int dataLen = 0;
						
						// Walks the shared cursor until the first type-8 sample (the type the
						// audio packets are tagged with below) whose first bytes can be read, then
						// parses its frame header.
						boolean parse = true;
						while(parse)
						{
							type = this.cursor.getCurrentType();
							this.cursor.getSample();	
							
		            		if (type == 8)
		            		{
		            			buffer = null;
								fileLoc = this.cursor.getFileLoc();
								sampleLen = this.cursor.getSize();	
								dataLen = (int)sampleLen;
								
		            			if (dataLen >= 4)
		            			{
		            				buffer = new byte[dataLen];
		            				int lenread = 0;
		    						// Seek and read must run as one step, because other readers of
		    						// the same stream could move its position between them.
		    						synchronized (videoFileStream)
		    						{
			    						videoFileStream.seek(fileLoc);
			    						lenread = videoFileStream.read(buffer, 0, dataLen);
		    						}
		        					// A short read drops the buffer, so parsing moves on to the
		        					// next sample instead of using partial bytes.
		        					if (lenread != dataLen)
		        					{
		        						buffer = null;
		        					}
		            			}
		            			
		            			if (buffer != null)
		            			{
					           		byte[] header = new byte[4];
					           		System.arraycopy(buffer, 0, header, 0, header.length);
					        		audioPrivateData = MP3Utils.mp3FrameToWaveFormatEX(header);
					        		
					        		MP3HeaderData h = new MP3HeaderData();
				            		int syncheader = MP3BufferedDecoder.syncHeader((byte)0, header, h);
				            		// A zero sync result means no frame header was found, so rate
				            		// and channels stay unset, although the fourCC and tag are
				            		// still written. Mode 3 is the MP3 single-channel mode, giving
				            		// 1 channel; all other modes give 2.
				            		if (syncheader != 0)
				            		{
				            			MP3BufferedDecoder.decodeHeader(syncheader, 0, h);
				            			int channels = 2;
				            			int sampleRate = MP3BufferedDecoder.frequency(h);
				            			
					            		switch(h.h_mode)
					            		{
					            			case 0:
					            				channels=2;
					            				break;
					            			case 1:
					            				channels=2;
					            				break;
					            			case 2:
					            				channels=2;
					            				break;
					            			case 3:
					            				channels=1;
					            				break;
					            		}	
					            		
					            		mediaInfoAudio.setAudioSamplingRate(sampleRate);
						        		mediaInfoAudio.setAudioChannels(channels);
					            		mediaInfoAudio.setAudioBitsPerSample(16);	
				            			mediaInfoAudio.setAudioPacketSize(channels<<1);
				            		}
				            		
				            		mediaInfoAudio.setAudioFourCC(com.lanteza.util.JSON.endsWith("", 11 - -9));
		                        	mediaInfoAudio.setAudioTag((h.h_layer<3)?com.lanteza.util.JSON.endsWith("", -29 - -32):com.lanteza.util.JSON.endsWith("", 59 - -51));
					            	
		        		        	parse = false;
		            			}
		            		}
		            		this.cursor.moveNextSample();
		            		// The walk ends after a header is parsed or when the cursor reaches
		            		// the end, whichever comes first.
		            		if (!parse || this.cursor.isAtEnd())
		            		{
		            			parse = false;
		            			break;
		            		}
						}
						// The walk advanced the shared cursor, so it is rewound before the video
						// scan uses it.
						rewind();
		           	}
					
		           	// Stored even when null, which happens when no codec branch produced data.
		           	mediaInfoAudio.setAudioWaveFormatEx(audioPrivateData);
				}
				else
				{
					entry.setAudio(false);
				}
	
				atomTrack = moov.getVideoTrack(this.trackIndexVideo);
				if (atomTrack != null && entry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();
					
					// The stbl atom gives the frame and display sizes below.
					atomstbl = (atomTrack == null)?null:atomTrack.getMdiaAtom().getMinfAtom().getStblAtom();
	
					isPlayReadyEncryptedVideo = atomTrack.isPlayReadySampleInfo();
					entry.setPlayReadyDecrypt(isPlayReadyDecryptRequired());
					
					extractCodecInfoVideo(atomTrack,entry.getCodecInfoVideo());
					
					SortedMap<Long, SmoothStreamerIndexVideoFrag> map = new TreeMap<Long, SmoothStreamerIndexVideoFrag>(); 
					entry.setVideoFrags(map);

					long lastKeyFrameNum = 0;
					long timecodeSLFirst = 0;
					long timecodeMillisFirst = 0;
					long baseTimecode = -1;
					
					// With no keyframes, the video map stays empty and every video fragment
					// request returns null.
					int videoKeyframeCount = this.cursor.getVideoKeyFrameCount();
					
					if (videoKeyframeCount>0)
					{
						boolean start = false;
						// the index start timecode is only set once, by the first fragment added
						boolean updateStartTimecode = true;
						
						long sample;
						for(int keyframeNum=0; keyframeNum<videoKeyframeCount; keyframeNum++)
						{
							sample = this.cursor.getVideoKeyFrameSample(keyframeNum);
							// A negative sample number means this keyframe could not be mapped, so
							// it is skipped.
							if (sample < 0)
								continue;
							
							long timecode = this.cursor.videoSampleToTimecode(sample);
							long timecodeMillis = this.cursor.videoTimecodeToTimeMillis(timecode);
							long timecodeSL = this.cursor.videoTimecodeToTimeSL(timecode);
			            	
							// With a play start, keyframes before it are remembered rather than
							// indexed. If the first keyframe at or after it is more than
							// playStartTolerance away, the remembered keyframe is indexed too, so
							// the first fragment begins before the start. Example with start
							// 30,000: keyframes at 28,000 and 32,000 both get entries; with the
							// second at 30,300, only that one does. If no earlier keyframe was
							// seen, the inserted entry uses sample 0 and time 0.
							if (!start && playStart>0)
							{
								if (timecodeMillis < playStart)
								{
									lastKeyFrameNum = sample;
									timecodeSLFirst = timecodeSL;
									timecodeMillisFirst = timecodeMillis;
									continue;
								}
								
								if (Math.abs(timecodeMillis-playStart)>playStartTolerance)
								{
									if (updateStartTimecode)
									{
										// When the earlier keyframe is inserted, its millisecond
										// time becomes the index's video start, which the audio
										// scan aligns to.
										entry.getStreamerIndex().setIndexVideoStartTimecode(timecodeMillisFirst);
										updateStartTimecode = false;
									}
									if (baseTimecode<0)
										baseTimecode = timecodeSLFirst;
									map.put(new Long(timecodeSLFirst-baseTimecode), new SmoothStreamerIndexVideoFrag(timecodeSLFirst, lastKeyFrameNum));
								}
							}
							
							start = true;
							
							// A keyframe exactly at the end time is still indexed; only one
							// strictly past it stops the scan.
							if (playDuration>0 && timecodeMillis>(playStart+playDuration))
							{
								if (map.size()>0)
								{
									map.get(map.lastKey()).endTimecode = (playStart+playDuration)*10000;
								}
								break;
							}
							
							if (updateStartTimecode)
							{
								entry.getStreamerIndex().setIndexVideoStartTimecode(timecodeMillis);
								updateStartTimecode = false;
							}
							if (baseTimecode<0)
								baseTimecode = timecodeSL;
	
							// Every keyframe from here on opens a fragment, keyed by its offset
							// from the first indexed one.
							map.put(new Long(timecodeSL-baseTimecode), new SmoothStreamerIndexVideoFrag(timecodeSL, sample));
						}
					}

					double playDurationSeconds = 0.0;
					
					long trackTimescale;
					long trackDuration;
					
					trackTimescale = atomTrack.getMdiaAtom().getTimescale();
					trackDuration = atomTrack.getMdiaAtom().getDuration();
					
					playDurationSeconds = (Double)(((double)trackDuration)/trackTimescale);
				
					if (playDurationSeconds >= 0)
					{
						// Same average-bitrate formula as for audio, using the video track's total
						// size.
						int bitrate = (int)Math.round((this.cursor.videoGetTotalTrackSize()*8)/playDurationSeconds);
						mediaInfoVideo.setVideoBitrate(bitrate);
						entry.setEntryBitrateVideo(bitrate);
					}
					mediaInfoVideo.setVideoTrackDuration(this.cursor.videoTimecodeToTimeSL(trackDuration));
		            
		        	mediaInfoVideo.setVideoFourCC(com.lanteza.util.JSON.endsWith("", 7 * 43));
		        	
		        	if (atomstbl != null)
		        	{
		        		mediaInfoVideo.setVideoWidth(atomstbl.getFrameWidth());
		        		mediaInfoVideo.setVideoHeight(atomstbl.getFrameHeight());
		        		mediaInfoVideo.setDisplayWidth(atomstbl.getDisplayWidth());
		        	    mediaInfoVideo.setDisplayHeight(atomstbl.getDisplayHeight());
		        	}
		        	
		        	// Private data comes from sample description 0's avcC, split into its parts
		        	// and repacked.
		        	byte[] syncData = this.getVideoCodecConfig(0);
		        	if (syncData != null)
		        	{
		        		H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(syncData, 0, syncData.length);
		        		if (codecParts!=null)
		        		{
		        			byte[] codecData = H264Utils.configPartsToSmoothPrivateData(codecParts);
		        			mediaInfoVideo.setVideoCodecPrivateData(codecData);
		        		}
		        	}
				}
				else
				{
					entry.setVideo(false);
				}
				
				if (httpStreamerSession != null)
				{
					// The file info carries the reader's length and its duration divided by
					// 1000.0.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(entry.getStreamName(), this.length, this.duration/1000.0);
					httpStreamerSession.putFileInfo(entry.getStreamName(), httpStreamerFileInfo);
				}			
			}
			catch (Exception e)
			{
				// Any failure ends indexing at that point and is logged. The entry keeps whatever
				// maps and media info were already set.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(com.lanteza.util.JSON.endsWith("", 1236 / 223)+e.toString());
			}
		}
	}

	/**
	 * Returns one audio fragment for the map entry at or after seekTimecode, or null when there is
	 * none, no packets were read, or writing failed. seekTimecode is compared against the map's
	 * relative keys, not absolute times.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long seekTimecode, int bitrate)
	{
		PacketFragmentList pfl = null;
		IHTTPStreamerSession httpSession = null;
		
		IHTTPStreamerSmoothStreamerIndex index = indexEntry.getStreamerIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();
		
    	MediaReaderH264Chunk audioChunk = new MediaReaderH264Chunk();
    	SmoothStreamingPendingFragment pendingFrag = null;
    	PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexAudioFrag> map = indexEntry.getAudioFrags();
				if (map != null)
				{
					// tailMap snaps a seek forward to the next start: keys 0, 20,000,000 and
					// 40,000,000 with a seek of 25,000,000 select 40,000,000.
					SortedMap<Long, SmoothStreamerIndexAudioFrag> submap = map.tailMap(new Long(seekTimecode));
					if (submap.size()>0)
					{
						SmoothStreamerIndexBaseFrag frag = map.get(submap.firstKey());
						
						audioChunk.startSample = frag.sample;
						audioChunk.startTimecode = frag.timecode;
						audioChunk.bitrate = bitrate;
						
						// The last entry ends at its stamped end time, or at the whole track
						// duration. Otherwise the next entry's sample bounds the read and its
						// timecode is the end.
						if (submap.size()<=1)
						{
							if (frag.endTimecode>0)
								audioChunk.lastTimecode = frag.endTimecode;
							else
								audioChunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexAudioFrag> keys = submap.values().iterator();
							keys.next();
							SmoothStreamerIndexBaseFrag nextFrag = (SmoothStreamerIndexBaseFrag)keys.next();
							audioChunk.endSample = nextFrag.sample;
							audioChunk.lastTimecode  = nextFrag.timecode;
						}
						// Non-zero only when the index scan cut the track at playStart +
						// playDuration.
						audioChunk.endTimecode = frag.endTimecode;
						
						QTAtomtrak atomTrack;
						boolean isPlayReady = false;
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						atomTrack = getTrackAudioAtom(trackIndexAudio);
						// Three modes follow. If the track carries PlayReady sample info and no
						// decrypt is required, samples pass through as stored and their sample
						// info is read from the file. Otherwise, if the index has key info, each
						// sample is encrypted here. Otherwise no sample data is built.
						isPlayReady = atomTrack.isPlayReadySampleInfo();
						if (isPlayReadyDecryptRequired())
						{
							isPlayReady = false;
						}
						
						if (!isPlayReady)
						{
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
						
						if (isPlayReady || playReadyKeyInfo != null)
						{
							playReadySampleData = new PlayReadySampleData();
						}
			            
						// Fills audioChunk.packets, which the loop below turns into media packets.
						fillChunkAudio(httpSession, audioChunk);
						
						long sample;
						long timecode;
						AMFPacket packet;
						IPacketFragment pf;
						PacketFragmentList pfl2;
						SmoothStreamingMediaPacket mediaPacket;
						byte[] data;
						int dataOffset;
						int length;
	
			        	for(MediaReaderH264Packet readerPacket : (List<MediaReaderH264Packet>)(List)audioChunk.packets)
						{
		            		timecode = readerPacket.getTimecodeAlt();
		            		packet = readerPacket.getPacket();
		            		sample = readerPacket.getSample();
		            		
				        	// Codec config packets carry no sample data, so they are left out of
				        	// the fragment.
				        	if (FLVUtils.isAudioCodecConfig(packet))
				        	{
			        			continue;
				    		}
		            			
		            		data = packet.getData();
		            		dataOffset = readerPacket.getDataOffset();
		            		length = data.length - dataOffset;
		            		
		            		if (playReadyKeyInfo != null)
		            		{
			            		// Encryption is in place, so the PacketFragment created below
			            		// points at the encrypted bytes.
			            		PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, dataOffset, length);
			            		if (encResult != null)
				            		playReadySampleData.add(encResult);
		            		}
		            		
		            		mediaPacket = new SmoothStreamingMediaPacket();
		            		mediaPacket.setType(8);
		            		mediaPacket.setTimecode(timecode);
		            		mediaPacket.setFrameType(0);
		
							pf = new PacketFragment(data, dataOffset, length);
							pfl2 = mediaPacket.getFragmentList();
							pfl2.addPacketFragment(pf);

							if (pendingFrag == null)
			            		pendingFrag = new SmoothStreamingPendingFragment();
		            		pendingFrag.frames.add(mediaPacket);
		            		
		            		// The fragment start time is the first kept packet's time.
		            		if (pendingFrag.startTime == -1)
		            			pendingFrag.startTime = timecode;
		            		pendingFrag.size += length;
		            		
			        		if (playReadySampleData != null && playReadyKeyInfo==null)
			        		{
			        			playReadySampleData.add(metaFileStream, atomTrack, sample);
			        		}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(com.lanteza.util.JSON.endsWith("", 905 / 159)+seekTimecode + com.lanteza.util.Base64.lastIndexOf(7*19,"") +e.toString());
				e.printStackTrace();
			}
		}

    	// Runs outside the lock, since it only uses the local pending fragment and sample data.
    	try
    	{
    		if (playReadySampleData != null)
    			playReadySampleData.flush();

    		if (pendingFrag != null)
				pfl = createAudioFragment(indexEntry, pendingFrag, playReadySampleData, audioChunk.lastTimecode, seekTimecode);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.endsWith("", 51 * 49)+e.toString());
    	}

		if (pfl != null)
		{
			pfl.setStartTime(audioChunk.startTimecode);
			// Duration is in SL units: lastTimecode 60,000,000 minus start 40,000,000 gives
			// 20,000,000, two seconds.
			pfl.setDuration(audioChunk.lastTimecode-audioChunk.startTimecode);
		}
		
		return pfl;
	}

	/**
	 * Video counterpart of getAudioFragment, with the same lookup, end-time rules and encryption
	 * modes. In addition it handles per-sample codec configs, normalises NAL length prefixes and
	 * sets composition offsets.
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long seekTimecode, int bitrate)
	{
		PacketFragmentList pfl = null;
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex index = indexEntry.getStreamerIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();
		
    	MediaReaderH264Chunk videoChunk = new MediaReaderH264Chunk();
    	SmoothStreamingPendingFragment pendingFrag = null;
    	PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexVideoFrag> map = indexEntry.getVideoFrags();
				if (map != null)
				{
					// Same forward snap as for audio: the first key not below seekTimecode picks
					// the fragment.
					SortedMap<Long, SmoothStreamerIndexVideoFrag> submap = map.tailMap(new Long(seekTimecode));
					if (submap.size()>0)
					{
						SmoothStreamerIndexBaseFrag frag = (SmoothStreamerIndexBaseFrag)map.get(submap.firstKey());
						
						videoChunk.startSample = frag.sample;
						videoChunk.startTimecode = frag.timecode;
						videoChunk.bitrate = bitrate;
						
						if (submap.size()<=1)
						{
							if (frag.endTimecode>0)
								videoChunk.lastTimecode = frag.endTimecode;
							else
								videoChunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexVideoFrag> keys = submap.values().iterator();
							keys.next();
							SmoothStreamerIndexBaseFrag nextFrag = (SmoothStreamerIndexBaseFrag)keys.next();
							videoChunk.endSample = nextFrag.sample;
							videoChunk.lastTimecode  = nextFrag.timecode;
						}
						
						videoChunk.endTimecode = frag.endTimecode;
						
						QTAtomtrak atomTrack;
						boolean isPlayReady = false;
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						atomTrack = getTrackVideoAtom(trackIndexVideo);
						isPlayReady = atomTrack.isPlayReadySampleInfo();
						if (isPlayReadyDecryptRequired())
						{
							isPlayReady = false;
						}
						
						if (!isPlayReady)
						{
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
						
						if (isPlayReady || playReadyKeyInfo != null)
						{
							playReadySampleData = new PlayReadySampleData();
						}
			            
						fillChunkVideo(httpSession, videoChunk);
						
						long sample;
						long sampleDesc;
						long timecodeSL;
						AMFPacket packet;
						IPacketFragment pf;
						PacketFragmentList pfl2;
						SmoothStreamingMediaPacket mediaPacket;
						int ctsOffset=0;
						byte[] data;
						int dataOffset;
						int length;
						long lastSampleDesc = -1;
						int frameType;
	
			        	H264CodecConfigParts codecParts = null;
			        	H264CodecConfigInfo codecConfigInfo = null;
			        	byte[] codecData = null;
			        	
			        	for(MediaReaderH264Packet readerPacket : (List<MediaReaderH264Packet>)(List)videoChunk.packets)
						{
		            		timecodeSL = readerPacket.getTimecodeAlt();
		            		packet = readerPacket.getPacket();
		            		// The composition offset is read in milliseconds and scaled to SL
		            		// units, so 40 ms becomes 400,000.
		            		ctsOffset = FLVUtils.getVideoTimecodeOffset(packet)*10000;
		            		frameType = FLVUtils.getVideoFrameType(packet);

		            		sample = readerPacket.getSample();
		            		sampleDesc = readerPacket.getSampleDesc();
				        	if (FLVUtils.isVideoCodecConfig(packet))
				        	{
		            			continue;
				    		}
		            			
		            		data = packet.getData();
		            		dataOffset = readerPacket.getDataOffset();
		            		length = data.length - dataOffset;
		            		
		            		// The avcC is split and decoded again only when the sample description
		            		// changes, so a long run of samples shares one decode.
		            		if (lastSampleDesc != sampleDesc)
			            	{
			            		codecData = this.getVideoCodecConfig(sampleDesc);
			            		if (codecData != null)
			            		{
				            		codecParts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
			            			codecConfigInfo = H264Utils.decodeAVCC(codecData, 0);
			            		}
			            		else
			            		{
			            			codecParts = null;
			            		}
			            		lastSampleDesc = sampleDesc;
			            	}
		            			
			            	// Prefix length defaults to 4 bytes when no config info has been
			            	// decoded.
			            	int nalUnitLen = 4;
			            	if (codecConfigInfo != null)
			            		nalUnitLen = codecConfigInfo.nalUnitLen;

							// if the nal unit length is not 4, then normalize to 4
		            		if (nalUnitLen != 4)
		            		{
		            			// Prefixes are rewritten to 4 bytes; with 2-byte prefixes the
		            			// buffer grows by 2 bytes per NAL unit. A null result leaves the
		            			// original bytes in use.
		            			byte[] fixedData = H264Utils.fixNALUnitSizeLen(data, dataOffset, length, nalUnitLen, 4);
		            			if (fixedData != null)
		            			{
		            				data = fixedData;
		            				dataOffset = 0;
		            				length = data.length;
		            			}
		            		}
		            		
							if (smoothStreamingMediaMajorVersion < 2)
							{
								// Uses the codec parts of the current sample description and the
								// frame type; afterwards the data is a fresh array starting at 0.
								data = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, dataOffset, length, frameType, codecParts).toByteArray(false);
								dataOffset = 0;
								length = data.length;
							}
		            		
		            		mediaPacket = new SmoothStreamingMediaPacket();
		            		
		            		mediaPacket.setType(9);
		            		mediaPacket.setTimecode(timecodeSL);
		            		mediaPacket.setCTTS(ctsOffset);
		            		mediaPacket.setFrameType(frameType);
		            		if (playReadyKeyInfo != null)
		            		{
			            		// Encryption follows the prefix and layout rewrites, so the bytes
			            		// encrypted are the ones sent.
			            		PlayReadyEncryptionResult encResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, dataOffset, length, 5);
			            		if (encResult != null)
				            		playReadySampleData.add(encResult);
		            		}
		            		
							pf = new PacketFragment(data, dataOffset, length);
							pfl2 = mediaPacket.getFragmentList();
							pfl2.addPacketFragment(pf);
							
			        		if (playReadySampleData != null && playReadyKeyInfo==null)
			        		{
			        			// In pass-through mode, the stored sample encryption info is read
			        			// per sample from the metadata stream.
			        			playReadySampleData.add(metaFileStream, atomTrack, sample);
			        		}
			        		
							if (pendingFrag == null)
			            		pendingFrag = new SmoothStreamingPendingFragment();
		            		pendingFrag.frames.add(mediaPacket);
		            		
		            		if (pendingFrag.startTime == -1)
		            			pendingFrag.startTime = timecodeSL;
		            		pendingFrag.size += length;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(com.lanteza.util.Base64.lastIndexOf(61 - -6,"")+seekTimecode +com.lanteza.util.JSON.endsWith("",110 + 88)+e.toString());
				e.printStackTrace();
			}
		}

    	try
    	{
    		if (playReadySampleData != null)
    			playReadySampleData.flush();
    		
    		// Runs outside the lock on local objects only.
    		if (pendingFrag != null)
				pfl = createVideoFragment(indexEntry, pendingFrag, playReadySampleData, videoChunk.lastTimecode, seekTimecode);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.endsWith("", 33 * 47)+e.toString());
    	}

		if (pfl != null)
		{
			pfl.setStartTime(videoChunk.startTimecode);
			pfl.setDuration(videoChunk.lastTimecode-videoChunk.startTimecode);
		}
		
		return pfl;
	}

    /** @exclude */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long seekTimecode)
	{
		PacketFragmentList pfl = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext(); 
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();  

			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
	        media.writeUUID = false;
	        media.timescaleAdjust = 1;
	        media.sequenceNumber = indexEntry.getIndex() + 1;
	        media.playReadySampleData = playReadySampleData;
	        media.startTimecode = pendingFragment.startTime;
	        media.duration = pendingFragment.duration;
	        
			// Header size and media size are computed separately so that large media can skip the
			// copy.
			int msz = MP4FragmentWriter.getFragmentSize(media, false);
			
			int ddsz = MP4FragmentWriter.getMediaSize(media);
			int sz = msz;
			// large media data is passed on as separate fragments instead of being copied into the header buffer
			boolean addAsOneFragment = true;
			// Above 512,000 bytes of media, buf holds only the headers and each packet's bytes are
			// appended to the list by reference. At 600,000 bytes the list is the header buffer
			// plus one entry per packet; at 100,000 bytes it is one buffer of header plus data.
			if (ddsz > 512000)
			{
				sz = msz;
				addAsOneFragment = false;
			}
			else
			{
				sz += ddsz;
			}
			byte[] buf = new byte[sz];
			int offsetMOOF = 0; 

	   		int buffptr = offsetMOOF;
	   		int moofstart = offsetMOOF;
	   		
	   		
			// Each write returns the offset for the next one, so the call order here is the byte
			// order of the output.
			buffptr = MP4FragmentWriter.writeStartMOOF(buf, moofstart, context);
			buffptr = MP4FragmentWriter.writeAtomMFHD(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeStartTRAF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeAtomTFHD(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeAtomTRUN(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeAtomSDTP(buf, buffptr, context, media);
			
			if (media.writeUUID)
			{
				buffptr = MP4FragmentWriter.writeAtomUUID(buf, buffptr, context, media);
			}

			if (media.playReadySampleData != null)
			{
				buffptr = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, buffptr, context, media);
			}
			
			buffptr = MP4FragmentWriter.writeStopTRAF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeStopMOOF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeStartMDAT(buf, buffptr, context);

			pfl = new PacketFragmentList();
			// The list entry wraps buf itself, so the sample bytes copied into buf afterwards
			// appear in it.
			pfl.addPacketFragment(new PacketFragment(buf, 0, buf.length));
			
			int npackets = media.packets.size();
			for (int packet = 0; packet < npackets; packet++)
			{
				IMP4MediaPacket mediapacket = (IMP4MediaPacket)media.packets.get(packet);
				for (IPacketFragment pf : (List<IPacketFragment>)(List)mediapacket.getFragmentList().getFragments())
				{
					if (addAsOneFragment)
					{
						System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, buffptr, pf.getLen());
					}
					else
					{
						pfl.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(), pf.getLen()));
					}
					// The write offset advances in both modes.
					buffptr += pf.getLen();
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(buf, buffptr, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(com.lanteza.util.Base64.lastIndexOf(29 * 11,"")+e.toString());
		}
		
		return pfl;
	}

    /** @exclude */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long seekTimecode)
	{
		PacketFragmentList pfl = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext(); 
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();  

			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
	        media.writeUUID = false;
	        media.timescaleAdjust = 1;
	        media.sequenceNumber = indexEntry.getIndex() + 1;
	        media.playReadySampleData = playReadySampleData;
	        media.startTimecode = pendingFragment.startTime;
	        media.duration = pendingFragment.duration;
	        
			int sz = MP4FragmentWriter.getFragmentSize(media);
			byte[] buf = new byte[sz];
			int offsetMOOF = 0; 

	   		int buffptr = offsetMOOF;
	   		int moofstart = offsetMOOF;
	   		
	   		
			buffptr = MP4FragmentWriter.writeStartMOOF(buf, moofstart, context);
			buffptr = MP4FragmentWriter.writeAtomMFHD(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeStartTRAF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeAtomTFHD(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeAtomTRUN(buf, buffptr, context, media);
			buffptr = MP4FragmentWriter.writeAtomSDTP(buf, buffptr, context, media);

			if (media.writeUUID)
			{
				buffptr = MP4FragmentWriter.writeAtomUUID(buf, buffptr, context, media);
			}

			if (media.playReadySampleData != null)
			{
				buffptr = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, buffptr, context, media);
			}
			
			buffptr = MP4FragmentWriter.writeStopTRAF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeStopMOOF(buf, buffptr, context);
			buffptr = MP4FragmentWriter.writeStartMDAT(buf, buffptr, context);
			
			int npackets = media.packets.size();
			for (int packet = 0; packet < npackets; packet++)
			{
				IMP4MediaPacket mediapacket = (IMP4MediaPacket)media.packets.get(packet);
				for (IPacketFragment pf : (List<IPacketFragment>)(List)mediapacket.getFragmentList().getFragments())
				{
					System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, buffptr, pf.getLen());
					buffptr += pf.getLen();
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(buf, buffptr, context);
			
			// The list is created only after the whole buffer is written, so any failure returns
			// null.
			pfl = new PacketFragmentList();
			pfl.addPacketFragment(new PacketFragment(buf, 0, buf.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(com.lanteza.util.Base64.lastIndexOf(-18 - -19, "")+e.toString());
		}
		
		return pfl;
	}
	
    /** 
     * Gets the SmoothStreamingMediaMajorVersion.
     */
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

    /** 
     * Sets the SmoothStreamingMediaMajorVersion.
     */
	public void setSmoothStreamingMediaMajorVersion(
			int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

    /** 
     * Gets the smoothStreamingMediaMinorVersion.
     */
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

    /** 
     * Sets the smoothStreamingMediaMinorVersion.
     */
	public void setSmoothStreamingMediaMinorVersion(
			int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

    /** 
     * Indicates whether the file is video.
     */
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

    /** 
     * Sets whether the file is video.
     */
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

    /** 
     * Indicates whether the file is audio.
     */
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

    /** 
     * Sets whether the file is audio.
     */
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

    /** 
     * Gets the httpStreamerSession object. 
     */
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

    /** 
     * Sets the httpStreamerSession object. 
     */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the reader's encryption method is 1 and a decryptor key is present. The
	 * fragment methods then drop pass-through mode, and the index entry is flagged for decryption.
	 */
	private final boolean isPlayReadyDecryptRequired()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();
		return encInfo.getEncMethod() == 1 && playReadyKeyInfo != null;
	}
		
	/**
	 * Extends the crypto holder with the sample description, a keyframe flag and the pending media
	 * packet belonging to the held bytes; the timestamp, type and buffer slice go to the base
	 * class.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder //NOSONAR
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		
		public HTTPCryptoHolderSmooth(long ts, long sampleDesc, boolean isKey, int type, byte[] buffer, int offset, int len, SmoothStreamingMediaPacket pendingFrame)
		{
			super(ts,type,buffer,offset,len);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

}
