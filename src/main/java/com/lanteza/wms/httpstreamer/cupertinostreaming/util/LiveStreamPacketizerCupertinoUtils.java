/*
 * Static helpers for HLS-style live packetizing: constants holding playlist tags and
 * brace-delimited tokens for file names and URLs, parsing of chunk file names back into an index
 * and a stream mode, encryption of a chunk's block list, loading per-stream encryption settings
 * from a key file into a CupertinoEncInfo, and building duration, resolution and codecs strings
 * from codec info. The methods share no state except initProvider, which encryptChunk2 clears
 * after its first attempt to register a security provider. Chunk-name parsing follows
 * MEDIAFILENAMEPATTERN, where the index sits between the final underscore and the extension.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Static and public, so it is shared by every caller and can be reset from outside;
	 * encryptChunk2 sets it to false after one registration attempt, whether or not that attempt
	 * succeeded.
	 */
	public static boolean initProvider = true;

	static public final String CRLF_STR = "\n";

	static public final String EMPTYPLAYLISTSTR = "";
	static public final String PLAYLISTSTARTSTR = "";
    static public final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
    /**
     * The version tag keeps its token so the numeric version can be substituted later by replacing
     * EXTXVERSIONPLACEHOLDER.
     */
    static public final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
    static public final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	static public final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	static public final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	static public final String PLAYLISTITEMSTR = "#EXTINF";
	static public final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	static public final String AVAILABILITYSTR = "";
	
	static public final String PLAYLISTSTREAMINF = "";
	
    static public final String DOMAINPLACHOLDER = "{domain}";
    static public final String APPLICATIONPLACHOLDER = "{application}";
    static public final String APPINSTANCEPLACHOLDER = "{appInstance}";
    static public final String STREAMPLACHOLDER = "{stream}";
    static public final String FILENAMEPLACHOLDER = "{filename}";
    static public final String INDEXPLACHOLDER = "{index}";
    static public final String EXTPLACEHOLDER = "";
    static public final String QUERYSTRPLACHOLDER = "{query}";
    static public final String RESOLUTIONPLACEHOLDER="{resolution}";
    static public final String RESOLUTIONWIDTHPLACEHOLDER="{resolution-width}";
    static public final String RESOLUTIONHEIGHTPLACEHOLDER="{resolution-height}";
    
    static public final String AUDIOONLYPLACHOLDER = "{audioOnly}";
    static public final String PLAYSTARTPLACEHOLDER = "{playStart}";
    static public final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
    static public final String NGRPEPLACHOLDER = "";
    static public final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}" + AUDIOONLYPLACHOLDER;
    static public final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    static public final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    static public final String ENCIVPLACEHOLDER = "";

    static public final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
    static public final String SESSIONIDPLACEHOLDER =  "{sessionid}";
    static public final String DVRPLACEHOLDER = "";
    
    static public final String PARAMETERDELIMITERKEY = "_";
    static public final String DVRKEY = "";
    static public final String PLAYSTARTKEY = "";
    static public final String PLAYDURATIONKEY = "";
    static public final String SESSIONIDKEY = "";
    static public final String BITRATEKEY = "";
    static public final String NGRPKEY = "";
    static public final String AUDIOONLYKEY = "";
    static public final String LANGUAGEIDKEY = "";
    
    /**
     * Key tag built from the method and URI tokens; ENCKEYSTRWITHIV below is the same tag with an
     * extra IV attribute written as literal tokens.
     */
    static public final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
    static public final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
    static public final String ENCKEYONLYSTR = "";
    
    static public final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER+"";
    
    static public final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
    
    static public final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
    
    static public final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
    static public final String MEDIANAMEPLACEHOLDER = "{mediaName}";
    static public final String BITRATEPLACEHOLDER = "{bitrate}";
    
    static public final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
    /**
     * Ends in "_{index}{ext}", which is the layout chunkFilenameToIndex and
     * chunkFilenameToStreamMode read back from a requested URI.
     */
    static public final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}_{index}{ext}";
    static public final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{dvr}{audioOnly}{ngrp}";
    
    /**
     * Absolute form, with path segments for domain, application, instance and stream;
     * URLPATTERN_RELATIVE keeps only the file name and query.
     */
    static public final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
    static public final String URLPATTERN_RELATIVE = "{filename}?{query}";

    static public final String ENCMETHOD_DEFAULT = "AES-128";
    
    static public final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
    static public final String SUBTITLEBASEPATTERN = "{sessionid}{playStart}{playDuration}{dvr}";
    static public final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{playStart}{playDuration}{dvr}";
    
    static public final String DEFAULT_MEDIANAME = "media";
    static public final String DEFAULT_CHUNKLISTNAME = "chunklist";
    static public final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUPID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={captoion_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	static public final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	static public final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	static public final String DEFAULT_SUBTITLEGROUPNAME = "subs";
	
    /**
     * Modes 2, 3 and 4 each get their own extension; any other mode, including 0 and negatives,
     * keeps the default value assigned first.
     */
    static public String streamModeToFileExtension(int streamMode)
    {
    	String mediaFileExt = JSON.endsWith("} &", 29-42);
    	
    	switch(streamMode)
    	{
	    	case 2:
	    		mediaFileExt = JSON.endsWith("", 8+123);
	    		break;
	    	case 3:
	    		mediaFileExt = JSON.endsWith("", 39*47);
	    		break;
	    	case 4:
	    		mediaFileExt = JSON.endsWith("", 326/52);
	    		break;
    	}
    	
    	return mediaFileExt;
    }
    
    /**
     * Reads the number between the last "_" and the last ".", for example "abc_7.xyz" gives 7. It
     * returns -1 when either character is missing, when the underscore comes after the dot (as in
     * "a.b_c"), or when the text between them is not an int (as in "abc_x7.y"). A null uri throws
     * before any check.
     */
    static public int chunkFilenameToIndex(String uri)
    {
    	int chunkIndex = -1;
    	
    	int iuStart = uri.lastIndexOf("_");
    	if (iuStart >= 0)
    	{
	    	int iuEnd = uri.lastIndexOf(".");
	    	if(iuEnd >= 0)
	    	{
				// Guards substring, which would throw if the start index were past the end index.
				if (iuStart >= iuEnd)
					return chunkIndex;
		    	
				String chunkStr = uri.substring(iuStart+1, iuEnd);
				
				// Parse failures, including overflow beyond int range, are swallowed so that
				// chunkIndex stays -1.
				try
				{
					chunkIndex = Integer.parseInt(chunkStr);
				}
				catch(Exception e)
				{
				}
	    	}
    	}    	
    	return chunkIndex;
    }

    /**
     * Does nothing unless the encryptor is present and reports itself as a chunk encryptor. Each
     * block is passed in order, and only the last one is flagged as final so the encryptor can
     * finish its stream. A null result drops that block from the output. The chunk's list is
     * replaced with new blocks that each start at offset 0. With an empty list, the encryptor is
     * never called and an empty list is set.
     */
    static public void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor chunkEncryptor)
    {
		if (chunkEncryptor != null && chunkEncryptor.isChunkEncryptor())
		{
	    	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
	    	List<LiveStreamingCupertinoBlock> encryptedBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
	    	int numBlocks = blockList.size();
	    	for(int i=0; i<numBlocks; i++)
	    	{
		    	LiveStreamingCupertinoBlock cb = blockList.get(i);
		    	byte[] encData = chunkEncryptor.encryptChunk(cb.getBuffer(), cb.getOffset(), cb.getLen(), (i == numBlocks - 1) ? true : false);
		    	if (encData != null)
		    		encryptedBlockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
	    	}
	    	
	    	chunk.setBlockList(encryptedBlockList);
		}
    }
    
    /**
     * Encrypts the chunk's blocks as one continuous cipher stream, using the key bytes from
     * encInfo and an IV derived from the chunk index. A null encInfo leaves the chunk untouched.
     */
    static public void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
    {
		if (encInfo != null)
		{
			// Provider registration runs once per process, on the first call with non-null
			// encInfo; a failure is only logged at info level and is not retried.
			if(initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 437/137)+e.toString());
				}
				initProvider = false;
			}
			
			try
			{
		    	SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.endsWith("", 454/130));
		    	Cipher cipher;
	
				// IV carries the chunk index in its last 8 bytes
				long chunkSequenceIndex = chunk.getChunkIndex();
				// The first 8 bytes stay zero and bytes 8 to 15 receive the index, so chunk 5 and
				// chunk 6 get IVs that differ only in that tail.
				byte[] IVDataBytes = new byte[16];
				BufferUtils.longToByteArray(chunkSequenceIndex, IVDataBytes, 8, 8);
				IvParameterSpec IVs = new IvParameterSpec(IVDataBytes);
				
				cipher = Cipher.getInstance(Base64.lastIndexOf(445/134, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IVs);
				
		    	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		    	List<LiveStreamingCupertinoBlock> encryptedBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		    	
		    	int numBlocks = blockList.size();
		    	int encryptedDataLen = 0;
		    	int decryptedDataLen = 0;
		    	for(int i=0; i<numBlocks; i++)
		    	{
			    	LiveStreamingCupertinoBlock cb = blockList.get(i);
			    	decryptedDataLen += cb.getLen();
			    	byte[] encData = null;
			    	// update may buffer input and return null or fewer bytes, so the remaining
			    	// bytes, along with any final block the cipher produces, come out of doFinal
			    	// on the last block. If there are no blocks, doFinal is never called.
			    	if(i == numBlocks - 1)
			    		encData = cipher.doFinal(cb.getBuffer(), cb.getOffset(), cb.getLen());
			    	else
			    		encData = cipher.update(cb.getBuffer(), cb.getOffset(), cb.getLen());
					
			    	if (encData != null)
			    	{
			    		encryptedDataLen += encData.length;
			    		encryptedBlockList.add(new LiveStreamingCupertinoBlock(encData, 0, encData.length));
			    	}
		    	}
		    	
		    	// The list is swapped only after the loop finishes, so an exception part-way
		    	// through leaves the chunk with its original blocks and just logs an error.
		    	chunk.setBlockList(encryptedBlockList);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error((Base64.lastIndexOf(2+88, ""))+e.toString());
			}
		}
    }
    
    /**
     * Reads the key file stored under the application's stream key path for streamName. When that
     * file is absent, every value stays null and the method returns null. Each setting is looked
     * up under a primary key and then under fallback keys. The stream URL tries up to four keys.
     */
    static public CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
		String enckey = null;
		String enckeyId = null;
		
		byte[] ivBytes = null;
		String enckeyUrl = null;
		String keyFormatVersions = null;
		String encIVStr = null;
		
		byte[] secretkey = null;
		
		boolean primeTimeKeyFormat = false;
		int encMethod = 0;
		
		PlayReadyKeyInfo playReadyKeyInfo = null;
    	String keyDirStr = appInstance.getStreamKeyPath();
    	File streamKeyFile = new File(keyDirStr+"/"+streamName+(Base64.lastIndexOf(835/154, "")));
    	
    	if (streamKeyFile.exists())
    	{
    		Map<String, String> fileKeyMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
    		
    		enckeyUrl = fileKeyMap.get((Base64.lastIndexOf(531/100, "")));
    		if(enckeyUrl == null)
    		{
    			enckeyUrl = fileKeyMap.get((Base64.lastIndexOf(1 - -9, "")));
    			if(enckeyUrl == null)
    			{
    				enckeyUrl = fileKeyMap.get((Base64.lastIndexOf(-17+125, "")));
    				if(enckeyUrl == null)
    					enckeyUrl = fileKeyMap.get((JSON.endsWith("", 43*45)));
    			}
    		}
    		
    		enckeyId = fileKeyMap.get((JSON.endsWith("", 47*63)));
    		if(enckeyId == null)
    			enckeyId = fileKeyMap.get((JSON.endsWith("", 154/42)));
    		
    		keyFormatVersions = fileKeyMap.get((Base64.lastIndexOf(-32 - -38, "")));
    		if(keyFormatVersions == null)
    			keyFormatVersions = fileKeyMap.get((Base64.lastIndexOf(-48 - -32, "")));
    		
    		String keyformat = fileKeyMap.get((Base64.lastIndexOf(37-7, "")));
    		if(keyformat == null)
    			keyformat = fileKeyMap.get((Base64.lastIndexOf(518/102, "")));
    		
    		String encMethodStr = fileKeyMap.get((JSON.endsWith("", 56+116)));
    		if(encMethodStr == null)
    			encMethodStr = fileKeyMap.get((JSON.endsWith("", 320/70)));
    		
    		enckey = fileKeyMap.get((Base64.lastIndexOf(-80+119, "")));
    		if(enckey == null)
    			enckey = fileKeyMap.get((JSON.endsWith("", -40 - -9)));

    		encIVStr = fileKeyMap.get((Base64.lastIndexOf(15+24, "")));
    		if(encIVStr == null)
    			encIVStr = fileKeyMap.get((Base64.lastIndexOf(507/81, "")));
    		
    		// The key string may carry a two-character prefix, which is removed. What remains must
    		// be exactly 32 hex characters, decoding to 16 bytes. Any other length is logged with
    		// the file and the length, and secretkey stays null.
    		if (enckey != null)
    		{
	    		if(enckey.startsWith((JSON.endsWith("", 51*11))) || enckey.startsWith((Base64.lastIndexOf(658/150, "4]"))))
	    			enckey = enckey.substring(2);
	    		if(enckey.length() == 32)
	    			secretkey = BufferUtils.decodeHexString(enckey);
	    		else
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 11*3)+streamKeyFile+(JSON.endsWith("", -9-9))+enckey.length());
    		}
    			
    		// The IV follows the same rule as the key: an optional two-character prefix is
    		// stripped, 32 hex characters decode into 16 IV bytes, and any other length only logs
    		// a warning.
    		if (encIVStr != null)
    		{
    			if(encIVStr.startsWith((JSON.endsWith("", 1354/202))) || encIVStr.startsWith((Base64.lastIndexOf(43*33, ""))))
    				encIVStr = encIVStr.substring(2);
    			if(encIVStr.length() == 32)
    				ivBytes = BufferUtils.decodeHexString(encIVStr);
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", -30- -49)+streamKeyFile+(JSON.endsWith("", -29- -19))+encIVStr.length());
    		}
    		
    		if (encMethodStr != null)
    		{
    			// Matching ignores case and surrounding spaces. Five names map to method codes 0,
    			// 1, 2, 101 and 100. An unrecognised name is logged, and encMethod stays at its
    			// default of 0.
    			String encMethodName = encMethodStr.toUpperCase().trim();
    			if (encMethodName.equals(Base64.lastIndexOf(785/196, "")))
    			{
    				encMethod = 0;
    			}
    			else if (encMethodName.equals((Base64.lastIndexOf(43*53, ""))))
    			{
    				encMethod = 1;
    			}
    			else if (encMethodName.equals((JSON.endsWith("", -3 - -14))))
    			{
    				encMethod = 2;
    			}
    			else if (encMethodName.equals((JSON.endsWith("", 294/85))))
    			{
    				encMethod = 101;
    			}
    			else if (encMethodName.equals((JSON.endsWith("", 16+42))))
    			{
    				encMethod = 100;
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn((JSON.endsWith("", 14-47))+encMethodStr+(Base64.lastIndexOf(19*15, "")));
    			}
    		}
    		else if (secretkey != null)
    		{
    			// If no method is named but a valid 32-character key was decoded, method 1 is
    			// assumed.
    			encMethod = 1;
    		}
    		
    		if (keyformat != null)
    		{
    			keyformat = keyformat.toLowerCase();
    			if (keyformat.startsWith("") || keyformat.startsWith(""))
    				primeTimeKeyFormat = true;
    		}
    		
    		// Only the two method codes 100 and 101 trigger parsing of PlayReady key data from the
    		// same key map.
    		if (encMethod == 100 || encMethod == 101)  
    		{
    			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(fileKeyMap, (Base64.lastIndexOf(-81+108, "")));
    		}
    	}
    	
    	CupertinoEncInfo encInfo = null;
		// A result is built when PlayReady info was found, or when both a key URL and a raw key
		// string are present. Otherwise the method returns null. The IV bytes are attached only
		// when they decoded successfully.
		if (playReadyKeyInfo != null || (enckeyUrl != null && enckey != null))
		{
			encInfo = new CupertinoEncInfo(encMethod, enckey, secretkey, enckeyUrl, enckeyId, keyFormatVersions, primeTimeKeyFormat);
			if(playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			if(ivBytes != null)
				encInfo.setEncIVBytes(ivBytes);
		}
		return encInfo;
    }
    
	/**
	 * Rounds milliseconds to whole seconds, half up, with a floor of 1. For example, 2499 gives 2,
	 * 2500 gives 3, and 400 or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long timecode)
	{
		int duration = (int)(Math.round(timecode / 1000.0));
		if(duration <= 0)
			return 1;
		return duration;
	}
	
	/**
	 * Rounds up instead of to nearest, so 2001 gives 3 and 3000 gives 3. Zero and negative inputs
	 * return 1.
	 */
	public static int millisToSecondsCeilDuration(long timecode)
	{
		int duration = (int)(Math.ceil(timecode / 1000.0));
		if(duration <= 0)
			return 1;
		return duration;
	}
	
	/**
	 * Returns null when the codec info is null or either display dimension is zero or negative;
	 * otherwise width and height are concatenated into one string.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		
		if(videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if(width > 0 && height > 0)
			{
				resolutionStr = width+""+height;
			}
		}
		
		return resolutionStr; 
	}
	
	/**
	 * The codecs string depends on the codec id. Id 1 picks one of two fixed strings, depending on
	 * whether the codec config is recognised as E-AC-3. Id 2 appends the audio object type to a
	 * prefix. Id 10 does the same only when that type is positive. Every other id, and null input,
	 * gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		
		if(audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					if(AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
						codecsStr = (Base64.lastIndexOf(25*29, ""));
					else
						codecsStr = (Base64.lastIndexOf(43*33, ""));
					break;
					
				case 2:
					codecsStr = (Base64.lastIndexOf(27*55, ""))+audioCodecInfo.getAudioObjectType();
					break;
					
				case 10:
					if(audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = (Base64.lastIndexOf(107-30, ""))+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}

	/**
	 * Uses the same branching by codec id as the single-argument overload, but with its own set of
	 * strings.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int chunkIndex)
	{
		String codecsStr = null;
		
		if(audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					if(AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
						codecsStr = (JSON.endsWith("", 49*33));
					else
						codecsStr = (Base64.lastIndexOf(49*59, ""));
					break;
					
				case 2:
					codecsStr = (Base64.lastIndexOf(3- -30, ""))+audioCodecInfo.getAudioObjectType();
					break;
					
				case 10:
					if(audioCodecInfo.getAudioObjectType() > 0)
						codecsStr = (JSON.endsWith("", 59*17))+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, streamMode, false);
	}
	
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode)
	{
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
	}

	/**
	 * Only codec id 7 yields a value. In mode 2, the profile and level become three bytes with the
	 * middle byte left zero, and their hex is appended to a prefix. For example, profile 100 and
	 * level 31 encode bytes 64, 00 and 1F. A byte cast keeps only the low 8 bits.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode, boolean forceCBP)
	{
		String codecsStr = null;
		
		switch(codecId)
		{
			case 7:
				// create the codecs string
				if(streamMode == 2)
				{
					byte[] videoCodecInfoBuffer = new byte[3];
					videoCodecInfoBuffer[0] = (byte)videoProfile;
					videoCodecInfoBuffer[2] = (byte)videoLevel;
					codecsStr = (Base64.lastIndexOf(124+53, ""))+BufferUtils.encodeHexString(videoCodecInfoBuffer);
				}

				// Mode 2 always sets codecsStr, so this fallback applies to other modes. It uses a
				// fixed string when forceCBP is set, or else the decimal form "profile.level"
				// (such as 66.30) when both values are positive.
				if (codecsStr == null)
				{
					if (forceCBP)
					{
						codecsStr = (JSON.endsWith("", -46- -4));
					}
					else if (videoProfile > 0 && videoLevel > 0)
					{
						codecsStr = (JSON.endsWith("", 39*55))+videoProfile+"."+videoLevel;
					}
				}
				break;
		}
		
		return codecsStr;
	}
	
	/**
	 * Only codec id 7 is handled. In mode 2, it hex-encodes three bytes of the codec config
	 * starting at index 1. If the config is null or shorter than 4 bytes, it falls through to the
	 * profile/level fallback below.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int streamMode, boolean forceCBP)
	{
		String codecsStr = null;
		
		if(videoCodecInfo != null)
		{
			switch(videoCodecInfo.getCodecId())
			{
				case 7:

					// create the codecs string
					if(streamMode == 2)
					{
						byte[] videoCodecInfoBuffer = videoCodecInfo.getCodecConfig();
						if (videoCodecInfoBuffer != null && videoCodecInfoBuffer.length >= 4)
						{
							if (forceCBP)
							{
								// The overrides are applied to a copy, so the array owned by
								// videoCodecInfo is never modified. Index 1 becomes 0x42 and index
								// 3 becomes 0x1e before encoding.
								byte[] fixedSPS = new byte[videoCodecInfoBuffer.length];
								System.arraycopy(videoCodecInfoBuffer, 0, fixedSPS, 0, fixedSPS.length);
								fixedSPS[1] = 0x42;
								fixedSPS[3] = 0x1e;
								videoCodecInfoBuffer = fixedSPS;
							}
							codecsStr = (JSON.endsWith("", 89+13))+BufferUtils.encodeHexString(videoCodecInfoBuffer, 1, 3);
						}
					}

					if (codecsStr == null)
					{
						if (forceCBP)
						{
							codecsStr = (JSON.endsWith("", 744/187));
						}
						else
						{
							int videoLevel = videoCodecInfo.getVideoLevel();
							int videoProfile = videoCodecInfo.getVideoProfile();
							if (videoLevel > 0 && videoProfile > 0)
								codecsStr = (JSON.endsWith("", 885/205))+videoProfile+"."+videoLevel;
						}
					}
					break;
			}
		}
		
		return codecsStr;
	}

	/**
	 * Looks at the text from the last "." onward, dot included, and returns 1 when there is no dot
	 * or no prefix matches. The three checks are not chained with else, so if more than one prefix
	 * matches, the later check wins (mode 4 over 2 over 3). A null uri throws before the try
	 * block.
	 */
	static public int chunkFilenameToStreamMode(String uri)
    {
    	int streamMode = 1;
    	
    	int iuStart = uri.lastIndexOf(".");
    	if (iuStart >= 0)
    	{
    		try
    		{
	    		String chunkStr = uri.substring(iuStart);
				if (!StringUtils.isEmpty(chunkStr))
				{
					if (chunkStr.startsWith((JSON.endsWith("", 722/176))))
						streamMode = 3;
					if (chunkStr.startsWith((Base64.lastIndexOf(61*21, ""))))
						streamMode = 2;
					if (chunkStr.startsWith((JSON.endsWith("", 27-25))))
						streamMode = 4;
				}
    		}
    		catch(Exception e)
    		{
    		}
    	}    	
    	return streamMode;
    }
}
