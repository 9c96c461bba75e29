/*
 * Encrypts and decrypts media buffers with a content key in one of two modes picked by the
 * algorithm id: id 1 builds its own counter-mode keystream by encrypting 16-byte counter blocks
 * and XORing them into the data, and id 2 passes whole 16-byte blocks through the cipher with a
 * stored IV. A caller first runs init (which also draws a random nonce) or initDecrypt to set the
 * key and cipher. It then calls startEncrypt or startDecrypt to fix the IV and reset the block
 * counter, then the chunk methods. The shared counterBlock, blockCounter and keystreamOffset carry
 * the keystream position from one chunk call to the next.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	public static boolean initProvider = true;
	
	/**
	 * Runs the provider registration only while the static flag is set; the flag is cleared even
	 * when registration throws, so a failure is logged once and never retried.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.endsWith("", 808/229)+e.toString());
			}
			initProvider = false;
		}
	}

	public final static int CTR_IVSIZESMALL = 8;
	public final static int CTR_IVSIZELARGE = 16;

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Random 64-bit value set by init and turned into the IV by startEncrypt(); it stays 0 after
	 * initDecrypt alone.
	 */
	private long nonce = 0L;
	private int blockCounter = 0;

	private byte[] iv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	
	/**
	 * Bytes 0-7 hold the first 8 IV bytes and bytes 12-15 the big-endian block counter; bytes 8-11
	 * are never written, so they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystreamBlock = new byte[16];
	/**
	 * Position within the keystream, used only by the streaming encryptChunkCTRChunk so that a
	 * chunk may end in the middle of a block.
	 */
	private int keystreamOffset = 0;

	public PlayReadyEncryptor()
	{
	}

	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId(); 

		initProvider();

		byte[] key = keyInfo.getContentKey();

		secretKey = new SecretKeySpec(key, Base64.lastIndexOf(331/97, ""));
		
		try
		{
			
			// For id 1 the cipher is put in encrypt mode once, because counter-mode decryption
			// applies the same keystream XOR; for id 2 it is initialised with the IV on each chunk
			// instead. An unknown id is only logged, and the cipher keeps its earlier value.
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(JSON.endsWith("", 31-14), "");

					cipher.init(Cipher.ENCRYPT_MODE, secretKey);

					break;
				case 2:
					cipher = Cipher.getInstance(JSON.endsWith("", 715/178), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(139, "")+algorithmId);
					break;
					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 10-25)+e.toString());
		}
	}


	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId(); 
		
		initProvider();
		
		SecureRandom random = new SecureRandom();
		byte[] nonceBuf = new byte[8];
		random.nextBytes(nonceBuf);
		// Each startEncrypt() turns this nonce into an IV and then increments it, so successive
		// calls get different IVs.
		this.nonce = BufferUtils.byteArrayToLong(nonceBuf);
		
		byte[] key = keyInfo.getContentKey();

		secretKey = new SecretKeySpec(key, Base64.lastIndexOf(1372/248, ""));
		
		try
		{
			
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.lastIndexOf(15*55, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);

					break;
				case 2:
					cipher = Cipher.getInstance(Base64.lastIndexOf(456/139, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 50 - -17)+algorithmId);
					break;
					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 7+51)+e.toString());
		}
	}
	
	private final byte[] ivFromCounter(long nonce)
	{
		byte[] iv = null;
		// Id 1 gives an 8-byte IV holding the nonce, id 2 a 16-byte IV with the nonce written
		// twice; any other id returns null.
		switch(algorithmId)
		{
			case 1:
			{
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(nonce, iv, 0, 8);
			}
			break;
			case 2:
			{
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(nonce, iv, 0, 8);
				BufferUtils.longToByteArray(nonce, iv, 8, 8);
			}
			break;
		}
		return iv;
	}
	
	public byte[] startEncrypt()
	{
		this.iv = ivFromCounter(nonce);
		// Only 8 bytes are copied for both modes, so a 16-byte IV contributes just its first half
		// to the counter block.
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		nonce++;

		blockCounter = 0;
		keystreamOffset = 0;
		return iv;
	}

	public byte[] startEncrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
		keystreamOffset = 0;
		return iv;
	}


	/**
	 * Unlike the startEncrypt methods, this leaves keystreamOffset unchanged.
	 */
	public void startDecrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		blockCounter = 0;
	}


	public void stopEncrypt()
	{
	}


	public void stopDecrypt()
	{
	}


	private final byte[] encryptCbcCopy(byte[] buf, int offset, int length)
	{
		byte[] encryptedBuf = new byte[length];
		
		// The whole input is copied first because doFinal below covers only complete blocks, so
		// trailing bytes stay as they were; for length 40, 32 bytes are encrypted and the last 8
		// are copied unchanged. If an exception occurs it is logged and the copy is returned as
		// is.
		System.arraycopy(buf, offset, encryptedBuf, 0, encryptedBuf.length);
		
		try
		{
			// Re-initialising with the same IV on every call makes each chunk start its chain from
			// that IV.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			int theLength = length - length % 16;
			cipher.doFinal(buf, offset, theLength, encryptedBuf, 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 718/109) + e.toString());
		}
		
		return encryptedBuf;
	}

	private final void decryptCbcInPlace(byte[] buf, int offset, int length)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			// Rounds down to whole 16-byte blocks, so for length 20 only the first 16 bytes are
			// decrypted.
			int theLength = length - length % 16;
			cipher.doFinal(buf, offset, theLength, buf, offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 503/157) + e.toString());
		}
	}


	public byte[] encryptChunkCTRChunk(byte[] buf, int offset, int length)
	{
		byte tmpBuf[] = new byte[length];
		return encryptChunkCTRChunk(buf, offset, length, tmpBuf, 0);
	}

	/**
	 * Streams across calls: a new keystream block is made only when keystreamOffset reaches a
	 * block boundary. With blockSize 16, calls of 10 and then 10 bytes use keystream bytes 0-9 and
	 * 10-15 of block 0, then bytes 0-3 of block 1.
	 */
	public byte[] encryptChunkCTRChunk(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	{
		try
		{
			int p = outOfs;
			int q = inOfs;
			for (int i = 0; i < inLen; i++)
			{
				if (keystreamOffset % blockSize == 0)
				{
					// create counter block from blockCounter
					counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
					counterBlock[15] = (byte)(blockCounter & 0xff);
					// encrypt counter block
					cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
					blockCounter++;
				}
				out[p++] = (byte)(in[q++] ^ keystreamBlock[keystreamOffset % blockSize]);
				keystreamOffset++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(116+109, "") + e.toString());
			e.printStackTrace();
		}
		return out;
	}

	
	/**
	 * Starts each call on a fresh counter block, and any keystream bytes left over from a short
	 * final block are discarded. For length 20, blocks 0 and 1 are used (16 and 4 bytes) and
	 * blockCounter advances by 2. The do-while runs once even for length 0, which uses up a
	 * counter value without writing any bytes.
	 */
	private final byte[] ctrEncryptCopy(byte[] buf, int offset, int length)
	{
		byte[] decryptedBuf = new byte[length];

		try
		{	
			// create counter block from blockCounter
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)(blockCounter & 0xff);

			int cur = 0;
			int parsePtr = offset;

			do
			{
				int blockLen = blockSize;
				if (cur+blockLen > length)
					blockLen = length - cur;
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

				for (int i=0; i<blockLen; i++)
				{
					decryptedBuf[cur+i] = (byte)(keystreamBlock[i] ^ buf[parsePtr+i]);
				}
				
				blockCounter++;

				// create counter block from blockCounter
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)(blockCounter & 0xff);

				cur += blockLen;
				parsePtr += blockLen;
			}
			while(cur < length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 44-30) + e.toString());
			e.printStackTrace();
		}

		return decryptedBuf;
	}

	
	/**
	 * Same keystream walk as ctrEncryptCopy, but the result is written back over the input range.
	 */
	private final void ctrEncryptInPlace(byte[] buf, int offset, int length)
	{
		try
		{
			// create counter block from blockCounter
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)(blockCounter & 0xff);

			int cur = 0;
			int parsePtr = offset;

			do
			{
				int blockLen = blockSize;
				if (cur+blockLen > length)
					blockLen = length - cur;
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

				for (int i=0; i<blockLen; i++)
				{
					buf[parsePtr+i] = (byte)(keystreamBlock[i] ^ buf[parsePtr+i]);
				}

				blockCounter++;

				// create counter block from blockCounter
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xff);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)(blockCounter & 0xff);

				cur += blockLen;
				parsePtr += blockLen;
			}
			while(cur < length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 59*47) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Skips each sub-sample's clear bytes and XORs only its encrypted bytes, with the keystream
	 * running on across sub-sample boundaries. For {clear 5, enc 20} then {clear 3, enc 10}: block
	 * 0 covers bytes 5-20; block 1 covers bytes 21-24, cur then grows by 3 to 24, and i=4 lands on
	 * byte 28; byte 37 is the last written. An empty array fails at the first lookup and is only
	 * logged.
	 */
	private final void ctrCryptSubSamples(byte[] buf, int offset, int length, PlayReadySubSampleInfo[] subsamples)
	{
		try
		{
			// create counter block from blockCounter
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)(blockCounter & 0xff);

			int subSampleIndex = 0;
			int cur = subsamples[subSampleIndex].bytesClear;
			int encryptedCount = 0;
			
			do
			{
				int blockLen = blockSize;
				if (cur+blockLen > length)
					blockLen = length - cur;
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

				for (int i=0; i<blockLen; i++)
				{
					// move on to the next sub-sample once its encrypted bytes are done, passing those that have none
					while (encryptedCount >= subsamples[subSampleIndex].bytesEncrypted)
					{
						subSampleIndex++;
						if (subSampleIndex >= subsamples.length)
							break;
						encryptedCount = 0;
						cur += subsamples[subSampleIndex].bytesClear;
					}
					if (subSampleIndex >= subsamples.length)
						break;
					buf[offset+cur+i] = (byte)(keystreamBlock[i] ^ buf[offset+cur+i]);
					encryptedCount++;
				}

				blockCounter++;

				// create counter block from blockCounter
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)(blockCounter & 0xff);

				cur += blockLen;
			}
			while (subSampleIndex < subsamples.length && cur < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Used for decryption: it applies the counter keystream in place over the whole range with no
	 * clear parts.
	 */
	private final void ctrCryptRange(byte[] buf, int offset, int length)
	{
		try
		{
			int cur = 0;

			// create counter block from blockCounter
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte)(blockCounter & 0xff);

			do
			{
				int bytesLen = blockSize;
				if (cur+bytesLen > length)
				{
					bytesLen = length - cur;
				}
					
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);

				for (int i=0; i<bytesLen; i++)
				{
					buf[offset+cur+i] = (byte)(keystreamBlock[i] ^ buf[offset+cur+i]);
				}

				blockCounter++;

				// create counter block from blockCounter
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[15] = (byte)(blockCounter & 0xff);

				cur += bytesLen;
			}
			while(cur < length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.lastIndexOf(2 - -28, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new buffer for ids 1 and 2, and null for any other id.
	 */
	public byte[] encryptChunk(byte[] buf, int offset, int length)
	{
		byte[] encryptedBuf = null;
		switch (algorithmId)
		{
			case 1:
				encryptedBuf = ctrEncryptCopy(buf, offset, length);
				break;
			case 2:
				encryptedBuf = encryptCbcCopy(buf, offset, length);
				break;
		}
		return encryptedBuf;
	}

	public void encryptChunkInPlace(byte[] buf, int offset, int length)
	{
		switch (algorithmId)
		{
			case 1:
				ctrEncryptInPlace(buf, offset, length);
				break;
			case 2:
			{
				// The id 2 path works on a copy, which is then written back so the in-place
				// contract holds.
				byte[] encryptedBuf = encryptCbcCopy(buf, offset, length);
				if (encryptedBuf != null)
					System.arraycopy(encryptedBuf, 0, buf, offset, encryptedBuf.length);
			}
			break;
		}
	}

	public void decryptChunk(byte[] buf, int offset, int length)
	{
		switch (algorithmId)
		{
			case 1:
				ctrCryptRange(buf, offset, length);
				break;
			case 2:
				decryptCbcInPlace(buf, offset, length);
				break;
		}
	}
	
	/**
	 * A null sub-sample array means the whole range is encrypted; for id 2 the array is ignored.
	 */
	public void decryptChunk(byte[] buf, int offset, int length, PlayReadySubSampleInfo[] subsamples)
	{
		switch (algorithmId)
		{
			case 1:
				if (subsamples == null)
				{
					ctrCryptRange(buf, offset, length);
				}
				else
				{
					ctrCryptSubSamples(buf, offset, length, subsamples);
				}
				break;
			case 2:
				decryptCbcInPlace(buf, offset, length);
				break;
		}
	}
	

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}


	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}


	public boolean isBlockAligned()
	{
		// Returns true whatever the mode or block size.
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Sets how many keystream bytes each counter block supplies; it must stay at most 16, because
	 * keystreamBlock and the counter blocks are 16 bytes long.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}


}
