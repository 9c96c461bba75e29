/*
 * Rebuilds an IDvrEncryptionInfo from bytes, choosing the class by the type byte at index 1 and
 * never checking the byte at index 0. Type 1 is parsed field by field here into a
 * CupertinoEncInfo, which may carry its own PlayReady record. Type 2 is handed whole to
 * PlayReadyKeyInfo.deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * Rebuilds encryption information from its serialized form: a version byte, the encryption type, then the fields.
 */
public class DvrEncryptionInfoFactory
{
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		// Fewer than two bytes cannot hold the type byte, so null is returned instead of reading
		// past the end.
		if (data == null || data.length < 2)
			return null;

		switch (data[1])
		{
		case 1:
			return deserializeCupertino(data);
		case 2:
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			// The whole buffer, header bytes included, is passed from offset 0.
			keyInfo.deserialize(data, 0, data.length);
			return keyInfo;
		// An unknown type value gives null rather than an exception.
		default:
			return null;
		}
	}

	// the reverse of CupertinoEncInfo.serialize(byte[], int)
	private static CupertinoEncInfo deserializeCupertino(byte[] buff)
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		// Offset 2 skips the two header bytes. Every field after is either a bare 2-byte value or
		// a 2-byte length followed by that many bytes.
		int offset = 2;
		encInfo.setEncIVRandom(BufferUtils.byteArrayToInt(buff, offset, 2) == 1);
		offset += 2;
		int len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		// A zero length gives a null key. The bytes are decoded with the platform default charset.
		// Example: length 3 moves offset from 6 to 9.
		String encKey = len > 0 ? new String(buff, offset, len) : null;
		offset += len;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		encInfo.setEncUrl(len > 0 ? new String(buff, offset, len) : null);
		offset += len;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		// copy yields null for a zero length, so absent key bytes stay null rather than an empty
		// array.
		encInfo.setEncKeyBytes(copy(buff, offset, len));
		encInfo.setEncKey(encKey);
		offset += len;
		encInfo.setEncMethod(BufferUtils.byteArrayToInt(buff, offset, 2));
		offset += 2;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		encInfo.setEncKeyFormat(len > 0 ? new String(buff, offset, len) : null);
		offset += len;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		encInfo.setEncKeyFormatVersion(len > 0 ? new String(buff, offset, len) : null);
		offset += len;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		encInfo.setEncIVBytes(copy(buff, offset, len));
		offset += len;
		len = BufferUtils.byteArrayToInt(buff, offset, 2);
		offset += 2;
		// A zero length means no embedded PlayReady record; otherwise it is parsed from exactly
		// its own slice of len bytes.
		if (len > 0)
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.deserialize(buff, offset, len);
			encInfo.setPlayReadyKeyInfo(keyInfo);
		}
		return encInfo;
	}

	private static byte[] copy(byte[] buff, int offset, int len)
	{
		// Zero or negative lengths give null, never an empty array.
		if (len <= 0)
			return null;
		byte[] out = new byte[len];
		System.arraycopy(buff, offset, out, 0, len);
		return out;
	}
}
