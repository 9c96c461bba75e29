/*
 * Turns stored DVR recordings into two things for the Cupertino streamer: playlist text and
 * packetized media chunks. On the playlist path, the public getAbsolutePlaylist and
 * getMultibitrateAbsolutePlaylist methods convert the request into the store's time scale and
 * fetch manifest entries. They hand those entries to the list-based getAbsolutePlaylist, which
 * shifts them by the bitrate alignment and writes the header, key tags and segment lines. On the
 * chunk path, convertDvrChunks gathers codec and encryption details, parses the DVR chunks into
 * AMF packets, corrects audio timestamps, and feeds a TS packetizer that fills a new chunk. Each
 * public entry point catches its own exceptions and returns null instead.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{	
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Tag passed as the first argument of every formatted log message in this class, so all
	 * messages from this adapter share one prefix.
	 */
	private static final Object logTag = JSON.endsWith("", 947/160);
	
	/**
	 * Per-instance lock that serializes setting the encryption method and creating the encryptor,
	 * because several chunk conversions can run on one adapter at once.
	 */
	private Object chunkLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance; once it reaches 8, later encryptor
	 * failures still make convertDvrChunks return null but are no longer logged.
	 */
	private static int encryptorErrorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// The base class setting is only the default; an application-context property, when
		// present, overrides it.
		boolean debugLog = super.isDebug(appContext);
		
    	if (appContext != null)
    	{
    		debugLog = appContext.getProperties().getPropertyBoolean(JSON.endsWith("", 59*41), debugLog);
    	}	
		
		return debugLog;
	}
	
    /**
     * Single-rendition entry point: it validates the store, converts the request into the DVR time
     * scale, looks up the manifest entries and delegates to the list-based overload. It returns
     * null when the store or request is null, when no entries are found, or on any exception.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, boolean isCaching, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
    {
    	if (store == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1-(-34), ""), logTag, store));
    		return null;
    	}
    	
    	if (isDebug(appContext))
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(20+44, ""), logTag, store.getContextStr(), request));

    	if (request == null)
    		return null;
    	
    	// convert from media time, to the time scale of the data
    	DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
    	
    	try
    	{
    		List<DvrManifestEntry> entries = getEntries(store, dvrRequest, true);
    		if (entries == null || entries.isEmpty())
    			return null;
    		
    		return getAbsolutePlaylist(appContext, store, isCaching, entries, request, alignment);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 49+126), logTag, store.getContextStr()), e);
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * Multibitrate variant; the entry lookup depends on isCaching, and both branches finish in the
     * same list-based getAbsolutePlaylist.
     */
    public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, boolean isCaching, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
    {
    	// The store null check runs after this debug log, so the log is guarded separately to
    	// avoid dereferencing a null store.
    	if (store != null && isDebug(appContext))
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(280/63, ""), logTag, store.getContextStr(), request));

    	if (store == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1073/181), logTag, store));
    		return null;
    	}

    	// convert from media time, to the time scale of the data
    	DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
    	
    	try 
    	{
    		if (isCaching)
    		{
    			// With caching on, the getEntries overload with the extra argument 8 is used; the
    			// last argument is false here, while the single-rendition path passes true.
    			List<DvrManifestEntry> entries = getEntries(8, store, dvrRequest, false);
        		if (entries == null || entries.isEmpty())
        			return null;
        		
                return getAbsolutePlaylist(appContext, store, isCaching, entries, request, alignment);
    		}
    		else
    		{
        		List<DvrManifestEntry> entries = getEntries(store, dvrRequest, false);
        		if (entries == null || entries.isEmpty())
        			return null;
        		
                return getAbsolutePlaylist(appContext, store, isCaching, entries, request, alignment);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 86-20), logTag, store.getContextStr()), e);
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Builds the playlist bytes from already selected manifest entries. The order is: resolve live
     * state, shift the entries by the rendition alignment, derive the start index and target
     * duration, then append the header lines and the segment list. It returns null when there are
     * no entries, no request, no shifted entries, or an exception occurs.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, boolean isCaching, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
    {
		try 
		{
	    	if (entries == null || entries.isEmpty())
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(62-(-32), ""), logTag));
	    		return null;
	    	}

	    	if (request == null)
	    		return null;

	    	boolean isLive = request.isLiveRequest();
	    	
	    	DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (store != null)
	    	{
				// A playlist counts as live only when both the request and the store say so; the
				// adapter context flags below can still override this.
				isLive = isLive && store.isLive();
				if (alignment != null)
				{
					alignmentEntry = alignment.get(store.getStreamName());
				}
	    	}

	    	DvrPlayerAdapterContextCupertino dvrAdapterContext = this.getDvrAdapterContext(httpContext);
	    	
        	// forceLivePlaylist is checked first, so if both force flags are set the playlist is
        	// built as live.
        	if (dvrAdapterContext.forceLivePlaylist)
        	{
        		isLive = true;
        	}
        	else if (dvrAdapterContext.forceNonLivePlaylist)
        	{
        		isLive = false;
        	}

	    	// Shifting applies this store's alignment entry, so renditions of a multibitrate set
	    	// line up on shared segment indexes and times.
	    	List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, entries, request, alignment); 
	    	if (CollectionUtils.isEmpty(shiftedEntries))
	    	{
	    		// An empty shift result normally just yields null; the detailed diagnostics are
	    		// written only when the MBR debug option is enabled.
	    		if (isMbrDebugOnEmptyShiftedEntries(httpContext))
	    		{
	    			logDetailsWhenShiftingFails(store, entries, request, alignment);
	    		}
	    		
	    		return null;
	    	}
	    	
	    	// get the start index
	    	int index = 0;
	    	// The first shifted entry's index becomes the playlist's starting sequence value, and
	    	// it stays 0 if that entry is null.
	    	DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
	    	if (firstEntry != null)
	    	{
	    		index = (int)firstEntry.index;
	    	}

	    	// get the max target duration
	    	int targetDuration = getTargetDurationSeconds(shiftedEntries);
	    	
	    	// options
	    	int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
	    	// Both options come from a cast to the Cupertino streamer context, so this method
	    	// expects that context type.
	    	boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
	    	
	    	// build playlist
			StringBuffer s = new StringBuffer();
	        
	        s.append(JSON.endsWith("", 318/72));
	        if (extXVersion > 0)
	        	s.append(Base64.lastIndexOf(-64-3, "").replace("", extXVersion+"")+"\n");
	        // The caching flag from the adapter context chooses between two fixed strings for this
	        // header line.
	        s.append(JSON.endsWith("", 29-(-24*1))+(dvrAdapterContext.allowCaching?Base64.lastIndexOf(11+47, ""):JSON.endsWith("", -13-(-55*1)))+"\n");
	        s.append(JSON.endsWith("", 818/253)+targetDuration+"\n");
	        s.append(JSON.endsWith("", -1-(-1+(45*1)))+index+"\n");
	        // Non-live playlists get one extra closing line, which is appended here, before the
	        // segments.
	        if (!isLive)
	        	s.append(JSON.endsWith("", 204/56));

	        String segmentTemplate = Base64.lastIndexOf(5+5, "");
	        // The first segment template is used when not caching, or when every stream is
	        // packetized as TS. Otherwise the second template is used, or a third one when the
	        // manifest's audio codec at the playlist start has id 2, which is MP3 in
	        // extractAudioInfoFromPacket.
	        if (!isCaching || packetizeAllStreamsAsTS)
	        {
	            s.append(buildSegmentList(segmentTemplate, httpContext, store, shiftedEntries, alignmentEntry));
	        }
	        else
	        {
	        	String segmentTemplateTS = Base64.lastIndexOf(733/155, "");
	        	
	        	if (store != null)
	        	{
	        		IDvrManifest manifest = store.getManifest();
	        		if (manifest != null)
	        		{
	        			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
	        			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
	        			{
	        				DvrManifestCodecEntry codecEntryCuppertino = (DvrManifestCodecEntry)codecEntry;
	        				if(codecEntryCuppertino.getAudioCodec().getCodecId() == 2)
	        				{
	        					segmentTemplateTS = JSON.endsWith("", 43*21);
	        				}
	        			}
	        		}
	        	}
	        	
	            s.append(buildSegmentList(segmentTemplateTS, httpContext, store, shiftedEntries, alignmentEntry));
	        }
	        
			if (isDebug(httpContext))
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 11*55), logTag, (store == null) ? Base64.lastIndexOf(802/208, "") : store.getContextStr(), s.toString()));

			// getBytes() with no argument encodes using the platform default charset.
			return s.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 64+70), logTag, (store == null) ? JSON.endsWith("", 89+109) : store.getContextStr()), e);				
    		e.printStackTrace();
			return null;				
		}
    }

    /**
     * Gets the target duration from the max chunk duration.
     * 
     * @param shiftedEntries list of chunk entries
     * @return target duration in seconds 
     */
    private final int getTargetDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	// With no entries the target duration defaults to 2 seconds.
    	int targetDuration = 2;
    	
    	if (shiftedEntries != null && !shiftedEntries.isEmpty())
    	{
        	// get the max duration
        	long maxShiftedDurationMs = 0;
        	
	    	for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
	    	{
				long chunkDurationMs = shiftedEntry.stop - shiftedEntry.start;
	    		if (chunkDurationMs > maxShiftedDurationMs)
	    			maxShiftedDurationMs = chunkDurationMs;
	    	}
	    	
	    	// Adding 0.5 before Math.round rounds any fraction up. For example, a 6000 ms maximum
	    	// gives 6.5, which rounds to 7. A 5400 ms maximum gives 5.9, which rounds to 6. A 0 ms
	    	// maximum still gives 1.
	    	targetDuration = (int)Math.round(maxShiftedDurationMs / 1000.0 + 0.5);		
    	}
    	
    	return targetDuration;
    }
    
    /**
     * Builds the segment list.
     * 
     * @param segmentTemplate The segment type template.
     * @param httpContext The current httpstreamer session.
     * @param store The dvr store for this request.
     * @param shiftedEntries The normalized list of chunk manifest entries.
     * @param alignmentEntry The dvr store time shift.
     * @return The segment list.
     */
    private final String buildSegmentList(String segmentTemplate, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
    {
		// Writes, for each shifted entry, an optional key tag, a duration line and a segment URL
		// line, and returns them as one string. A null list yields an empty string.
		StringBuffer buf = new StringBuffer();
    	
		if (shiftedEntries == null)
    		return "";

		String lastKeyString = "";
		
    	// Durations default to floating point when there is no context. Otherwise the streamer
    	// context decides, and that path again requires the Cupertino context type.
    	boolean isFloatingPointDurations = true;
    	if (httpContext != null)
    	{
    		isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
    	}
    	
		int segments = shiftedEntries.size();
		
		// get the media name from the dvr store
		String mediaName = this.getMediaName(store);

        int firstEntry = 0;

        DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(store);
        
        // The loop starts at firstEntry, which is 0, so it visits every entry. Null entries, or
        // entries without a manifest entry, are skipped silently.
        if (segments > firstEntry)
        {
			for (int i=firstEntry; i<segments; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				if (shiftedEntry != null && shiftedEntry.entry != null)
				{
					DvrManifestEntry entry = shiftedEntry.entry;

					long durationMS = shiftedEntry.stop - shiftedEntry.start;
					
					// get the encryption info
					CupertinoEncInfo encInfo = null;
	                int entryIndex = (int)entry.getIndex();

					// Encryption info is requested only for chunk manifest entries. Info that is
					// not a CupertinoEncInfo is logged and ignored, so that segment gets no key
					// tag.
					if (encryptionDelegate != null && entry instanceof DvrManifestChunkEntry)     				
	    			{
	 	               IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, entryIndex, entry, httpContext, store); 
	                   if (encryptionInfo != null)
	                   {
	                	   if (encryptionInfo instanceof CupertinoEncInfo)
	                		   encInfo = (CupertinoEncInfo)encryptionInfo;
	                	   else
	                	   {
	                		   WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-14-17, ""), logTag, encryptionInfo));
	                	   }
	                   }  
	    			}
	    			
	    			if (encInfo != null && encInfo.isValid())
	    			{
	    			    String keyString = this.buildKeyTag(encInfo);
	    			    
	    			    // A key tag is written only when it differs from the previous one, so a
	    			    // run of segments sharing one key produces a single tag before the first
	    			    // of them.
	    			    if (keyString != null && !keyString.equals(lastKeyString))
	    			    {
		                    buf.append(keyString);
		                    
		                    lastKeyString = keyString;
	    			    }
	    			}
					 
					 String durationString = "";
					 // For floating point, milliseconds are divided by 1000.0; for example, 6006
					 // ms prints as 6.006. Otherwise
					 // LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration formats the
					 // value.
					 if (isFloatingPointDurations)
						 durationString = durationMS/1000.0+"";
					 else
						 durationString = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMS)+"";
			    	 buf.append(Base64.lastIndexOf(102-96, "")+durationString+""+"\n");
					 
					 // The segment URL is filled in from a template by replacing placeholders with
					 // the media name, the shifted index (the aligned index rather than the
					 // entry's own) and the chosen segment template.
					 String s = JSON.endsWith("", 12-51).replace("", mediaName).replace(Base64.lastIndexOf(121+122, ""), shiftedEntry.index+"");
					 s = s.replace(JSON.endsWith("", 70+6), segmentTemplate);
					 // A formatted wrapper is built and the URL from above is substituted into it,
					 // so the final line combines both templates.
					 s = String.format(Base64.lastIndexOf(23*21, ""), JSON.endsWith("", 22+73), Base64.lastIndexOf(47-(-38), "")).replace(JSON.endsWith("", 47*25), s);
			    	buf.append(s+"\n");
				}
			}			
        }
				
		return buf.toString();
    }
    
	/**
	 * Returns the playlist key text for one set of encryption info, or null when the method is not
	 * reported in the playlist or no text applies. The key-header branch returns null at once if
	 * the key URL is null, so the PlayReady branch is then never reached. When both branches
	 * apply, the PlayReady text replaces the key-header text.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
        String encKeyString = null;
        int encMethod = encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
		     if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
             { 
            	 String encKeyURL = encInfo.getEncUrl();
            	 if (encKeyURL == null)
            		 return encKeyString;
            	 
            	 String str = "";
                 byte[] encIVBytes = encInfo.getEncIVBytes();
                 // The IV, key format and key format version are each appended as optional
                 // attributes only when present; the IV is written as hex.
                 if (encIVBytes != null) 
                	 str += Base64.lastIndexOf(454/77, "")+BufferUtils.encodeHexString(encIVBytes);
                 
                 String format = encInfo.getEncKeyFormat();
                 if (format != null) 
                	 str += JSON.endsWith("", -24-27) + format + "";
                 
                 String version = encInfo.getEncKeyFormatVersion();
                 if (version != null) 
                	 str += JSON.endsWith("", -46-(-1)) + version + "";
                 
                 // The method name from CupertinoEncInfo.encMethodToString fills the template, and
                 // the attributes collected above follow it.
                 encKeyString = Base64.lastIndexOf(65+88, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + str + "\n";
                 
                 String urlSuffix = "";
                 if (encKeyURL.indexOf("") >= 0)
                	 urlSuffix = "";
            	 encKeyString = encKeyString.replace(JSON.endsWith("", 34+73), encKeyURL + urlSuffix + JSON.endsWith("", 62-(-1)));
                 
             } 
		     if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		     {
                String playReady = encInfo.getEncPlayReadyHeader();
                if (playReady != null)
                {
                	String encIVString = "";
                	byte[] encIVBytes = encInfo.getEncIVBytes();
                	if (encIVBytes != null)
                		encIVString = JSON.endsWith("", -56-(-10))+BufferUtils.encodeHexString(encIVBytes)+"\n";                      
                 
                	// Any IV line comes first, followed by the PlayReady header substituted into
                	// its template.
                	encKeyString = encIVString+JSON.endsWith("", 740/225).replace("", playReady)+"\n";
           	 	}
             }
		}
                    
        return encKeyString;
	}
	
    /**
     * Uses a fixed default name when there is no store. Otherwise the store is cast to
     * DvrStreamStoreBase, so other store types throw here, and the exception is caught by the
     * caller's catch block.
     */
    private final String getMediaName(IDvrStreamStore store)
    {
    	String mediaName = Base64.lastIndexOf(115+92, "");
    	
    	if (store != null)
    	{
    		DvrStreamStoreBase fileStore = (DvrStreamStoreBase)store;
    		mediaName = fileStore.getCupertinoMediaName();
    	}

		return mediaName;
    }
    
    /**
     * Builds one packetized chunk from a video chunk, an audio chunk, or both; muxedEntry and
     * muxedChunk are not read. It returns the new LiveStreamPacketizerCupertinoChunk, or null when
     * the store is missing, when neither track is usable, when creating the encryptor fails, or on
     * any exception.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry muxedEntry, DvrChunk muxedChunk, long timeOffset)
    {
    	try 
    	{
        	if (store == null)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1482/250, ""), logTag));
        		return null;
        	}

        	boolean isDebug = isDebug(httpContext);
        	
        	if (isDebug)
        		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 19*7), logTag, store.getContextStr(), streamMode, videoEntry, audioEntry, timeOffset));

        	// A track counts as present only when both its manifest entry and its chunk data are
        	// non-null.
        	boolean hasVideo = (videoEntry != null && videoChunk != null);
        	boolean hasAudio = (audioEntry != null && audioChunk != null); 
        	
        	if (!hasVideo && !hasAudio)
        	{
           		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 118-114), logTag, store.getContextStr(), audioEntry, videoEntry));
        		return null;
        	}
    	
        	DvrPlayerAdapterContextCupertino dvrAdapterContext = this.getDvrAdapterContext(httpContext);

    		int chunkIndex = 0;
    		long startTimecode = 0;
    		long stopTimecode = 0;
    		
    		// number of audio packets grouped into one holder
    		int maxRequests = store.getProperties().getPropertyInt(Base64.lastIndexOf(17*55, ""), 3);

    		int audioCount = 0;
    		
    		// Chunk index and timing come from the video entry when video exists, otherwise from
    		// the audio entry.
    		if (hasVideo)
        	{
    			if (videoEntry != null)
    			{
    				startTimecode = videoEntry.getStartTimecode();
    				stopTimecode = videoEntry.getStopTimecode();
    				chunkIndex = videoEntry.getIndex();
    			}
        	}
    		else
        	{
    			if (audioEntry != null)
    			{
    				startTimecode = audioEntry.getStartTimecode();
    				stopTimecode = audioEntry.getStopTimecode();
    				chunkIndex = audioEntry.getIndex();
    			}
        	}

        	// Only the start is shifted by timeOffset, so the chunk duration below is measured
        	// from the shifted start. For example, start 10000, stop 16000 and offset 0 give 6000.
        	startTimecode = startTimecode + timeOffset;
        	
        	MediaCodecInfoAudio mediaCodecInfoAudio = null;
        	int audioCodecId = -1;
        	int numSamplesPerFrame = -1;
        	int audioSampleFreq = -1;
    		if (hasAudio)
    		{	
    			// Audio defaults to codec id 10 (AAC in extractAudioInfoFromPacket), and sample
    			// rate and frame size stay -1 until the chunk's codec info or the first packet
    			// provides them.
    			audioCodecId = 10;
	    		mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
	    		if (mediaCodecInfoAudio != null)
	    		{
	    			audioCodecId = mediaCodecInfoAudio.getCodecId();
	    			audioSampleFreq = mediaCodecInfoAudio.getAudioSampleFrequency();
	    			numSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
	    		}
    		}

        	MediaCodecInfoVideo mediaCodecInfoVideo = null;
    		int videoCodecId = -1;
        	if (hasVideo)
    		{	
        		// Video defaults to codec id 7, the FLV id for AVC, and the chunk's own codec info
        		// overrides it when present.
        		videoCodecId = 7;
    			mediaCodecInfoVideo = videoChunk.getMediaInfoVideo();
    			if (mediaCodecInfoVideo != null)
    			{
    				videoCodecId = mediaCodecInfoVideo.getCodecId();
    			}
    		}
        	
        	long timecodePTS = startTimecode * 90;
        	  
        	DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();

	        CupertinoEncInfo encInfo = null;
	        DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(store);
	        
	        if (encryptionDelegate != null)    			
			{
	        	IDvrEncryptionInfo encInfoIn = null;
	        	
	        	// Encryption info is requested from the video entry when video is present,
	        	// otherwise from the audio entry, and in both cases only for chunk manifest
	        	// entries.
	        	if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)     				
    			{
                   encInfoIn = encryptionDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, httpContext, store);
    			}
	        	else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)     				
    			{
                   encInfoIn = encryptionDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, httpContext, store); 
    			}
	        	
	        	if (encInfoIn != null && !(encInfoIn instanceof CupertinoEncInfo))
	        	{
            		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 87+116), logTag, encInfoIn));
	        		encInfoIn = null;
	        	}
	        	
                if (encInfoIn != null)
                {
                	encInfo = (CupertinoEncInfo)encInfoIn;
                		
                	if (encInfo.isValid())
		 		    { 
                    	// Setting the method and creating the encryptor happen under chunkLock, so
                    	// two conversions do not do this on the same adapter at the same time.
                    	synchronized(chunkLock)
			 		    {
			 		        encInfo.setEncMethodIfNotSet();
                        	// create the encryptor for this chunk
                        	try
                        	{
			                    ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			                    encryptor.init(encInfo, chunkIndex);
			                    tsPacketizer.setEncryptor(encryptor);
                        	}
                        	catch (Exception e)
                        	{
                        		// log only the first few encryptor errors
                        		if (encryptorErrorCount < 8)
                        		{
                        			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 2+100), logTag, store.getContextStr(), chunkIndex, encInfo, e.getMessage(), videoEntry, audioEntry), e);
                        			encryptorErrorCount++;
                        			e.printStackTrace();
                        		}
                        		return null;
                        	} 
			 		    } 
		 		    }
		 		    else
		 		    {
		 		    	encInfo = null;
		 		    }
                }
	        }
        	
	        long chunkDuration = stopTimecode - startTimecode;

        	
        	// create new chunk
        	LiveStreamPacketizerCupertinoChunk newChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
	        newChunk.setStartTimecode(startTimecode);
	        // Chunks built from DVR data are marked non-cacheable.
	        newChunk.setCacheable(false);
	        newChunk.setStreamMode(streamMode);
	        newChunk.setDuration(chunkDuration);
	        
	        // set encryption data
	        if (encInfo != null)
	        {
	        	newChunk.setEncUrl(encInfo.getEncUrl());
	        	newChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
	        	newChunk.setEncMethod(encInfo.getEncMethod());
	        	newChunk.setEncIVBytes(encInfo.getEncIVBytes());
	        	newChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
	        	newChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
	        	newChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
	        }

	        // set codec info
	        if (hasAudio)
	        {
	        	newChunk.setCodecInfoAudio(mediaCodecInfoAudio);
	        }
        	if (hasVideo)
        	{
	            newChunk.setCodecInfoVideo(mediaCodecInfoVideo);
        	}
	        	
	        // The packetizer is set up after the chunk receives its encryption and codec fields,
	        // and before any packet is added.
	        tsPacketizer.init(newChunk, dvrAdapterContext, streamMode, videoCodecId, mediaCodecInfoVideo, audioCodecId, mediaCodecInfoAudio, startTimecode);

	        // convert dvr chunks to amf packets
	        DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
	        List<AMFPacket> videoList = null;
        	if (hasVideo)
        	{
	        	videoList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);
        	} 	
	        List<AMFPacket> audioList = null;
	        long offset90 = 0;
        	if (hasAudio)
        	{
	            audioList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);
	            
	            // account for any header offset
	            UUIDDvrHeaderData headerData = parser.extractHeaderInfo(audioChunk);
	            // The audio header can record both a millisecond start and a 90 kHz start. Their
	            // difference becomes offset90, which later shifts audio timecodes.
	            if (headerData != null)
	            {
	            	offset90 = headerData.packetStart90 - (headerData.packetStart * 90L);
	            	// Offsets larger than 180 ticks (2 ms at 90 ticks per ms) are discarded. For
	            	// example, packetStart 1000 with packetStart90 90050 keeps an offset of 50,
	            	// while 90500 would give 500, which is reset to 0.
	            	if (Math.abs(offset90) > 90*2)
	            		offset90 = 0;
	            }
        	}		
        	
        	// When the chunk metadata lacks the sample rate or frame size, the first audio packet
        	// is parsed for them. If both values remain unknown, audio packets are not added to
        	// the chunk in the loop below.
        	if (hasAudio && audioList != null && (audioSampleFreq == -1 || numSamplesPerFrame == -1)) 
    		{
    			// if no DVR meta data is present, grab it from the audio frame if possible
            	MediaCodecInfoAudio infoAudio = extractAudioInfoFromPacket(audioCodecId, audioList.get(0));
            	if (infoAudio != null)
            	{
            		audioSampleFreq = infoAudio.getAudioSampleFrequency();
	    			numSamplesPerFrame = infoAudio.getAudioSamplesPerFrame();
            	}	
    		}
	        
	        List<AMFPacket> packetList = new ArrayList<AMFPacket>();
        	if (audioList != null && !audioList.isEmpty())
            {
            	// For MP3 audio (codec id 2), the first audio packet is removed before audio and
            	// video are merged.
            	if (audioCodecId == 2)
            	{
		            AMFPacket firstPacket = audioList.remove(0);
            	}
				packetList.addAll(audioList);
            }
        	
        	if (videoList != null && !videoList.isEmpty())
        	{
				packetList.addAll(videoList);
        	}
        	
        	// Audio and video packets are merged into one list and ordered by PacketTimeComparator
        	// before they are handed to the packetizer.
        	Collections.sort(packetList, new PacketTimeComparator());

        	CupertinoPacketHolder holder = null;
        	        	        	
		    int lastSampleFreq = -1;
			long lastAudioTotalSampleCount = 0;
	        
			// Packets of types other than 8 (audio) and 9 (video) get their absolute timecode set
			// but are otherwise skipped.
			for (AMFPacket packet : packetList)
			{
				int type = packet.getType();
				
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				
				// set the absolute timecode from the media timecode
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				// Audio timecodes are rebuilt from a running sample count, so frames sit at exact
				// sample positions instead of rounded millisecond times.
				if (type == 8 && audioSampleFreq > 0 && numSamplesPerFrame > 0)
				{
					long timecode = packetHolder.getTimecode();
					long timecode90 = (timecode * 90L) + offset90;
				    if (audioCodecId == 10 || audioCodecId == 2)
					{
				    	// The first packet, or a packet after a sample-rate change, seeds the
				    	// count from its own time. For example, 1000 ms at 48000 Hz with no offset
				    	// gives 48000 samples.
				    	if (lastSampleFreq == -1 || lastSampleFreq != audioSampleFreq)
				    	{
				    		lastSampleFreq = audioSampleFreq;
				    		lastAudioTotalSampleCount = Math.round((timecode * 90L + offset90) * lastSampleFreq / 90000.0);
				    	}
				    	else
				    	{
				    		// The next frame's expected count is checked against the packet time.
				    		// For example, 48000 plus 1024 gives 49024 samples, which is
				    		// round(1021.33) = 1021 ms.
				    		long nextSampleCount = lastAudioTotalSampleCount + numSamplesPerFrame;
			    			long thisTrueTimeMS = Math.round(nextSampleCount * 1000.0 / lastSampleFreq);
			    			long thisPacketTimeMS = timecode;
			    			long calcTimeMsError = (int)Math.abs(thisTrueTimeMS - thisPacketTimeMS);
					    	// Drift above 1 ms resyncs the count to the packet time and keeps the
					    	// raw 90 kHz value. For example, a packet at 1030 ms gives 1030 × 48 =
					    	// 49440 samples and a timecode of 92700 ticks. Otherwise the count
					    	// advances and the timecode is recomputed; 49024 samples gives 91920
					    	// ticks.
					    	if (calcTimeMsError > 1)
					    	{
					    		// resync the sample count to the packet timecode
					    		lastAudioTotalSampleCount = Math.round((timecode * 90L + offset90) * lastSampleFreq / 90000.0);
					    	}
					    	else
					    	{
					    		lastAudioTotalSampleCount = nextSampleCount;
				    			timecode90 = Math.round(90000L * lastAudioTotalSampleCount / (double)lastSampleFreq);
					    	}
				    	}
				    }
					
				    // The corrected 90 kHz time is stored on the individual packet holder. A new
				    // group takes both its times from its first packet.
				    packetHolder.setTimecode90(timecode90);

				    if (holder == null)
				    {
				    	holder = new CupertinoPacketHolder();
				    	holder.setType(8);
				    	holder.setCodecInfo(mediaCodecInfoAudio);
				    	holder.setTimecode(timecode);
				    	holder.setTimecode90(timecode90);
				    }
				    
				    holder.addHolder(packetHolder);
				    // A group is handed to the packetizer as soon as it holds maxRequests packets.
				    // audioCount counts these groups, not individual packets.
				    if (holder.getHolders().size() == maxRequests)
				    {
				    	tsPacketizer.addToChunk(holder, streamMode);
				    	audioCount++;
					    holder = null;
				    }
				}
				else if (type == 9)
				{
					packetHolder.setCodecInfo(mediaCodecInfoVideo);
				    tsPacketizer.addToChunk(packetHolder, streamMode);
				}
			}
			
			// A partly filled last group, with fewer than maxRequests packets, is still sent.
			if (holder != null)
			{
		    	tsPacketizer.addToChunk(holder, streamMode);
		    	audioCount++;
			}
			
	        newChunk.setAudioCount(audioCount);
			
			// flush out pending holder;
			tsPacketizer.swapPendingHolder(null, true);
        	
        	if (isDebug)
        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(55*33, ""), logTag, (store == null) ? Base64.lastIndexOf(7*31, "") : store.getContextStr(), newChunk.getAudioCount(), newChunk.getVideoCount(), newChunk.getBlockCount(), newChunk.getDataSize()));

        	return newChunk;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 23*55), logTag, (store == null) ? Base64.lastIndexOf(7+(31*1), "") : store.getContextStr()), e);
    		e.printStackTrace();
    		return null;
    	}	
    }

	/**
	 * Builds codec info from the first audio packet of a chunk. AAC (10) is decoded as a codec
	 * config, and MP3 (2) from a frame header. Any other codec id, a too-short packet or a failed
	 * decode returns null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		if (audioCodecId == 10)
		{			
			AACFrame frame = null;
			// The two leading bytes are skipped, and decoding starts at offset 2. A packet shorter
			// than 4 bytes is not decoded.
			if (packet.getSize() >= 4)
				frame = AACUtils.decodeAACCodecConfig(packet.getData(),2);
			
			if (frame != null)
			{
				// The codec config kept is everything after those two bytes; for example, a 4-byte
				// packet yields a 2-byte config.
				byte[] codecConfig = new byte[packet.getSize()-2];
				System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
				
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(frame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(codecConfig);
			}
		}
		else if (audioCodecId == 2)
		{			
			if (packet.getSize() >= 5)
			{
				// skip the first byte which is the mp3 sound flags byte in FLV
				byte headerBytes[] = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
				// A return value of 0 means no MPEG audio frame header was found, and the method
				// then returns null.
				int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);

            		// Only header mode 3 (single channel in the MPEG audio header) maps to one
            		// channel; every other mode maps to two.
            		int channels = 2;
    				switch (headerData.h_mode)
    				{
	    				case 0:
	    					channels = 2; break;
	    				case 1:
	    					channels = 2; break;
	    				case 2:
	    					channels = 2; break;
	    				case 3:
	    					channels = 1; break;
    				}
					
					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}				
			}
		}
		
		return mediaCodecInfoAudio;
	}
	
	/**
	 * Wraps an AMF packet with its type, FLV codec id, codec-config flag and timecodes. The 90 kHz
	 * time is 90 × the millisecond time; for example, 2000 ms becomes 180000. Packets that are
	 * neither audio nor video get codec id 0.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket)
	{
		long absTimecode = amfPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		
		int amfType = amfPacket.getType();
		int codecId = 0;
		
		if (amfType == 8)
		{
			codecId = FLVUtils.getAudioCodec(amfPacket);
		}
		else if (amfType == 9)
		{
			codecId = FLVUtils.getVideoCodec(amfPacket);
		}
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, amfType, codecId, isCodecConfig, absTimecode, 90L*absTimecode);
		
		// Only video packets carry a key-frame flag; audio holders keep the constructor's default.
		if (amfType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
			holder.setKey(isKeyFrame);
		}
				
		return holder;				
	}
	
    /**
     * Creates a fresh context from the DVR properties on every call, so each playlist or chunk
     * request reads the current settings.
     */
    public  DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
    {
    	WMSProperties props = getDvrProperties(appContext);
    	return new DvrPlayerAdapterContextCupertino(props, appContext);
    }

}
