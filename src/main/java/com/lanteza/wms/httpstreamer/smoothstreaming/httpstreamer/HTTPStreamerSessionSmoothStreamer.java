/*
 * Manages one smooth-streaming HTTP session. It keeps a cache of indexes by key, builds each one
 * on first request and closes them all at shutdown. getIndex picks a playlist or file index from
 * the media reader content type, then opens and indexes it, and caches it only if every step
 * succeeds. indexTranscoderVOD turns the transcoder VOD session's destinations into rendition
 * entries: at most one audio entry and one entry per usable video destination. Each entry is keyed
 * by a bitrate string that is incremented until unique. The indexes map is guarded by its own
 * monitor, and the rendition build runs under the transcoder session lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Every read and write of this map happens inside synchronized (indexes).
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeAllIndexes()
	{
		// Indexes are copied out and the map is cleared under the lock, then closed outside it. A
		// slow close therefore does not hold up getIndex or containsIndex on other threads.
		List<IHTTPStreamerSmoothStreamerIndex> closeList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized (indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : closeList)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base class shutdown runs.
		closeAllIndexes();
		super.shutdown();

		// Only a validated session logs its shutdown. The logging values are set just around the
		// log call and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.lastIndexOf(11 * 49, ""), "", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexKey)
	{
		boolean result = false;
		synchronized (indexes)
		{
			result = indexes.containsKey(indexKey);
		}
		return result;
	}

	/**
	 * Returns the cached index for indexKey, or builds one. If building fails, the error is logged
	 * rather than thrown and null is returned. The whole lookup and build runs while the indexes
	 * lock is held.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession streamerSession, IHTTPStreamerApplicationContext appContext, String uri, String indexKey, long startTimecode, long endTimecode, String uriSessionParameters)
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
		IApplicationInstance appInstance = appContext.getAppInstance();

		synchronized (indexes)
		{
			index = indexes.get(indexKey);
			// For an HTTP origin session, a cached index that asks for its media list to be
			// reloaded is removed, so the block below rebuilds it.
			if (index != null && streamerSession != null && streamerSession.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexKey);
			}

			if (index == null)
			{
				boolean isAdded = false;

				try
				{
					// Content type 2 selects the playlist index; every other value selects the
					// file index.
					int contentType = appInstance.getMediaReaderContentType(uri);
					
					if (contentType == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();
					
					// init, open and indexFile run in this order. The index enters the map only
					// after these steps and the transcoder indexing all finish without an
					// exception, so a half-built index is never cached.
					index.init(streamerSession, appContext, uri, indexKey, startTimecode, endTimecode, uriSessionParameters);

					index.open();
					index.indexFile();

					TranscoderVODSession transcoderVODSession = streamerSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(appContext, uriSessionParameters);
	
					indexes.put(indexKey, index);
					isAdded = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.endsWith("", 514 / 88) + e.toString());
					e.printStackTrace();
				}

				// On failure, any partly built index is closed, close errors are ignored, and the
				// method returns null.
				if (!isAdded)
				{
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

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Adds one global log value, with an empty value, on top of the values set by the base
		// class.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-53 - -62, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Empty hooks: this class logs nothing for VOD or live fragments.
	 */
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentList)
	{
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// httpSession must be a HTTPStreamerSessionSmoothStreamer, otherwise the cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
	
	/**
	 * Does nothing when the session has no transcoder VOD session. Otherwise it installs a new
	 * rendition index and appends entries to the list and map returned by
	 * getTranscoderVODIndexDestinationsOrder and getTranscoderVODIndexDestinationsMap, keeping
	 * both in the same key order.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String uriSessionParameters)
	{
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();

			HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

			// Pass-through destinations use these source bitrates and codec info; transcoded
			// destinations use the bitrate configured on the destination itself.
			int audioBitrate = transcoderVODSession.getAudioBitrate();
			int videoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			synchronized (transcoderVODSession.getLock())
			{
				// The new index is installed under the transcoder session lock, before it is
				// filled.
				setTranscoderVODIndex(transcoderVODIndex);

				TranscoderVODDestination vodDestinationAudioPassthrough = null;
				int vodDestinationAudioPassthroughBitrate = 0;

				// first audio-only destination, pass-through or transcoded
				TranscoderVODDestination vodDestinationAudioOnly = null;
				int vodDestinationAudioOnlyBitrate = 0;

				TranscoderVODDestination vodDestinationAudioTranscoded = null;
				int vodDestinationAudioTranscodedBitrate = 0;

				// look for valid audio destination
				for (TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;

					TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
					if (streamDestinationAudio == null || streamDestinationAudio.isDisable())
						continue;

					// A pass-through destination counts only if the source has a positive audio
					// bitrate and known codec info. A transcoded one needs a positive bitrate and
					// codec 10. In either case, the first audio-only destination takes the
					// audio-only slot, and later ones fill the pass-through or transcoded slot if
					// it is still empty.
					if (streamDestinationAudio.isPassThrough())
					{
						if (audioBitrate > 0 && codecInfoAudio != null)
						{
							if (vodDestination.isAudioOnly() && vodDestinationAudioOnly == null)
							{
								vodDestinationAudioOnly = vodDestination;
								vodDestinationAudioOnlyBitrate = audioBitrate;
							}
							else if (vodDestinationAudioPassthrough == null)
							{
								vodDestinationAudioPassthrough = vodDestination;
								vodDestinationAudioPassthroughBitrate = audioBitrate;
							}
						}
					}
					else
					{
						int destBitrate = streamDestinationAudio.getBitrate();
						int destCodec = streamDestinationAudio.getCodec();

						if (destBitrate > 0 && destCodec == 10)
						{
							if (vodDestination.isAudioOnly() && vodDestinationAudioOnly == null)
							{
								vodDestinationAudioOnly = vodDestination;
								vodDestinationAudioOnlyBitrate = destBitrate;
							}
							else if (vodDestinationAudioTranscoded == null)
							{
								vodDestinationAudioTranscoded = vodDestination;
								vodDestinationAudioTranscodedBitrate = destBitrate;
							}
						}
					}
				}

				int actualAudioBitrate = 0;
				TranscoderVODDestination actualAudioDestination = null;
				
				// Priority is audio-only, then pass-through, then transcoded. With none of them, a
				// warning is logged and no audio entry is added.
				if (vodDestinationAudioOnly != null)
				{
					actualAudioBitrate = vodDestinationAudioOnlyBitrate;
					actualAudioDestination = vodDestinationAudioOnly;
				}
				else if (vodDestinationAudioPassthrough != null)
				{
					actualAudioBitrate = vodDestinationAudioPassthroughBitrate;
					actualAudioDestination = vodDestinationAudioPassthrough;
				}
				else if (vodDestinationAudioTranscoded != null)
				{
					actualAudioBitrate = vodDestinationAudioTranscodedBitrate;
					actualAudioDestination = vodDestinationAudioTranscoded;
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.endsWith("", 60 - -63) + this.getStreamName() + JSON.endsWith("", 41 * 41));

				// get audio bitrate for rendition manifest, bumped until it is a unique key
				if (actualAudioBitrate > 0)
				{
					while (true)
					{
						// If key "128000" is already taken, the bitrate becomes 128001, then
						// 128002, until a free key is found. The entry, its bitrate and
						// transcoderVODIndex.audioBitrate all use the bumped value.
						if (!transcoderVODIndexDestinationsMap.containsKey(actualAudioBitrate + ""))
						{
							transcoderVODIndex.audioBitrate = actualAudioBitrate;
							HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
							transcoderVODDestinationIndex.setTranscoderVODDestination(actualAudioDestination);
							transcoderVODDestinationIndex.setBitrate(actualAudioBitrate);
							transcoderVODDestinationIndex.isAudio = true;
							
							transcoderVODIndexDestinationsOrder.add(actualAudioBitrate + "");
							transcoderVODIndexDestinationsMap.put(actualAudioBitrate + "", transcoderVODDestinationIndex);
							break;
						}
						actualAudioBitrate++;
					}
				}
				
				// look for valid video destination
				for (TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;

					TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
					// Destinations that are audio-only, or whose video is missing or disabled, get
					// no video entry.
					if (streamDestinationVideo == null || streamDestinationVideo.isDisable() || vodDestination.isAudioOnly())
						continue;
					
					int actualVideoBitrate = 0;
					int actualWidth = 0;
					int actualHeight = 0;
					boolean isVideoTranscode = false;
					
					if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						if (streamDestinationVideo.isPassThrough())
						{
							// Pass-through video uses the source bitrate and display size. A
							// missing bitrate or missing codec info skips the destination.
							if (videoBitrate <= 0 || codecInfoVideo == null)
								continue;
							
							actualVideoBitrate += videoBitrate;
							if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
							{
								actualWidth = codecInfoVideo.getDisplayWidth();
								actualHeight = codecInfoVideo.getDisplayHeight();
							}
						}
						else
						{
							// Transcoded video needs a positive bitrate and codec 7. Its size
							// comes from the frame size holder when both dimensions are positive.
							if (streamDestinationVideo.getBitrate() <= 0 || streamDestinationVideo.getCodec() != 7)
								continue;
							
							actualVideoBitrate += streamDestinationVideo.getBitrate();
							isVideoTranscode = true;
							
							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth()>0 && videoFrameSizeHolder.getActualHeight()>0)
							{
								actualWidth = (int) videoFrameSizeHolder.getActualWidth();
								actualHeight = (int) videoFrameSizeHolder.getActualHeight();
							}
						}
					}

					// get video bitrate for rendition manifest, bumped until it is a unique key
					if (actualWidth > 0 && actualHeight > 0)
					{
						// Only reached when both dimensions are known, so a destination of unknown
						// size gets no entry even with a valid bitrate. The map is shared with the
						// audio entry, so a video bitrate equal to the audio key or to an earlier
						// video key is bumped by one until free. For example, two 1000000
						// renditions get keys "1000000" and "1000001".
						while (true)
						{
							if (!transcoderVODIndexDestinationsMap.containsKey(actualVideoBitrate + ""))
							{
								HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
								transcoderVODDestinationIndex.setTranscoderVODDestination(vodDestination);
								transcoderVODDestinationIndex.setBitrate(actualVideoBitrate);
								transcoderVODDestinationIndex.isVideo = true;
								transcoderVODDestinationIndex.isVideoTranscode = isVideoTranscode;
								transcoderVODDestinationIndex.width = actualWidth;
								transcoderVODDestinationIndex.height = actualHeight;
								
								if (isVideoTranscode)
								{
									// Codec private data is filled only for transcoded renditions
									// whose AVCC bytes split into an SPS and a PPS list.
									// Pass-through renditions leave it unset.
									byte[] avcc = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
									if (avcc != null)
									{
										H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
										if (codecConfigParts != null && codecConfigParts.sps != null && codecConfigParts.ppss != null)
										{
											byte[] pps1bytes = (byte[]) codecConfigParts.ppss.get(0);

											// SPS and first PPS as Annex B with 4-byte start codes
											byte[] annexBbytes = new byte[4 + codecConfigParts.sps.length + 4 + pps1bytes.length];
											int dpos = 0;
											annexBbytes[dpos + 3] = 1;
											dpos += 4;
											System.arraycopy(codecConfigParts.sps, 0, annexBbytes, dpos, codecConfigParts.sps.length);
											dpos += codecConfigParts.sps.length;
											annexBbytes[dpos + 3] = 1;
											dpos += 4;
											System.arraycopy(pps1bytes, 0, annexBbytes, dpos, pps1bytes.length);
											dpos += pps1bytes.length;
											transcoderVODDestinationIndex.codecPrivateData = BufferUtils.encodeHexString(annexBbytes);
										}
									}
								}
								
								transcoderVODIndexDestinationsOrder.add(actualVideoBitrate + "");
								transcoderVODIndexDestinationsMap.put(actualVideoBitrate + "", transcoderVODDestinationIndex);
								
								// maxWidth and maxHeight follow the rendition with the largest
								// pixel area. For example, 1280x720 (921600) replaces 960x540
								// (518400), while on equal area the earlier rendition stays.
								if (actualWidth * actualHeight > transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight)
								{
									transcoderVODIndex.maxWidth = actualWidth;
									transcoderVODIndex.maxHeight = actualHeight;
								}
								
								break;
							}
							actualVideoBitrate++;
						}
					}
				}
			}
			
		}
	}

}
