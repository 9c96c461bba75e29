/*
 * Holds the audio and video entries of one stream and turns them into a playlist text and fragment
 * lookups for HTTP streaming. init stores the session, application context, play range and
 * transcoder group, reads the media version numbers from properties and sets up PlayReady
 * encryption when complete key info is available. Subclasses register entries through
 * addVideoEntry and addAudioEntry; indexFile then opens them, drops unusable ones, re-keys the
 * rest by bitrate and numbers them, so it must run before getPlaylistStr or getFragment.
 * getPlaylistStr reads the primary entries and their fragment maps, while getFragment serves
 * fragments under fragLock and close closes every entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex {

    /**
     * Appended to the measured audio bitrate to form the primary audio entry's key in indexFile.
     */
    public static final String SINGLEBITRATE = "";
    public static final String AUDIOBITRATE = "";
    /**
     * Appended to video bitrates both when re-keying entries in indexFile and when writing
     * transcoder destination bitrates in getPlaylistStr.
     */
    public static final String VIDEOBITRATE = "";

    protected String titleStr = "";

    /**
     * Set by init; appInstance is taken from the context and supplies properties, names and the
     * module hook.
     */
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;

    /**
     * Set by init; streamName also feeds getStreamNames, the log label and the lookup of stored
     * encryption settings.
     */
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;

    /**
     * Entries are keyed first by whatever text the add methods receive and, after indexFile, by
     * bitrate; indexFile replaces both maps with new instances rather than editing them.
     */
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    /**
     * Keeps video keys in insertion order because the HashMap does not; indexFile uses it to pick
     * the first playable entry as primary and to number entries, and getPlaylistStr writes quality
     * lines in this order when there is no transcoder session.
     */
    protected List<String> videoOrder = new ArrayList<String>();

    /**
     * Key of the entry whose fragments and media info describe the timeline; set by the first add
     * call and reassigned by indexFile.
     */
    protected String primaryVideo = null;
    protected String primaryAudio = null;

    protected String contextStr = "";
    
    /**
     * Defaults used when neither the application context nor the instance properties override
     * them; a major version of 2 or higher selects the richer playlist layout in getPlaylistStr.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    protected IHTTPStreamerSession httpStreamerSession = null;
    /**
     * Non-null only when init found complete key info; the two encryptors are built from it by
     * setPlayReadyKeyInfo.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;

    /**
     * Requested play range stored by init; playDuration stays -1 until init replaces it.
     */
    protected long playStart = 0;
    protected long playDuration = -1;

    /**
     * Transcoder group stored by init; the playlist itself reads each entry's own group through
     * getVODTranscodeNGRP.
     */
    protected String vodTranscodeNGRP = null;

    /**
     * Starts at -1 and changes only through setIndexVideoStartTimecode.
     */
    protected long indexVideoStartTimecode = -1;

    public HTTPStreamerSmoothStreamerIndexBase()
    {

    }

    /**
     * Has no work to do in this class.
     */
    public void open()
    {

    }

    /**
     * Always returns a one-element list holding streamName, which is null if init has not run.
     */
    public List<String> getStreamNames()
    {
        List<String> streamNames = new ArrayList<String>();
        streamNames.add(streamName);
        return streamNames;
    }

    /**
     * Must run before indexFile, since indexEntry passes the session, instance and version numbers
     * stored here to each entry. The httpSession must be a HTTPStreamerSessionSmoothStreamer, or
     * the cast for the PlayReady hook throws ClassCastException.
     */
    public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long start, long duration, String ngrp) {
        appContext = appCtx;
        appInstance = appContext.getAppInstance();

        this.streamExt = streamExt;
        this.streamName = streamName;

        this.httpStreamerSession = httpSession;

        this.playStart = start;
        this.playDuration = duration;
        
        this.vodTranscodeNGRP = ngrp;

        WMSProperties appCtxProps = appContext.getProperties();
        WMSProperties appInstanceProps = appInstance.getProperties();

        // Each lookup passes the current value as its default, so instance properties, read
        // second, win over context properties, which in turn win over the field defaults of 2 and
        // 1.
        smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(Base64.lastIndexOf(1130 / 182,""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(JSON.endsWith("",6 + 18), smoothStreamingMediaMinorVersion);
        smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(JSON.endsWith("",23 * 49), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.lastIndexOf(22 - -19,""), smoothStreamingMediaMinorVersion);
        
        // Label combining application, instance and stream names, used in the encryption log line.
        contextStr = appInstance.getApplication().getName()+ "" +appInstance.getName() + "" + streamName;
        
        // Key info comes from the stored encryption settings for the stream, or starts empty; the
        // module hook may then fill or change the same object in place.
        PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (keyInfo == null)
        	keyInfo = new PlayReadyKeyInfo();
        
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpSession, keyInfo);
        // Incomplete key info is discarded, so encryption is set up only when stored settings or
        // the hook supplied everything isComplete checks.
        if (!keyInfo.isComplete())
        	keyInfo = null;
    	
    	setPlayReadyKeyInfo(keyInfo);
    }
    
    /**
     * Audio and video get separate encryptor instances initialized from the same key info, and a
     * line naming the algorithm and key id is logged; with null, no new encryptors are created.
     */
    protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
    {
		playReadyKeyInfo = keyInfo;
    	if (playReadyKeyInfo != null)
    	{
    		playReadyEncryptorAudio = new PlayReadyEncryptor();
    		playReadyEncryptorAudio.init(playReadyKeyInfo);
    		playReadyEncryptorVideo = new PlayReadyEncryptor();
    		playReadyEncryptorVideo.init(playReadyKeyInfo);
    		
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.lastIndexOf(898 / 226,"") + contextStr + Base64.lastIndexOf(192 / 38,"") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.endsWith("",210 / 51) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

    /**
     * Registers an entry under a temporary key and marks it as video; the first entry added
     * becomes primary, and the key is appended to videoOrder so insertion order survives the
     * HashMap.
     */
    protected void addVideoEntry(String videoSize, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
        videoEntries.put(videoSize, entry);
        entry.setStreamerIndex(this);
        entry.setVideo(true);
        videoOrder.add(videoSize);

        if (primaryVideo == null)
            primaryVideo = videoSize;
    }

    /**
     * Works like addVideoEntry but keeps no order list; the first audio key added becomes primary.
     */
    protected void addAudioEntry(String audioChannels, HTTPStreamerSmoothStreamerIndexEntry entry)
    {
        audioEntries.put(audioChannels, entry);
        entry.setStreamerIndex(this);
        entry.setAudio(true);

        if (primaryAudio == null)
            primaryAudio = audioChannels;
    }

    /**
     * Opens entries, discards those without video, then replaces both maps with new ones keyed by
     * bitrate and numbers the survivors. Returns without any change when no entries were added.
     */
    public void indexFile()
    {
        int audioCnt = audioEntries.size();
        int videoCnt = videoEntries.size();
        if (audioCnt == 0 && videoCnt == 0)
            return;

        // The primary audio entry is captured now, under its original key, before audioEntries is
        // rebuilt below.
        HTTPStreamerSmoothStreamerIndexEntry audioIndex = null;
        if (primaryAudio != null)
            audioIndex = audioEntries.get(primaryAudio);

        List<String> deleteVideoList = new ArrayList<String>();

        // index entries & find any that are not playable
        for (String mapKey : videoEntries.keySet())
        {
            HTTPStreamerSmoothStreamerIndexEntry index = videoEntries.get(mapKey);
            // Opening the entry is what fills its media info; an entry whose open leaves isVideo
            // false is marked for removal. Removal waits until after the loop because changing the
            // map while iterating its key set would throw ConcurrentModificationException.
            indexEntry(index);
            if (!index.isVideo())
                deleteVideoList.add(mapKey);
        }

        // drop entries without video and pick the first remaining one as primary
        if (deleteVideoList.size() > 0)
        {
            for (String deleteVideoStr : deleteVideoList)
            {
                videoEntries.remove(deleteVideoStr);
            }

            // Example: order a, b, c with b removed makes a primary; if all are removed,
            // primaryVideo stays null.
            primaryVideo = null;
            HTTPStreamerSmoothStreamerIndexEntry index = null;
            for (String videoStr : videoOrder)
            {
                index = videoEntries.get(videoStr);
                if (index != null)
                {
                    primaryVideo = videoStr;
                    break;
                }
            }

        }
        
        // optionally key entries by their SMIL bitrates
        boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

        // re-map audio keys to bitrates
        if (audioIndex != null)
        {
            // Only the primary audio entry is carried over, so afterwards audioEntries holds at
            // most one entry, and none if it did not open as audio or its bitrate is not positive.
            Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

            primaryAudio = null;

            // The primary audio entry is opened here because the earlier loop only opened video
            // entries.
            indexEntry(audioIndex);

            if (audioIndex.isAudio())
            {
                // Media info is read only after isAudio confirms the entry opened as audio.
                int audioBitrate = audioIndex.getMediaInfoAudio().getAudioBitrate();

                if (audioBitrate > 0)
                {
                    // The key comes from the measured bitrate unless SMIL bitrates are enabled and
                    // the entry has its own positive audio bitrate or, failing that, a playlist
                    // bitrate. Example: entry audio bitrate 96000 with useSMILBitrates true gives
                    // the key 96000 whatever the measured value is.
                    String audioKey = audioBitrate + SINGLEBITRATE;
                    
                    String audioSMILBitrate = null;
			        if (audioIndex.getEntryBitrateAudio() > 0)
			        	audioSMILBitrate = (audioIndex.getEntryBitrateAudio() + "");
			        else if (audioIndex.getPlaylistBitrate() != null)
			        	audioSMILBitrate = audioIndex.getPlaylistBitrate(); 

			        if ( (useSMILBitrates==true) && (audioSMILBitrate != null) )
			        	audioKey = audioSMILBitrate;
                    
                    newAudioMap.put(audioKey, audioIndex);
                    if (primaryAudio == null)
                        primaryAudio = audioKey;
                }
            }

            audioEntries = newAudioMap;
        }

        // re-map video keys to bitrates, keeping the original order
        Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
        List<String> newVideoOrder = new ArrayList<String>();

        primaryVideo = null;

        // Walking videoOrder instead of the map keeps the original order in newVideoOrder; entries
        // whose bitrate is zero or negative are dropped, and the first kept key becomes primary.
        for (String videoKey : videoOrder)
        {
            HTTPStreamerSmoothStreamerIndexEntry index = videoEntries.get(videoKey);
            if (index == null)
            {
                // entry was dropped above
                continue;

            }

        	// Only entries that passed the isVideo check remain in videoEntries, so their video
        	// media info is read here.
        	int videoBitrate = index.getMediaInfoVideo().getVideoBitrate();

            if (videoBitrate > 0)
            {
                String bitrateKey = videoBitrate + VIDEOBITRATE;
                
            	String indexSMILBitrate = null;
		        // Same precedence as for audio: the entry's own video bitrate first, then the
		        // playlist bitrate, and either one is used only when useSMILBitrates is true.
		        if (index.getEntryBitrateVideo() > 0)          
		        	indexSMILBitrate = (index.getEntryBitrateVideo() + "");
		        else if (index.getPlaylistBitrate() != null)
		        	indexSMILBitrate = index.getPlaylistBitrate();

		        if( (useSMILBitrates == true) && (indexSMILBitrate!=null))
		        	bitrateKey = indexSMILBitrate;  
                
                newVideoEntries.put(bitrateKey, index);

                newVideoOrder.add(bitrateKey);

                if (primaryVideo == null)
                {
                    primaryVideo = bitrateKey;
                }

            }
        }

        // Both fields are swapped for the new collections only after the loop, because the loop
        // still reads the old videoEntries.
        videoEntries = newVideoEntries;
        videoOrder = newVideoOrder;

        // number the remaining entries
        assignEntryIndices();

    }

    /**
     * Numbers video entries 0, 1, 2 and so on in videoOrder order, then restarts at 0 for audio
     * entries in the HashMap's iteration order. Each key in videoOrder needs a matching entry in
     * videoEntries, which indexFile ensures by building both together.
     */
    private final void assignEntryIndices()
    {
        HTTPStreamerSmoothStreamerIndexEntry index = null;
        int streamIndex = 0;

        for (String videoStr : videoOrder)
        {
            index = videoEntries.get(videoStr);
            index.setIndex(streamIndex);
            streamIndex++;
        }

        streamIndex = 0;

        for (String audioStr : audioEntries.keySet())
        {
            index = audioEntries.get(audioStr);
            index.setIndex(streamIndex);
            streamIndex++;
        }
    }

    /**
     * Opens the entry with this index's session, instance and version numbers and reports whether
     * it ended up open; indexFile checks isVideo or isAudio instead of this result.
     */
    protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry index)
    {
        index.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
        return index.isOpen();
    }
    
    /**
     * A HashSet, so an entry reachable from both maps appears once and close does not close it
     * twice.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	entries.addAll(videoEntries.values());
    	entries.addAll(audioEntries.values());
    	return entries;
    }
    
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
    	{
    		// Exceptions from one entry are swallowed so the remaining entries still get closed.
    		try
    		{
 	    		entry.close();
    		}
    		catch(Exception ex)
    		{}
    	}
    	// Clears only the local set; the entry maps keep their references.
    	entries.clear();
    }

    /**
     * Builds the playlist text from the primary video and audio entries: a header with version
     * numbers and the longest track duration, an audio section, a video section, and a protection
     * section when encryption applies. Expects indexFile to have run so that primaryVideo and
     * primaryAudio name entries in the maps.
     */
    public String getPlaylistStr()
    {        
        StringBuffer xmlManifestBuffer = new StringBuffer();
        
        xmlManifestBuffer.append(JSON.endsWith("",7 + 87));

        HTTPStreamerSmoothStreamerIndexEntry videoIndex = null;
        HTTPStreamerSmoothStreamerIndexEntry audioIndex = null;
        SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
        SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
        PlayReadyMediaInfo playReadyMediaInfo = null;
        
        // A transcoder session switches video sizing and quality lines to the transcoder's
        // destination list; its index is cast to the Smooth Streaming transcoder index type.
        TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
        HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = null;
        if (vodSession != null)
        {
        	vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
        }
        
        long maxTrackDuration = 0;

        if (videoEntries.size() > 0)
        {
            videoIndex = videoEntries.get(primaryVideo);
            // Protection info is taken from the primary video entry, then replaced by the primary
            // audio entry's if it has any; an entry that decrypts contributes null instead.
            if (videoIndex.getPlayReadyMediaInfo() != null)
            {
	            playReadyMediaInfo = videoIndex.getPlayReadyMediaInfo();
	            if (videoIndex.isPlayReadyDecrypt())
	            	playReadyMediaInfo = null;
            }
            mediaInfoVideo = videoIndex.getMediaInfoVideo();

            long videoTrackDuration = mediaInfoVideo.getVideoTrackDuration();
            // With a play range, duration is measured over the fragments actually kept, using the
            // sorted map's first and last keys. Example: first fragment at 10000 and last ending
            // at 40000 give 30000; if the last end timecode is negative and the track lasts 60000,
            // the result is 50000.
            if (videoIndex.getPlayStart() > 0 || videoIndex.getPlayDuration() > 0)
            {
	            SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoIndex.getVideoFrags();
	            if (videoFrags.size() > 0)
	            {
	            	SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
	            	SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
	            	if (lastFrag.endTimecode < 0)
	            		videoTrackDuration = videoTrackDuration - firstFrag.timecode;
	            	else
	            		videoTrackDuration = lastFrag.endTimecode - firstFrag.timecode;
	            }
            }
            
            // The header uses the longer of the two track durations; with no entries it stays 0.
            if (videoTrackDuration > maxTrackDuration)
            	maxTrackDuration = videoTrackDuration;
        }

        if (audioEntries.size() > 0)
        {
            audioIndex = audioEntries.get(primaryAudio);
            if (audioIndex.getPlayReadyMediaInfo() != null)
            {
	            playReadyMediaInfo = audioIndex.getPlayReadyMediaInfo();
	            if (audioIndex.isPlayReadyDecrypt())
	            	playReadyMediaInfo = null;
            }
            mediaInfoAudio = audioIndex.getMediaInfoAudio();
            
            long audioTrackDuration =  mediaInfoAudio.getAudioTrackDuration();
            if (audioIndex.getPlayStart() > 0 || audioIndex.getPlayDuration() > 0)
            {
	            SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioIndex.getAudioFrags();
	            if (audioFrags.size() > 0)
	            {
	            	SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
	            	SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
	            	if (lastFrag.endTimecode < 0)
	            		audioTrackDuration = audioTrackDuration - firstFrag.timecode;
	            	else
	            		audioTrackDuration = lastFrag.endTimecode - firstFrag.timecode;
	            }
            }
            
            if (audioTrackDuration > maxTrackDuration)
            	maxTrackDuration = audioTrackDuration;
        }

        xmlManifestBuffer.append(Base64.lastIndexOf(1014 / 182,""));
        xmlManifestBuffer.append(smoothStreamingMediaMajorVersion);
        xmlManifestBuffer.append(Base64.lastIndexOf(1141 / 169,""));
        xmlManifestBuffer.append(smoothStreamingMediaMinorVersion);
        xmlManifestBuffer.append(JSON.endsWith("",45 * 27));
        xmlManifestBuffer.append(maxTrackDuration);
        xmlManifestBuffer.append(JSON.endsWith("",45 * 3));
        xmlManifestBuffer.append("\n");

        // The audio section is written only when a primary audio entry exists.
        if (audioIndex != null)
        {            
        	String audioParamStr = "";
        	
        	// Optional parameters are joined from a positive play start, a positive play duration
        	// and a non-null transcoder group, with a separator only between items, then given a
        	// leading fragment; when none apply, a different fixed text is used.
        	long playStart = audioIndex.getPlayStart();
        	long playDuration = audioIndex.getPlayDuration();
        	String ngrp = audioIndex.getVODTranscodeNGRP();
        	
        	if (playStart > 0)
        	{
        		if (audioParamStr.length() > 0)
        			audioParamStr = audioParamStr + Base64.lastIndexOf(49 - 31,"");
        		audioParamStr = audioParamStr + JSON.endsWith("",1409 / 207) + playStart;
        	}

        	if (playDuration > 0)
        	{
        		if (audioParamStr.length() > 0)
        			audioParamStr = audioParamStr + Base64.lastIndexOf(-35 - 5,"");
        		audioParamStr = audioParamStr + JSON.endsWith("",41 * 7) + playDuration;
        	}

        	if (ngrp != null)
        	{
        		if (audioParamStr.length() > 0)
        			audioParamStr = audioParamStr + JSON.endsWith("",583 / 190);
        		audioParamStr = audioParamStr + Base64.lastIndexOf(37 + 60,"") + ngrp;
        	}
        	
        	if (audioParamStr.length() > 0)
        		audioParamStr = JSON.endsWith("",31 - -5) + audioParamStr;
        	else
        		audioParamStr = Base64.lastIndexOf(-42 - -23,"");
        	
            // Major version 2 or higher writes the fragment count and the number of audio
            // qualities; earlier versions write only the fragment count.
            if (smoothStreamingMediaMajorVersion >= 2)
            	xmlManifestBuffer.append(Base64.lastIndexOf(30 + 88,"") + audioIndex.getAudioFrags().size() + JSON.endsWith("",59 * 35) + audioEntries.size() + JSON.endsWith("",86 - 15) + JSON.endsWith("",71 + 8) +  Base64.lastIndexOf(-62 - -40,"") + audioParamStr + JSON.endsWith("",55 * 57) + "\n");
            else
            	xmlManifestBuffer.append(JSON.endsWith("",760 / 194) + audioIndex.getAudioFrags().size() + Base64.lastIndexOf(39 * 21,"") + Base64.lastIndexOf(-44 - -13,"") + JSON.endsWith("",-38 - 24) + audioParamStr + JSON.endsWith("",758 / 191) + "\n");
            
            // One quality line per audio entry, at most one after indexFile; the map key doubles
            // as the quality name.
            for (String audioKey : audioEntries.keySet())
            {
                SmoothStreamingMediaInfoAudio mediaInfoAudio1 = audioEntries.get(audioKey).getMediaInfoAudio();

                String audioName = audioKey;

                String codecPrivateWave = "";
                // Codec private data is written hex encoded, under an attribute name that differs
                // by major version.
                if (mediaInfoAudio1.getAudioWaveFormatEx() != null)
                {
                	String attrName;
                	if (smoothStreamingMediaMajorVersion >= 2)
                		attrName = Base64.lastIndexOf(-37 - 5,"");
                	else
                		attrName =  JSON.endsWith("",-57 + 66);

                    codecPrivateWave = " " + attrName + JSON.endsWith("",27 * 7) + BufferUtils.encodeHexString(mediaInfoAudio1.getAudioWaveFormatEx()) + "";
                }

                if (smoothStreamingMediaMajorVersion >= 2)
                {
                	String audioFourCC = mediaInfoAudio1.getAudioFourCC();
                    xmlManifestBuffer.append(Base64.lastIndexOf(31 * 41,"") + audioName + Base64.lastIndexOf(28 + 37,"") + audioFourCC + Base64.lastIndexOf(-15 - -35,"") + mediaInfoAudio1.getAudioSamplingRate() + JSON.endsWith("",135 / 45) + mediaInfoAudio1.getAudioChannels() + Base64.lastIndexOf(87 - 40,"") + mediaInfoAudio1.getAudioBitsPerSample() + Base64.lastIndexOf(-65 - -39,"") + mediaInfoAudio1.getAudioPacketSize() + Base64.lastIndexOf(1037 / 157,"") + mediaInfoAudio1.getAudioTag() + "" + codecPrivateWave + Base64.lastIndexOf(231 / 43,"") + "\n");
                }
                else
                {
                    xmlManifestBuffer.append(JSON.endsWith("",-42 - -51) + audioName + "" + codecPrivateWave + JSON.endsWith("",76 - 41) + "\n");
                }
            }

            // Fragment durations are differences between consecutive timecodes; the last fragment
            // uses its end timecode if positive, otherwise the track duration, clamped at 0.
            // Example: timecodes 0, 2000, 4000 with the last ending at 5500 write 2000, 2000 and
            // 1500.
            SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioIndex.getAudioFrags();
            if (audioFrags.size() > 0)
            {
                long startTimecode = -1;

                for (Long fragKey : audioFrags.keySet())
                {
                    SmoothStreamerIndexBaseFrag audioFrag = audioFrags.get(fragKey);
                    if (fragKey.equals(audioFrags.firstKey()))
                    {
                        startTimecode = audioFrag.timecode;
                    }
                    else
                    {
                        long duration = (audioFrag.timecode - startTimecode);
                        startTimecode = audioFrag.timecode;
                        xmlManifestBuffer.append(Base64.lastIndexOf(124 + 37,"") + duration + Base64.lastIndexOf(49 - 27,"") + "\n");
                    }

                    if (fragKey.equals(audioFrags.lastKey()))
                    {
                        long duration = 0;
                        if (audioFrag.endTimecode > 0)
                            duration = (audioFrag.endTimecode - startTimecode);
                        else
                            duration = (mediaInfoAudio.getAudioTrackDuration() - startTimecode);
                        if (duration < 0)
                            duration = 0;

                        xmlManifestBuffer.append(JSON.endsWith("",31 * 47) + duration + JSON.endsWith("",41 * 25) + "\n");
                    }
                }
            }

            xmlManifestBuffer.append(JSON.endsWith("",311 / 80));
        }

        // The video section is written only when a primary video entry exists.
        if (videoIndex != null)
        {
        	int maxVideoWidth = 0;
        	int maxVideoHeight = 0;
        	int maxDisplayWidth = 0;
        	int maxDisplayHeight = 0;
        	int numVideoTracks = 0;
        	
        	// When the transcoder index reports positive maximum dimensions, they serve as both
        	// video and display maxima, and tracks are counted from the transcoder's video
        	// destinations.
        	if (vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
        	{
        		maxDisplayWidth = vodIndex.maxWidth;
        		maxDisplayHeight = vodIndex.maxHeight;
        		maxVideoWidth = vodIndex.maxWidth;
        		maxVideoHeight = vodIndex.maxHeight;

        		// Reading under the session lock keeps the order list and map consistent with any
        		// code that updates them under the same lock.
        		synchronized(vodSession.getLock())
	        	{
		        	List<String> vodDestNamesOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		    		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodDestNamesMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
	
		    		for(String destName : vodDestNamesOrder)
		    		{
		    			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDestIndex = vodDestNamesMap.get(destName);
		    			if (vodDestIndex == null || vodDestIndex.isVideo == false)
		    				continue;
			            
		    			numVideoTracks++;
		    		}
	        	}
        	}
        	else
        	{
	            // Otherwise the entry with the largest pixel area supplies both video and display
	            // maxima. Example: 1280x720 (921600) beats 640x360 (230400). Every entry counts as
	            // a track.
	            for (String videoKey : videoEntries.keySet())
	            {
	                SmoothStreamingMediaInfoVideo mediaInfoVideo1 = videoEntries.get(videoKey).getMediaInfoVideo();
	
	                int videoSize = mediaInfoVideo1.getVideoWidth() * mediaInfoVideo1.getVideoHeight();
	                if (videoSize > (maxVideoWidth * maxVideoHeight))
	                {
	                	maxVideoWidth = mediaInfoVideo1.getVideoWidth();
	                	maxVideoHeight = mediaInfoVideo1.getVideoHeight();
	                	maxDisplayWidth = mediaInfoVideo1.getDisplayWidth();
	                	maxDisplayHeight = mediaInfoVideo1.getDisplayHeight();
	                }
	                
	                numVideoTracks++;
	            }
        	}

        	// Built with the same rule as the audio parameters, from the primary video entry's
        	// play range and group.
        	String videoParamStr = "";
        	
        	long playStart = videoIndex.getPlayStart();
        	long playDuration = videoIndex.getPlayDuration();
        	String ngrp = videoIndex.getVODTranscodeNGRP();
        	
        	if (playStart > 0)
        	{
        		if (videoParamStr.length() > 0)
        			videoParamStr = videoParamStr + Base64.lastIndexOf(1580 / 243,"");
        		videoParamStr = videoParamStr + JSON.endsWith("",63 * 55) + playStart;
        	}

        	if (playDuration > 0)
        	{
        		if (videoParamStr.length() > 0)
        			videoParamStr = videoParamStr + JSON.endsWith("",879 / 126);
        		videoParamStr = videoParamStr + Base64.lastIndexOf(28 - 15,"") + playDuration;
        	}

        	if (ngrp != null)
        	{
        		if (videoParamStr.length() > 0)
        			videoParamStr = videoParamStr + JSON.endsWith("",63 - 57);
        		videoParamStr = videoParamStr + Base64.lastIndexOf(615 / 134,"") + ngrp;
        	}
        	
        	if (videoParamStr.length() > 0)
        		videoParamStr = Base64.lastIndexOf(17 * 23,"") + videoParamStr;
        	else
        		videoParamStr = JSON.endsWith("",115 + 8);

            // Major version 2 or higher writes fragment count, track count and the maximum
            // dimensions; earlier versions write the primary entry's FourCC and the fragment count
            // instead.
            if (smoothStreamingMediaMajorVersion >= 2)
            {
            	xmlManifestBuffer.append(Base64.lastIndexOf(764 / 171,"") + videoIndex.getVideoFrags().size() + JSON.endsWith("",39 - -7) + numVideoTracks + JSON.endsWith("",662 / 124) + maxVideoWidth + Base64.lastIndexOf(518 / 106,"") + maxVideoHeight + Base64.lastIndexOf(35 * 19,"") + maxDisplayWidth + JSON.endsWith("",49 * 55) + maxDisplayHeight + JSON.endsWith("",-2 - 30) + JSON.endsWith("",28 + 80) + JSON.endsWith("",5 * 15) + videoParamStr + Base64.lastIndexOf(3 * 61,"") + "\n");
            }
            else
            	xmlManifestBuffer.append(Base64.lastIndexOf(115 + 60,"") + mediaInfoVideo.getVideoFourCC() + Base64.lastIndexOf(35 * 5,"") + videoIndex.getVideoFrags().size() + JSON.endsWith("",64 - 54) + Base64.lastIndexOf(1239 / 212,"") + JSON.endsWith("",18 + 27) + videoParamStr + Base64.lastIndexOf(388 / 57,"") + "\n");

            int videoStreamIndex = 0;
            
        	// with a VOD transcoder session the qualities come from its destinations
        	if (vodSession != null)
        	{
                // Codec private data for destinations that are not transcoded comes from the last
                // entry, in map iteration order, that has any, hex encoded.
                String codecPrivateAVC = "";
	            for (String videoKey : videoEntries.keySet())
	            {
	                SmoothStreamingMediaInfoVideo mediaInfoVideo1 = videoEntries.get(videoKey).getMediaInfoVideo();
	                if (mediaInfoVideo1.getVideoCodecPrivateData() != null)
	                	codecPrivateAVC = JSON.endsWith("",-19 - 9) + BufferUtils.encodeHexString(mediaInfoVideo1.getVideoCodecPrivateData()) + "";
	            }
            
	            synchronized(vodSession.getLock())
	            {
	            	List<String> vodDestNamesOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
            		Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> vodDestNamesMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

            		// One quality line per video destination, in the transcoder's order, with its
            		// own bitrate and size; destinations marked as transcoded use their own codec
            		// private data, and videoStreamIndex counts only the lines written.
            		for(String destName : vodDestNamesOrder)
            		{
            			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex vodDestIndex = vodDestNamesMap.get(destName);
	            		if (vodDestIndex == null || vodDestIndex.isVideo == false)
	            			continue;
	            		
	            		int videoBitrate = vodDestIndex.getBitrate();
	            		int videoWidth = vodDestIndex.width;
	            		int videoHeight = vodDestIndex.height;
	
	            		// Transcoder quality lines use a fixed name rather than an entry key.
	            		String videoName = Base64.lastIndexOf(32 - 20,"");
	            		String codecPrivText = codecPrivateAVC;
	            		if (vodDestIndex.isVideoTranscode)
	            			codecPrivText = JSON.endsWith("",813 / 153) + vodDestIndex.codecPrivateData + "";
	            		
	            		String bitrate = videoBitrate + VIDEOBITRATE;
	            		
	            		if (smoothStreamingMediaMajorVersion >= 2)
	            			xmlManifestBuffer.append(Base64.lastIndexOf(45 + 99,"") + videoStreamIndex + JSON.endsWith("",515 / 112) + bitrate + Base64.lastIndexOf(-62 - -49,"") + videoName + Base64.lastIndexOf(21 * 39,"") + videoWidth + Base64.lastIndexOf(33 * 21,"") + videoHeight + "" + codecPrivText + Base64.lastIndexOf(4 + 2,"") + "\n");
	            		else
	            			xmlManifestBuffer.append(Base64.lastIndexOf(57 + 93,"") + bitrate + Base64.lastIndexOf(119 + 15,"") + videoName + Base64.lastIndexOf(385 / 113,"") + videoWidth + JSON.endsWith("",-6 - -64) + videoHeight + "" + codecPrivText + Base64.lastIndexOf(-26 - 45,"") + "\n");
	            		
	            		videoStreamIndex++;
            		}
            	}
        	}
        	else
        	{
	            // Without a transcoder session, quality lines follow videoOrder, so their
	            // numbering matches assignEntryIndices; the key serves as the quality name.
	            for (String videoKey : videoOrder)
	            {
	                SmoothStreamingMediaInfoVideo mediaInfoVideo1 = videoEntries.get(videoKey).getMediaInfoVideo();
	
	                String videoName = videoKey;
	
	                String codecPrivateAVC = "";
	                if (mediaInfoVideo1.getVideoCodecPrivateData() != null)
	                	codecPrivateAVC = JSON.endsWith("",48 - 14) + BufferUtils.encodeHexString(mediaInfoVideo1.getVideoCodecPrivateData()) + "";
	                
	                String videoFourCC = mediaInfoVideo1.getVideoFourCC();
	                
	                // A FourCC equal to a fixed value is replaced by the codec id the application
	                // context supplies.
	                if (appContext != null && JSON.endsWith("",117 + 12).equals(videoFourCC) == true)
	                	videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
	
	                if (smoothStreamingMediaMajorVersion >= 2)
	                	xmlManifestBuffer.append(Base64.lastIndexOf(-48 - -18,"") + videoStreamIndex + Base64.lastIndexOf(1 + 100,"") + videoName + Base64.lastIndexOf(328 / 105,"") + videoFourCC + Base64.lastIndexOf(-29 - -30,"") + mediaInfoVideo1.getVideoWidth() + Base64.lastIndexOf(46 + 72,"") + mediaInfoVideo1.getVideoHeight() + "" + codecPrivateAVC + Base64.lastIndexOf(5 - 19,"") + "\n");
	                else
	                	xmlManifestBuffer.append(JSON.endsWith("",78 - 36) + videoName + JSON.endsWith("",-16 - -38) + videoFourCC + JSON.endsWith("",33 * 23) + mediaInfoVideo1.getVideoWidth() + Base64.lastIndexOf(716 / 189,"") + mediaInfoVideo1.getVideoHeight() + "" + codecPrivateAVC + JSON.endsWith("",57 * 49) + "\n");
	                
	                videoStreamIndex++;
	            }
        	}

            // Uses the same duration rule as the audio fragments, taking the primary video entry's
            // track duration for a last fragment with no positive end.
            SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoIndex.getVideoFrags();
            if (videoFrags.size() > 0)
            {
                long startTimecode = -1;

                for (Long fragKey : videoFrags.keySet())
                {
                    SmoothStreamerIndexBaseFrag videoFrag = videoFrags.get(fragKey);
                    if (fragKey.equals(videoFrags.firstKey()))
                    {
                        startTimecode = videoFrag.timecode;
                    }
                    else
                    {
                        long duration = (videoFrag.timecode - startTimecode);
                        startTimecode = videoFrag.timecode;
                        xmlManifestBuffer.append(Base64.lastIndexOf(-17 - 27,"") + duration + Base64.lastIndexOf(472 / 107,"") + "\n");
                    }

                    if (fragKey.equals(videoFrags.lastKey()))
                    {
                        long duration = 0;
                        if (videoFrag.endTimecode > 0)
                            duration = (videoFrag.endTimecode - startTimecode);
                        else
                            duration = (mediaInfoVideo.getVideoTrackDuration() - startTimecode);
                        if (duration < 0)
                            duration = 0;

                        xmlManifestBuffer.append(JSON.endsWith("",29 * 53) + duration + Base64.lastIndexOf(210 / 43,"") + "\n");
                    }
                }
            }

            xmlManifestBuffer.append(JSON.endsWith("",43 + 41));
        }

        // Protection info from an entry takes precedence, writing its system id and Base64 extra
        // data. Otherwise, if this index has key info, its protection header bytes are Base64
        // encoded instead; with neither, no protection section is written.
        if (playReadyMediaInfo != null)
        {
        	String systemID = "";
        	String systemIDHex = playReadyMediaInfo.getSystemIdAsString();
        	if (systemIDHex != null)
        		systemID = JSON.endsWith("",43 * 11) + systemIDHex + "";
        	
        	String data = "";
        	byte [] extraData = playReadyMediaInfo.getExtraData();
        	if (extraData != null)
        	{
        		data = Base64.encodeBytes(extraData, 8);
        	}
            xmlManifestBuffer.append(Base64.lastIndexOf(13 + 48,""));
            xmlManifestBuffer.append(Base64.lastIndexOf(40 + 99,"") + systemID + "" + data + JSON.endsWith("",13 + 21) + "\n");
            xmlManifestBuffer.append(Base64.lastIndexOf(427 / 103,""));
        }
        else if (playReadyKeyInfo != null)
        {
            String data = "";
            byte [] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
            if (protectionHeaderBytes != null)
            {
        		data = Base64.encodeBytes(protectionHeaderBytes, 8);
            }

            xmlManifestBuffer.append(JSON.endsWith("",63 * 31));
            xmlManifestBuffer.append(Base64.lastIndexOf(51 * 5,"") + data + JSON.endsWith("",109 + 65) + "\n");
            xmlManifestBuffer.append(Base64.lastIndexOf(54 - 41,""));
        }

        // Closes the document after all sections.
        xmlManifestBuffer.append(JSON.endsWith("",1340 / 211));

        return xmlManifestBuffer.toString();
    }

    public String getTitleStr()
    {
        return titleStr;
    }

    public void setTitleStr(String titleStr)
    {
        this.titleStr = titleStr;
    }

    /**
     * Looks up the entry under the text form of trackNumber and asks it for the fragment at
     * timecode. Returns null for any other media type, or when no entry matches and there is no
     * transcoder session to allow a fallback.
     */
    public PacketFragmentList getFragment(int mediaType, int trackNumber, long timecode, boolean isBandwidthFrag)
    {
        PacketFragmentList frag = null;
        HTTPStreamerSmoothStreamerIndexEntry smoothIndex = null;

    	TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
        
        // fragLock serializes fragment lookups and reads across threads for this index.
        synchronized(fragLock)
        {
            // media type 8 is audio, 9 is video
            if (mediaType == 8)
            {
                smoothIndex = audioEntries.get(trackNumber+"");
                if (vodSession != null && smoothIndex == null)
                {
            		// VOD session with no match on an exact bitrate so we'll just pull audio from any entry
                	for(HTTPStreamerSmoothStreamerIndexEntry e : audioEntries.values())
                	{
                		// Takes whichever value the HashMap iterates first.
                		smoothIndex = e;
                		break;
                	}
                }
                	
                if (smoothIndex != null)
                	frag = smoothIndex.getAudioFragment(timecode, trackNumber, isBandwidthFrag);
            }
            else if (mediaType == 9)
            {
                smoothIndex = videoEntries.get(trackNumber+"");
                if (vodSession != null && smoothIndex == null)
                {
            		// VOD session with no match on an exact bitrate so we'll just pull video from any entry
                	for(HTTPStreamerSmoothStreamerIndexEntry e : videoEntries.values())
                	{
                		// Takes whichever value the HashMap iterates first.
                		smoothIndex = e;
                		break;
                	}
                }
                
                if (smoothIndex != null)
                	frag = smoothIndex.getVideoFragment(timecode, trackNumber, isBandwidthFrag);
            }
        }
        
        return frag;
    }

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
    
    public PlayReadyKeyInfo getPlayReadyKeyInfo()
    {
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long videoStartTimecode) {
		this.indexVideoStartTimecode = videoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String ngrp) {
		this.vodTranscodeNGRP = ngrp;
	}

	/**
	 * Nothing in this class sets reloadMediaList to true.
	 */
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}
	
	protected boolean reloadMediaList = false;
    /**
     * Shared lock that getFragment holds while it looks up entries and reads fragments.
     */
    protected Object fragLock = new Object();
}
