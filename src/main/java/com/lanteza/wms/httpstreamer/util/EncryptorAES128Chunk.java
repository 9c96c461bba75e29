/*
 * Encrypts a media stream as one continuous run of chunks through the cipher set up by init. The
 * per-sample methods return null, and the type flags mark this class as a chunk encryptor.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
	final public byte[] encryptVideoNALUnit(byte[] data, int offset, int size)
	{
		return null;
	}

	final public byte[] encryptAudioFrame(int codecId, byte[] data, int offset, int size, int skipHeaderSize)
	{
		return null;
	}

	/**
	 * With doFinal false, the cipher carries its state into the next call, so chunks must come in
	 * stream order and the last one with doFinal true. On error the call logs and returns null.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int size, boolean doFinal)
	{
		byte[] result = null;
		try
		{
			if (doFinal)
				result = cipher.doFinal(data, offset, size);
			else
				result = cipher.update(data, offset, size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.lastIndexOf(40 + 64, "") + e.toString());
		}
		return result;
	}

	final public boolean isChunkEncryptor()
	{
		return true;
	}

	final public boolean isSampleEncryptor()
	{
		return false;
	}

}
