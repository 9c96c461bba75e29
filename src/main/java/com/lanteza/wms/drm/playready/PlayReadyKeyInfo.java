/*
 * Keeps the key id in UUID byte order and converts it with toGuidBytes each time it goes into the
 * checksum, the header KID or the key derivation. The content key is either set directly or
 * derived from a seed once both the seed and the key id are known. For algorithm 1 the checksum is
 * made lazily when the header is built. serialize and deserialize define a byte layout that clone,
 * equals and hashCode also rely on, so a new field must be added to getSerializeSize, serialize
 * and deserialize together.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PlayReady key information of a stream: key id (GUID, stored in big-endian UUID byte order), content key,
 * checksum, license URL and the WRMHEADER extras. Builds the PlayReady Object (protection header) and
 * serializes itself for DVR chunks (encryption type 2).
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo, Cloneable
{
	/**
	 * Written as the second serialized byte and returned by getEncryptionType.
	 */
	public static final int ENCRYPTION_TYPE = 2;
	public static final int SERIALIZE_VERSION = 1;

	private byte[] keyId = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private byte[] seed = null;
	private String licenseURL = null;
	private String WRMDSID = null;
	private int algorithmId = 1;
	/**
	 * Insertion order is kept, so the XML element order and the serialized bytes, and with them
	 * equals and hashCode, follow the order in which attributes were added.
	 */
	private Map<String, String> WRMCustomAttributes = new LinkedHashMap<String, String>();

	public boolean isComplete()
	{
		return keyId != null && contentKey != null;
	}

	public void generateChecksum()
	{
		// With either part missing nothing happens, and any earlier checksum is kept.
		if (keyId == null || contentKey == null)
			return;
		try
		{
			// PlayReady key checksum: first 8 bytes of the key id (GUID byte order) encrypted with the content key (AES-ECB)
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// The content key must be a valid AES key length, and with NoPadding the key id must
			// be a multiple of 16 bytes. Otherwise the exception is logged and the checksum is
			// left unchanged.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			byte[] enc = cipher.doFinal(toGuidBytes(keyId));
			// Only the first 8 bytes of the 16-byte cipher block are kept.
			checksum = Arrays.copyOf(enc, 8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error("PlayReadyKeyInfo.generateChecksum: " + e.toString());
		}
	}

	// swaps the first three fields of a GUID between big-endian (UUID) and little-endian (GUID) byte order
	public static byte[] toGuidBytes(byte[] kid)
	{
		// Works on a copy, so the stored key id keeps UUID order, and ids that are not 16 bytes
		// come back as an unchanged copy. Example: 00 11 22 33 44 55 66 77 … becomes 33 22 11 00
		// 55 44 77 66 …, and applying it twice gives the input back.
		byte[] ret = kid.clone();
		if (kid.length == 16)
		{
			for (int i = 0; i < 4; i++)
				ret[i] = kid[3 - i];
			ret[4] = kid[5];
			ret[5] = kid[4];
			ret[6] = kid[7];
			ret[7] = kid[6];
		}
		return ret;
	}

	public static String getKeyIdAsString(byte[] kid)
	{
		if (kid == null)
			return null;
		String hex = BufferUtils.encodeHexString(kid);
		if (kid.length != 16)
			return hex;
		// 16 bytes give 32 hex digits split 8-4-4-4-12; any other length is returned as plain hex.
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		// A name already present gets the new value but keeps its original position.
		WRMCustomAttributes.put(name, value);
	}

	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		if (attributes != null)
			WRMCustomAttributes.putAll(attributes);
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		return WRMCustomAttributes;
	}

	public byte[] getProtectionHeaderBytes()
	{
		// Includes the license URL, the custom attributes and the DS_ID whenever they are set.
		return getProtectionHeaderBytes(1, 1, 1);
	}

	/**
	 * The PlayReady Object (little-endian: total length, record count, then one record of type 1 holding the
	 * WRMHEADER XML in UTF-16LE). The flags choose whether the license URL, the custom attributes and the DS_ID go in.
	 */
	public byte[] getProtectionHeaderBytes(int includeLicenseURL, int includeCustomAttributes, int includeDSID)
	{
		if (keyId == null)
			return null;
		// The checksum is generated on first use only for algorithm 1. If it cannot be made, the
		// header is written without a CHECKSUM element.
		if (checksum == null && algorithmId == 1)
			generateChecksum();
		// The KID carries the key id in GUID byte order, base64 encoded without line breaks.
		String kid = Base64.encodeBytes(toGuidBytes(keyId), Base64.DONT_BREAK_LINES);
		StringBuilder xml = new StringBuilder();
		xml.append("<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"");
		if (algorithmId == 2)
			xml.append("4.3.0.0\"><DATA><PROTECTINFO><KIDS><KID ALGID=\"AESCBC\" VALUE=\"").append(kid).append("\"></KID></KIDS></PROTECTINFO>");
		else
		{
			xml.append("4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>").append(kid).append("</KID>");
			if (checksum != null)
				xml.append("<CHECKSUM>").append(Base64.encodeBytes(checksum, Base64.DONT_BREAK_LINES)).append("</CHECKSUM>");
		}
		// A null or empty URL is left out even when the flag asks for it, and DS_ID below follows
		// the same rule.
		if (includeLicenseURL != 0 && licenseURL != null && licenseURL.length() > 0)
			xml.append("<LA_URL>").append(escapeXML(licenseURL)).append("</LA_URL>");
		if (includeDSID != 0 && WRMDSID != null && WRMDSID.length() > 0)
			xml.append("<DS_ID>").append(escapeXML(WRMDSID)).append("</DS_ID>");
		if (includeCustomAttributes != 0)
		{
			StringBuilder attrs = new StringBuilder();
			for (Map.Entry<String, String> attr : WRMCustomAttributes.entrySet())
			{
				// Entries with a null or empty name are skipped, and a null value becomes an empty
				// element.
				if (attr.getKey() == null || attr.getKey().length() == 0)
					continue;
				attrs.append("<").append(attr.getKey()).append(">").append(escapeXML(attr.getValue() == null ? "" : attr.getValue())).append("</").append(attr.getKey()).append(">");
			}
			// The CUSTOMATTRIBUTES wrapper is written only when at least one entry was kept.
			if (attrs.length() > 0)
				xml.append("<CUSTOMATTRIBUTES>").append(attrs).append("</CUSTOMATTRIBUTES>");
		}
		xml.append("</DATA></WRMHEADER>");

		// UTF-16LE doubles the byte count. A 500-character XML string gives 1000 bytes and a
		// 1010-byte object: total length 1010, count 1, record type 1, record length 1000.
		byte[] header = xml.toString().getBytes(StandardCharsets.UTF_16LE);
		byte[] pro = new byte[10 + header.length];
		BufferUtils.intToByteArray(pro.length, pro, 0, 4, true);
		BufferUtils.intToByteArray(1, pro, 4, 2, true);
		BufferUtils.intToByteArray(1, pro, 6, 2, true);
		BufferUtils.intToByteArray(header.length, pro, 8, 2, true);
		System.arraycopy(header, 0, pro, 10, header.length);
		return pro;
	}

	/**
	 * Envelope put before the first encrypted chunk of an HLS stream: header length (4), envelope id (2-byte
	 * length + UTF-8), nonce (2-byte length + bytes), PlayReady Object (4-byte length + bytes), all big-endian.
	 */
	public byte[] getProtectionEnvelopeBytes(String envelopeId, byte[] nonce)
	{
		// Without a key id there is no header and so no envelope.
		byte[] pro = getProtectionHeaderBytes();
		if (pro == null)
			return null;
		byte[] id = envelopeId == null ? new byte[0] : envelopeId.getBytes(StandardCharsets.UTF_8);
		byte[] iv = nonce == null ? new byte[0] : nonce;
		// A null id or nonce becomes a zero-length field. Example: id "abc", an 8-byte nonce and a
		// 1010-byte header give 4 + 2 + 3 + 2 + 8 + 4 + 1010 = 1033 bytes.
		byte[] env = new byte[4 + 2 + id.length + 2 + iv.length + 4 + pro.length];
		int pos = 0;
		// The leading length counts the whole envelope, itself included.
		BufferUtils.intToByteArray(env.length, env, pos, 4);
		pos += 4;
		pos = putBytes(env, pos, id, 2);
		pos = putBytes(env, pos, iv, 2);
		putBytes(env, pos, pro, 4);
		return env;
	}

	private static String escapeXML(String value)
	{
		// Ampersands are replaced first, so the entities added by the later replacements are not
		// escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public int getEncryptionType()
	{
		return ENCRYPTION_TYPE;
	}

	private static int len(byte[] b)
	{
		return b == null ? 0 : b.length;
	}

	private static byte[] utf8(String s)
	{
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 4 covers the version byte, the type byte and the 2-byte algorithm id. Each field then adds a
	 * 2-byte length, and the last 2 is the attribute count. This must match what serialize writes,
	 * byte for byte.
	 */
	public int getSerializeSize()
	{
		int size = 4 + 2 + len(keyId) + 2 + len(contentKey) + 2 + len(checksum) + 2 + len(seed) + 2 + len(utf8(licenseURL)) + 2 + len(utf8(WRMDSID)) + 2;
		for (Map.Entry<String, String> attr : WRMCustomAttributes.entrySet())
			size += 2 + len(utf8(attr.getKey())) + 2 + len(utf8(attr.getValue()));
		return size;
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		int pos = 0;
		// deserialize skips these two bytes without checking them.
		buff[pos++] = SERIALIZE_VERSION;
		buff[pos++] = ENCRYPTION_TYPE;
		BufferUtils.intToByteArray(algorithmId, buff, pos, 2);
		pos += 2;
		pos = putBytes(buff, pos, keyId, 2);
		pos = putBytes(buff, pos, contentKey, 2);
		pos = putBytes(buff, pos, checksum, 2);
		pos = putBytes(buff, pos, seed, 2);
		pos = putBytes(buff, pos, utf8(licenseURL), 2);
		pos = putBytes(buff, pos, utf8(WRMDSID), 2);
		BufferUtils.intToByteArray(WRMCustomAttributes.size(), buff, pos, 2);
		pos += 2;
		for (Map.Entry<String, String> attr : WRMCustomAttributes.entrySet())
		{
			pos = putBytes(buff, pos, utf8(attr.getKey()), 2);
			pos = putBytes(buff, pos, utf8(attr.getValue()), 2);
		}
		return buff;
	}

	/**
	 * A null value writes length 0 and no data. Null and empty arrays or strings therefore
	 * serialize the same, and getBytes reads both back as null.
	 */
	private static int putBytes(byte[] buff, int pos, byte[] value, int lenSize)
	{
		BufferUtils.intToByteArray(len(value), buff, pos, lenSize);
		pos += lenSize;
		if (value != null)
		{
			System.arraycopy(value, 0, buff, pos, value.length);
			pos += value.length;
		}
		return pos;
	}

	public void deserialize(byte[] data, int offset, int len)
	{
		// Starts past the version and type bytes.
		int[] pos = new int[] {offset + 2};
		algorithmId = BufferUtils.byteArrayToInt(data, pos[0], 2);
		pos[0] += 2;
		keyId = getBytes(data, pos);
		contentKey = getBytes(data, pos);
		checksum = getBytes(data, pos);
		seed = getBytes(data, pos);
		licenseURL = getString(data, pos);
		WRMDSID = getString(data, pos);
		int count = BufferUtils.byteArrayToInt(data, pos[0], 2);
		pos[0] += 2;
		WRMCustomAttributes.clear();
		// Also stops once the position reaches offset + len, even if fewer than count attributes
		// were read.
		for (int i = 0; i < count && pos[0] < offset + len; i++)
		{
			String name = getString(data, pos);
			// A null name, from a zero-length field, is stored as an empty key.
			WRMCustomAttributes.put(name == null ? "" : name, getString(data, pos));
		}
	}

	private static byte[] getBytes(byte[] data, int[] pos)
	{
		int l = BufferUtils.byteArrayToInt(data, pos[0], 2);
		pos[0] += 2;
		// Zero length reads as null, matching putBytes writing null as length 0.
		if (l <= 0)
			return null;
		byte[] ret = Arrays.copyOfRange(data, pos[0], pos[0] + l);
		pos[0] += l;
		return ret;
	}

	private static String getString(byte[] data, int[] pos)
	{
		byte[] b = getBytes(data, pos);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	@Override
	public Object clone()
	{
		PlayReadyKeyInfo ret = new PlayReadyKeyInfo();
		// A deep copy through a serialize/deserialize round trip, so empty arrays and strings in
		// the source come back as null.
		ret.deserialize(serialize(), 0, getSerializeSize());
		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PlayReadyKeyInfo))
			return false;
		// Compares serialized bytes, so null and empty fields count as equal, while the same
		// attributes added in a different order do not.
		return Arrays.equals(serialize(), ((PlayReadyKeyInfo)obj).serialize());
	}

	public static boolean equals(PlayReadyKeyInfo a, PlayReadyKeyInfo b)
	{
		// Two nulls are equal; null and non-null are not.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same bytes that equals compares, so the two stay consistent.
		return Arrays.hashCode(serialize());
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
		// Derivation runs from both setKeyId and setSeed, so the seed and the key id can be set in
		// either order.
		deriveContentKey();
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
		deriveContentKey();
	}

	// PlayReady key seed: the content key is derived from the key seed (first 30 bytes) and the key id (GUID byte order)
	private final void deriveContentKey()
	{
		// Needs a seed of at least 30 bytes and a key id. It never replaces a content key already
		// present, whether set or derived earlier, so a later setKeyId keeps the old key.
		if (seed == null || seed.length < 30 || keyId == null || contentKey != null)
			return;
		try
		{
			byte[] s = Arrays.copyOf(seed, 30);
			byte[] kid = toGuidBytes(keyId);
			// digest() resets the hash, so a, b and c are SHA-256 of seed+kid, seed+kid+seed and
			// seed+kid+seed+kid.
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(s);
			sha.update(kid);
			byte[] a = sha.digest();
			sha.update(s);
			sha.update(kid);
			sha.update(s);
			byte[] b = sha.digest();
			sha.update(s);
			sha.update(kid);
			sha.update(s);
			sha.update(kid);
			byte[] c = sha.digest();
			// Each of the 16 key bytes XORs byte i and byte i+16 of all three digests.
			contentKey = new byte[16];
			for (int i = 0; i < 16; i++)
				contentKey[i] = (byte)(a[i] ^ a[i + 16] ^ b[i] ^ b[i + 16] ^ c[i] ^ c[i + 16]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error("PlayReadyKeyInfo.deriveContentKey: " + e.toString());
		}
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMDSID()
	{
		return WRMDSID;
	}

	public void setWRMDSID(String WRMDSID)
	{
		this.WRMDSID = WRMDSID;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public String toString()
	{
		return "PlayReadyKeyInfo[keyId:" + getKeyIdAsString() + " algorithm:" + algorithmId + " licenseURL:" + licenseURL + " checksum:" + (checksum == null ? null : BufferUtils.encodeHexString(checksum)) + "]";
	}
}
