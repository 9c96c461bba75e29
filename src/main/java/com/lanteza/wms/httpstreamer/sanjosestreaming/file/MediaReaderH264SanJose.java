/*
 * Splits an opened H.264 media file into timed chunks for San Jose HTTP streaming, then produces
 * the bytes of a requested chunk. indexFile must run before fillChunk. It reads configuration once
 * and derives bitrates, frame sizes and metadata from the file's audio and video tracks. It then
 * records chunk index items on the stream item, cut at video keyframes when the file has any and
 * at fixed intervals otherwise. fillChunk turns one of those items back into a time and sample
 * range, gets its packets from the inherited reader and writes each packet into the output chunk
 * between an RTMP header and footer, holding the inherited lock around the shared cursor and
 * container. Caption packets built from an AMF timed-text provider can be merged by time into a
 * packet list.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;

	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created in initTimedTextDelegates.
	 */
	private static final Object captionWarnMessage = Base64.lastIndexOf(481/72, "");
	
	/**
	 * Slack taken off the target duration when deciding whether a keyframe closes a chunk: with
	 * the defaults, a chunk is cut at the first keyframe 9850 ms or more after its start.
	 */
	private int chunkMarginMillis = 150;					// 150 ms
	private int chunkDurationMillis = 10 * 1000;			// 10 sec

	/**
	 * Largest gap between the requested play start and the first keyframe at or after it that
	 * still lets that keyframe open the first chunk; a wider gap makes the previous keyframe open
	 * it instead.
	 */
	private int startToleranceMillis = 500;					// 500 ms

	/**
	 * Cleared by applyProperties so that configuration is read only once per reader.
	 */
	private boolean propertiesPending = true;

	/**
	 * Default caption delegate class name, replaced by a vhost property and then by a timed-text
	 * application property when those are set.
	 */
	protected String captionsDelegateClass = JSON.endsWith("", 54 + 54);
	/**
	 * Set together with amfCaptionProvider by initTimedTextDelegates; insertCaptions adds nothing
	 * while the provider is null.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderAMF amfCaptionProvider = null;

	@Override
	public void open(String basePath, String extension)
	{
		// The cursor type is chosen before the base class opens the file.
		setCursorType(0);
		
		super.open(basePath, extension);
	}

	private final void applyProperties(HTTPStreamerSanJoseIndexItem streamItem)
	{
		// Returns at once after the first call, even when that call found no application context.
		if (!propertiesPending)
			return;

		// Without an application context every setting keeps its field default, but the properties
		// are still marked as applied.
		IHTTPStreamerApplicationContext appContext = streamItem.getIndex().getApplicationContext();
		if (appContext != null)
		{
			WMSProperties httpStreamerVHostProps = appContext.getProperties();
			WMSProperties timedTextAppProps = appContext.getAppInstance().getTimedTextProperties();
			WMSProperties httpStreamerAppProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Each setting is read first from the vhost-level streamer properties and then from
			// the application-level ones, each read using the current value as its default, so an
			// application value overrides a vhost value, which overrides the field default.
			chunkMarginMillis = httpStreamerVHostProps.getPropertyInt(Base64.lastIndexOf(-38+78, ""), chunkMarginMillis);
			chunkMarginMillis = httpStreamerAppProps.getPropertyInt(Base64.lastIndexOf(810/165, ""), chunkMarginMillis);

			startToleranceMillis = httpStreamerAppProps.getPropertyInt(JSON.endsWith("", -13-(-27)), startToleranceMillis);

			// override default chunk duration values
			chunkDurationMillis = httpStreamerVHostProps.getPropertyInt(JSON.endsWith("", 41*13), chunkDurationMillis);
			chunkDurationMillis = httpStreamerAppProps.getPropertyInt(Base64.lastIndexOf(81-74, ""), chunkDurationMillis);
			
			// Two property names are accepted for the optimized-read flag, and each is read at
			// both levels; the last of the four reads that finds a value wins.
			optimizeFileReads = httpStreamerVHostProps.getPropertyBoolean(JSON.endsWith("", 41*53), optimizeFileReads);
			optimizeFileReads = httpStreamerAppProps.getPropertyBoolean(JSON.endsWith("", 126+25), optimizeFileReads);
			optimizeFileReads = httpStreamerVHostProps.getPropertyBoolean(Base64.lastIndexOf(47-41, ""), optimizeFileReads);
			optimizeFileReads = httpStreamerAppProps.getPropertyBoolean(Base64.lastIndexOf(-45-30, ""), optimizeFileReads);
			
			optimizeFileReadsBufferSize = httpStreamerVHostProps.getPropertyInt(JSON.endsWith("", 31*11), optimizeFileReadsBufferSize);
			optimizeFileReadsBufferSize = httpStreamerAppProps.getPropertyInt(JSON.endsWith("", 842/156), optimizeFileReadsBufferSize);
			
			// Accept alternative property names for the caption enable 
			captionsEnabled = httpStreamerVHostProps.getPropertyBoolean(Base64.lastIndexOf(-8-46, ""), captionsEnabled);
			// Caption enablement is read under two names from the vhost properties and the
			// timed-text application properties, and later reads take precedence.
			captionsEnabled = timedTextAppProps.getPropertyBoolean(Base64.lastIndexOf(55-24, ""), captionsEnabled);
			captionsEnabled = httpStreamerVHostProps.getPropertyBoolean(Base64.lastIndexOf(568/88, ""), captionsEnabled);
			captionsEnabled = timedTextAppProps.getPropertyBoolean(JSON.endsWith("", 666/99), captionsEnabled);

			// Get Caption delegate class to be used
			captionsDelegateClass = httpStreamerVHostProps.getPropertyStr(Base64.lastIndexOf(-65-26, ""), captionsDelegateClass);
			captionsDelegateClass = timedTextAppProps.getPropertyStr(Base64.lastIndexOf(95+63, ""), captionsDelegateClass);
			
		}

		// don't need to do this every time.
		propertiesPending = false;
	}

	/**
	 * Creates the caption delegate only when captions are enabled and no delegate exists yet, so
	 * calls after a success do nothing. After the timed text is indexed, it picks the first
	 * language, in the map's iteration order, whose provider implements ITimedTextProviderAMF. If
	 * no delegate is created or no language qualifies, amfCaptionProvider stays null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (!captionsEnabled || captionsDelegate != null)
			return;
		
		// createInstance method will instantiate the caption delegate from the class provided in the property
		captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
		if (captionsDelegate == null)
		{
			// captionsDelegate stays null here, so a later call tries to create it again.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(196/44, ""), captionWarnMessage, captionsDelegateClass));
			return;
		}
		
		// The timed text is indexed before the delegate is asked which caption languages it has.
		captionsDelegate.indexTimedText();

		Map<String, IVODTimedTextProvider> captionLanguages = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
		if (captionLanguages == null || captionLanguages.isEmpty())
		{
			return;
		}
		
		for (String langId : captionLanguages.keySet())
		{
			IVODTimedTextProvider provider = captionLanguages.get(langId);
			// Languages whose provider has no AMF form are skipped.
			if (!(provider instanceof ITimedTextProviderAMF))
				continue;
			amfCaptionProvider = (ITimedTextProviderAMF) provider;
			captionLanguageId = langId;
			break;
		}
	}
	
	/**
	 * Appends chunk index items, numbered from 1, to the stream item and fills in its bitrate,
	 * size, mime type and metadata fields. An exception inside the locked block is logged and ends
	 * indexing, leaving whatever was already added. Caption setup still runs afterwards.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem streamItem)
	{
		applyProperties(streamItem);
		
		synchronized (lock)
		{
			try
			{
	        	QTAtommoov moovAtom = container.getMoovAtom();
	        	
	        	// Either track may be absent, in which case its bitrate stays 0 and its codec info
	        	// is not filled.
	        	QTAtomtrak audioTrakAtom = moovAtom.getAudioTrack(trackIndexAudio);
	        	QTAtomtrak videoTrakAtom = moovAtom.getVideoTrack(trackIndexVideo);
	        		
	        	int audioBitrate = 0;
	        	int videoBitrate = 0;
	        	int videoWidth = -1;
	        	int videoHeight = -1;
	        	int videoDisplayWidth = -1;
	        	int videoDisplayHeight = -1;
	        	int videoAvcLevel = -1;
	        	int videoAvcProfile = -1;
	            String mimeType = JSON.endsWith("", 515/94);
	            
	        	if (audioTrakAtom != null)
	        	{
	        		double audioMediaTime = 0.0;
	        		long audioTimeScale = audioTrakAtom.getMdiaAtom().getTimescale();
	        		long audioDuration = audioTrakAtom.getMdiaAtom().getDuration();
	        		// Bitrate is track bytes times 8 over seconds of media: 1,250,000 bytes with
	        		// duration 900,000 at timescale 90,000 (10 s) gives 1,000,000 bits per second.
	        		audioMediaTime = ((double)(audioDuration)/(double)(audioTimeScale));	
	        		long audioTrackSize = cursor.audioGetTotalTrackSize();
	        		
	        		if (audioMediaTime >= 0.0)
	        			audioBitrate = (int)Math.round((audioTrackSize * 8L) / audioMediaTime);
	        		
	        		isPlayReadyEncryptedAudio = audioTrakAtom.isPlayReadySampleInfo();
	        		extractCodecInfoAudio(audioTrakAtom, streamItem.getCodecInfoAudio());
	        	}

	        	if (videoTrakAtom != null)
	        	{
	        		QTAtomstbl videoStblAtom = videoTrakAtom == null?null:videoTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
	        		
	        		double videoMediaTime = 0.0;
	        		long videoTimeScale = videoTrakAtom.getMdiaAtom().getTimescale();
	        		long videoDuration = videoTrakAtom.getMdiaAtom().getDuration();
	        		videoMediaTime = ((double)(videoDuration)/(double)(videoTimeScale));	
	        		long videoTrackSize = cursor.videoGetTotalTrackSize();
	        		
	        		if (videoMediaTime >= 0.0)
	        			videoBitrate = (int)Math.round((videoTrackSize * 8L) / videoMediaTime);
	
	        		isPlayReadyEncryptedVideo = videoTrakAtom.isPlayReadySampleInfo();
	        		extractCodecInfoVideo(videoTrakAtom, streamItem.getCodecInfoVideo());
	
		        	// Frame and display sizes come from the sample table; without one they stay at
		        	// -1 and are not stored below.
		        	if (videoStblAtom != null)
		        	{
		        		videoWidth = videoStblAtom.getFrameWidth();
		        		videoHeight = videoStblAtom.getFrameHeight();
		        		videoDisplayWidth = videoStblAtom.getDisplayWidth();
		        		videoDisplayHeight = videoStblAtom.getDisplayHeight();
		        	}
		            
	        	}
	        	else
	        	{
	        		// With no video track, the mime type depends on the audio codec: codec 2
	        		// chooses one value and every other codec another.
	        		if (audioCodec == 2)
	        			mimeType = JSON.endsWith("", 117+86);
	        		else
	        			mimeType = JSON.endsWith("", 9);
	        	}
	        		       			 
				// The metadata is stored both as raw bytes and as text from Base64.encodeBytes.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					streamItem.setMetaDataBytes(metaDataBytes);
					streamItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				streamItem.setDuration(duration);
				streamItem.setAudioBitrate(audioBitrate);
				streamItem.setVideoBitrate(videoBitrate);
				streamItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Values of zero or less, including the -1 defaults, leave the matching field of
				// the stream item as it was.
				if (videoWidth > 0)
					streamItem.setWidth(videoWidth);
				if (videoHeight > 0)
					streamItem.setHeight(videoHeight);
				if (videoDisplayWidth > 0)
					streamItem.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					streamItem.setDisplayHeight(videoDisplayHeight);
				if (videoAvcLevel > 0)
					streamItem.setAvcLevel(videoAvcLevel);
				if (videoAvcProfile > 0)
					streamItem.setAvcProfile(videoAvcProfile);
				streamItem.setMimeType(mimeType);
				
				// playStart and playDuration, in milliseconds, limit indexing to a window; a value
				// of zero or less means from the beginning or to the end of the file.
				long playStart = streamItem.getPlayStart();
				long playDuration = streamItem.getPlayDuration();
				
				// With keyframes, each chunk starts and ends on a keyframe, so chunk lengths only
				// approximate chunkDurationMillis.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					long startTimecode = 0;
					long startVideoSample = 0;
					
					long lastTimecode = 0;
					long lastVideoSample = 0;
					boolean foundFirst = false;
					int streamItemIndex = 0;
					boolean finalChunkNotAdded = true;
					
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long keyFrameSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped and take no part in chunking.
						if (keyFrameSample < 0)
							continue;
						
						long keyFrameTimecode = cursor.videoSampleToTimecode(keyFrameSample);
						long keyFrameTimeMillis = cursor.videoTimecodeToTimeMillis(keyFrameTimecode);
						
						// Keyframes before playStart are remembered and skipped. For playStart
						// 20000, keyframes at 18000 and 22000 and a 500 ms tolerance, the gap is
						// 2000 ms, so the first chunk starts at 18000. If no keyframe came before
						// playStart, the start falls back to time 0 and sample 0.
						if (foundFirst == false && playStart > 0)
						{
							if (keyFrameTimeMillis < playStart)
							{
								lastTimecode = keyFrameTimeMillis;
								lastVideoSample = keyFrameSample;
								continue;
							}
							else
							{
								long diff = Math.abs(keyFrameTimeMillis-playStart);
								if(diff < startToleranceMillis)
								{
									startTimecode = keyFrameTimeMillis;
									startVideoSample = keyFrameSample;
								}
								else
								{
									startTimecode = lastTimecode;
									startVideoSample = lastVideoSample;
								}
							}
						}
						
						foundFirst = true;
						
						// Once a keyframe reaches the end of the window, a last chunk is closed at
						// the window end, capped at the file duration. Its last sample is -2 and
						// the loop stops, and finalChunkNotAdded keeps the trailing chunk below
						// from being added.
						if (playDuration > 0)
						{
							if (keyFrameTimeMillis >= playStart + playDuration)
							{
								HTTPStreamerSanJoseIndexItemH264 streamItemH264 = new HTTPStreamerSanJoseIndexItemH264();
								streamItemH264.setIndex(++streamItemIndex);
								streamItemH264.setStartTimecode(startTimecode);
								streamItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));
								streamItemH264.setStartVideoSample(startVideoSample);
								streamItemH264.setLastVideoSample(-2);
								streamItem.addIndexItem(streamItemH264);								
								finalChunkNotAdded = false;
								break;
							}
						}
						
						// For keyframes every 2000 ms from 0 with the defaults, 2000 to 8000 fall
						// short. 10000 meets 9850, so chunk 1 is [0, 10000] and 10000 opens chunk
						// 2.
						if (keyFrameTimeMillis - startTimecode >= chunkDurationMillis-chunkMarginMillis)
						{
							HTTPStreamerSanJoseIndexItemH264 streamItemH264 = new HTTPStreamerSanJoseIndexItemH264();
							streamItemH264.setIndex(++streamItemIndex);
							streamItemH264.setStartTimecode(startTimecode);
							streamItemH264.setStopTimecode(keyFrameTimeMillis);
							streamItemH264.setStartVideoSample(startVideoSample);
							streamItemH264.setLastVideoSample(keyFrameSample);
							streamItem.addIndexItem(streamItemH264);
							
							startTimecode = keyFrameTimeMillis;
							startVideoSample = keyFrameSample;
						}
						
					}
					
					// The span from the last cut keyframe to the window end, or to the file
					// duration, becomes the final chunk, marked with last sample -1.
					if (finalChunkNotAdded && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 streamItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						streamItemH264.setIndex(++streamItemIndex);
						streamItemH264.setStartTimecode(startTimecode);
						if (playDuration > 0)
							streamItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							streamItemH264.setStopTimecode(duration);
						streamItemH264.setStartVideoSample(startVideoSample);
						streamItemH264.setLastVideoSample(-1);
						streamItem.addIndexItem(streamItemH264);
					}
				}
				else
				{
					// Without keyframes, the window is cut into fixed chunks with no sample
					// numbers. A 25000 ms file gives [0, 10000], [10000, 20000] and [20000,
					// 25000].
					long startTimecode = 0L;
					if (playStart > 0)
						startTimecode = playStart;

					int streamItemIndex = 0;
					long maxTimecode = duration;
					if (playDuration > 0)
						maxTimecode = Math.min(duration, playStart+playDuration);
					
					while (true)
					{
						long thisChunkDuration = chunkDurationMillis;
						// The last chunk is shortened to end at maxTimecode. If the start is
						// already at or past it, the duration is zero or less and the loop ends
						// without adding a chunk.
						if (startTimecode + chunkDurationMillis > maxTimecode)
							thisChunkDuration = maxTimecode - startTimecode;
						if (thisChunkDuration <= 0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 streamItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						streamItemH264.setIndex(++streamItemIndex);
						streamItemH264.setStartTimecode(startTimecode);
						streamItemH264.setStopTimecode(startTimecode + thisChunkDuration);
						streamItemH264.setStartVideoSample(-1);
						streamItemH264.setLastVideoSample(-1);
						streamItem.addIndexItem(streamItemH264);
						startTimecode += thisChunkDuration;
						
						if (startTimecode >= maxTimecode)
							break;
					}
				}
				
				// Records the file length and its duration in seconds in the session under the
				// stream name; 25000 ms is stored as 25.0.
				IHTTPStreamerSession httpSession = streamItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo streamInfo = new HTTPStreamerFileInfo(streamItem.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(streamItem.getStreamName(), streamInfo);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.lastIndexOf(5-37, "")+e.toString());
			}
		}

		if (captionsEnabled)
		{
			// The request is kept in the inherited field as well as passed to the delegate setup.
			captionRequest = streamItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(streamItem.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Rebuilds a MediaReaderH264Chunk from an index item made by indexFile. If rbIndexItem is not
	 * an HTTPStreamerSanJoseIndexItemH264, the cast throws, and the exception is logged and
	 * printed. The session passed on is null when the stream item has no index.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem rbIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int outputBitrate)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex index = streamItem.getIndex();
				if (index != null)
					httpSession = index.getHttpStreamerSession();
		
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
	
				mediaChunk.timecodeStart = rbIndexItem.getStartTimecode();
				// The duration is the item's stop minus start, so [10000, 20000] gives a 10000 ms
				// chunk.
				mediaChunk.timecodeDuration = rbIndexItem.getStopTimecode() - mediaChunk.timecodeStart;
	
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) rbIndexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) rbIndexItem).getLastVideoSample();
		
				mediaChunk.chunkDurationTarget = chunkDurationMillis;	
				mediaChunk.bitrate = outputBitrate;
				
				// The inherited fillChunk reads the chunk's samples into mediaChunk.packets.
				fillChunk(httpSession, mediaChunk);
	        
				// Each packet's whole data buffer goes out in list order, between an RTMP header
				// carrying its type, length and absolute timecode and a footer carrying the same
				// length.
				for (MediaReaderH264Packet mediaPkt : (List<MediaReaderH264Packet>) (List) mediaChunk.packets)
				{
					int type = mediaPkt.getPacketType();
		        	AMFPacket amfPacket = mediaPkt.getPacket();
		        	long timecode = amfPacket.getAbsTimecode();
		        	
		            byte[] dataBuffer = amfPacket.getData();
		            int dataOfs = 0;
			        int dataLen = dataBuffer.length-dataOfs;
	
			        chunk.addRTMPHeader(type, dataLen, timecode);
		            chunk.addBlock(dataBuffer, dataOfs, dataLen);
		            chunk.addRTMPFooter(dataLen);
				}
				
				// The chunk's start and duration come from the index item, not from the packets
				// written.
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.endsWith("", -66-(-23))+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Merges caption packets for the chunk's time span into the packet list, using frames from
	 * amfCaptionProvider sorted by start time. Frames are taken one at a time from the front of
	 * the sorted map. A frame still pending when the packets run out is appended at the end.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate == null)
			return;
		if (amfCaptionProvider == null)
			return;

		// Timing needed
		long startTime = mediaChunk.timecodeStart;
		long endTime = startTime + mediaChunk.timecodeDuration;
		// Track index 99 is used when the provider has no rendition for the chosen language.
		int captionTrackIndex = 99;						// fall back to some arbitrary value 
		TimedTextLanguageRenditionAMF langRendition = amfCaptionProvider.getLanguageRenditionAMF(captionLanguageId);
		if (langRendition != null)
		{
			captionTrackIndex = langRendition.getTrackIndex();
		}

		// Need a map to hold keys in order
		Map<Long, TimedTextAMF> orderedTimedTextFrames = new TreeMap<Long, TimedTextAMF>();

		// Get the frames for the given language
		TimedTextAMFDataSet dataSet = amfCaptionProvider.getTimedTextAMF(captionLanguageId, startTime, endTime);
		
		// no frames
		if (dataSet == null)
			return;

		// put the frames into a map, they'll be in order when put in
		orderedTimedTextFrames.putAll(dataSet.getTimedTextMap());
		
		// A data set with an empty map adds no packets.
		if (orderedTimedTextFrames.isEmpty())
			return;
		
        // remove an element so as to get a packet ready
		TimedTextAMF frame = orderedTimedTextFrames.remove(((TreeMap<Long, TimedTextAMF>) orderedTimedTextFrames).firstKey());
		// The frame's own start time, not the chunk start, decides where its packet is placed and
		// becomes its timecode.
		startTime = frame.getStartTime();

		int i = 0;
        // The loop walks a snapshot of the list, so inserting into packets does not disturb it,
        // while i counts positions in the live list.
        MediaReaderH264Packet[] packetArray = packets.toArray(new MediaReaderH264Packet[packets.size()]);
        for (MediaReaderH264Packet packet : packetArray)
        {
        	if (startTime >= packet.getTimecode())
        	{
    			// add current packet to the list
                packets.add(i, buildCaptionPacket(frame, startTime, captionTrackIndex));
        		
                // don't need the current frame
    			frame = null;

                // see if there are more frames to process
                if (orderedTimedTextFrames.isEmpty())
                    break;

                // remove next frame, set up for the next compare
                frame = orderedTimedTextFrames.remove(((TreeMap<Long, TimedTextAMF>) orderedTimedTextFrames).firstKey());
                startTime = frame.getStartTime();
            }

            i++;
        }

        // there are some extra frames that didn't have packets to be inserted before, add them on to the end
        if (frame != null)
        	packets.add(buildCaptionPacket(frame, startTime, captionTrackIndex));
	}

	/**
	 * Serializes the caption list into an AMFPacket of type 18, the RTMP data-message type,
	 * stamped with ts in milliseconds. The packet timecode ts * 90 converts to 90 kHz ticks, so
	 * 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF timedTextData, long ts, int captionTrackIndex)
	{
		AMFDataList captionData = buildCaptionAmf(timedTextData, captionTrackIndex);
	    byte[] byteArray = captionData.serialize(0);

	    AMFPacket amfPacket = new AMFPacket();
	    amfPacket.setType(18);
	    amfPacket.setAbsTimecode(ts);
	    amfPacket.setDataBuffer(byteArray);

	    return new MediaReaderH264Packet(amfPacket, ts * 90, -1, 0, false);
	}

	/**
	 * The list holds the frame's text type followed by an object with three properties: the
	 * caption text, the track index and the language id.
	 */
	private final AMFDataList buildCaptionAmf(TimedTextAMF timedTextData, int captionTrackIndex)
	{
	    AMFDataList amfList = new AMFDataList();
	    AMFDataObj amfPropObj = new AMFDataObj();

	    amfList.add(new AMFDataItem(timedTextData.getTextType()));
	    amfList.add(amfPropObj);

	    amfPropObj.put(Base64.lastIndexOf(53*49, ""),        new AMFDataItem(timedTextData.getText()));
	    amfPropObj.put(Base64.lastIndexOf(567/169, ""),  new AMFDataItem(captionTrackIndex));
	    amfPropObj.put(JSON.endsWith("", -47-46),      new AMFDataItem(timedTextData.getLanguageId()));
	    
	    return amfList;
	}
}
