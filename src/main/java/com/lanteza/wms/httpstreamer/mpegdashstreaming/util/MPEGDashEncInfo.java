/*
 * Holds one set of encryption parameters and turns them into an indented text block for a
 * manifest. The parameters are the key string and bytes, key ID and its bytes, URL, UUID,
 * algorithm code and IV. Setting the algorithm also picks schemeUri, and setting the KID refreshes
 * kidBytes, so those pairs stay in step only when changed through the setters. An attached
 * PlayReadyKeyInfo overrides the KID, algorithm, key and URL. It also supplies the protection
 * header embedded in the text block and decides validity.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public class MPEGDashEncInfo implements IEncryptionInfo
{
	public final static String KEYPARAMPREFIX = "";
	public final static String KEYPARAMPREFIXPLAYREADY = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits divided by 8 gives a 16-byte key.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String url = null;
	private String uuid = null;
	
	private String encryptionKey = null;
	private byte[] encKeyBytes = null;
	private String kid = null;
	private byte[] kidBytes = null;
	/**
	 * Starts at NONE, and schemeUri starts empty to match.
	 */
	private int algorithm = ALGORITHMID_NONE;
	private String schemeUri = "";

	private byte[] encIVBytes = null;
	
	private PlayReadyKeyInfo keyInfo = null;

	public MPEGDashEncInfo()
	{
	}
	
	/**
	 * encKeyStr and kid must be non-null, because setEncryptionKey and updateKIDBytes call methods
	 * on them.
	 */
	public MPEGDashEncInfo(String encKeyStr,String encryptionURL,String uuid,String kid,int algorithm)
	{
		setEncryptionKey(encKeyStr);
		setKID(kid);
		setURL(encryptionURL);
		setUUID(uuid);
		setAlgorithm(algorithm);

		updateKIDBytes();
	}

	/**
	 * Strings are copied by reference, while kidBytes and schemeUri are rebuilt from kid and
	 * algorithm. The key and IV arrays are duplicated so the copy can change independently. The
	 * PlayReadyKeyInfo object is shared rather than copied, and a null kid makes this throw.
	 */
	public MPEGDashEncInfo clone()
	{
		MPEGDashEncInfo clone = new MPEGDashEncInfo();
		
		clone.encryptionKey = encryptionKey;
		clone.url = url;
		clone.uuid = uuid;
		clone.kid = kid;
		clone.updateKIDBytes();
		clone.setAlgorithm(algorithm);
		
		if(encKeyBytes!=null)
		{
			clone.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
		}

		if(encIVBytes!=null)
		{
			clone.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, clone.encIVBytes, 0, clone.encIVBytes.length);
		}

		if(keyInfo!=null)
			clone.keyInfo = keyInfo;
		
		return clone;
	}
	
	public String getEncryptionKey()
	{
		return encryptionKey;
	}
	
	/**
	 * When the key starts with either of two computed prefix strings, its first two characters are
	 * dropped. The rest is then turned into bytes by keyFileStrToBytes, and a null key throws
	 * NullPointerException.
	 */
	private final void setEncryptionKey(String enckey)
	{
		encryptionKey = enckey;
		if(encryptionKey.startsWith(Base64.lastIndexOf(-20 - (int)-22, "")) || encryptionKey.startsWith(Base64.lastIndexOf(401 / 89, "")))
			encryptionKey = encryptionKey.substring(2);

		encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encryptionKey);
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	/**
	 * Stores the caller's array itself, so later changes the caller makes to it show through here.
	 */
	public void setIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	/**
	 * Passing null only clears the stored info; the KID, algorithm, key and URL set earlier stay
	 * as they were. A non-null info replaces all four, stores the hex form of its content key as
	 * encryptionKey, and also writes a value into the caller's keyInfo.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		if(keyInfo!=null)
		{
			keyInfo.setWRMDSID(Base64.lastIndexOf(363 / 89, ""));
			setKID(keyInfo.getKeyIdAsString());
			setAlgorithm(this.keyInfo.getAlgorithmId());
			
			encKeyBytes = this.keyInfo.getContentKey();
			encryptionKey = BufferUtils.encodeHexString(encKeyBytes);
			
			setURL(this.keyInfo.getLicenseURL());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}
	
	
	/**
	 * Returns an empty string when no algorithm is set. Otherwise a null parent indent becomes
	 * empty, and schemeUri and uuid are spliced into fixed text. The ending depends on the
	 * protection header: without one a short closing piece follows the uuid, and with one the
	 * base64 header sits on its own indented line.
	 */
	public String getCPElement(String indentStrParent)
	{
		if(algorithm==ALGORITHMID_NONE)
			return "";
		
		String indentStr = "";
		if(indentStrParent!=null)
			indentStr = indentStrParent;
		
		String playreadyHeaderBase64 = this.getProtectionHeaderString();
		
		return indentStr+JSON.endsWith("",-35 - (int)28)+
		JSON.endsWith("",25 * 37)+schemeUri+
		JSON.endsWith("",14 - (int)-32)+"\n"+
		indentStr+JSON.endsWith("",7 * 11)+Base64.lastIndexOf(14 - (int)-17, "")+uuid+(playreadyHeaderBase64==null ?
		Base64.lastIndexOf(17 * 9, "") :
		Base64.lastIndexOf(-22 - (int)45, "")+
		indentStr+JSON.endsWith("",49 * 29)+playreadyHeaderBase64 +
		JSON.endsWith("",13 + 124)+"\n"+indentStr+Base64.lastIndexOf(15 * 13, "")
		);
	}

	/**
	 * Adds two custom attributes to the key info before requesting header bytes, so every call
	 * changes the attached keyInfo. Returns null when there is no key info or it produces no
	 * header bytes.
	 */
	private String getProtectionHeaderString()
	{
		String playreadyHeaderBase64 = null;
		if(keyInfo != null)
		{
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-20 - (int)52, ""),"");
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(79 - (int)13, ""),"");
        	byte[] protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(1, 1, 0);
        	if(protectionHeaderBytes!=null)
        		playreadyHeaderBase64 = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return playreadyHeaderBase64;
	}
	
	public void setKID(String kid)
	{
		this.kid = kid;
		updateKIDBytes();
	}
	
	public String getKID()
	{
		return kid;
	}

	public byte[] getKIDBytes()
	{
		return kidBytes;
	}
	
	private final void updateKIDBytes()
	{
		kidBytes = BufferUtils.decodeHexString(kid.replace("", ""));
	}
	
	public String getUUID()
	{
		return uuid;
	}
	
	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}
	
	public int getAlgorithm()
	{
		return algorithm;
	}
	
	/**
	 * CBC and CTR each map to their own scheme string; any other code, including NONE, leaves
	 * schemeUri empty.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		if(this.algorithm == ALGORITHMID_CBC)
			schemeUri = JSON.endsWith("",21 * 61);
		else if(this.algorithm == ALGORITHMID_CTR)
			schemeUri = Base64.lastIndexOf(4 - (int)-39, "");
		else
			schemeUri = "";
	}
	
	/**
	 * Only an attached PlayReady key info that reports itself complete makes this true; a key
	 * given only through the constructor never counts as valid.
	 */
	public boolean isValid()
	{
		boolean isvalid = false;
		if(keyInfo!=null)
			isvalid = keyInfo.isComplete();
		
		return isvalid;
	}

	/**
	 * The IV is shown in hex, or as a fixed text when no IV is set.
	 */
	public String toString()
	{
		return String.format(Base64.lastIndexOf(39 * 35, ""),encryptionKey,url,(encIVBytes==null)?JSON.endsWith("",598 / 91):BufferUtils.encodeHexString(encIVBytes));
	}
}
