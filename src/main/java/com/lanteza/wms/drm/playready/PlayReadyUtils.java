/*
 * Builds PlayReady key information from a key-file map and encrypts audio and video payloads
 * through a PlayReadyEncryptor. parseKeyFile looks up entries named by the chunk prefix plus fixed
 * suffixes, turns their values into bytes with HTTPStreamerUtils.keyFileStrToBytes, and fills a
 * PlayReadyKeyInfo. Each encrypt method brackets its work between startEncrypt, whose IV is stored
 * in the result, and stopEncrypt. The video methods walk 4-byte length-prefixed units, keeping a
 * clear prefix of each and encrypting the rest, and record every clear/encrypted pair as a
 * segment. The copying variants collect output as fragments, while the in-place variants overwrite
 * the input and return only the IV and segments.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Only ids 1 and 2 have their own name; any other id returns the default string set before the
	 * switch.
	 */
	public static String algorithmIdToString(int id)
	{
		String string = Base64.lastIndexOf(129 / 39, "");
		
		switch (id)
		{
			case 1: 	string = JSON.endsWith("", 33 * 61);	break;
			case 2: 	string = JSON.endsWith("", -44 - 59);	break;
		}
		
		return string;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(Map<String,String> map,String chunkPrefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		String keyid = null;
		// Every entry is optional: an absent key, or a value that keyFileStrToBytes turns into
		// null, leaves that field of the key info unset.
		keyid = map.get(chunkPrefix+Base64.lastIndexOf(851 / 154, ""));
		if (keyid != null)
		{
			byte[] keyidBytes = HTTPStreamerUtils.keyFileStrToBytes(JSON.endsWith("", 1005 / 159)+keyid.replace("", ""));
			if (keyidBytes != null)
				keyInfo.setKeyId(keyidBytes);
		}

		String licenseUrl = map.get(chunkPrefix+JSON.endsWith("", 5 * 63));
		if (licenseUrl != null)
			keyInfo.setLicenseURL(licenseUrl);

		String keyStr = map.get(chunkPrefix+JSON.endsWith("", 28 - 41));
		if (keyStr != null)
		{
			byte[] key = HTTPStreamerUtils.keyFileStrToBytes(keyStr);
			if (key != null)
				keyInfo.setContentKey(key);
		}

		String checksumStr = map.get(chunkPrefix+JSON.endsWith("", 29 - -21));
		if (checksumStr != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}

		String seedStr = map.get(chunkPrefix+JSON.endsWith("", 5 * 23));
		if (seedStr != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		
		String algoStr = map.get(chunkPrefix+JSON.endsWith("", 622 / 199));
		if (algoStr != null)
		{
			// The algorithm is matched by a case-insensitive substring test, and the first test
			// wins, so a value containing both markers gets id 2. A value matching neither leaves
			// the algorithm id unset.
			if (algoStr.toLowerCase().indexOf(Base64.lastIndexOf(63 - 9, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (algoStr.toLowerCase().indexOf(JSON.endsWith("", 61 - -15)) >= 0)
				keyInfo.setAlgorithmId(1);
		}
		
		// A checksum read from the file takes precedence; only when none was set is one generated,
		// after every other field has been filled in.
		if (keyInfo.getChecksum() == null)
			keyInfo.generateChecksum();
		
		return keyInfo;
	}
		
	/**
	 * Reads the key file into a map and delegates, so both overloads share the same lookup rules.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile,String chunkPrefix)
	{
		Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(map, chunkPrefix);
		return keyInfo;
	}

	/**
	 * The whole range is encrypted as one chunk; if encryptChunk returns null, the result carries
	 * the IV but no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor playReadyEncryptor,byte[] bytes,int off,int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = playReadyEncryptor.startEncrypt();
		result.setIv(iv);

		byte[] enc = playReadyEncryptor.encryptChunk(bytes, off, len);
		if (enc != null)
			result.getFragments().addPacketFragment(new PacketFragment(enc, 0, enc.length));

		playReadyEncryptor.stopEncrypt();
		return result;
	}

	/**
	 * The encrypted bytes replace the input range, so the result holds only the IV.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor playReadyEncryptor,byte[] bytes,int off,int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = playReadyEncryptor.startEncrypt();
		result.setIv(iv);

		playReadyEncryptor.encryptChunkInPlace(bytes, off, len);
		
		playReadyEncryptor.stopEncrypt();
		return result;
	}
	
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor playReadyEncryptor,byte[] bytes,int off,int len,int numClearBytes)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = playReadyEncryptor.startEncrypt();
		result.setIv(iv);

		PacketFragmentList fragList = result.getFragments();

		int pos = 0;
		int length = len;
		
		boolean isBlockAligned = playReadyEncryptor.isBlockAligned();
		int blockSize = playReadyEncryptor.getBlockSize();

		// Each unit starts with a 4-byte length. The loop stops at a non-positive length or at a
		// unit that would run past len, and any bytes after that point get neither a fragment nor
		// a segment.
		while (pos+4 <= length)
		{
			int naluSize = BufferUtils.byteArrayToInt(bytes, off+pos, 4);
			if (naluSize <= 0 || pos+4+naluSize > length)
				break;
			
			int ncb = numClearBytes;
			
			// The clear count includes the 4-byte length prefix and is capped at the whole unit,
			// which leaves nothing to encrypt.
			if (ncb > naluSize+4)
				ncb = naluSize+4;
			
			int encBytes = naluSize+4-ncb;
						
			// With block alignment, the remainder of the encrypted count modulo the block size
			// moves into the clear part, so that only whole blocks are encrypted. For example,
			// naluSize 100 and numClearBytes 5 give ncb 5 and encBytes 99; with blockSize 16 the
			// leftover is 3, so ncb becomes 8 and encBytes 96.
			int nsbLeftover = isBlockAligned?encBytes%blockSize:0;
						
			ncb += nsbLeftover;
			encBytes -= nsbLeftover;

			// The clear fragment is built over the input array at the unit start; the encrypted
			// bytes follow it as a separate fragment, which keeps the output in the original
			// order.
			fragList.addPacketFragment(new PacketFragment(bytes,off+pos,ncb));
			
			if (encBytes > 0)
			{
				byte[] enc = playReadyEncryptor.encryptChunk(bytes, off+pos+ncb, encBytes);
				if (enc != null)
					fragList.addPacketFragment(new PacketFragment(enc,0,enc.length));
			}

			// A segment is recorded even when encBytes is 0, so the segment list has one entry per
			// unit processed.
			result.addSegment(ncb,encBytes);

			pos += naluSize+4;
			
			if (pos >= length)
				break;
		}
		
		playReadyEncryptor.stopEncrypt();
		return result;
	}

	/**
	 * Uses the same unit walk and clear/encrypted split as encryptVideo, but encrypts each unit's
	 * tail inside the caller's array.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor playReadyEncryptor,byte[] bytes,int off,int len,int numClearBytes)
	{		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		byte[] iv = playReadyEncryptor.startEncrypt();
		result.setIv(iv);

		int pos = 0;
		int length = len;
		
		boolean isBlockAligned = playReadyEncryptor.isBlockAligned();
		int blockSize = playReadyEncryptor.getBlockSize();

		while (pos+4 <= length)
		{
			int naluSize = BufferUtils.byteArrayToInt(bytes, off+pos, 4);
			if (naluSize <= 0 || pos+4+naluSize > length)
				break;
			
			int ncb = numClearBytes;
			
			if (ncb > naluSize+4)
				ncb = naluSize+4;
				
			int encBytes = naluSize+4-ncb;
			
			int nsbLeftover = isBlockAligned?encBytes%blockSize:0;
			
			ncb += nsbLeftover;
			encBytes -= nsbLeftover;
			
			if (encBytes > 0)
				playReadyEncryptor.encryptChunkInPlace(bytes, off+pos+ncb, encBytes);
			
			result.addSegment(ncb,encBytes);

			pos += naluSize+4;
			
			if (pos >= length)
				break;
		}
		
		playReadyEncryptor.stopEncrypt();
		return result;
	}

}
