/*
 * Manages one HTTP segmented-streaming client session. It caches per-key VOD indexes, records the
 * stream position from served chunks, and builds a bitrate-keyed list of transcoder destinations.
 * getIndex creates an index the first time a key is requested. It runs the index through init,
 * open and indexFile, notifies the application context's VOD listeners at each stage, then caches
 * it, and shutdown closes every cached index. logLiveChunk and logVODChunk update the position
 * under the base lock, and the VOD path treats non-consecutive chunks as seeks. indexTranscoderVOD
 * sums audio and video bitrates per transcoder destination, stores each under a unique bitrate
 * key, and may add an audio-only entry.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the caller's indexKey. Every read and write synchronizes on the map itself, because
	 * request threads share it.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexMap = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged. -1 means none yet, so the first chunk is never
	 * treated as a seek.
	 */
	private long lastChunkIndex = -1L;

	public HTTPStreamerSessionCupertino()
	{
		super();
		super.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		// set a default session timeout
		setSessionTimeout(20000);

	}

	/**
	 * The map is copied and cleared inside the lock, then each index is closed outside it, so slow
	 * close() calls and listener callbacks run without holding the map lock.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> tmpIndexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(this.indexMap)
		{
			tmpIndexList.addAll(this.indexMap.values());
			this.indexMap.clear();
		}

    	// The context is looked up by adapter name. If it is null, indexes are still closed but no
    	// destroy notification is sent.
    	IHTTPStreamerApplicationContext ctx = (IHTTPStreamerApplicationContext )this.appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(),true);

		for(IHTTPStreamerCupertinoIndex index : tmpIndexList)
		{
			index.close();
			if(ctx!=null)
				((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnDestroy(index);
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		// Only validated sessions write a disconnect entry with the session id; logging values are
		// filled just for that entry and cleared right after it.
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.lastIndexOf(-17 - 59, "w`frjmsus"), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(this.indexMap)
		{
			return this.indexMap.containsKey(indexKey);
		}
	}
	
	/**
	 * Returns the cached index for indexKey, builds one if none is cached, or returns null if
	 * building fails. Lookup and build both hold the map lock, so two requests for one key never
	 * build twice, but a slow build delays other lookups on this session. seekBegin, seekEnd,
	 * timedTextRequest and requestQueryStr reach init only when an index is created; a cache hit
	 * ignores them.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String filePath, String indexKey, long seekBegin, long seekEnd, TimedTextRequest timedTextRequest, String requestQueryStr)
	{
		IHTTPStreamerCupertinoIndex index = null;

		IApplicationInstance appInstance = appContext.getAppInstance();

		synchronized(this.indexMap)
		{
			index = this.indexMap.get(indexKey);
			
			// origin sessions that reload their media list get a fresh index
			if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				this.indexMap.remove(indexKey);
			}

			if (index == null)
			{
				boolean success = false;

				try
				{
					// The content type reported for filePath picks the index class: 2 builds a
					// playlist index, any other value a single-file index.
					int mediaReaderContentType = appInstance.getMediaReaderContentType(filePath);

					if (mediaReaderContentType==2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
						
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnCreate(index,appContext,httpSession,streamName,filePath,indexKey);
					// Listeners hear create, init, open and index in the same order the index goes
					// through them, each after that step succeeds.
					index.init(appContext, httpSession, streamName, filePath, indexKey, seekBegin, seekEnd, timedTextRequest, requestQueryStr);
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnInit(index,appContext,httpSession,streamName,filePath,indexKey);
					index.open();
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnOpen(index,appContext,httpSession,streamName,filePath,indexKey);
					index.indexFile(httpSession);
					// The index is stored only after indexFile succeeds. If the transcoder
					// indexing or the index notify that follows throws, the index is closed and
					// removed from the map below.
					this.indexMap.put(indexKey, index);
					// if transcoder session index destinations
					TranscoderVODSession transSession = httpSession.getTranscoderVODSession();
					// The transcoder session, when present, is indexed with the request query
					// string only after the index is cached.
					if(transSession!=null)
						transSession.index(appContext, requestQueryStr);
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnIndex(index,appContext,httpSession,streamName,filePath,indexKey);
					success = true;
				}
				catch (Exception e)
				{

					// Any exception, including one thrown by a listener, is logged as a warning
					// with its text and not rethrown, so the caller sees null.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(JSON.endsWith("]BCHJniy|szrRgpwliiK|zn~yga\u007f?uv`\\xs}a ;", 15 * 27) + e.toString());
				}
				if (!success)
				{
					// Removing the key covers failures that occur after the put, so no half-built
					// index stays cached.
					this.indexMap.remove(indexKey);
					// Errors from close are swallowed so cleanup cannot replace the failure
					// already logged.
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a protocol label to the global log values on top of those the base sets.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(11 * 47, "f+wzf~d"), "http (cupertino)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Live chunks set the position to the chunk's end, start timecode plus duration; for example,
	 * start 10000 with duration 6000 gives 16000. There is no seek detection here.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}

		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long updatedChunkIndex = chunk.getChunkIndex();
				long updatedStartTimecode = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				// Example: after chunk 4, chunk 5 is consecutive and only moves the position to
				// its end. Chunk 9, or any backward jump, first sets the position to that chunk's
				// start and logs a seek entry with the stream name.
				if(lastChunkIndex>=0 && updatedChunkIndex!=lastChunkIndex+1)
				{
					setStreamPosition(updatedStartTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(375 / 61, "uszlkf"), "seek", 200, stream.getName());
				}
				lastChunkIndex  = updatedChunkIndex;
				setStreamPosition(updatedStartTimecode+chunkDuration);
			}

		}
	}

    /**
     * Forwards the create event to the module functions; the cast means a session of another class
     * would throw ClassCastException.
     */
    public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
    }

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
    {
    	appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
    }

	/**
	 * Does nothing without a transcoder VOD session. Destinations are appended to the order list
	 * and map returned by the base getters, so entries add to whatever those collections already
	 * hold.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String requestQueryStr)
	{
		TranscoderVODSession transSession = this.getTranscoderVODSession();
		if(transSession!=null)
		{			
			List<TranscoderVODDestination> vodDestinations = transSession.getVODDestinations();	
			
			int codecStringFormat = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
			boolean isAutoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isAutoCreateMultibitratePlaylist();

			List<String> keyOrder = this.getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> keyDestinations = this.getTranscoderVODIndexDestinationsMap();

			HTTPStreamerCupertinoTranscoderVODIndex destIndex = new HTTPStreamerCupertinoTranscoderVODIndex();
			// These track the audio of the last destination kept with audio, and they drive the
			// optional audio-only entry after the loop.
			int audioBitrateOnly = 0;
			TranscoderVODDestination audioBitrateOnlyDst = null;
			String audioBitrateOnlyCodecStr = "";

			int audioBitrate = transSession.getAudioBitrate();
			int videoBitrate = transSession.getVideoBitrate();

			MediaCodecInfoAudio codecInfoAudio = transSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transSession.getCodecInfoVideo();
			
			boolean audioOnly = false;
			
			// The walk over destinations holds the transcoder session's lock. The audio-only entry
			// after it is added outside that lock.
			synchronized (transSession.getLock())
			{
				this.setTranscoderVODIndex(destIndex);

				for (TranscoderVODDestination vodDestination : vodDestinations)
				{
					int totBitrate = 0;

					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					// Destinations with no stream destination are skipped entirely.
					if (streamDestination == null)
					{
						continue;
					}

					TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
					TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();

					HTTPStreamerCupertinoTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					destinationIndex.setTranscoderVODDestination(vodDestination);

					if (streamDestinationAudio != null && !streamDestinationAudio.isDisable())
					{
						// Pass-through audio uses the source audio bitrate and codec info. If
						// either is missing, the whole destination is dropped, not just its audio.
						if (streamDestinationAudio.isPassThrough())
						{
							if (audioBitrate <= 0 || codecInfoAudio == null)
							{
								continue;
							}
							totBitrate += audioBitrate;
							destinationIndex.isAudio = true;
							audioBitrateOnly = audioBitrate;
							audioBitrateOnlyDst = vodDestination;
							audioBitrateOnlyCodecStr = codecInfoAudio.toCodecsStr();

							// A separator is inserted only when a codec string is already present,
							// so the first codec has no leading separator.
							if (destinationIndex.codecStr.length()>0)
								destinationIndex.codecStr += JSON.endsWith("/$", 591 / 161);

							destinationIndex.codecStr += (codecInfoAudio.toCodecsStr());
						}
						else
						{
							// Transcoded audio needs a positive bitrate and codec id 10. Otherwise
							// the whole destination is skipped, even if its video would qualify.
							if (streamDestinationAudio.getBitrate() <= 0 || streamDestinationAudio.getCodec() != 10)
							{
								continue;
							}
							totBitrate += streamDestinationAudio.getBitrate();
							destinationIndex.isAudio = true;
							audioBitrateOnly = audioBitrate;
							audioBitrateOnlyDst = vodDestination;
							audioBitrateOnlyCodecStr = Base64.lastIndexOf(71, "*8}+ex}`}");

							if (destinationIndex.codecStr.length()>0)
								destinationIndex.codecStr += JSON.endsWith("#0", 31+112);

							destinationIndex.codecStr += JSON.endsWith(" >{1\u007ffczg", 77);
						}
					}
					// Video settings are ignored for destinations flagged audio-only.
					if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						if (streamDestinationVideo.isPassThrough())
						{
							if (videoBitrate <= 0 || codecInfoVideo == null)
							{
								continue;
							}
							totBitrate += videoBitrate;
							destinationIndex.isVideo = true;

							if (destinationIndex.codecStr.length()>0)
								destinationIndex.codecStr += Base64.lastIndexOf(357, "if");

							destinationIndex.codecStr += (LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormat, false));

							// A resolution is recorded only when both display dimensions are
							// positive.
							if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
								destinationIndex.resolutionStr = codecInfoVideo.getDisplayWidth() + "x" + codecInfoVideo.getDisplayHeight();
						}
						else
						{
							if (streamDestinationVideo.getBitrate() <= 0 || streamDestinationVideo.getCodec() != 7)
							{
								continue;
							}
							totBitrate += streamDestinationVideo.getBitrate();
							destinationIndex.isVideo = true;

							// The profile setting is converted to an id and then to the number
							// used in the codec string.
							int videoProfile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile()));

							// 640x360 feeds the level estimate when no actual frame size is known,
							// but resolutionStr stays unset in that case.
							long frameWidth = 640;
							long frameHeight = 360;
							// The frame rate comes from the source codec info and falls back to
							// the live stream transcoder's source frame rate when that is missing
							// or not positive.
							double frameRate = codecInfoVideo == null ? 0 : codecInfoVideo.getFrameRate();
							if (frameRate <= 0.0)
								frameRate = ((LiveStreamTranscoder)transSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();

							int skipFrameCount = streamDestinationVideo.getSkipFrameCount();
							// Skipped frames lower the effective rate: 30 fps with a skip count of
							// 2 gives 15.
							if (skipFrameCount > 0)
								frameRate = frameRate / skipFrameCount;

							TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if (frameSizeHolder != null)
							{
								if (frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
								{
									frameWidth = frameSizeHolder.getActualWidth();
									frameHeight = frameSizeHolder.getActualHeight();
									destinationIndex.resolutionStr = frameWidth + "x" + frameHeight;
								}
							}

							// The estimated H.264 level, from frame size, rate and target bitrate,
							// is folded into the generated video codec string.
							int level = H264Utils.estimateLevel((int) frameWidth, (int) frameHeight, frameRate, streamDestinationVideo.getBitrate());

							if (destinationIndex.codecStr.length()>0)
								destinationIndex.codecStr += JSON.endsWith("(%", 588/123);

							destinationIndex.codecStr += (LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(streamDestinationVideo.getCodec(), videoProfile, level, codecStringFormat));
						}
					}

					// A destination that contributed neither audio nor video totals 0 and is left
					// out.
					if (totBitrate <= 0)
					{
						continue;
					}

					// Once any kept destination has audio without video, no extra audio-only entry
					// is added after the loop.
					if(destinationIndex.isAudio && !destinationIndex.isVideo)
						audioOnly = true;
					
					// Keys are decimal strings of the bitrate, and setBitrate receives the value
					// actually used as the key.
					int suffixCnt = 0;
					if (!keyDestinations.containsKey(totBitrate + ""))
					{
						destinationIndex.setBitrate(totBitrate);

						keyOrder.add(totBitrate + "");
						keyDestinations.put(totBitrate + "", destinationIndex);
					}
					else
					{
						// bump the bitrate key until it is unique
						do
						{
							// Example: keys 800000 and 800001 already exist. A new 800000
							// destination tries 800000 (suffix 0), then 800001, and is stored at
							// 800002.
							int nextBitrate = totBitrate + suffixCnt;
							if (!keyDestinations.containsKey(nextBitrate + ""))
							{
								destinationIndex.setBitrate(nextBitrate);

								keyOrder.add(nextBitrate + "");
								keyDestinations.put(nextBitrate + "", destinationIndex);
								break;
							}
							suffixCnt++;
						}
						while (true);
					}
				}
			}
			
			// The extra audio-only entry needs auto multibitrate enabled, no kept audio-only
			// destination, and at least one destination that carried audio.
			if(isAutoCreateMultibitratePlaylist && (!audioOnly && audioBitrateOnlyDst!=null))
			{
				HTTPStreamerCupertinoTranscoderVODDestinationIndex audioOnlyIndex = null;
				while(true)
				{
					// The audio-only bitrate is bumped by one until its key is free, just as
					// destination keys are.
					if(!keyDestinations.containsKey(audioBitrateOnly+""))
					{
						audioOnlyIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
						audioOnlyIndex.setTranscoderVODDestination(audioBitrateOnlyDst);
						audioOnlyIndex.addAudioOnlyParam = true;
						audioOnlyIndex.setBitrate(audioBitrateOnly);
						keyOrder.add(audioBitrateOnly+"");
						keyDestinations.put(audioBitrateOnly+"",audioOnlyIndex);
						break;
					}
					audioBitrateOnly++;
				}
				// The codec string is replaced only when the tracked audio codec string is
				// non-empty; otherwise the new index keeps its default.
				if(audioBitrateOnlyCodecStr.length()>0)
					audioOnlyIndex.codecStr = audioBitrateOnlyCodecStr;
			}
		}
	}	
}
