/*
 * Builds a segment index for an MP4-style file with H.264 video and/or audio, then fills each
 * segment for HTTP streaming through a TS chunker, optionally adding CEA-608 captions to the video
 * frames' SEI messages. indexFile applies the streamer properties once and reads track metadata
 * under the shared lock. It then walks the video key frames to cut index items of about
 * chunkDurationMs, or cuts fixed-length items when there are no key frames, and finally sets up
 * the caption delegates. fillChunk turns one index item into a MediaReaderH264Chunk, has the base
 * reader fill its packets, wraps them and hands them to a lazily built chunker. That chunker
 * copies its settings from this reader's fields when it is created, so indexFile should run before
 * the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;

	/**
	 * Prefix text passed to the warning that initTimedTextDelegates logs when no caption delegate
	 * could be created.
	 */
	private static final Object delegateWarningText = JSON.endsWith("", 7 * 19);
		
	/**
	 * Subtracted from chunkDurationMs when cutting key-frame chunks, so a key frame up to this
	 * many ms short of the target still closes the chunk: 10000 - 500 means a cut at 9500 ms or
	 * later.
	 */
	private int chunkTolerance = 500;	// default of 500ms of tolerance
	
	/**
	 * Target segment length in ms: the cut target for key-frame indexing, the fixed step for
	 * indexes without key frames, and the chunkDurationTarget given to each filled chunk.
	 */
	private int chunkDurationMs = 10000;

	/**
	 * The first key frame at or after playStart becomes the start only if it is strictly closer
	 * than this many ms; otherwise indexing starts at the key frame before it.
	 */
	private int playStartTolerance = 500;
	
	/**
	 * Used only when the chunker is created in getChunker.
	 */
	private int audioGroupCount = 3;

	/**
	 * Created on first use by getChunker and then reused, so its settings reflect the field values
	 * at that moment only.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Lets applyStreamerProperties read the property sets only once per reader instance.
	 */
	private boolean propertiesPending = true;
	private boolean defaultEnabled = true;
	private boolean defaultAudioSync = true;

	/**
	 * Forwarded to the chunker; when true, getChunker also logs an info line as the chunker is
	 * created.
	 */
	private boolean forceH264BaselineProfile = false;

	/**
	 * These two come from the application context when it is an
	 * HTTPStreamerApplicationContextCupertinoStreamer and are passed on to the chunker.
	 */
	private boolean enableDataEvents = true;	
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * When true, the stream mode is forced to 1 in both indexFile and fillChunk, whatever the
	 * audio codec, and the chunker is told the same.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Forwarded to the chunker only.
	 */
	private boolean addTSOffset = true;

	/**
	 * Class name handed to VODTimedTextDelegateFactory; application and timed-text properties can
	 * replace the default.
	 */
	protected String captionsDelegateClass = JSON.endsWith("", 31 * 49);
	/**
	 * Cap on CEA-608 commands written into one video frame. The default 31 fits the five low bits
	 * left free by 0xC0 in the header byte built by buildSeiCaptionBytes.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the chosen caption provider in initTimedTextDelegates; insertCaptions passes it to
	 * getCEA608Data.
	 */
	private String captionLanguageId = null;
	/**
	 * Only one of cea608Provider and webVTTProvider gets set, depending on useWebVTTCaptions.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null; 			
	private String lastCaptionSource = null;	
	private ITimedTextProviderWebVTT webVTTProvider = null;			
	/**
	 * When true, embedded CEA-608 captions are removed from every SEI-bearing frame, even in
	 * chunks with no new captions to add.
	 */
	private boolean stripEmbeddedCaptions = false;
	/**
	 * Selects which provider interface initTimedTextDelegates looks for: WebVTT when true, CEA-608
	 * otherwise.
	 */
	private boolean useWebVTTCaptions = false;

	@Override
	public void open(String path, String instanceName) {
		// The cursor type is set before super.open runs, so the value is already in place while
		// the base reader opens the file.
		setCursorType(0);
		super.open(path, instanceName);
	}

	/**
	 * Each read passes the current value as its default, so a key found in a later source
	 * overrides an earlier one. The call order therefore decides precedence. If the application
	 * context is null, every field keeps its default.
	 */
	private final void applyStreamerProperties(IHTTPStreamerCupertinoIndex httpStreamerIndex) 
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerAppContext = httpStreamerIndex.getApplicationContext();
			if (httpStreamerAppContext != null)
			{
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					this.enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).isEnableDataEvents();
					this.onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).isOnChunkStartResetCounter();
				}
				
				// Three sources: the context's own properties, the instance's HTTP streamer
				// properties and its timed-text properties.
				WMSProperties wmsProperties = httpStreamerAppContext.getProperties();
				WMSProperties hsProperties = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties ttProperties = httpStreamerAppContext.getAppInstance().getTimedTextProperties();

				// Reads alternate app, streamer, app, streamer, so the last of the four lookups
				// whose key is present wins. For example, if only the second one is set, to 700,
				// chunkTolerance ends up 700.
				this.chunkTolerance = wmsProperties.getPropertyInt(JSON.endsWith("", 59 * 55), this.chunkTolerance);
				this.chunkTolerance = hsProperties.getPropertyInt(Base64.lastIndexOf(1006 / 201, ""), this.chunkTolerance);
				this.chunkTolerance = wmsProperties.getPropertyInt(Base64.lastIndexOf(93 - 62, ""), this.chunkTolerance);
				this.chunkTolerance = hsProperties.getPropertyInt(Base64.lastIndexOf(37 * 51, ""), this.chunkTolerance);

				// Only two lookups here, and the streamer properties have the last word.
				this.playStartTolerance = wmsProperties.getPropertyInt(JSON.endsWith("", 143 / 45), this.playStartTolerance);
				this.playStartTolerance = hsProperties.getPropertyInt(JSON.endsWith("", 51 * 7), this.playStartTolerance);

				// Same four-step alternation as chunkTolerance; the result drives both key-frame
				// cutting and the fixed-length split in indexFile.
				this.chunkDurationMs = wmsProperties.getPropertyInt(Base64.lastIndexOf(111 - 31, ""), this.chunkDurationMs);
				this.chunkDurationMs = hsProperties.getPropertyInt(JSON.endsWith("", -48 - -31), this.chunkDurationMs);
				this.chunkDurationMs = wmsProperties.getPropertyInt(Base64.lastIndexOf(111 - 29, ""), this.chunkDurationMs);
				this.chunkDurationMs = hsProperties.getPropertyInt(Base64.lastIndexOf(-53 - 4, ""), this.chunkDurationMs);

				this.audioGroupCount = wmsProperties.getPropertyInt(JSON.endsWith("", 365 / 53), this.audioGroupCount);
				this.audioGroupCount = hsProperties.getPropertyInt(JSON.endsWith("", 32 + 19), this.audioGroupCount);
				this.audioGroupCount = wmsProperties.getPropertyInt(JSON.endsWith("", 41 * 61), this.audioGroupCount);
				this.audioGroupCount = hsProperties.getPropertyInt(JSON.endsWith("", 3 * 3), this.audioGroupCount);
				
				// Order here is app, app, streamer, streamer, so either streamer key beats both
				// app keys.
				this.forceH264BaselineProfile = wmsProperties.getPropertyBoolean(JSON.endsWith("", 1193 / 254), this.forceH264BaselineProfile);
				this.forceH264BaselineProfile = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(15 * 11, ""), this.forceH264BaselineProfile);
				this.forceH264BaselineProfile = hsProperties.getPropertyBoolean(JSON.endsWith("", 51 * 19), this.forceH264BaselineProfile);
				this.forceH264BaselineProfile = hsProperties.getPropertyBoolean(JSON.endsWith("", 965 / 150), this.forceH264BaselineProfile);
								
				// These tune base-class fields, so the base reader sees the overrides before
				// indexing.
				super.debugAACTimecodes = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(-45 - -12, ""), super.debugAACTimecodes);
				super.debugAACTimecodes = hsProperties.getPropertyBoolean(Base64.lastIndexOf(174 / 42, ""), super.debugAACTimecodes);

				super.debugMP3Timecodes = wmsProperties.getPropertyBoolean(JSON.endsWith("", 68 + 16), super.debugMP3Timecodes);
				super.debugMP3Timecodes = hsProperties.getPropertyBoolean(Base64.lastIndexOf(109 / 34, ""), super.debugMP3Timecodes);

				super.optimizeFileReads = wmsProperties.getPropertyBoolean(JSON.endsWith("", 22 + 117), super.optimizeFileReads);
				super.optimizeFileReads = hsProperties.getPropertyBoolean(Base64.lastIndexOf(29 * 41, ""), super.optimizeFileReads);
				super.optimizeFileReads = wmsProperties.getPropertyBoolean(JSON.endsWith("", 48 - 27), super.optimizeFileReads);
				super.optimizeFileReads = hsProperties.getPropertyBoolean(JSON.endsWith("", 534 / 121), super.optimizeFileReads);
				// The buffer size uses a single app-then-streamer pair.
				super.optimizeFileReadsBufferSize = wmsProperties.getPropertyInt(JSON.endsWith("", 62 - 8), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = hsProperties.getPropertyInt(JSON.endsWith("", 796 / 200), super.optimizeFileReadsBufferSize);
				
				// Read only from the application context properties.
				this.packetizeAllStreamsAsTS = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(21 * 57, ""), this.packetizeAllStreamsAsTS);
				
				// Caption settings alternate between the application properties and the timed-text
				// properties, with timed-text winning for captionsEnabled and the delegate class.
				this.captionsEnabled = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(43 * 3, ""), this.captionsEnabled);
				this.captionsEnabled = ttProperties.getPropertyBoolean(JSON.endsWith("", 105 - 102), this.captionsEnabled);
				this.captionsEnabled = wmsProperties.getPropertyBoolean(JSON.endsWith("", 77 + 86), this.captionsEnabled);
				this.captionsEnabled = ttProperties.getPropertyBoolean(JSON.endsWith("", -51 - 26), this.captionsEnabled);

				this.captionsDelegateClass = wmsProperties.getPropertyStr(Base64.lastIndexOf(1623 / 235, ""), this.captionsDelegateClass);
				this.captionsDelegateClass = ttProperties.getPropertyStr(Base64.lastIndexOf(59 * 39, ""), this.captionsDelegateClass);

				this.stripEmbeddedCaptions = wmsProperties.getPropertyBoolean(JSON.endsWith("", 13 * 35), this.stripEmbeddedCaptions);
				this.stripEmbeddedCaptions = ttProperties.getPropertyBoolean(Base64.lastIndexOf(28 + 31, ""), this.stripEmbeddedCaptions);

				this.useWebVTTCaptions = wmsProperties.getPropertyBoolean(JSON.endsWith("", 301 / 73), this.useWebVTTCaptions);
				this.useWebVTTCaptions = ttProperties.getPropertyBoolean(JSON.endsWith("", 92 + 125), this.useWebVTTCaptions);

				this.addTSOffset = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(1501 / 237, ""), this.addTSOffset);

				// Only the timed-text properties can change the per-frame command cap.
				this.captionMaxCommandsPerFrame = ttProperties.getPropertyInt(Base64.lastIndexOf(7 - 27, ""), this.captionMaxCommandsPerFrame);
				
			}
			// Cleared even when the context was null, so a later call never retries the reads.
			propertiesPending = false;
		}
	}

	@Override
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		// Builds the delegate only once per reader; if captions are off or a delegate already
		// exists, the provider fields stay as they are.
		if (this.captionsEnabled && this.captionsDelegate == null)
		{
			// Bundles the reader's file location, stream and request so the delegate can find
			// timed-text sources for this media.
			TimedTextMediaReaderContext mediaReaderContext = new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, timedTextRequest);
			this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, mediaReaderContext, captionsDelegateClass);

			// With no delegate, both providers stay null, and insertCaptions later returns
			// immediately.
			if (this.captionsDelegate == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 29 - -4), delegateWarningText, captionsDelegateClass));
			}
			else
			{
				// The timed text is indexed before asking which languages it offers.
				this.captionsDelegate.indexTimedText();
				
				Class captionProviderClass = ITimedTextProviderWebVTT.class;
				if (!useWebVTTCaptions)
					captionProviderClass = ITimedTextProviderCEA608.class;

				Map<String, IVODTimedTextProvider> captionLanguages = this.captionsDelegate.determineCaptionLanguages(timedTextRequest, captionProviderClass);
				IVODTimedTextProvider vodTimedTextProvider = null;

				// The first key in the map's iteration order whose provider implements the chosen
				// interface wins, and its key becomes captionLanguageId. With no match, both
				// providers stay null.
				if (captionLanguages != null && !captionLanguages.isEmpty())
				{
					Iterator<String> keys = captionLanguages.keySet().iterator();
					while (keys.hasNext())
					{
						String languageKey = keys.next();
						IVODTimedTextProvider provider = captionLanguages.get(languageKey);
						if (captionProviderClass.isInstance(provider))
						{
							vodTimedTextProvider = provider;
							captionLanguageId = languageKey;
							break;
						}
					}
				}

				
				// The cast matches the branch because the provider passed the isInstance check
				// against the same interface.
				if (vodTimedTextProvider != null)
				{				
					if (useWebVTTCaptions)
						webVTTProvider = (ITimedTextProviderWebVTT)vodTimedTextProvider;
					else
						cea608Provider = (ITimedTextProviderCEA608)vodTimedTextProvider;
				}
				
			}
		}
	}

	public String getCaptionLanguageID()
	{
		return captionLanguageId;
	}
	
	/**
	 * Fills the index under the lock: audio and video bitrates, codec info and duration first,
	 * then the index items, then the file info in the session. Captions are set up afterwards,
	 * outside the lock.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpstreamerIndex) 
	{
		// Runs before any index math, so the chunk duration and tolerances come from the
		// properties rather than the field defaults.
		applyStreamerProperties(httpstreamerIndex);

		// The same lock guards fillChunk, so indexing and chunk filling never run at the same time
		// on one reader.
		synchronized(lock)
		{
			try
			{
				httpstreamerIndex.setAudioCodec(audioCodec);

				QTAtommoov moov = container.getMoovAtom();
				
				double durationAudio = 0.0;
				double durationVideo = 0.0;
				
				QTAtomtrak trak = moov.getAudioTrack(trackIndexAudio);
				if (trak != null)
				{
					long trackTimeScale = trak.getMdiaAtom().getTimescale();
					// Track duration in seconds is duration units divided by the timescale: 441000
					// at 44100 gives 10.0 s.
					double trackDuration = (double)trak.getMdiaAtom().getDuration() / (double)trackTimeScale;

					long trackLength = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						// Bits per second from the total sample bytes: 1,250,000 bytes * 8 / 10 s
						// = 1,000,000.
						httpstreamerIndex.setAudioBitrate((int)Math.round((double)(trackLength*8L) / trackDuration));
						durationAudio = trackDuration;
					}

					isPlayReadyEncryptedAudio = trak.isPlayReadySampleInfo();

					QTAtomstbl stbl = null;
					if (trak != null)
						stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null)
					{			
						MediaCodecInfoAudio codecInfoAudio = httpstreamerIndex.getCodecInfoAudio();
						// The codec info object comes from the index, is passed to
						// extractCodecInfoAudio, and is then read for the codecs string and the
						// log line.
						extractCodecInfoAudio(trak, codecInfoAudio);

						String codec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// Either log line carries the same details; the branch only depends on
						// more than 2 channels or a rate above 48000 Hz.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000) {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.endsWith("", 1702 / 253) + stream.getContextStr() + JSON.endsWith("", 154 / 41) + 
									codec + Base64.lastIndexOf(80 + 103, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) +
									Base64.lastIndexOf(74 - 21, "") + codecInfoAudio.toString());						
						}
						else {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.endsWith("", -7 - -60) + stream.getContextStr() + JSON.endsWith("", 121 + 31) + codec + JSON.endsWith("", -53 - 50) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) +
									Base64.lastIndexOf(412 / 77, "") + codecInfoAudio.toString());
						}
					}
				}
			
				
				
				// The video track gets the same bitrate math as the audio track, but codec info is
				// read only when the sample table has AVCC data.
				trak = moov.getVideoTrack(trackIndexVideo);
				if (trak != null)
				{
					long trackTimeScale = trak.getMdiaAtom().getTimescale();
					double trackDuration = (double)trak.getMdiaAtom().getDuration() / (double)trackTimeScale;

					long trackLength = cursor.videoGetTotalTrackSize();					
					if (trackDuration >= 0)
					{
						httpstreamerIndex.setVideoBitrate((int)Math.round((double)(trackLength*8L) / trackDuration));
						durationVideo = trackDuration;
					}
					isPlayReadyEncryptedVideo = trak.isPlayReadySampleInfo();

					QTAtomstbl stbl = null;
					if (trak != null)
						stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null && stbl.getAVCCData() != null)
					{
						MediaCodecInfoVideo codecInfoVideo = httpstreamerIndex.getCodecInfoVideo();
						extractCodecInfoVideo(trak, codecInfoVideo);

						String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
						// As with audio, only the log text differs between these branches, split
						// on profile above 77 or level above 31.
						if (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31) {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									Base64.lastIndexOf(-5 - 4, "") + stream.getContextStr() + JSON.endsWith("", -54 - -20) + codecs + 
									JSON.endsWith("", 44 - -29) + codecInfoVideo.toString());						
						}
						else {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.endsWith("", -6 - -21) + stream.getContextStr() + JSON.endsWith("\f\t", 41 * 9) + codecs +
									JSON.endsWith("", -64 - -41) + codecInfoVideo.toString());
						}

					}
				}
			
				
				// determine duration in seconds
				httpstreamerIndex.setDuration(Math.max(durationAudio, durationVideo));

				// make index
				boolean indexComplete = false;
				// playStart and playDuration are compared with key-frame times in ms; zero or less
				// means no start or end limit.
				long playStart = httpstreamerIndex.getPlayStart();
				long playDuration = httpstreamerIndex.getPlayDuration();
				// Key frames decide the path: if there are any, items are cut at key frames;
				// otherwise fixed-length items are made below.
				int videoKeyFramecount = cursor.getVideoKeyFrameCount();
				if (videoKeyFramecount > 0)
				{
					long timecodeStart = 0;
					long timecodePreviousStart = 0;
					long timecode = 0;
					long sampleStart = 0;
					long previousSampleStart = 0;
					long sample = 0;
					boolean boundaryFound = false;
					int index = 0;
					
					for(int f=0; f<videoKeyFramecount; f++)
					{
						// Negative sample numbers are skipped and never start or end an item.
						sample = cursor.getVideoKeyFrameSample(f);

						if (sample >= 0)
						{
							timecode = cursor.videoSampleToTimecode(sample);

							long currentTimeMillis = cursor.videoTimecodeToTimeMillis(timecode);
							
							// Key frames before playStart only remember themselves as the fallback
							// start. The first one at or after playStart is used if within
							// playStartTolerance, otherwise the remembered one is. Example:
							// playStart 12000, key frames at 8000 and 12700, tolerance 500: 700 is
							// not under 500, so the item starts at 8000.
							if (!boundaryFound && playStart > 0)
							{
								if (currentTimeMillis < playStart)
								{
									previousSampleStart = sample;									
									timecodePreviousStart = currentTimeMillis;									
									continue; // skip until the start boundary frame is found
								}
								else
								{							
									if (Math.abs(currentTimeMillis - playStart) < playStartTolerance)
									{
										timecodeStart = currentTimeMillis;
										sampleStart = sample;
									}
									else
									{
										timecodeStart = timecodePreviousStart; 
										sampleStart = previousSampleStart;
									}
								}
							}

							// start boundary has been found
							boundaryFound = true;
							// Once a key frame reaches the end of the play range, one last item
							// runs to that end, capped at the file duration, with last sample -2,
							// and no further key frames are read.
							if (playDuration > 0 && currentTimeMillis >= playStart + playDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 lastItem = new HTTPStreamerCupertinoIndexItemH264();							
								lastItem.setIndex(index++);
								lastItem.setStartTimecode(timecodeStart);
								lastItem.setStopTimecode(Math.min((playStart + playDuration), duration));
								lastItem.setStartVideoSample(sampleStart);
								lastItem.setLastVideoSample(-2L);
								httpstreamerIndex.addIndexItem(lastItem);
								indexComplete = true;
								break;
							}
							
							// A chunk closes at the first key frame whose distance from the chunk
							// start is at least chunkDurationMs - chunkTolerance. With 10000/500
							// and key frames every 3000 ms, 9000 falls short and 12000 closes [0,
							// 12000]. That key frame then starts the next item.
							if (currentTimeMillis - timecodeStart >= (chunkDurationMs - chunkTolerance))
							{
								HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();							
								item.setIndex(index++);
								item.setStartTimecode(timecodeStart);
								item.setStopTimecode(currentTimeMillis);
								item.setStartVideoSample(sampleStart);
								item.setLastVideoSample(sample);
								httpstreamerIndex.addIndexItem(item);

								timecodeStart = currentTimeMillis;
								sampleStart = sample;
							}
						}
					} // end for videoKeyFramecount
				
					// When the loop ran out of key frames without hitting the play-range end, the
					// remainder becomes one item ending at the file or range end, with last sample
					// -1.
					if (!indexComplete)
					{
						if (videoKeyFramecount > 0)
						{
							HTTPStreamerCupertinoIndexItemH264 lastItem = new HTTPStreamerCupertinoIndexItemH264();							
							lastItem.setIndex(index++);
							lastItem.setStartTimecode(timecodeStart);
							
							if (playDuration > 0)
							{
								lastItem.setStopTimecode(Math.min((playStart + playDuration), duration));
							}
							else
							{
								lastItem.setStopTimecode(duration);
							}
							
							lastItem.setStartVideoSample(sampleStart);
							lastItem.setLastVideoSample(-1L);
							httpstreamerIndex.addIndexItem(lastItem);
						}
					}
				}
				
				// we don't have any key frames such as in audio only, use a fixed duration
				else 
				{
					// Without key frames, the stream mode comes from the audio codec id: 1 gives
					// 4, 2 gives 2, and 10 or anything else gives 3.
					int index = 0;
					int streamMode = 3;
					
					switch(audioCodec) {
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;							
						case 10:
							streamMode = 3;
							break;
					}

					// override, always use TS packetizer
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					// Only this path sets the stream mode during indexing; the key-frame path
					// leaves it to the chunker.
					httpstreamerIndex.setStreamMode(streamMode);

					long timecodeStart = 0;
					long timecodeStop = duration;
					
					
					// The range is clipped to playStart and playStart + playDuration when those
					// are positive; the stop value never exceeds the file duration.
					if (playStart > 0)
						timecodeStart = playStart;

					if (playDuration > 0)
						timecodeStop = Math.min(timecodeStop, playStart + playDuration);
					
					// Steps forward in chunkDurationMs pieces, with the last piece shortened:
					// duration 25000 and chunk 10000 give [0,10000], [10000,20000], [20000,25000].
					// A start at or past the stop gives no items.
					do
					{
						long timecodeDuration = chunkDurationMs;
						if (timecodeStart + timecodeDuration > timecodeStop)
							timecodeDuration = timecodeStop - timecodeStart;
						
						if (timecodeDuration > 0)
						{
							HTTPStreamerCupertinoIndexItemH264 newItem = new HTTPStreamerCupertinoIndexItemH264();
							
							newItem.setIndex(index++);
							newItem.setStartTimecode(timecodeStart);
							newItem.setStopTimecode(timecodeStart + timecodeDuration);
							// A start sample of -1 later makes fillChunk take its audio-only
							// branch.
							newItem.setStartVideoSample(-1L);
							newItem.setLastVideoSample(-1L);
							httpstreamerIndex.addIndexItem(newItem);
							
							timecodeStart += timecodeDuration;
						}
						else 
						{
							break;
						}
					}
					while (timecodeStart < timecodeStop);
				}
			
				// Records the file's length and its duration in seconds (the millisecond duration
				// divided by 1000) for this stream name in the session, if there is one.
				IHTTPStreamerSession httpSession = httpstreamerIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpstreamerIndex.getStreamName(), length, (double)(duration / (double)1000.0d));
					httpSession.putFileInfo(httpstreamerIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, so the index may hold only the items added
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.endsWith("", 110 + 115) + e.toString());
			}
		}
		
		// initialize our caption index
		if (this.captionsEnabled)
		{
			// Caption setup happens after indexing and outside the lock. In WebVTT mode the index
			// gets the provider, which is null if no language matched.
			this.captionRequest = httpstreamerIndex.getCaptionRequest();
			
			initTimedTextDelegates(httpstreamerIndex.getCaptionRequest());
			
			// set our webvtt provider to the captions index
			if (useWebVTTCaptions)
				httpstreamerIndex.setWebVTTCaptionProvider(webVTTProvider);
		}		
	}
	
	/**
	 * Creates the chunker once and copies the current settings into it. Later changes to those
	 * fields, including setOnChunkStartResetCounter, do not reach an existing chunker. It is
	 * called only from fillChunk, inside the lock.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
	    if(chunker == null)
	    {
	    	chunker = new LiveStreamPacketizerCupertinoChunker();
	    	chunker.setAudioGroupCount(audioGroupCount);
	    	chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
	    	chunker.setEnableDataEvents(enableDataEvents);
	    	chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
	    	chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
	    	chunker.setAddTSOffset(addTSOffset);
	    	
	    	if (forceH264BaselineProfile)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(51 - -52, "") + appInstance.getContextStr() + "" + mediaName + JSON.endsWith("", -56 - -26));
	    }
	    return chunker;
	}
	    
	/**
	 * Builds a MediaReaderH264Chunk from the item's times and samples, lets the base fillChunk
	 * read its packets, wraps them in CupertinoPacketHolder and passes them to the chunker with
	 * either the video codec or -1.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpstreamerIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isStartOfPLFragment, long bitrate, ID3Frames id3v2frames, ID3Frames id3v2framesAlt, ICupertinoEncryptor encryptor, boolean useAACTranscoder) 
	{	    
		synchronized(lock)
		{		
			try
			{		
				LiveStreamPacketizerCupertinoChunker tsChunker = getChunker();
				IHTTPStreamerSession httpSession = httpstreamerIndex.getHttpStreamerSession();
				
				// The duration is the item's stop minus its start. The sample range is taken as
				// stored by indexFile, including the -1 and -2 markers.
				MediaReaderH264Chunk media = new MediaReaderH264Chunk();
				media.timecodeStart = indexItem.getStartTimecode();
				media.timecodeDuration = indexItem.getStopTimecode() - media.timecodeStart;
				media.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				media.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();

				// force no video
				if (isStartOfPLFragment)
					media.includeVideo = false;
				
				media.chunkDurationTarget = chunkDurationMs;
				media.bitrate = (int)bitrate;

				// The base reader fills media.packets for the range set above, using the session
				// passed in.
				fillChunk(httpSession, media);
					
				// Each holder pairs the packet with its alternate timecode, keeping the order the
				// base reader produced.
				List<CupertinoPacketHolder> cupertinoPackets = new ArrayList<CupertinoPacketHolder>();
				Iterator<MediaReaderH264Packet> packets  = media.packets.iterator();
				
				while(packets.hasNext())
				{
					MediaReaderH264Packet mediaPacket = packets.next();
					cupertinoPackets.add(new CupertinoPacketHolder(mediaPacket.getPacket(), mediaPacket.getTimecodeAlt()));
				}		    	
		    	
				chunk.setStartTimecode(media.timecodeStart);
			    chunk.setDuration(media.timecodeDuration);
			    
				// Video goes to the chunker only when this is not a playlist-fragment start and
				// the item has a real video start sample. Otherwise the stream mode is worked out
				// as in indexFile and the video codec is passed as -1.
				if (!isStartOfPLFragment && media.sampleVideoStart >= 0)
				{
					tsChunker.fillChunk(appContext, httpstreamerIndex, indexItem, isStartOfPLFragment, chunk, cupertinoPackets, videoCodec, audioCodec, id3v2frames, id3v2framesAlt, encryptor, useAACTranscoder);
				}
				else
				{
					int streamMode = 3;
					switch(audioCodec) {
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;							
						case 10:
							streamMode = 3;
							break;
					}
					
					// override, always use TS packetizer
					if (packetizeAllStreamsAsTS)
						streamMode = 1;

					chunk.setStreamMode(streamMode);

					tsChunker.fillChunk(appContext, httpstreamerIndex, indexItem, isStartOfPLFragment, chunk, cupertinoPackets, -1, audioCodec, id3v2frames, id3v2framesAlt, encryptor, useAACTranscoder);					
				}
			}
			catch (Exception e)
			{
				// As in indexFile, a failure is logged and the chunk keeps whatever was set before
				// it.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.endsWith("", 23 * 27) + e.toString());
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if called before getChunker first creates the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkResetCounter) {
		this.onChunkStartResetCounter = onChunkResetCounter;
	}

	/**
	 * Adds the chunk's CEA-608 captions to the SEI messages of eligible H.264 frames, and when
	 * stripping is on, first removes captions already embedded. A caption's commands may spread
	 * over several frames, at most captionMaxCommandsPerFrame each.
	 */
	@Override
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{		
		// In WebVTT mode cea608Provider is null, so nothing is added or stripped here.
		if (this.captionsDelegate == null)
			return;

		if (cea608Provider == null)
			return;
		
		// Captions are requested for the chunk's time window, from its start to start plus
		// duration.
		long startTimecode = chunk.timecodeStart;
		long stopTimecode = chunk.timecodeStart + chunk.timecodeDuration;
		// The TreeMap keeps captions in ascending timecode order, so firstKey is always the next
		// one due.
		TreeMap<Long, TimedTextCEA608> cea608Map = new TreeMap<Long, TimedTextCEA608>();
		
		TimedTextCEA608Set cea608Set = cea608Provider.getCEA608Data(captionLanguageId, startTimecode, stopTimecode);
		if (cea608Set != null)
			cea608Map.putAll(cea608Set.getCEA608TimedText());

		// With nothing to add and no stripping, the packets are left untouched.
		if (!stripEmbeddedCaptions && cea608Map.isEmpty())
			return;

		
		// May move the last caption earlier so its commands fit into the frames left in the chunk.
		alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, cea608Map);

		// cea608Timed is the caption being written across frames; cea608CommandIndex is how many
		// of its commands are already written.
		TimedTextCEA608 cea608Timed = null;
		int cea608CommandIndex = 0;
		
		Iterator<MediaReaderH264Packet> packetIter = packets.iterator();
		while (packetIter.hasNext())
		{
			// Without stripping, the loop stops once every caption has been written; with
			// stripping, it must visit every packet.
			if (!stripEmbeddedCaptions)
			{
				if (cea608Timed == null && cea608Map.isEmpty())
					break;
			}
			
			MediaReaderH264Packet packet = packetIter.next();
			AMFPacket amfPacket = packet.getPacket();
			// Packets under 2 bytes are skipped because the next lines read the second byte.
			if (amfPacket == null || amfPacket.getSize() < 2)
				continue;

			int pktType = amfPacket.getType();
			int firstByte = amfPacket.getSecondByte();
			
			// video packets only
			if (pktType != 9)
				continue;

			// H.264 frames only, no sequence headers
			if (!(super.videoCodec == 7 && firstByte != 0x00))
				continue;
			
			// The frame type is read before the SEI messages so disposable frames can be told
			// apart below.
			int frameType = this.getH264FrameType(amfPacket);
			// A frame yields no SEI messages here gets no caption, even if one is due; the caption
			// waits for a later frame.
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(amfPacket, this.nalUnitLen);

			// not an SEI packet
			if (seiMessages == null)
				continue;

			// if stripping SEI messages, remove them here.
			if (stripEmbeddedCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

			// disposable frames get no captions
			if (frameType == 3)
			{
				// but continue processing for any removed CC
				if (seiMessages.isModified())
					seiMessages.injectSEIMessages(amfPacket, this.nalUnitLen);
				
				continue;
			}
			
			// time this packet occurs
			long packetTimecode = amfPacket.getAbsTimecode();
			
			// Only one caption is active at a time. It starts at the first eligible frame at or
			// after its timecode and is removed from the map, which lets the loop end early.
			if (cea608Timed == null && cea608Map.size() > 0)
			{
				// get the first caption's timecode
				Long timecode = cea608Map.firstKey();

				// it's time to inject this caption
				if (packetTimecode >= timecode)
				{
					// remove the text
					cea608Timed = cea608Map.remove(timecode);

					// reset this index into the commands
					cea608CommandIndex = 0;
				}
			}

			if (cea608Timed != null)
			{				
				// get the commands to store
				int incommingCommandCount = Math.min(cea608Timed.getCEA608Commands().length - cea608CommandIndex, captionMaxCommandsPerFrame);
				
				byte[] cea608Bytes = buildSeiCaptionBytes(cea608Timed.getCEA608Commands(), cea608CommandIndex, incommingCommandCount);
				if (cea608Bytes != null)
				{
					cea608CommandIndex += incommingCommandCount;
					seiMessages.setModified(true);

					// SEI payload type 4: user data registered by ITU-T T.35
					H264SEIMessage userDataSEIMessage = new H264SEIMessage(4, cea608Bytes, 0, cea608Bytes.length);
					seiMessages.addMessage(userDataSEIMessage);
				}

				// reset captions to null for the next captions
				if (cea608CommandIndex >= cea608Timed.getCEA608Commands().length)
				{
					cea608CommandIndex = 0;
					cea608Timed = null;
				}
			}
			
			// write the SEI messages back if they changed
			if (seiMessages.isModified())
				seiMessages.injectSEIMessages(amfPacket, this.nalUnitLen);			
		}		
	}

	/**
	 * Moves the last caption earlier when the video frames left in the chunk
	 * cannot carry all of its commands.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608Map)
	{
		// Works only on the last caption: it counts eligible frames back from the end of the chunk
		// and keeps the caption's time unless fewer frames follow it than it needs.
		if (cea608Map.isEmpty())
			return;

		Long timecodeKey = cea608Map.lastKey();
		TimedTextCEA608 cea608Timed = cea608Map.get(timecodeKey);
		
		// Frames needed is the command count divided by the cap, rounded up: 40 commands with a
		// cap of 31 need 2 frames.
		int commandsLeft = (int)Math.ceil(1.0 * cea608Timed.getCEA608Commands().length / captionMaxCommandsPerFrame);

		// Starts as the caption's own time, so if the walk never reaches the needed count, the map
		// is left unchanged.
		long packetTimecode = timecodeKey;
		// Walks backward over the packets; only H.264 video frames that are not sequence headers
		// and not disposable reduce the count.
		ListIterator<MediaReaderH264Packet> packetIter = packets.listIterator(packets.size());
		while (packetIter.hasPrevious())
		{
			MediaReaderH264Packet packetNext = packetIter.previous();
			AMFPacket amfPacket = packetNext.getPacket();
			
			if (amfPacket.getSize() >= 2)
			{
				int pktType = amfPacket.getType();
				int firstByte = amfPacket.getSecondByte();
				
				if (amfPacket != null && pktType == 9)
				{
					if (super.videoCodec == 7 && firstByte != 0x00)
					{
						int frameType = this.getH264FrameType(amfPacket);
						if (frameType != 3)
							commandsLeft--;		
					}
				}
			}
			
			// The frame where the count reaches zero is the latest start from which the caption
			// still fits.
			if (commandsLeft == 0)
			{
				packetTimecode = amfPacket.getAbsTimecode();
				break;
			}
		}

		// The last caption is moved only if that frame is earlier than its timecode. All captions
		// keyed from that frame's time up to and including its own are removed, and it is put back
		// at the earlier time, so any captions in between are dropped.
		if (packetTimecode < timecodeKey)
		{
			// Keys are gathered from a copy so that removing them from cea608Map does not disturb
			// the iteration.
			TreeMap<Long, TimedTextCEA608> renewCaptions = TreeMapUtils.subMapCopy(cea608Map, packetTimecode, true, timecodeKey, true);
			Iterator<Long> keys = renewCaptions.keySet().iterator();
			
			while (keys.hasNext())
			{
				Long key = keys.next();
				cea608Map.remove(key);
			}
			
			cea608Map.put(packetTimecode, cea608Timed);
		}
	}

	/**
	 * Takes the frame type from the FLV video header. When that type is 2 and the packet has data
	 * past the five-byte header, the type is worked out again from the NAL units after it.
	 */
	private final int getH264FrameType(AMFPacket amfPacket)
	{
		int frameType = FLVUtils.getVideoFrameType(amfPacket);
		if (frameType == 2 && amfPacket.getSize() > 5)
		{
			byte[] videoData = amfPacket.getData();

			int videoDataStart = 5;
			frameType = H264Utils.extractFrameType(videoData, videoDataStart, videoData.length - videoDataStart, super.nalUnitLen);
		}
		return frameType;
	}

	private final byte[] buildSeiCaptionBytes(CEA608Command[] cea608Command, int cea608CommandIndex, int incommingCommandCount)
	{
		int idx = 0;
		
		// Sized exactly: the start code, three header bytes, three bytes per command and one
		// closing byte; 2 commands give the start code plus 10 bytes.
		byte[] outArrayBigEnough = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (3 * incommingCommandCount) + 1];
		
		// copy into the buffer big enough
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, outArrayBigEnough, idx, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		idx += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
        // user data type code
        outArrayBigEnough[idx++] = 3;
        
        // cc_data header: flags and command count
        outArrayBigEnough[idx++] = (byte)(0xC0 | incommingCommandCount);
        
        // Fixed byte written between the count byte and the first command.
        outArrayBigEnough[idx++] = (byte)0xFF;
        
        // The caller caps the count at the commands remaining, so end never passes the array
        // length.
        int end = cea608CommandIndex + incommingCommandCount;
		for(int i = cea608CommandIndex; i < end; i++)
        {        	
        	// EIA608 header
        	outArrayBigEnough[idx++] = (byte)0xFC;
        	
        	// HI | 0xFF
        	outArrayBigEnough[idx++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Command[i].command >> 8) & 0xFF));
            
        	// LO | 0xFF
        	outArrayBigEnough[idx++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Command[i].command) & 0xFF));
        }
        
		// closing marker byte
		outArrayBigEnough[idx++] = (byte)0xFF;

		return outArrayBigEnough;
	}
}
