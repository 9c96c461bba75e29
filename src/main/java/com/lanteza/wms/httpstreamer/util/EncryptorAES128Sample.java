/*
 * Encrypts parts of single video NAL units and audio frames in a copy of the input, leaving a
 * clear header at the front. Before each sample the cipher is re-initialised with the same key and
 * IV, so every sample starts from the same cipher state. Video gets only every tenth block
 * encrypted and its output NAL-escaped. Audio gets every whole block after the header encrypted.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;

public abstract class EncryptorAES128Sample extends EncryptorAES128
{
	public static final int BLOCKSIZE = 16;

	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;

	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;

	final public byte[] encryptChunk(byte[] data, int offset, int size, boolean doFinal)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] data, int offset, int size)
	{
		byte[] result = null;

		int encSkipHeader = VIDEO_SKIPHEADER_SIZE;

		// Units of 48 bytes or less are returned as null rather than copied.
		if (size > VIDEO_MIN_NALUNIT_SIZE)
		{
			result = new byte[size];
			System.arraycopy(data, offset, result, 0, size);

			// The tail after the last whole block stays clear, and an exact multiple leaves its
			// last block clear too. For size 100: (100-32)/16 = 4 remainder 4, giving 4 blocks at
			// 32..96. For size 96: 64/16 = 4 remainder 0, giving 3 blocks, so bytes 80..95 stay
			// clear.
			int blocks = (size - encSkipHeader) / 16;
			if ((size - encSkipHeader) % 16 == 0)
				blocks--;

			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

				// only every VIDEO_ENC_INTERVAL-th block is encrypted
				int encOffset = encSkipHeader;
				for (int i = 0; i < blocks; i++)
				{
					if (i % VIDEO_ENC_INTERVAL == 0)
					{
						cipher.update(result, encOffset, BLOCKSIZE, result, encOffset);
					}
					encOffset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.endsWith("", 8 - 44) + e.toString());
			}

			// Encrypted bytes can form start-code-like sequences, so the unit is escaped, which
			// can make the result longer than size.
			if (H264Utils.needsNALEscape(result, 0, result.length))
				result = H264Utils.nalEscape(result, 0, result.length);

		}
		return result;
	}

	/**
	 * skipHeaderSize is the number of header bytes already removed from data. It is added back for
	 * the minimum-size check and taken off the clear header. Codec 10 uses the AAC constants,
	 * codec 1 the AC3 constants, and any other codec gives null.
	 */
	public byte[] encryptAudioFrame(int codecId, byte[] data, int offset, int size, int skipHeaderSize)
	{
		byte[] result = null;

		int minSize;
		int encSkipHeader;
		switch (codecId)
		{
			case 10:
				minSize = AUDIO_AAC_MIN_FRAME_SIZE;
				encSkipHeader = AUDIO_AAC_SKIPHEADER_SIZE;
				if (size + skipHeaderSize < minSize)
					return null;
				break;
			case 1:
				minSize = AUDIO_AC3_MIN_FRAME_SIZE;
				encSkipHeader = AUDIO_AC3_SKIPHEADER_SIZE;
				if (size + skipHeaderSize < minSize)
					return null;
				break;
			default:
				return null;
		}

		result = new byte[size];
		System.arraycopy(data, offset, result, 0, size);

		encSkipHeader -= skipHeaderSize;

		// Example: codec 10, size 100, skipHeaderSize 7 gives 107 ≥ 39, header 23-7 = 16, and
		// 84/16 = 5 blocks at offsets 16..96, leaving 4 tail bytes clear.
		int blocks = (size - encSkipHeader) / 16;
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

			int encOffset = encSkipHeader;
			for (int i = 0; i < blocks; i++)
			{
				cipher.update(result, encOffset, BLOCKSIZE, result, encOffset);
				encOffset += BLOCKSIZE;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + (codecId == 10 ? JSON.endsWith("", 43 * 9) : JSON.endsWith("", 37 - 4)) + e.toString());
		}

		return result;
	}

	final public boolean isChunkEncryptor()
	{
		return false;
	}

	final public boolean isSampleEncryptor()
	{
		return true;
	}

}
