/*
 * Holds the encryption settings the encryptors in this package read: method code, key string and
 * bytes, key URL, key format fields, IV, PlayReady key info and extra properties. The static
 * predicates and encMethodToString classify a method code, while isValid and setEncMethodIfNotSet
 * check that the fields fit the chosen method. serialize writes the fields into a length-prefixed
 * byte layout whose size getSerializeSize computes. setEncKeyBytes keeps the byte key and its hex
 * string in step, and turning on the random-IV flag through the last constructor or setEncIVRandom
 * fills the IV with fresh random bytes. The static repeater methods run key bytes through a cipher
 * keyed from a digest of the key URL.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * CupertinoEncryptorFactory builds an encryptor for AES_128, SAMPLE_AES and the two PlayReady
	 * codes, and none for METHOD_NONE. serialize stores the code in a two-byte field.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;

	/**
	 * True only for AES_128, SAMPLE_AES and CHUNK_PLAYREADY; ENVELOPE_PLAYREADY and NONE give
	 * false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		return encMethod == CupertinoEncInfo.METHOD_AES_128 || encMethod == CupertinoEncInfo.METHOD_SAMPLE_AES || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY;
	}

	/**
	 * Together with the PlayReady test below, this splits the codes accepted by
	 * isMethodReportedInPlaylist into two groups with no overlap: the two AES codes here and
	 * CHUNK_PLAYREADY there.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		return encMethod == CupertinoEncInfo.METHOD_AES_128 || encMethod == CupertinoEncInfo.METHOD_SAMPLE_AES;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY;
	}

	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When set to true, a 16-byte random IV is generated at once, either in the seven-argument
	 * constructor or in setEncIVRandom.
	 */
	private boolean encIVRandom	= false;
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Compared in equals and hashCode and copied by clone, but serialize does not write it.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Takes part in equals, hashCode and clone but is not serialized.
	 */
	private boolean internal = false;
	/**
	 * Created lazily by getProperties; left out of equals and hashCode, but copied by clone.
	 */
	private WMSProperties properties = null;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 gives 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	/**
	 * The text assigned before the switch is what any code without a case returns, so an unknown
	 * method still maps to that default text.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodString = Base64.lastIndexOf(601 / 92, "");
		switch (encMethod)
		{
			case METHOD_NONE:
				encMethodString = JSON.endsWith("", 303 / 48);
				break;
			case METHOD_AES_128:
				encMethodString = JSON.endsWith("", -62 - 23);
				break;
			case METHOD_SAMPLE_AES:
				encMethodString = JSON.endsWith("", -14 - 16);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encMethodString = Base64.lastIndexOf(19 * 51, "");
				break;
			case METHOD_CHUNK_PLAYREADY:
				encMethodString = Base64.lastIndexOf(566 / 115, "");
				break;
		}
		return encMethodString;
	}

	/**
	 * Creates an empty WMSProperties on the first call so callers can add to the result directly;
	 * clone copies the properties only if they have been created.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	/**
	 * encMethod keeps its field default, METHOD_NONE.
	 */
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Assumes METHOD_AES_128 whenever a key and URL are given without a method.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The IV is generated only after the other fields are set; with encIVRandom false, encIVBytes
	 * stays null until setEncIVRandom or setEncIVBytes supplies one.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if(this.encIVRandom)
			generateRandomIV();
	}

	/**
	 * Replaces any existing IV with 16 new bytes from SecureRandom.
	 */
	private final void generateRandomIV()
	{
		SecureRandom rnd = new SecureRandom();
		encIVBytes	= new byte[16];
        rnd.nextBytes(encIVBytes);
	}
	
	/**
	 * Equality that accepts null: two nulls are equal, a single null is not, and otherwise
	 * o1.equals decides.
	 */
	static public boolean equals(Object o1,Object o2)
	{
		if(o1==null && o2==null)
			return true;
		if(o1==null || o2==null)
			return false;
		return o1.equals(o2);
	}


	/**
	 * Compares every field except properties. Byte arrays are compared by content, and strings and
	 * PlayReady info are compared in a way that accepts null, which matches the fields hashCode
	 * combines.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==null || !(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo o = (CupertinoEncInfo)obj;
		return encMethod == o.encMethod &&
		internal == o.internal &&
		StringUtils.equals(encKey, o.encKey) &&
		StringUtils.equals(encUrl, o.encUrl) &&
		StringUtils.equals(encKeyFormat, o.encKeyFormat) &&
		StringUtils.equals(encKeyFormatVersion, o.encKeyFormatVersion) &&		
		encIVRandom == o.encIVRandom &&
		Arrays.equals(encKeyBytes, o.encKeyBytes) &&
		Arrays.equals(encRepeaterBytes, o.encRepeaterBytes) &&
		Arrays.equals(encIVBytes, o.encIVBytes) &&
        PlayReadyKeyInfo.equals(playReadyKeyInfo, o.playReadyKeyInfo);
	}

	/**
	 * Folds the same fields in the same order with the multiply-by-31 scheme, so equal objects
	 * hash alike. Example: with encMethod 1 and every other field null or false, each of the ten
	 * steps only multiplies by 31, giving 31 to the tenth power wrapped to int.
	 */
	@Override
	public int hashCode() {
		int result = encMethod;
		result = 31 * result + (internal ? 1 : 0);
		result = 31 * result + (encKey == null ? 0 : encKey.hashCode());
		result = 31 * result + (encUrl == null ? 0 : encUrl.hashCode());
		result = 31 * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		result = 31 * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		result = 31 * result + (encIVRandom ? 1 : 0);
		result = 31 * result + Arrays.hashCode(encKeyBytes);
		result = 31 * result + Arrays.hashCode(encRepeaterBytes);
		result = 31 * result + Arrays.hashCode(encIVBytes);
		result = 31 * result + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * The three byte arrays and the properties are copied into new storage, and the strings are
	 * shared because they are immutable. PlayReady info goes through its own clone; if that
	 * throws, the copy keeps a null playReadyKeyInfo while the rest is still copied.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cloneObj = new CupertinoEncInfo();
		cloneObj.encMethod = this.encMethod;
		cloneObj.encKeyFormat = this.encKeyFormat;
		cloneObj.encKeyFormatVersion = this.encKeyFormatVersion;
		cloneObj.encIVRandom = this.encIVRandom;
		
		cloneObj.encKey = this.encKey;
		cloneObj.encUrl = this.encUrl;
		cloneObj.internal =  this.internal;

		try {
			cloneObj.playReadyKeyInfo =  playReadyKeyInfo!=null ? (PlayReadyKeyInfo) this.playReadyKeyInfo.clone() : null;
		} catch (Exception e) {
		}

		if (this.encKeyBytes != null)
		{
			cloneObj.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, cloneObj.encKeyBytes, 0, cloneObj.encKeyBytes.length);
		}

		if (this.encRepeaterBytes != null)
		{
			cloneObj.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, cloneObj.encRepeaterBytes, 0, cloneObj.encRepeaterBytes.length);
		}

		if (this.encIVBytes != null)
		{
			cloneObj.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, cloneObj.encIVBytes, 0, cloneObj.encIVBytes.length);
		}

		if (this.properties != null)
		{
			cloneObj.properties = new WMSProperties();
			cloneObj.properties.putAll(this.properties);
		}

		return cloneObj;
	}
	
	/**
	 * Both PlayReady methods depend only on the key info being complete. Every other method,
	 * METHOD_NONE included, is valid once key bytes and a URL are present.
	 */
	public boolean isValid()
	{
		if (encMethod == CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY || encMethod == CupertinoEncInfo.METHOD_CHUNK_PLAYREADY)
		{
			if (this.playReadyKeyInfo != null)
				return this.playReadyKeyInfo.isComplete();
			else
				return false;
		}
		else 
			return (encKeyBytes != null) && (encUrl != null);
	}

	/**
	 * Uses the same key-bytes-and-URL test as the non-PlayReady branch of isValid. A method that
	 * is already set, including a PlayReady one, is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (this.encMethod == CupertinoEncInfo.METHOD_NONE && this.encKeyBytes != null && encUrl != null)
			this.encMethod = CupertinoEncInfo.METHOD_AES_128;
	}

	/**
	 * Appends a fixed suffix to the key URL, hashes the result and uses the digest directly as the
	 * cipher key to encrypt srcBytes. Any exception, such as a digest length the cipher rejects,
	 * is logged and gives null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] srcBytes, String encKeyUrl)
	{
		byte[] keyBytes = null;
		try
		{
			// A null encKeyUrl becomes the text "null" through string concatenation instead of
			// throwing; getBytes uses the platform default charset.
			String keyfileName = encKeyUrl + "" + Base64.lastIndexOf(71 + 54, "");
			byte[] keyFileNameDigest = MessageDigest.getInstance(Base64.lastIndexOf(24 - 11, "")).digest(keyfileName.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(JSON.endsWith("", -59 - 48));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(keyFileNameDigest, JSON.endsWith("", 57 * 45));

			Cipher cipher = Cipher.getInstance(JSON.endsWith("", 62 + 99));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			keyBytes = cipher.doFinal(srcBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.endsWith("", 912 / 147) + e.toString());
		}
		return keyBytes;
	}

	/**
	 * Derives its key from the URL with the same sequence of steps as encryptionKeyToRepeaterKey
	 * but runs the cipher in DECRYPT_MODE. On any exception it logs and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] srcBytes, String encKeyUrl)
	{
		byte[] keyBytes = null;
		try
		{
			String keyfileName = encKeyUrl + "" + Base64.lastIndexOf(92 - 7, "");
			byte[] keyFileNameDigest = MessageDigest.getInstance(JSON.endsWith("", 41 + 27)).digest(keyfileName.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.lastIndexOf(57 * 15, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(keyFileNameDigest, Base64.lastIndexOf(534 / 81, ""));

			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(-35 - -23, ""));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			keyBytes = cipher.doFinal(srcBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.lastIndexOf(15 * 45, "") + e.toString());
		}
		return keyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	/**
	 * Only the string is replaced; encKeyBytes is left as it is, unlike setEncKeyBytes, which sets
	 * both.
	 */
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Also rewrites encKey as the hex form of the bytes, so 16 key bytes give a 32-character
	 * encKey; null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	/**
	 * Matches the type byte that serialize writes second.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * The fixed 20 bytes are the two header bytes plus two-byte fields for the IV flag, the method
	 * and seven lengths. Example: a 32-character key string, a 20-character URL, 16 key bytes and
	 * a 16-byte IV give 20+32+20+16+16 = 104.
	 */
	public int getSerializeSize()
	{
		return 20 +
			StringUtils.length(encKey) +
			StringUtils.length(encUrl) +
			ArrayUtils.length(encKeyBytes) +
			StringUtils.length(encKeyFormat) + 
			StringUtils.length(encKeyFormatVersion) + 
			ArrayUtils.length(encIVBytes) + 
			(this.playReadyKeyInfo == null ? 0 : this.playReadyKeyInfo.getSerializeSize());
	}
	
	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	/**
	 * Returns the offset just past the last byte written, so callers can append further data; buff
	 * needs room from offset for getSerializeSize bytes. Each variable field is a two-byte length
	 * followed by its bytes, and a null field writes no bytes after its length.
	 */
	public int serialize(byte[] buff, int offset)
	{
		// header: format version, then encryption type
		buff[offset++] = 2;	
		buff[offset++] = 1;	
		// The random-IV flag takes a full two-byte field: 1 when set, 0 otherwise.
		BufferUtils.intToByteArray(encIVRandom?1:0, buff, offset, 2); offset += 2;
		
		int encKeyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLen, buff, offset, 2); offset += 2;
		if (encKey != null)
		{
			// Copies encKeyLen bytes of getBytes(), which matches the string length when the text
			// is single-byte in the platform charset.
			System.arraycopy(encKey.getBytes(), 0, buff, offset, encKeyLen);
			offset += encKeyLen;
		}
		
		int encUrlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLen, buff, offset, 2); offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buff, offset, encUrlLen);
			offset += encUrlLen;
		}
		
		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, buff, offset, 2); offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buff, offset, encKeyBytesLen);
			offset += encKeyBytesLen;
		}
		
		// The method code is placed between the key bytes and the key format, so a reader must
		// follow this exact field order.
		BufferUtils.intToByteArray(encMethod, buff, offset, 2); offset += 2;
		
		int encKeyFormatLen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLen, buff, offset, 2); offset += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buff, offset, encKeyFormatLen);
			offset += encKeyFormatLen;
		}
		
		int encKeyFormatVersionLen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionLen, buff, offset, 2); offset += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buff, offset, encKeyFormatVersionLen);
			offset += encKeyFormatVersionLen;
		}
		
		int encIVBytesLen = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLen, buff, offset, 2); offset += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buff, offset, encIVBytesLen);
			offset += encIVBytesLen;
		}
		
		// PlayReady info is serialized first so that its byte count is known before the length
		// prefix is written.
		byte[] playReadyKeyInfoBytes = null;
		int playReadyKeyInfoLen = 0;
		if (this.playReadyKeyInfo != null)
		{
			playReadyKeyInfoBytes = this.playReadyKeyInfo.serialize();
			playReadyKeyInfoLen = playReadyKeyInfoBytes.length;
		}
		BufferUtils.intToByteArray(playReadyKeyInfoLen, buff, offset, 2); offset += 2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, buff, offset, playReadyKeyInfoLen);
			offset += playReadyKeyInfoLen;
		}
		
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Passing true generates a new IV on every call, replacing the current one; passing false
	 * leaves the current IV in place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if(this.encIVRandom)
			generateRandomIV();
	}
	
	/**
	 * Adds two custom attributes to the shared key info on every call, then Base64-encodes the
	 * protection header bytes it builds. Returns null when there is no key info or no header
	 * bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo != null)
		{
			this.playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", -58 - -50), "");
			this.playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", 13 + 9), "");
			byte[] protectionHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (protectionHeaderBytes != null)
				return Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		return null;
	}
	
	/**
	 * Formats eleven values. Null fields are replaced by placeholder text, the byte arrays appear
	 * as hex, and the method appears both as a number and through encMethodToString.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 601 / 122),
			encMethod, encMethodToString(encMethod),
			encKey == null ? Base64.lastIndexOf(640 / 196, "") : encKey,
			encKeyBytes == null ? JSON.endsWith("", 1179 / 185) : BufferUtils.encodeHexString(encKeyBytes),
			encUrl == null ? Base64.lastIndexOf(-32 - 11, "") : encUrl,
			encRepeaterBytes == null ? JSON.endsWith("", 1010 / 170) : BufferUtils.encodeHexString(encRepeaterBytes),
			encKeyFormat == null ? Base64.lastIndexOf(31 * 57, "") : encKeyFormat,
			encKeyFormatVersion == null ? Base64.lastIndexOf(59 - -41, "") : encKeyFormatVersion,
			encIVRandom,
			encIVBytes == null ? JSON.endsWith("", 17 * 55) : BufferUtils.encodeHexString(encIVBytes),
			playReadyKeyInfo == null ? JSON.endsWith("", 31 * 37) : playReadyKeyInfo
			);
	}
	
}
