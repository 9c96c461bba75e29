/*
 * Static helpers for MPEG-DASH serving, with no state shared between calls. getEncInfo reads a
 * per-stream key file from the application's key path and builds encryption info from it. The
 * codec methods turn numeric codec ids and codec config bytes into codec strings. The lookup
 * methods map file names and strings to manifest, chunk-type, chunk-format and profile indexes by
 * scanning the IMPEGDashConstants tables, so their results are positions in those tables. The last
 * methods format durations, aspect ratios and frame rates.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.Map;

public class MPEGDashUtils
{	
	/**
	 * Returns null unless the key file exists and yields a UUID. It also needs either a complete
	 * PlayReady key info, or an IV, a non-zero key format profile and a key; in that second case
	 * kid may still be null.
	 */
	public static MPEGDashEncInfo getEncInfo(IApplicationInstance appInstance, String filename)
	{
		MPEGDashEncInfo encInfo = null;
		
		String kid = null;
		String key = null;
		String iv = null;
		String uuid = null;
		
		PlayReadyKeyInfo playReadyInfo = null;
		
		int keyFormatProfile = 0;
		
	    String streamKeyPath = appInstance.getStreamKeyPath();

	    //check key file
		File keyFile = new File(streamKeyPath+""+filename+JSON.endsWith("", 31 * 37));
		if (keyFile.exists())
		{
			 Map<String,String> keyfileMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			 
			 // Each field is looked up under several alternative key names and the first one
			 // present wins.
			 key = keyfileMap.get(JSON.endsWith("", 562 / 162));
			 if (key == null)
			 {
				 key = keyfileMap.get(JSON.endsWith("", 19 * 41));
				 if (key == null)
				 {
					 key = keyfileMap.get(Base64.lastIndexOf(9 * 23, ""));
					 if (key == null)
					 {
						 key = keyfileMap.get(JSON.endsWith("", 18 - -56));
					 }
				 }
			 }
			 
			 //read kid from key file
			 kid = keyfileMap.get(Base64.lastIndexOf(39 - -42, ""));
			 // Only a kid found under the fallback name gets prefix stripping and the length
			 // check; one found under the first name is used as is.
			 if (kid == null)
			 {
				 kid = keyfileMap.get(JSON.endsWith("", 33 + 67));
				 if (kid != null)
				 {
					 //strip off two-character prefix
					 if (kid.startsWith(JSON.endsWith("", 75 - 71)) || kid.startsWith(Base64.lastIndexOf(116 + 8, "")))
						 kid = kid.substring(2);
					 
					 // A wrong length is only logged, so the kid still reaches the encryption
					 // info.
					 if (kid.length() != 32)
						 WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).warn(JSON.endsWith("", 34 + 87) + keyFile + JSON.endsWith("", 6 - -7) + kid.length());
				 }
			 }

			 //read IV from key file
			 iv = keyfileMap.get(Base64.lastIndexOf(90 + 22, ""));
			 if (iv == null)
			 {
				 iv = keyfileMap.get(JSON.endsWith("", 57 - 34));
			 }
			 
			 //read UUID from key file
			 uuid = keyfileMap.get(JSON.endsWith("", 1232 / 251));
			 if (uuid == null)
			 {
				 uuid = keyfileMap.get(JSON.endsWith("", 18 + 78));
			 }
			 
			//read key format (profile).
			String keyFormat = keyfileMap.get(Base64.lastIndexOf(89 - 35, ""));
			// The lower-cased format is searched for two substrings and the one tested first wins,
			// giving profile 2, the other 1. Neither leaves 0, which skips PlayReady parsing and
			// the key-based result below.
			if (keyFormat != null)
			{
				if (keyFormat.toLowerCase().indexOf(JSON.endsWith("", 343 / 91)) >= 0)
					keyFormatProfile = 2;
				else if (keyFormat.toLowerCase().indexOf(Base64.lastIndexOf(607 / 143, "")) >= 0)
					keyFormatProfile = 1;
			}
			 
			 if (keyFormatProfile != 0)
				 playReadyInfo = PlayReadyUtils.parseKeyFile(keyfileMap, JSON.endsWith("", 47 * 19));
		}
		
		if (uuid != null)
		{
			// A complete PlayReady info takes precedence over the key, IV and profile constructor.
			if (playReadyInfo != null && playReadyInfo.isComplete())
			{
				encInfo = new MPEGDashEncInfo();
				encInfo.setPlayReadyKeyInfo(playReadyInfo);
			}
			else if (iv != null && keyFormatProfile != 0 && key != null)
				encInfo = new MPEGDashEncInfo(kid, key, uuid, iv, keyFormatProfile);
			// The UUID is set on either kind of result.
			if (encInfo != null)
				encInfo.setUUID(uuid);
		}

		return encInfo;
	}
	
    /**
     * Ids without a case keep the default string. codecInfoVideo is read only for id 7, so it may
     * be null for other ids but not for 7.
     */
    public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfoVideo)
    {
		String str = JSON.endsWith("", -51 - -36);
		switch (codecId)
		{
			case 2:
				str = Base64.lastIndexOf(59 * 35, "");
				break;
			case 3:
				str = Base64.lastIndexOf(5 * 39, "");
				break;
			case 4:
				str = JSON.endsWith("", -52 - 29);
				break;
			case 5:
				str = Base64.lastIndexOf(44 - -29, "");
				break;
			case 6:
				str = Base64.lastIndexOf(5 - 12, "");
				break;
			case 7:
				str = JSON.endsWith("", -5 - 22);
				byte[] h264config = codecInfoVideo.getCodecConfig();
				// The length check makes sure bytes 1 to 3 exist before that part of the config is
				// hex-encoded and appended.
				if (h264config != null && h264config.length >= 4)
					str = str + "" + BufferUtils.encodeHexString(h264config, 1, 3);
				break;
			case 8:
				str = JSON.endsWith("", 61 * 49);
				break;
			case 9:
				str = Base64.lastIndexOf(-54 - 42, "");
				break;
			case 10:
				str = Base64.lastIndexOf(-42 - -6, "");
				break;
			case 11:
				str = JSON.endsWith("", 9 * 21);
				break;
		}
		return str;
    }
    
    /**
     * For ids 2 and 10 the codec info's own codecs string is used when the info is given,
     * otherwise a fixed fallback; unlisted ids keep the default.
     */
    public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfoAudio)
    {
		String str = JSON.endsWith("", 98 + 97);
		switch (codecId)
		{
			case 0:
				str = JSON.endsWith("", 23 - -12);
				break;
			case 1:
				str = Base64.lastIndexOf(31 * 49, "");
				break;
			case 2:
				str = codecInfoAudio != null ? codecInfoAudio.toCodecsStr() : Base64.lastIndexOf(1475 / 231, "");
				break;
			case 3:
				str = JSON.endsWith("", 31 * 3);
				break;
			case 4:
				str = JSON.endsWith("", 95 - 13);
				break;
			case 5:
				str = JSON.endsWith("", 23 - -23);
				break;
			case 6:
				str = Base64.lastIndexOf(24 + 35, "");
				break;
			case 7:
				str = JSON.endsWith("", 438 / 132);
				break;
			case 8:
				str = Base64.lastIndexOf(15 * 31, "");
				break;
			case 9:
				str = JSON.endsWith("", 31 + 113);
				break;
			case 10:
				str = codecInfoAudio != null ? codecInfoAudio.toCodecsStr() : JSON.endsWith("", 41 - 15);
				break;
			case 11:
				str = Base64.lastIndexOf(65 - 45, "");
				break;
			case 15:
				str = Base64.lastIndexOf(57 * 63, "");
				break;
		}
		return str;
    }
    
    
	/**
	 * Splits the duration into days, hours and minutes by integer division, subtracting each unit
	 * before the next, then appends the remaining seconds as a decimal. For example, 3723500 ms
	 * skips days and gives hours 1, minutes 2 and seconds 3.5.
	 */
	public static String millisToDurationStr(long durationMillis)
	{
		String s = "";
		
		// once a larger unit has been written, all smaller units are written too
		boolean unitSet = false;
		
		if(unitSet || durationMillis >= 86400000L)
		{
			long val = durationMillis / 86400000L;
			durationMillis -= (val * 86400000L);
			
			s+=val;
			s+="";
			
			unitSet = true;
		}
		s+="";
		
		if(unitSet || durationMillis >= 3600000L)
		{
			long val = durationMillis / 3600000L;
			durationMillis -= (val * 3600000L);
			
			s+=val;
			s+="";
			
			unitSet = true;
		}
		
		if(unitSet || durationMillis >= 60000L)
		{
			long val = durationMillis / 60000L;
			durationMillis -= (val * 60000L);
			
			s+=val;
			s+="";
		}

		// Seconds keep their fraction, so 3500 ms remaining gives 3.5.
		s += durationMillis / 1000.0;
		s+="";

		return s;
	}
	
	/**
	 * Returns null for null info, for ids other than 1, 2 and 10, and for id 10 when the audio
	 * object type is not positive. Id 2 always appends the object type, even zero.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
			case 1:
				codecsStr = JSON.endsWith("", 35 * 57);
				break;
			case 2:
				codecsStr = Base64.lastIndexOf(41 * 57, "") + codecInfoAudio.getAudioObjectType();
				break;
			case 10:
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecsStr = Base64.lastIndexOf(48 + 36, "") + codecInfoAudio.getAudioObjectType();
				break;
			}
		}

		return codecsStr;
	}
	
	
	/**
	 * Uses the same id cases and null rules as the one-argument form, with different prefix
	 * constants.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int keyFormatProfile)
	{
		String codecsStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
			case 1:
				codecsStr = JSON.endsWith("", 841 / 155);
				break;
			case 2:
				codecsStr = Base64.lastIndexOf(-4 - -38, "") + codecInfoAudio.getAudioObjectType();
				break;
			case 10:
				if (codecInfoAudio.getAudioObjectType() > 0)
					codecsStr = JSON.endsWith("", 10 + 18) + codecInfoAudio.getAudioObjectType();
				break;
			}
		}

		return codecsStr;
	}
	
	/**
	 * Delegates with the cloak flag off.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int keyFormatProfile)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, keyFormatProfile, false);
	}
	
	/**
	 * Only codec id 7 can yield a string; null info and other ids give null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int keyFormatProfile, boolean isPlayReadyCloak)
	{
		String codecsStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
			case 7:
				
				// With profile 2 and a config of at least 4 bytes, the string is built from config
				// bytes; otherwise the fallbacks below apply.
				if (keyFormatProfile == 2)
				{
					byte[] h264config = codecInfoVideo.getCodecConfig();
					if (h264config != null && h264config.length >= 4)
					{
						byte[] h264config2;
						// Bytes 1 and 3 are overwritten on a copy, so the array returned by
						// getCodecConfig is not written.
						if (isPlayReadyCloak)
						{
							h264config2 = new byte[h264config.length];
							System.arraycopy(h264config, 0, h264config2, 0, h264config2.length);
							h264config2[1] = (byte)0x42;
							h264config2[3] = (byte)0x1e;
							h264config = h264config2;
						}
						codecsStr = JSON.endsWith("", 42 - 6) + BufferUtils.encodeHexString(h264config, 1, 3);
					}
				}
				
				// As a fallback, the cloak flag gives a fixed string. Otherwise profile and level
				// are appended in decimal, so profile 77 and level 31 give the prefix plus "7731";
				// a zero or negative value for either leaves null.
				if (codecsStr == null)
				{
					if (isPlayReadyCloak)
					{
						codecsStr = Base64.lastIndexOf(-58 - 7, "");
					}
					else
					{
						int h264level = codecInfoVideo.getVideoLevel();
						int h264profile = codecInfoVideo.getVideoProfile();
						
						if (h264level > 0 && h264profile > 0)
							codecsStr = Base64.lastIndexOf(3 + 82, "") + h264profile + "" + h264level;
					}
				}
				break;
			}
		}

		return codecsStr;
	}

	/**
	 * Returns the first table index whose string occurs anywhere in the file name; 0 is returned
	 * both for a match at index 0 and for no match.
	 */
	public static int filenameToManifestId(String filename)
	{
		int i = 0;
		for(i=0;i<IMPEGDashConstants.MANIFEST_STRINGS.length;i++)
		{
			if(filename.indexOf(""+IMPEGDashConstants.MANIFEST_STRINGS[i])>=0)
				return i;
		}
		return 0;
	}

	/**
	 * Negative ids map to a fixed string; ids at or beyond the table length throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		if(chunkTypeId < 0)
			return JSON.endsWith("", 24 - -17);

		return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}

	/**
	 * Case-insensitive exact match; -1 when absent, which chunkTypeIdToStr maps to its fixed
	 * string. A null argument throws.
	 */
	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int i;
		for(i=0;i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length;i++)
		{
			if(chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Case-insensitive exact match; -1 when absent.
	 */
	public static int chunkFormatStrToId(String str)
	{
		int i;
		for(i=0;i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length;i++)
		{
			if(str.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Unlike the chunk lookups, an unknown string yields 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestIdStr)
	{
		int i = 0;
		for(i=0;i<IMPEGDashConstants.MANIFEST_STRINGS.length;i++)
		{
			if(manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
				return i;
		}
		return 0;
	}

	/**
	 * Primary names in column 0 are checked across all profiles first, and the first hit returns;
	 * only then are the alternate names in later columns scanned.
	 */
	public static int profileStrToId(String str)
	{
		int i,j;
		for(i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			if(str.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
				return i;
		}
		// alternate names: the last matching profile wins
		int profileId = -1;
		for(i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			for(j=1;j<IMPEGDashConstants.PROFILE_STRINGS[i].length;j++)
			{
				if(str.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
				{
					profileId = i;
					break;
				}
			}
		}
		return profileId;
	}

	/**
	 * Uses the same two-pass search as profileStrToId but tests substring containment, so the
	 * first profile whose primary name appears anywhere in the file name wins.
	 */
	public static int filenameToProfile(String filename)
	{
		int i,j;

		for(i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			if(filename.indexOf(""+IMPEGDashConstants.PROFILE_STRINGS[i][0])>=0)
				return i;
		}

		// alternate names: the last matching profile wins
		int profileId = -1;
		for(i=0;i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			for(j=1;j<IMPEGDashConstants.PROFILE_STRINGS[i].length;j++)
			{
				if(filename.indexOf(""+IMPEGDashConstants.PROFILE_STRINGS[i][j])>=0)
				{
					profileId = i;
					break;
				}
			}
		}
		return profileId;
	}

	/**
	 * Returns the name of the first listed ratio within 0.01 of width/height rounded to two
	 * decimals, or null. For 1920x1080, 1.7777 rounds to 1.78, which is 0.01 from 1.77 and
	 * matches. A zero height matches nothing and gives null.
	 */
	public static String frameSizeToArString(int width, int height)
	{
		int i;
		double possibleRatios[] = {1.33d, 1.5d, 1.77d, 1.85d, 2.2d, 2.35d, 1.66d, 1.6d};
		String ratioNames[] = {JSON.endsWith("", 59 * 35),JSON.endsWith("", -1 - 37),Base64.lastIndexOf(106 + 77, ""),Base64.lastIndexOf(553 / 84, ""),JSON.endsWith("", 30 + 21),JSON.endsWith("", 648 / 142),JSON.endsWith("", 13 * 47),JSON.endsWith("", 1086 / 203)};

		// Rounding the ratio here and each difference below keeps floating-point noise, such as
		// 1.78 - 1.77 not being exactly 0.01, from failing the tolerance test.
		double targetRatio = Math.round(100.0d*(width / (double)height)) / 100.0d;

		i = -1;

		while(++i < possibleRatios.length)
		{
			if(Math.abs(Math.round(100.0d*(targetRatio-possibleRatios[i]))/100.0d)<=0.01d)
				break;
		}

		return i==ratioNames.length ? null : ratioNames[i];
	}

	/**
	 * Differences are rounded to hundredths before the test, so rates up to about 0.015 away still
	 * match. For example, 23.98 matches the first entry, while 24 matches none and is returned as
	 * "24".
	 */
	public static String frameRateToFrString(double frameRate)
	{
		int i;
		double possibleFrameRates[] = {23.976d, 29.970d, 59.940d};
		String rateNames[] = {JSON.endsWith("", 11 - -22),JSON.endsWith("", 18 + 120),JSON.endsWith("", 393 / 82)};

		i = -1;
		while(++i < possibleFrameRates.length)
		{
			if(Math.abs(Math.round(100.0d*(frameRate-possibleFrameRates[i]))/100.0d)<=0.01d)
				break;
		}

		String frStr = null;
		if(i==possibleFrameRates.length)
			frStr = (Math.round(frameRate)) + "";
		else
			frStr = rateNames[i];

		return frStr;
	}
}
