/*
 * Serves Smooth Streaming clients from DVR recordings by building manifest text and returning
 * media chunks. getAbsolutePlaylist covers a single store and getMultibitratePlaylist covers every
 * bitrate of a live playlist; both turn manifest entries into shifted entries through the base
 * class and format headers, stream entries, quality levels and a chunk timeline. Millisecond times
 * are multiplied by 10,000 so they fit the 10,000,000-per-second timescale written in the header.
 * The two fragment methods fetch a stored chunk by playlist index or by timecode, optionally
 * PlayReady-encrypt its packets and embed the sample-data atom, then rewrite header, time and
 * read-ahead atoms and return the bytes as one fragment. Index lookups, and timeToPlaylistIndex,
 * rely on an IDvrMbrPlaylistAlignment to map playlist positions to the store and store index that
 * actually hold the chunk.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Used only as the logger category for every log call in this class.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> selfClass = DvrPlayerAdapterSmoothStreaming.class;
	private final static Object          logPrefix    = JSON.endsWith("", 25 * 3);

	/**
	 * Passed unchanged to PlayReadyUtils.encryptVideo for every video packet that is encrypted;
	 * protected so a subclass can set another value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime when a chunk is looked up by timecode, so a request
	 * need not hit a stored start time exactly.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for encryptor creation and packet encryption; each fragment request assigns a new
	 * Object here before synchronizing on it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Shared by all instances and incremented only in encryption error paths, which log only while
	 * it is below 8; nothing in this class resets it, so after eight logged failures later ones
	 * are silent.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Starts from the base class decision and lets an application property override it, with the
	 * base value as the default; with a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean isDebug = super.isDebug(appCtx);
		if (appCtx != null)
		{
	    	isDebug = appCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf(39 * 17, ""), isDebug);
		}
		
		return isDebug;
	}
	/**
	 * Builds the manifest for one store: a header line for the live or non-live layout, a video
	 * stream section, an optional audio section, an optional protection header and closing text,
	 * returned as bytes; null when the store is null, has no video, has no video entries, cannot
	 * be shifted, or anything throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(appCtx);

		if (isDebug)
			WMSLoggerFactory.getLogger(selfClass).info((String.format(JSON.endsWith("", 49 - -17), logPrefix, playlistRequest, dvrStreamStore.getContextStr())));
        
        DvrPlayerAdapterContextSmooth smooth = getSmoothContext(appCtx);

        try
        {
            // With no request the playlist starts at time 0 and uses the live layout, provided the
            // store is live.
            long startTime = 0;
            boolean isLiveRequest = true;

            if (playlistRequest != null)
            {
                // The request is converted into the store's time scale before reading its start;
                // if the conversion yields null the start stays 0.
                DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
                if (dvrPlaylistRequest != null)
                    startTime = dvrPlaylistRequest.getPlaylistStart();
                
                isLiveRequest = playlistRequest.isLiveRequest();
            }

            // The live layout needs both a live request and a still-live store; for example, a
            // live request against a finished recording gets the non-live header with a total
            // duration.
            boolean isLiveStreamType = isLiveRequest;

            if (isLiveStreamType && dvrStreamStore.isLive())
                isLiveStreamType = true;
            else
                isLiveStreamType = false;

            // The live header below writes this value minus one; for example, 3 available chunks
            // gives 2.
            int lastChunkId = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

            StringBuffer playList = new StringBuffer();
            playList.append(Base64.lastIndexOf(119 - 12, "")).append("\n");

            // Video is required, so an audio-only store gets a warning and a null playlist.
            if (!dvrStreamStore.hasVideo())
            {
            	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 33 * 15), logPrefix, dvrStreamStore));
                return null;
            }

            // track types: 9 is video, 8 is audio
            List<DvrManifestEntry> dvrEntryList = this.getEntries(9, dvrStreamStore, playlistRequest, true);
            if (dvrEntryList == null || dvrEntryList.isEmpty())
				return null;

            IDvrManifest dvrManifest = dvrStreamStore.getManifest();
            // Looked up once at the playlist start and reused for both the video and the audio
            // sections.
            DvrManifestCodecEntry codecInfo0 = dvrManifest.getCodecEntryForTime(startTime);
            DvrManifestCodecEntry codecInfo = null;
            // The instanceof test also rejects null, so codecInfo stays null when no codec entry
            // covers the start time.
            if (codecInfo0 != null && codecInfo0 instanceof DvrManifestCodecEntry)
                codecInfo = (DvrManifestCodecEntry)codecInfo0;

            // No alignment is passed because a single store needs no cross-bitrate alignment.
            List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, dvrEntryList, playlistRequest, null);
            // An empty shift result ends the request with null; the detailed log appears only when
            // the MBR debug setting is on.
            if (CollectionUtils.isEmpty(dvrShiftedEntries))
            {
            	if (isMbrDebugOnEmptyShiftedEntries(appCtx))
            		logDetailsWhenShiftingFails(dvrStreamStore, dvrEntryList, playlistRequest, null);
        		return null;
            }

            // Example: a total of 2,000 ms becomes 20,000,000 ticks and a 60-second window becomes
            // 60,000 ms and then 600,000,000 ticks, both matching the timescale of 10,000,000
            // ticks per second.
            long streamCreationTimeMS = calculateDuration(dvrShiftedEntries);
            long dvrWindowDurationMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
            long streamCreationTime = streamCreationTimeMS * 10000L;
            long dvrWindowDuration = dvrWindowDurationMS * 10000L;
            long timeScale = 10000000L;

            // Each header option comes from the smooth context flags, so the live and non-live
            // layouts are configured independently.
            if (isLiveStreamType)
            {
                String firstHeaderOption = smooth.liveFirstOption ? JSON.endsWith("", 37 * 25) : Base64.lastIndexOf(105 - 49, "");
            	String secondHeaderOption = smooth.liveSecondOption ? JSON.endsWith("", 579 / 152) : JSON.endsWith("", 100 - 39);
              	playList.append(String.format(Base64.lastIndexOf(642 / 95, ""), smooth.firstHeaderNumber, smooth.secondHeaderNumber, timeScale, firstHeaderOption, secondHeaderOption));
              	playList.append(String.format(Base64.lastIndexOf(93 + 72, ""), lastChunkId - 1, dvrWindowDuration));
            }
            else
            {
            	String firstHeaderOption = smooth.nonLiveFirstOption ? JSON.endsWith("", 635 / 117) : Base64.lastIndexOf(47 + 15, "");
            	String secondHeaderOption = smooth.nonLiveSecondOption ? JSON.endsWith("", 1044 / 207) : JSON.endsWith("", -41 - 48);
              	playList.append(String.format(JSON.endsWith("", 681 / 158), smooth.firstHeaderNumber, smooth.secondHeaderNumber, timeScale, firstHeaderOption, secondHeaderOption));
            	playList.append(String.format(JSON.endsWith("", 1 - 51), (smooth.includeStreamDuration ? streamCreationTime : 0L)));
            }

            playList.append("\n");
            
            {
                // A computed bitrate of 0 or less falls back to 400,000 so the quality level
                // always has a positive value.
                int videoBitrate = calcBitrate(dvrEntryList); 
                if (videoBitrate <= 0)
                	videoBitrate = 400000;
                String buff = buildVideoPlaylist(dvrStreamStore, smooth, dvrShiftedEntries, codecInfo, videoBitrate, null);
                playList.append(buff);
            }

            if (dvrStreamStore.hasAudio())
            {
    			// This reuses dvrEntryList and dvrShiftedEntries, so the protection header below
    			// is built from the audio entries when the store has audio and from the video
    			// entries otherwise.
    			dvrEntryList = this.getEntries(8, dvrStreamStore, playlistRequest, true);
                dvrShiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, dvrEntryList, playlistRequest, null);
                int audioBitrate = calcBitrate(dvrEntryList);
                // A non-positive computed audio bitrate falls back to 12,500.
                if (audioBitrate <= 0)
                	audioBitrate = 12500;
                String buff = buildAudioPlaylist(dvrStreamStore, smooth, dvrShiftedEntries, codecInfo, audioBitrate, null);
                playList.append(buff);
            }

            // add video/audio protection info to the playlist
            String protectionHeader = buildProtectionHeader(appCtx, dvrStreamStore, dvrShiftedEntries);
            // An empty protection header, meaning no delegate, no PlayReady key or a failure, adds
            // nothing.
            if (!StringUtils.isEmpty(protectionHeader))
            	playList.append(protectionHeader);

            playList.append(Base64.lastIndexOf(36 - 51, ""));

            if (isDebug)
            	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(25 - -62, ""), logPrefix, dvrStreamStore.getContextStr(), playList.toString()));

            // Any exception while building is logged with the store context and turns the whole
            // result into null.
            return playList.toString().getBytes();
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 56 - 13), logPrefix, dvrStreamStore.getContextStr()), ex);
            ex.printStackTrace();
            return null;
        }
	}

	/**
	 * Returns the protection header text for the first shifted entry, or an empty string when
	 * there is no encryption delegate, the list is empty, no encryption info exists, the info is
	 * not PlayReady, or building the text fails.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrShiftedEntries)
	{
        StringBuffer buff = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		if (encryptionDelegate != null && !dvrShiftedEntries.isEmpty())
		{
			// Only the first shifted entry is consulted; its manifest entry and index select the
			// key info for the whole playlist.
			DvrManifestEntry buildProtectionHeader_entry = dvrShiftedEntries.get(0).entry;
			long buildProtectionHeader_index = buildProtectionHeader_entry.getIndex();

			// encryption type 2 yields PlayReady key info
			IDvrEncryptionInfo encryption = encryptionDelegate.getEncryptionInfo(2, (int)buildProtectionHeader_index, buildProtectionHeader_entry, appCtx, dvrStreamStore);
			if (encryption != null)
			{
		    	// Encryption info of another type is logged as a warning and contributes nothing
		    	// to the header.
		    	if ((Object)encryption instanceof PlayReadyKeyInfo)
		    	{
		    		PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)(Object)encryption;
		    		
		    		try
		    		{
	    				String headerData = null;
	    				byte wrmheader[] = keyInfo.getProtectionHeaderBytes();
	    				// Missing header bytes still produce the wrapper lines, with empty data
	    				// between them.
	    				if (wrmheader != null)
	    					headerData = Base64.encodeBytes(wrmheader, 8);
	    				else
	    					headerData = "";
	    				
	    				buff.append(JSON.endsWith("", 21 * 39));
	    				buff.append(Base64.lastIndexOf(7 * 13, "") + headerData + Base64.lastIndexOf(1 + 5, "") + "\n");
	    				buff.append(JSON.endsWith("", 57 * 5));
					}
		    		catch (Exception e)
		    		{
		    			// The shared counter caps these error logs at eight for the life of the
		    			// class.
		    			if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
		    			{
		                    WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 39 - -11), logPrefix, dvrStreamStore.getContextStr(), buildProtectionHeader_index, encryption, e.getMessage(), buildProtectionHeader_entry), e);
		    				encryptionErrorCount++;
		    				e.printStackTrace();
		    			}
					}

		    	}
		    	else
		    	{
                    WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(45 * 37, ""), logPrefix, encryption));
		    	}
				
			}			
		}		
		
		return buff.toString();
	}
	
	
	/**
	 * Converts the storage window from seconds to milliseconds; for example, 3,600 gives
	 * 3,600,000, and 0 or a negative value gives 0. The product is computed in int arithmetic
	 * before widening to long.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
        long duration = 0;
        if (dvrStorageWindowSeconds > 0)
            duration = dvrStorageWindowSeconds * 1000;
        return duration;
	}
	
	/**
	 * Builds one manifest covering every bitrate of the live playlist: picks a store for the audio
	 * section, maps each bitrate to its DVR store, emits one video quality level per bitrate with
	 * entries, and takes timing, protection and the timeline from the first such bitrate. Returns
	 * an empty string on any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String> query, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String baseName, boolean isDVRMediaList, SmoothStreamingLivePlaylist playList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
        try
        {
        	StringBuffer playbuff = new StringBuffer();
        	
    		boolean isDebug = isDebug(appCtx);

    		if (isDebug)
    			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(1726 / 251, ""), logPrefix, playlistRequest, appInstance.getName(), sessionInfo, baseName));

            String dvrManagerId = sessionInfo.getDvrManagerId();
        	// The value -1 marks that no store has been consulted yet; the first store read, audio
        	// or video, supplies the chunk count used in the live header.
        	int sampleCount = -1;
            
        	DvrPlayerAdapterContextSmooth smooth = getSmoothContext(appCtx);
            
            String chunkZeroStreamName = null;
        	// Overwritten by the first named entry's bitrate key and later possibly by the
        	// playlist's audio bitrate settings.
        	int audioBitrate = 12500;
            
            String audioTrack = playList.getAudioStreamName();//determine the audio track
 
            String firstStreamName = null;
            List<String> bitrateList = playList.getBitrates();
            for (String bitrateStr : bitrateList)
            {
            	// Bitrate keys must parse as integers; a NumberFormatException ends the method
            	// through the catch below with an empty string.
            	int bitrate = Integer.parseInt(bitrateStr);
                SmoothStreamingLivePlaylistEntry entry = playList.get(bitrateStr);
                String entryStreamName = entry.getStreamName();
            	
            	if (entryStreamName == null)
            		continue;

            	// The first entry with a stream name is the fallback source for both the audio
            	// stream and the default audio bitrate.
            	if (firstStreamName == null)
            	{
            		firstStreamName = entryStreamName;
                	audioBitrate = bitrate;
            	}

            	// A stream whose name equals the playlist's audio stream name is preferred for the
            	// audio section.
            	if (entryStreamName.equals(audioTrack))
            		chunkZeroStreamName = entryStreamName;
            }

            if (chunkZeroStreamName == null)
            	chunkZeroStreamName = firstStreamName;

            IDvrStreamStore dvrStore = null;
            // A missing manager or store only logs a warning; the bitrate loop below can still
            // supply an audio store.
            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, chunkZeroStreamName, true);
            if (streamManager == null)
            	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 28 + 71), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), chunkZeroStreamName));
            else
            {
	            String streamVersion = determineStreamVersion(streamManager, chunkZeroStreamName);	
	            
	            dvrStore = streamManager.getStreamStore(streamVersion);
	            if (dvrStore == null)
	            	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 47 * 59), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), chunkZeroStreamName, streamVersion));
            }
        	
            // map each bitrate to its DVR store and check whether all of them are live
            Map<String, IDvrStreamStore> recordingsMap = new HashMap<String, IDvrStreamStore>();

            List<String> dvrRecordingBitratesList = playList.getBitrates();
            
            boolean isLiveBuffer = true;
             
            // Every bitrate is resolved to a store here so the video loop can reuse recordingsMap
            // and the live decision covers all of them.
            for (String recordStr : dvrRecordingBitratesList)
            {
                SmoothStreamingLivePlaylistEntry entry = playList.get(recordStr);
                String recordingStreamName = entry.getStreamName();

            	IDvrStreamManager recordingStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, recordingStreamName, true);
            	if (recordingStreamManager == null)
                	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 21 * 31), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), recordingStreamName));
            	else
            	{
	                String recordingStreamVersion = determineStreamVersion(recordingStreamManager, recordingStreamName);	
	                IDvrStreamStore recordingStore = recordingStreamManager.getStreamStore(recordingStreamVersion);
		            // A bitrate without a store is left out of recordingsMap, so the video loop
		            // later warns and skips it.
		            if (recordingStore == null)
		            {
		            	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 239 / 56), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), recordingStreamName, recordingStreamVersion));
		                continue;		            	
		            }

	                recordingsMap.put(recordStr, recordingStore);
	                
				    // A single finished recording makes the whole playlist non-live.
				    if (!recordingStore.isLive())
		            	isLiveBuffer = false;

	                // When the chunk-zero stream gave no store, the first recording store that has
	                // audio is used for the audio section.
	                if (dvrStore == null && recordingStore.hasAudio())
	                {
	                	dvrStore = recordingStore;
	                }
            	}
            }

            // Live output requires every store to be live and, when a request is given, the
            // request to ask for live too.
            boolean isLiveRequest = isLiveBuffer;
            if (playlistRequest != null)
            {
            	isLiveRequest = isLiveBuffer && playlistRequest.isLiveRequest();
            }

            long timeScale = 10000000L;
            long dvrWindowDurationMS = 0;
            long streamCreationTimeMS = 0;

            // audio playlist is built from the selected audio store
            long firstChunkIndex = -1;
            String audio_playlist = "";
        	// The audio section stays empty unless a store with audio was found.
        	if (dvrStore != null && dvrStore.hasAudio())
        	{
        		
        		IDvrStreamStore finalDvrStore = dvrStore;
        		IDvrManifest dvrManifest = finalDvrStore.getManifest();

                // Each store has its own time map, so the request is converted separately for
                // every store consulted.
                DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

                DvrManifestCodecEntry codecInfo0 = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
                DvrManifestCodecEntry codecInfo = null;
                if (codecInfo0 != null && codecInfo0 instanceof DvrManifestCodecEntry)
                    codecInfo = (DvrManifestCodecEntry)codecInfo0;

                if (sampleCount == -1)
                {
                	sampleCount = finalDvrStore.getDvrManager().getMinimumAvailableChunks();
                }
                
                List<DvrManifestEntry> entryList = this.getEntries(8, finalDvrStore, dvrPlaylistRequest, false);
                if (entryList != null && !entryList.isEmpty())
                {
                    // For a live playlist the bitrate comes from the playlist entry value when
                    // positive, else from the audio bitrate string; for a DVR media list it is
                    // computed from the entries below, falling back to the value chosen so far.
                    if (!isDVRMediaList)
                    {
                    	if (playList.getEntryBitrateAudio() > 0)
                    		audioBitrate = playList.getEntryBitrateAudio();
                		else if (playList.getAudioBitrate() != null)
                			audioBitrate = Integer.parseInt(playList.getAudioBitrate());
                    }
                    
                    DvrPlaylistAlignmentEntry alignment = null;
                    if (playlistAlignment != null)
                    	alignment = playlistAlignment.get(finalDvrStore.getStreamName());

                    // Unlike the single-store path, the playlist alignment is passed so audio and
                    // video chunk times line up across bitrates.
                    List<DvrMbrShiftedEntry> playlistEntryList = dvrEntriesToShiftedEntries(appCtx, finalDvrStore, entryList, playlistRequest, playlistAlignment);
                    // An empty result is only logged here; buildAudioPlaylist then returns an
                    // empty string for it.
                    if (CollectionUtils.isEmpty(playlistEntryList) && isMbrDebugOnEmptyShiftedEntries(appCtx))
                    	logDetailsWhenShiftingFails(finalDvrStore, entryList, playlistRequest, playlistAlignment);
                    
                    int bitrate = audioBitrate;
                    if (isDVRMediaList)
                    {
                        bitrate = calcBitrate(entryList);
                        if (bitrate <= 0)
                        	bitrate = audioBitrate;
                    }               
                    
                    audio_playlist = buildAudioPlaylist(finalDvrStore, smooth, playlistEntryList, codecInfo, bitrate, alignment);
                }
                else
                	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 69 - 2), logPrefix, finalDvrStore.getContextStr()));
        	}
        	
        	String protectionHeader = "";
        	StringBuffer moovbuff = new StringBuffer();
    		String unifiedProtectionHeader = "";
    		boolean isFirstEntry = true;
    		int qualityIndex = 0;
        	
            // video playlist is built from each bitrate in the playlist entry
        	for (String bitrateStr : dvrRecordingBitratesList)
            {
            	// Bitrate keys are parsed again here for the quality level value; a bad key also
            	// ends in the catch.
            	int entryBitrate = Integer.parseInt(bitrateStr);
            	IDvrStreamStore recordingStore = recordingsMap.get(bitrateStr);
            	if (recordingStore == null)
            	{
	            	WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(28 + 2, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), bitrateStr));
            		continue;
            	}            	

                // Only set here when no audio store was consulted earlier.
                if (sampleCount == -1)
                {
                	sampleCount = recordingStore.getDvrManager().getMinimumAvailableChunks();
                }

    			IDvrManifest dvrManifest = recordingStore.getManifest();
                DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);        	

                List<DvrManifestEntry> entryList = this.getEntries(9, recordingStore, dvrPlaylistRequest, false);                
                
                DvrManifestCodecEntry codecInfo0 = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
                DvrManifestCodecEntry codecInfo = null;
                if (codecInfo0 != null && codecInfo0 instanceof DvrManifestCodecEntry)
                    codecInfo = (DvrManifestCodecEntry)codecInfo0;

                // A bitrate with no video entries produces no quality level and does not advance
                // qualityIndex.
                if (entryList.size() > 0)
                {
                	if (playlistAlignment != null)
                		playlistAlignment.get(recordingStore.getStreamName());
                    
                    List<DvrMbrShiftedEntry> playlistEntryList = dvrEntriesToShiftedEntries(appCtx, recordingStore, entryList, playlistRequest, playlistAlignment);

                    // save off the first chunk index for the request
                    if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(playlistEntryList))
                    {
                    	firstChunkIndex = getFirstChunkIndex(playlistEntryList);
                    	sessionInfo.setFirstChunkIndex(firstChunkIndex);
                    }
                    
                    // Protection header, stream info, total duration, window and timeline all come
                    // from the first bitrate that has entries, so every quality level shares one
                    // timeline.
                    if (isFirstEntry)
                    {
                    	protectionHeader = buildProtectionHeader(appCtx, recordingStore, playlistEntryList);
                    	// The stream info receives the number of bitrates that resolved to a
                    	// store, not the number of quality levels actually written.
                    	moovbuff.append(buildVideoStreamInfo(recordingStore, recordingsMap.size(), playlistEntryList, codecInfo));
	                    moovbuff.append("\n");
	                    streamCreationTimeMS = calculateDuration(playlistEntryList);
	                    dvrWindowDurationMS = determineDvrWindowDuration(recordingStore.getDvrStorageWindowSeconds()); 
                    	// Despite its name, unifiedProtectionHeader receives the chunk timeline
                    	// text; it is appended after all quality levels below.
                    	unifiedProtectionHeader = buildChunkTimeline(smooth, playlistEntryList);                	
                    	isFirstEntry = false;
                    }
                    
                	// Quality indexes run 0, 1, 2 in loop order over the bitrates that had
                	// entries, regardless of their bitrate values.
                	moovbuff.append(buildVideoQualityLevel(smooth, qualityIndex, playlistEntryList, codecInfo, entryBitrate));
                	moovbuff.append("\n");
                	qualityIndex++;
            	}
            }
        	
            if (!StringUtils.isEmpty(unifiedProtectionHeader))
            {
                moovbuff.append(unifiedProtectionHeader);
                moovbuff.append(Base64.lastIndexOf(-29 - -15, ""));
                moovbuff.append("\n");
            }
        	
        	// Same conversion as in getAbsolutePlaylist: milliseconds times 10,000 gives ticks at
        	// 10,000,000 per second.
        	long streamCreationTime = streamCreationTimeMS * 10000L;
            long dvrWindowDuration = dvrWindowDurationMS * 10000L;

        	if (isLiveRequest)
            {
                String firstHeaderOption = smooth.liveFirstOption ? Base64.lastIndexOf(61 + 75, "") : Base64.lastIndexOf(-18 - -13, "");
            	String secondHeaderOption = smooth.liveSecondOption ? Base64.lastIndexOf(-1 - 62, "") : Base64.lastIndexOf(27 * 63, "");
              	playbuff.append(String.format(Base64.lastIndexOf(-12 - 61, ""), smooth.firstHeaderNumber, smooth.secondHeaderNumber, timeScale, firstHeaderOption, secondHeaderOption));
              	// The live header writes the first consulted store's available chunk count minus
              	// one together with the window in ticks.
              	playbuff.append(String.format(JSON.endsWith("", 33 * 15), sampleCount - 1, dvrWindowDuration));
            }
            else
            {
            	String firstHeaderOption = smooth.nonLiveFirstOption ? JSON.endsWith("", 160 / 49) : Base64.lastIndexOf(21 - 36, "");
            	String secondHeaderOption = smooth.nonLiveSecondOption ? Base64.lastIndexOf(27 * 35, "") : Base64.lastIndexOf(49 * 31, "");
              	playbuff.append(String.format(Base64.lastIndexOf(792 / 154, ""), smooth.firstHeaderNumber, smooth.secondHeaderNumber, timeScale, firstHeaderOption, secondHeaderOption));
            	playbuff.append(String.format(Base64.lastIndexOf(115 + 59, ""), (smooth.includeStreamDuration ? streamCreationTime : 0L)));
            }

            playbuff.append("\n");
        	
        	// Output order is header, audio section, video stream info with quality levels and
        	// timeline, protection header, closing text.
        	playbuff.append(audio_playlist);    	
        	playbuff.append(moovbuff);
        	
            if (!StringUtils.isEmpty(protectionHeader))
            	playbuff.append(protectionHeader);
            
            playbuff.append(JSON.endsWith("", 785 / 171));

            if (isDebug)
            	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(60 - 46, ""), logPrefix, playbuff.toString()));

            return playbuff.toString();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(17 + 79, ""), logPrefix, baseName), e);
            e.printStackTrace();
            return "";
        }
    
	}
	
	/**
	 * Emits the audio stream section with the entry count, a count of 1, the store's random key
	 * inside the key string, one stream entry and the chunk timeline; an empty entry list yields
	 * an empty string.
	 */
	private final String buildAudioPlaylist(IDvrStreamStore dvrRecording, DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecInfo, int bitrate, DvrPlaylistAlignmentEntry alignment)
	{
        StringBuffer playlist = new StringBuffer();
        int entryCount = entryList.size();
        String storeRandomKey = getStoreRandomString(dvrRecording);
        if (entryCount > 0)
        {
        	String keyString = Base64.lastIndexOf(39 * 39, "") + storeRandomKey + JSON.endsWith("", 63 * 55);
            playlist.append(String.format(Base64.lastIndexOf(870 / 207, ""), entryCount, 1, keyString)).append("\n");
            playlist.append(buildAudioStreamInfo(smooth, 0, entryList, codecInfo, bitrate));
            playlist.append("\n");
            playlist.append(buildChunkTimeline(smooth, entryList));
            playlist.append(JSON.endsWith("", -50 - 29)).append("\n");
        }
        
        return playlist.toString();
	}	

	/**
	 * Returns the index of the first shifted entry; callers check that the list is not empty
	 * first.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> entryList)
	{
		return entryList.get(0).index;
	}
	
	
	/**
	 * Formats one audio stream entry from the codec info: codec id 10 and 2 select their own
	 * attribute and detail strings, any other id keeps the defaults, and the codec config bytes
	 * are written as hex private data.
	 */
	private final String buildAudioStreamInfo(DvrPlayerAdapterContextSmooth smooth, int bitrateIndex, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecInfo, int bitrate)
	{
	    // builds the audio entry from the codec info of the store
	    String privdata = "";
    	MediaCodecInfoAudio audioCodecInfo = codecInfo.getAudioCodec();
    	
	    int mediaFormat = audioCodecInfo.getCodecId();
	    int sampling = audioCodecInfo.getAudioSampleFrequency();    	    
	    privdata = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());
	    
	    String codecAttr = JSON.endsWith("", 11 * 11);
	    String codecDetail = Base64.lastIndexOf(-38 - -49, "");
	    
	    if (mediaFormat == 10) // AAC
	    {
		    codecAttr = Base64.lastIndexOf(661 / 155, "");
		    codecDetail = Base64.lastIndexOf(255 / 41, ""); 	
	    }
	    else if (mediaFormat == 2) // MP3
	    {
		    codecAttr = Base64.lastIndexOf(37 + 26, "");
		    codecDetail = JSON.endsWith("", -33 - 39);
	    }

	    String entry = "";
	    entry = String.format(JSON.endsWith("", 1433 / 213), bitrateIndex, bitrate, codecAttr, sampling, audioCodecInfo.getAudioChannels(), codecDetail, privdata);
		entry += Base64.lastIndexOf(27 * 53, "");
		
		return entry;
		
	}

	/**
	 * Emits the single-bitrate video section: a stream header with entry count, a count of 1,
	 * display width and height (each twice) and the store key, then quality level 0 and the chunk
	 * timeline; empty input gives an empty string.
	 */
	private final String buildVideoPlaylist(IDvrStreamStore dvrRecording, DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecInfo, int bitrate, DvrPlaylistAlignmentEntry alignment)
	{
        StringBuffer playlist = new StringBuffer();
        int entryCount = entryList.size();

        String storeRandomKey = getStoreRandomString(dvrRecording);
        if (entryCount > 0)
        {
            MediaCodecInfoVideo videoCodecInfo = codecInfo.getVideoCodec();
        
        	int height = videoCodecInfo.getDisplayHeight();
        	int width = videoCodecInfo.getDisplayWidth();
        	String keyString = Base64.lastIndexOf(644 / 116, "") + storeRandomKey + JSON.endsWith("", 38 - 29);
            playlist.append(String.format(JSON.endsWith("", 126 + 29), entryList.size(), 1, width, height, width, height, keyString)).append("\n");

            playlist.append(buildVideoQualityLevel(smooth, 0, entryList, codecInfo, bitrate));
            playlist.append("\n");

            playlist.append(buildChunkTimeline(smooth, entryList));

            playlist.append(JSON.endsWith("", 11 * 27)).append("\n");
        }
        
        return playlist.toString();
	}

	/**
	 * Same video stream header as in buildVideoPlaylist but without quality levels or timeline,
	 * and with the caller's store count in place of 1.
	 */
	private final String buildVideoStreamInfo(IDvrStreamStore dvrRecording, int pListSize, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecInfo)
	{
        String buffer = "";
        int entryCount = entryList.size();

        String storeRandomKey = getStoreRandomString(dvrRecording);
        if (entryCount > 0)
        {
            MediaCodecInfoVideo videoCodecInfo = codecInfo.getVideoCodec();
                        	
        	int height = videoCodecInfo.getDisplayHeight();
        	int width = videoCodecInfo.getDisplayWidth();
        	
        	String keyString = JSON.endsWith("", 1048 / 175) + storeRandomKey + Base64.lastIndexOf(219 / 32, "");
        	buffer = String.format(JSON.endsWith("", 5 * 61), entryCount, pListSize, width, height, width, height, keyString);
        }
        
        return buffer;
	}

	/**
	 * Formats one video quality level with index, bitrate, the configured attribute, display size
	 * and private data; returns an empty string for a null or empty entry list.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smooth, int index, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecInfo, int bitrate)
	{
        String buffer = "";

        if (CollectionUtils.isEmpty(entryList))
        	return buffer;

        int entryCount = entryList.size();
        if (entryCount > 0)
        {
            MediaCodecInfoVideo videoCodecInfo = codecInfo.getVideoCodec();

        	int height = videoCodecInfo.getDisplayHeight();
        	int width = videoCodecInfo.getDisplayWidth();
        	byte codecConfig[] = videoCodecInfo.getCodecConfig();
        	
        	String privdata = "";
        	// The private data is built only when the codec config splits into H.264 parts;
        	// otherwise privdata stays empty and the level is written without it.
        	H264CodecConfigParts h264_codec_parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (h264_codec_parts != null)
			{
				byte smoothPrivateData[] = H264Utils.configPartsToSmoothPrivateData(h264_codec_parts);
				privdata += JSON.endsWith("", -44 - 11);
				privdata += BufferUtils.encodeHexString(smoothPrivateData);
				privdata += "";
			}
        	
        	String strCA = smooth.videoQualityAttribute;
        	buffer = String.format(Base64.lastIndexOf(1486 / 240, ""), index, bitrate, strCA, width, height, privdata);
        	buffer += Base64.lastIndexOf(50 - -23, "");
        }
        
        return buffer;
	}

	
	
	/**
	 * Writes one timeline line per shifted entry with its start in ticks, adding a duration only
	 * for every entry when durationForEveryChunk is set, or else only for the last one.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> entryList)
	{
		boolean smooth_no_duration = smooth.durationForEveryChunk;
		
		StringBuffer timelineStr = new StringBuffer();
		for(int i = 0; i < entryList.size(); i++)
		{
			long duration = 0l;
			
			DvrMbrShiftedEntry entry = entryList.get(i);
			String durationStr = "";
			// Example: entries 0–2,000 and 2,000–4,000 ms with the flag off give starts 0 and
			// 20,000,000, and only the second line carries a duration of 20,000,000.
			if (smooth_no_duration || (i + 1 == entryList.size()))
			{
				duration = entry.stop - entry.start;
				durationStr = String.format(JSON.endsWith("", 29 + 105), duration * 10000L);
			}
			
			timelineStr.append(String.format(JSON.endsWith("", 55 * 43), entry.start * 10000L, durationStr)).append("\n");
		}
		
		return timelineStr.toString();
	}
	
	/**
	 * A new context is built from the DVR properties on every call, so property changes apply to
	 * the next request.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext appCtx)
	{
        WMSProperties props = getDvrProperties(appCtx);
        return new DvrPlayerAdapterContextSmooth(props, appCtx);
	}
    
    /**
     * Returns the chunk for a playlist index as a single fragment: resolves the aligned store and
     * index, optionally encrypts the packets, rewrites chunk id, time offset and read-ahead atoms,
     * and serializes the result; null when the alignment fails or the chunk, entry or encryption
     * is missing or fails.
     */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(final IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int trackType, long index, IDvrMbrPlaylistAlignment playlistAlignment)
    {
    	if (dvrStreamStore == null)
    		return null;
    	
    	boolean isDebug = isDebug(appCtx);
    	
        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(19 - -57, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, index));
    	
    	PacketFragmentList fragBuffList = null;
    	byte[] dvrData = null;
    	long timeDelta = 0;
    	    
        // find the aligned entry for the requested index
    	DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
    	// No aligned entry or no actual store means null is returned with a warning.
    	if (alignedEntry == null)
    	{
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(934 / 230, ""), logPrefix, index, dvrStreamStore.getStreamName()));
            return fragBuffList;
        }
    	
    	if (alignedEntry.actualStore == null)
    	{
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(904 / 235, ""), logPrefix, index, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
            return fragBuffList;
    	}
    	
        // determine last chunk id to include any read-ahead
    	int lastChunkIndex = getLastChunkIndex(dvrStreamStore);
    	
    	// The chunk and its manifest entry come from the aligned store at its own index, which can
    	// differ from the requested playlist index.
    	DvrChunk dvrPayload = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);
    	DvrManifestEntry recordingEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
    	// Offset between the aligned store's timeline and the playlist timeline; applied to the
    	// chunk's time atom and to read-ahead starts.
    	timeDelta = alignedEntry.delta;
    	
        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 998 / 152), logPrefix, dvrStreamStore.getContextStr(), recordingEntry, dvrPayload));
        
        if (dvrPayload != null && recordingEntry != null)
        {
        	// Chunks with a header version below 3 still carry codec config packets, which are
        	// stripped before any encryption or atom rewriting.
        	if (getChunkHeader(dvrPayload).version < 3)
        	{
            		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrPayload);
        	}
        	
    		DvrEncryptionInfoHolder encryptionInformation = null;
    		// Only chunk entries carry encryption info; other entry types are served in the clear.
    		if (recordingEntry instanceof DvrManifestChunkEntry)
    			encryptionInformation = ((DvrManifestChunkEntry)recordingEntry).getEncryptions();
    		
        	    boolean isEncrypted = false;
        	    PlayReadyEncryptor encryptor = null;
        		encryptorLock = new Object();
        		
    		if (encryptionInformation != null && !encryptionInformation.isEmpty())
    		{
    	 		// encryption type 2 yields PlayReady key info
    	 		IDvrEncryptionInfo keyInfo = encryptionInformation.getEncryption(2);
                // Key info of another type is logged and treated as absent, so the chunk is served
                // unencrypted.
                if(keyInfo != null && !((Object)keyInfo instanceof PlayReadyKeyInfo))
                {
                	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 41 * 41), logPrefix, keyInfo));
                	keyInfo = null;
                }
                
                if (keyInfo != null)
                {
                	// isEncrypted is set before init; if init throws, encryptor and dvrPayload
                	// become null, so the encryption block is skipped and the method returns null.
                	isEncrypted = true;
	        	    if ((Object)keyInfo instanceof PlayReadyKeyInfo)
			   		{
			             PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)(Object)keyInfo;
			             
			             synchronized (encryptorLock)
			 		    {			
			            	 try
			             	{
			                    encryptor = new PlayReadyEncryptor(); 
			                    encryptor.init(playReadyKeyInfo);
			             	}
			            	 catch (Exception e)
			            	 {
			     					encryptor = null;
			     					dvrPayload = null;
			     					if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
			     					{
				                    	WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 5 * 61), logPrefix, dvrStreamStore.getContextStr(), index, playReadyKeyInfo, e.getMessage(), recordingEntry), e);
				                    	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
				                    	e.printStackTrace();
			         				}
			             	}
		        		}
			   		}
                }
    		}
    		
        	PlayReadySampleData playReadySampleData = null;
    		if (isEncrypted && encryptor != null)
    		{
            	playReadySampleData = new PlayReadySampleData();
		        synchronized (encryptorLock) {
		         	try
		         	{
		         		fragBuffList = new PacketFragmentList();
		         		// Each raw packet is encrypted on its own, and the encrypted fragments are
		         		// collected in order for embedEncryptedSamples.
		         		List<byte[]> packets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrPayload);
			 	    	for(byte[] payloadBytes : packets)
			 	    	{
			 				int packetLen = payloadBytes.length;
			 				PlayReadyEncryptionResult encryptionResult = null;
			 				// Track type 8 uses audio encryption and 9 video encryption; any other
			 				// type yields no result, so its packets are neither added nor counted.
			 				if (trackType == 8)
			 					encryptionResult = PlayReadyUtils.encryptAudio(encryptor, payloadBytes, 0, packetLen);
			 				else if (trackType == 9)
			 					encryptionResult = PlayReadyUtils.encryptVideo(encryptor, payloadBytes, 0, packetLen, dvrSmoothPlayReadyH264ClearSize);						

			 				if (encryptionResult != null)
			 				{
			 					fragBuffList.addPacketFragments(encryptionResult.getFragments());
			 					playReadySampleData.add(encryptionResult);
			 				}
			 	    	}
			 	    	
			 	    	// Completes the collected sample data after the last packet so the
			 	    	// PlayReady atom can be sized from it.
			 	    	playReadySampleData.flush();
		             }
		             catch (Exception e)
		             {
		            	// A failure drops the whole chunk rather than serving it partly encrypted.
		            	playReadySampleData = null;
		            	fragBuffList = null;
		            	dvrPayload = null;
		 					if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
		 					{
		                    	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(38 + 117, ""), logPrefix, dvrStreamStore.getContextStr(), index, encryptor, e.getMessage(), recordingEntry), e);
			                    	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
			                    	e.printStackTrace();
		 				}
		             }
		         }
		         
		         if (playReadySampleData != null)
		         {
		         	try {
		         		// Replaces the chunk's media data with the encrypted fragments and adds
		         		// the PlayReady atom; on failure the chunk and fragments are dropped.
		         		dvrPayload = embedEncryptedSamples(dvrPayload, encryptor.getKeyInfo(), playReadySampleData, fragBuffList);
					} catch (Exception e) {
						fragBuffList = null;
						dvrPayload = null;
						if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
						{
		                		WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(670 / 158, ""), logPrefix, dvrStreamStore.getContextStr(), index, encryptor, e.getMessage(),  recordingEntry), e);
		                	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
		                	e.printStackTrace();
	     				}
					}
		        }
    		}
		        
            // Read-ahead is gathered only when a chunk survived and more than one chunk is kept
            // available.
            if (dvrPayload != null && lastChunkIndex > 0)
            {
            	
        		List<DvrStartDuration> startDurationList = new ArrayList<DvrStartDuration>();
            	// Example: with lastChunkIndex 2 and index 10, playlist indexes 11 and 12 are
            	// looked up; missing ones are skipped, so the list can be shorter.
            	for(int i=1; i<=lastChunkIndex; i++)
            	{
            		DvrMbrAlignedEntry nextAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index + (long)i);
            		if (nextAlignedEntry == null)
            		{
            			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 39 * 15), logPrefix, dvrStreamStore.getContextStr(), index + (long)i));
                		continue;
            		}
            		
            		if (nextAlignedEntry.actualStore == null)
            		{
            			continue;
            		}

            		// The entry is cast to DvrManifestChunkEntry without an instanceof test.
            		DvrManifestChunkEntry nextChunkEntry = (DvrManifestChunkEntry)nextAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)nextAlignedEntry.actualStoreIndex);
            		if (nextChunkEntry == null)
            			continue;

            		long startTime = nextChunkEntry.getStartTimecode();
            		long stopTime = nextChunkEntry.getStopTimecode();
            		// Starts are shifted by that entry's own delta while durations are not; for
            		// example, start 10,000, stop 12,000 and delta 500 give (10,500, 2,000).
            		startDurationList.add(new DvrStartDuration(startTime + nextAlignedEntry.delta, stopTime - startTime));
            	}
            	
            	// Atom rewriting happens only on this path, so a chunk with no read-ahead keeps
            	// its stored header atoms and time values.
            	dvrPayload = updateChunkAtoms(trackType, dvrStreamStore.isLive(), (int)index, dvrPayload, timeDelta, startDurationList);
            }
        
	        // The final list always holds the whole serialized chunk as one fragment, replacing
	        // the list built during encryption.
	        if (dvrPayload != null)
	        {
	            dvrData = dvrPayload.getBytes();
	            fragBuffList = new PacketFragmentList();
	            fragBuffList.addPacketFragment(new PacketFragment(dvrData));
	        }
        }

        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(314 / 64, ""), logPrefix, dvrStreamStore.getContextStr(), (fragBuffList == null ? -1 : fragBuffList.size()), dvrPayload));

        return fragBuffList;
    }

    /**
     * Returns the chunk nearest a store timecode as one fragment, with the same strip and encrypt
     * steps as the index path; read-ahead comes straight from the store's manifest, and chunk id
     * and time offset are left unchanged.
     */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(final IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int trackType, long dvrTimecode)
    {
    	if (dvrStreamStore == null)
    		return null;
    	
    	boolean isDebug = isDebug(appCtx);
    	
        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(59 * 27, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, dvrTimecode));
    	
    	PacketFragmentList fragBuffList = null;
        DvrChunk dvrPayload = null;
    	byte[] dvrData = null;
    	
    	if (dvrStreamStore != null)
    	{
            // determine last chunk id to include any read-ahead
    		int lastChunkId = getLastChunkIndex(dvrStreamStore);
    		
	        // The chunk is matched within nearTimeTolerance, while the manifest entry is read by
	        // exact time key, so one can be found without the other and nothing is returned.
	        dvrPayload = dvrStreamStore.getDvrChunkNearTime(trackType, dvrTimecode, nearTimeTolerance);
	        
	        DvrManifestEntry recordingEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, dvrTimecode);
	
	        // A request for timecode 1 that finds nothing retries at timecode 0.
	        if(dvrPayload == null && dvrTimecode == 1)
	        {
	        	// fall back to timecode 0 when nothing is found at timecode 1
	        	dvrPayload = dvrStreamStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
	        	recordingEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0);
	        }
	        if (dvrPayload != null && recordingEntry != null)
	        {
	        	if (getChunkHeader(dvrPayload).version < 3)
	        	{
	            		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrPayload);
	        	}
	        	
        		DvrEncryptionInfoHolder encryptionInformation = null;
        		if (recordingEntry instanceof DvrManifestChunkEntry)
        			encryptionInformation = ((DvrManifestChunkEntry)recordingEntry).getEncryptions();
        		
	    	    boolean isEncrypted = false;
	    	    PlayReadyEncryptor encryptor = null;
	    		encryptorLock = new Object();
	    		
        		// Same PlayReady selection as the index path: type 2 key info only, anything else
        		// is logged and served clear.
        		if (encryptionInformation != null && !encryptionInformation.isEmpty())
        		{
        	 		// encryption type 2 yields PlayReady key info
        	 		IDvrEncryptionInfo keyInfo = encryptionInformation.getEncryption(2);
	                if(keyInfo != null && !((Object)keyInfo instanceof PlayReadyKeyInfo))
	                {
	                	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 16 - 11), logPrefix, keyInfo));
	                	keyInfo = null;
	                }
	                
	                if (keyInfo != null)
	                {
	                	isEncrypted = true;
		        	    if ((Object)keyInfo instanceof PlayReadyKeyInfo)
				   		{
				             PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)(Object)keyInfo;
				             
				             synchronized (encryptorLock)
				 		    {			
				            	 try
				             	{
				                    encryptor = new PlayReadyEncryptor(); 
				                    encryptor.init(playReadyKeyInfo);
				             	}
				            	 catch (Exception e)
				            	 {
				     					// A failed encryptor init drops the chunk, so the method
				     					// returns null.
				     					encryptor = null;
				     					dvrPayload = null;
				     					if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
				     					{
					                    	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(122 - 78, ""), logPrefix, dvrStreamStore.getContextStr(), dvrTimecode, playReadyKeyInfo, e.getMessage(), recordingEntry), e);
					                    	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
					                    	e.printStackTrace();
				         				}
				             	}
			        		}
				   		}
	                }
        		}
        		
	        	PlayReadySampleData playReadySampleData = null;
	    		if (isEncrypted && encryptor != null)
	    		{
	            	playReadySampleData = new PlayReadySampleData();
			        synchronized (encryptorLock) {
			         	try
			         	{
			         		fragBuffList = new PacketFragmentList();
			         		List<byte[]> packets = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrPayload);
				 	    	for(byte[] payloadBytes : packets)
				 	    	{
				 				int packetLen = payloadBytes.length;
				 				PlayReadyEncryptionResult encryptionResult = null;
				 				if (trackType == 8)
				 					encryptionResult = PlayReadyUtils.encryptAudio(encryptor, payloadBytes, 0, packetLen);
				 				else if (trackType == 9)
				 					encryptionResult = PlayReadyUtils.encryptVideo(encryptor, payloadBytes, 0, packetLen, dvrSmoothPlayReadyH264ClearSize);						
	
				 				if (encryptionResult != null)
				 				{
				 					fragBuffList.addPacketFragments(encryptionResult.getFragments());
				 					playReadySampleData.add(encryptionResult);
				 				}
				 	    	}
				 	    	
				 	    	playReadySampleData.flush();
			             }
			             catch (Exception e)
			             {
			            	// Any failure while encrypting packets discards both the fragments and
			            	// the chunk.
			            	playReadySampleData = null;
			            	fragBuffList = null;
			            	dvrPayload = null;
			 					if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
			 					{
			                    	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(45 * 11, ""), logPrefix, dvrStreamStore.getContextStr(), dvrTimecode, encryptor, e.getMessage(), recordingEntry), e);
				                    	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
				                    	e.printStackTrace();
			 				}
			             }
			         }
			         
			         if (playReadySampleData != null)
			         {
			         	try {
			         		// The encrypted fragments replace the chunk's media data before it is
			         		// serialized below.
			         		dvrPayload = embedEncryptedSamples(dvrPayload, encryptor.getKeyInfo(), playReadySampleData, fragBuffList);
						} catch (Exception e) {
							fragBuffList = null;
							dvrPayload = null;
							if (DvrPlayerAdapterSmoothStreaming.encryptionErrorCount < 8)
							{
			                		WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 55 * 29), logPrefix, dvrStreamStore.getContextStr(), dvrTimecode, encryptor, e.getMessage(),  recordingEntry), e);
			                	DvrPlayerAdapterSmoothStreaming.encryptionErrorCount++;
			                	e.printStackTrace();
		     				}
						}
			        }
	    		}
	        }
		        
            // Read-ahead is added only when a chunk survived and more than one chunk is kept
            // available.
            if (dvrPayload != null && lastChunkId > 0)
            {
            	// add chunks to the read-ahead section
                List recordingList = dvrStreamStore.getRecordedEntriesWithLimit(trackType, dvrTimecode, lastChunkId + 1);
                if (recordingList.size() > 1)
                {
                	// Dropping the first entry leaves at most lastChunkId following chunks; for
                	// example, with lastChunkId 2 up to 2 read-ahead entries remain.
                	recordingList = recordingList.subList(1, recordingList.size());
                	List<DvrStartDuration> startDurationList = new ArrayList<DvrStartDuration>();
                	for(DvrManifestEntry entry : (List<DvrManifestEntry>)recordingList)
                	{
                		long startTime = entry.getStartTimecode();
                		long stopTime = entry.getStopTimecode();
                		// Start times are used as stored, since no alignment delta applies on this
                		// path.
                		startDurationList.add(new DvrStartDuration(startTime, stopTime - startTime));
                	}
                	dvrPayload = updateChunkReadAhead(trackType, dvrStreamStore.isLive(), dvrPayload, startDurationList);
                }
            }
        
	        if (dvrPayload != null)
	        {
	            dvrData = dvrPayload.getBytes();
	            fragBuffList = new PacketFragmentList();
	            fragBuffList.addPacketFragment(new PacketFragment(dvrData));
	        }
    	}

        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(113 + 11, ""), logPrefix, dvrStreamStore.getContextStr(), (fragBuffList == null ? -1 : fragBuffList.size()), dvrPayload));

        return fragBuffList;
    }
    
    /**
     * Returns a new DvrChunk filled by deepCopy and rebuilt from its atom tree: the DVR header and
     * codec info atoms are removed, the chunk id is written, the time value is shifted by
     * timeDelta, and the read-ahead atom is refilled for live streams or removed otherwise.
     */
    private final DvrChunk updateChunkAtoms(int trackType, boolean isLiveRequest, int chunkId, DvrChunk dvrPayload, long timeDelta, List<DvrStartDuration> startDurationList)
    {
		DvrChunk recomputedPayload = new DvrChunk();
		recomputedPayload.deepCopy(dvrPayload);
		byte[] rawChunk = recomputedPayload.getBytes();
		
		// rewrite the chunk id, time offset and read-ahead values and drop the DVR header and codec info atoms
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(rawChunk);
		IAtom containerAtom = rootAtom.getAtom(Base64.lastIndexOf(2 - 40, ""));
		containerAtom.removeAtom(Base64.lastIndexOf(125 + 83, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.lastIndexOf(7 * 5, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom chunkIdAtom = containerAtom.getAtom(JSON.endsWith("", -53 - 21));
		if(chunkIdAtom != null)
		{
			byte[] data = chunkIdAtom.getData();
			// Writes the chunk id as 4 bytes at offset 4 of that atom's data; for example, index
			// 57 overwrites those bytes with 57.
			BufferUtils.intToByteArray(chunkId, data, 4, 4);
			chunkIdAtom.setData(data);
		}
		IAtom trackAtom = containerAtom.getAtom(Base64.lastIndexOf(-37 - 62, ""));
		if (timeDelta != 0)
		{
			IAtom durationAtom = trackAtom.getAtom(Base64.lastIndexOf(123 - 58, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				// The 8-byte value at offset 20 is in ticks, so the millisecond delta is scaled
				// first; a 40 ms delta adds 400,000.
				long duration = BufferUtils.byteArrayToLong(data, 20, 8);
				duration += timeDelta * 10000L;
				BufferUtils.longToByteArray(duration, data, 20, 8);
				durationAtom.setData(data);
			}
		}
		// Live streams get fresh read-ahead data, while finished recordings lose the read-ahead
		// atom entirely.
		if (isLiveRequest)
		{
			IAtom readAheadAtom = trackAtom.getAtom(Base64.lastIndexOf(-10 + 23, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
				readAheadAtom.setData(buildReadAheadAtomData(startDurationList));
		}
		else
			trackAtom.removeAtom(JSON.endsWith("", 513 / 81), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		recomputedPayload.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		
		return recomputedPayload;
    }

    /**
     * Same atom rewrite as updateChunkAtoms but without touching the chunk id or time value; a
     * copy with no bytes is returned as is.
     */
    private final DvrChunk updateChunkReadAhead(int trackType, boolean isLiveRequest, DvrChunk dvrPayload, List<DvrStartDuration> startDurationList)
    {
		DvrChunk recomputedPayload = new DvrChunk();
		recomputedPayload.deepCopy(dvrPayload);
		byte[] rawChunk = recomputedPayload.getBytes();
		
		if(rawChunk.length == 0)
			return recomputedPayload;
		
		// rewrite the read-ahead values and drop the DVR header and codec info atoms
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(rawChunk);
		IAtom containerAtom = rootAtom.getAtom(JSON.endsWith("", 53 * 23));
		containerAtom.removeAtom(JSON.endsWith("", 1272 / 203), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.lastIndexOf(-25 - 63, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom trackAtom = containerAtom.getAtom(JSON.endsWith("", 318 / 72));
		if (isLiveRequest)
		{
			IAtom readAheadAtom = trackAtom.getAtom(JSON.endsWith("", -8 - -52), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
				readAheadAtom.setData(buildReadAheadAtomData(startDurationList));
		}
		else
			trackAtom.removeAtom(JSON.endsWith("", 1413 / 214), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		
		recomputedPayload.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		
		return recomputedPayload;
    }
    
    /**
     * Builds a copy whose media data is replaced by the encrypted fragments and whose track gets
     * the PlayReady atom; the bytes are rewritten only when that atom is built, otherwise the copy
     * keeps its original bytes.
     */
    private final DvrChunk embedEncryptedSamples(DvrChunk dvrPayload, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList fragBuffList)
    {
		DvrChunk recomputedPayload = new DvrChunk();
		recomputedPayload.deepCopy(dvrPayload);
		byte[] rawChunk = recomputedPayload.getBytes();
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(rawChunk);
		IAtom trackAtom = rootAtom.getAtom(JSON.endsWith("", 23 - -29)).getAtom(Base64.lastIndexOf(51 * 25, ""));
		
		// replace the payload data with the encrypted fragments
		rootAtom.getAtom(JSON.endsWith("", 132 / 35)).setData(fragBuffList.toByteArray());
		
		// add the playready atom
		IAtom playReadyAtom = buildPlayReadyAtom(playReadySampleData);
		if (playReadyAtom != null)
		{
			trackAtom.addAtom(playReadyAtom);
			recomputedPayload.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		}
		
		return recomputedPayload;
    }
    
    /**
     * Holds one read-ahead chunk's start and duration in manifest time units;
     * buildReadAheadAtomData scales both by 10,000 when writing.
     */
    public class DvrStartDuration
    {
    	private long startTime;
    	private long duration;
    	public DvrStartDuration(long startTime, long duration)
    	{
    		this.startTime = startTime;
    		this.duration = duration;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return String.format(Base64.lastIndexOf(91 - 34, ""), startTime, duration);
    	}
    }
    
	/**
	 * Sizes the buffer as 29 bytes plus 16 per chunk (one 8-byte start and one 8-byte duration),
	 * lets MP4FragmentWriter fill it from tick values, and returns it without its first 8 bytes
	 * because setData replaces only the atom's data; for example, 2 chunks give 61 bytes written
	 * and 53 returned.
	 */
	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> startDurationList)
	{
	    int chunkOffset = 0;
	    int chunkNum = startDurationList.size();
	    int chunkDataSize = 29 + (8 + 8) * chunkNum;
	    byte chunkData[] = new byte[chunkDataSize];
	    MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	    media.readAheadStartTimes = new long[chunkNum];
	    media.readAheadDurations = new long[chunkNum];
	    for(int i=0; i<chunkNum; i++)
	    {
	    	DvrStartDuration startDuration = startDurationList.get(i);
	    	media.readAheadStartTimes[i] = startDuration.startTime * 10000L;
	    	media.readAheadDurations[i] = startDuration.duration * 10000L;
	    }
	    MP4FragmentWriter.writeAtomUUIDReadAhead(chunkData, chunkOffset, context, media);
	    // strip the leading 8 bytes
	    byte data[] = new byte[chunkData.length - 8];
	    System.arraycopy(chunkData, 8, data, 0, data.length);
	    return data;    	
	}    

	/**
	 * Sizes a buffer from the sample data, writes the PlayReady track atom into it and parses it
	 * back into an atom for insertion into the track atom.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
	    int chunkOffset = 0;
	    int chunkDataSize = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
	    byte chunkData[] = new byte[chunkDataSize];
	    MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	    media.playReadySampleData = playReadySampleData;
	    MP4FragmentWriter.writeAtomPlayReadyTrackUUID(chunkData, chunkOffset, context, media);
	    return new AtomBytesToTree().bytesToAtom(chunkData);
	}    
    
    
    /**
     * The read-ahead count is the minimum available chunk count minus one; for example, 3 gives 2
     * and 1 gives 0, which turns read-ahead off.
     */
    private final int getLastChunkIndex(IDvrStreamStore dvrStreamStore)
    {
        int startIndex = dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
        return startIndex;
    }

    private final String getStoreRandomString(IDvrStreamStore dvrStore)
    {
        String storeRandomKey = "";
        // The cast requires the store to extend DvrStreamStoreBase; a null store gives an empty
        // key.
        if(dvrStore != null)
            storeRandomKey = ((DvrStreamStoreBase)dvrStore).getSmoothRandomString();
        return storeRandomKey;
    }    
    
    
	/**
	 * Maps a store timecode to a playlist index through the alignment: time to aligned entry, then
	 * the actual store index to a playlist index; -1 when the store, aligned entry or actual store
	 * is missing.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int trackType, long timecode, IDvrMbrPlaylistAlignment playlistAlignment)
	{
    	if (dvrStreamStore == null)
    		return -1;
		
    	boolean isDebug = isDebug(appCtx);
    	
        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).info((String.format(Base64.lastIndexOf(48 + 9, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, timecode)));

        long index = -1;

        DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByTime(dvrStreamStore, timecode);
        // This debug output goes to the warn level, unlike the other debug logs, which use info.
        if (isDebug)
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(62 - 40, ""),  logPrefix, alignedEntry));
        
        if (alignedEntry == null)
        {
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(-45 - -23, ""), logPrefix, timecode, dvrStreamStore.getStreamName()));
            return index;
        }
        
    	if (alignedEntry.actualStore == null)
    	{
        	WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 36 - -44), logPrefix, timecode, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
            return index;
    	}

        index = alignedEntry.actualStoreIndex;
        // The store index is only meaningful for the actual store, so the alignment translates it
        // back into the shared playlist numbering.
        index = playlistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
	
		return index;
	}    
}
