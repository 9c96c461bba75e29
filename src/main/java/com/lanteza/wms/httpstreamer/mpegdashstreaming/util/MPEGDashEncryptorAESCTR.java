/*
 * Runs AES in counter mode by hand. The cipher from init encrypts a 16-byte counter block, and the
 * resulting keystream is XORed with the input. The counter block's first eight bytes hold the IV
 * from a random 64-bit counter that startEncryption advances. Bytes 8 to 11 stay zero, and the
 * last four hold a block index that goes up once per 16 bytes processed. Calls must go init, then
 * startEncryption before each run, then encryptData, and the block index carries across
 * encryptData calls within one run.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MPEGDashEncryptorAESCTR implements IMPEGDashEncryptor
{
 	/**
 	 * Static flag shared by every instance; it is cleared after the first registration attempt
 	 * whether or not that attempt succeeded.
 	 */
 	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;

	
	private long ivCounter = 0;
	private byte[] ivHeader = null;

	/**
	 * Layout: bytes 0 to 7 are the IV, 8 to 11 stay zero, and 12 to 15 are the big-endian block
	 * index.
	 */
	private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
	private byte[] keystreamBlock = new byte[CTR_IVSIZELARGE];
	private int blockIndex = 0;
	private int blockSize = CTR_IVSIZELARGE;
	private boolean initialized = false;
	
	public static void initProvider()
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).info(Base64.lastIndexOf(452 / 98, "")+e.toString()); 
			}
			initProvider = false;
		}
	}
	
	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		
		// Seeds the IV counter from eight random bytes so separate encryptors start from different
		// IVs.
		SecureRandom rand = new SecureRandom();
		byte tmpbuf[] = new byte[8];
		rand.nextBytes(tmpbuf);
		ivCounter = BufferUtils.byteArrayToLong(tmpbuf);
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(),Base64.lastIndexOf(680 / 139, ""));

		try
		{
			// A failure here is only logged and can leave cipher null; encryptData then hits the
			// null inside its try block and returns null.
			cipher = Cipher.getInstance(Base64.lastIndexOf(-15 - (int)56, "") , "");
			cipher.init(Cipher.ENCRYPT_MODE,keySpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.endsWith("",31 + 59)+e.toString());
		}
	}

	public byte[] startEncryption()
	{
		// Returns the current counter as eight bytes and copies them into the front of the counter
		// block, then advances the counter. For example, a counter of 5 gives this run its IV from
		// 5 and the next run its IV from 6.
		ivHeader = BufferUtils.longToByteArray(ivCounter);
		System.arraycopy(ivHeader, 0, counterBlock, 0, CTR_IVSIZESMALL);
		ivCounter++;
		blockIndex = 0;
		return ivHeader;
	}
		
	public byte[] encryptData(byte[] in, int offset, int size)
	{
		byte[] out = new byte[size];
	
		try {
			int written = 0;
		    int count = 0;

			int curIdx = offset;
			// the block counter occupies the last four bytes of the counter block (big-endian)
			counterBlock[12] = (byte) ((blockIndex >> 24) & 0x00FF);
		    counterBlock[13] = (byte) ((blockIndex >> 16) & 0x00FF);
		    counterBlock[14] = (byte) ((blockIndex >> 8) & 0x00FF);
		    counterBlock[15] = (byte) ((blockIndex) & 0x00FF);
		    // The loop body always runs at least once, so even a size of 0 uses up one block
		    // index.
		    do
		    {
		    	// The final block may be partial. For example, size 40 gives counts 16, 16 and 8,
		    	// and the leftover 8 keystream bytes are discarded, so the next call starts on a
		    	// fresh counter value.
		    	count = blockSize;
		    	if ((written + count) > size)
		    		count = size - written;
		    	
				// Encrypting the counter block directly produces the 16 keystream bytes for this
				// step.
				cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
			    for (int i = 0; i < count; i++)
			    {
			    	out[written + i] = (byte) (keystreamBlock[i] ^ in[curIdx + i]);
			    }
			    blockIndex++;
			    counterBlock[12] = (byte) ((blockIndex >> 24) & 0x00FF);
			    counterBlock[13] = (byte) ((blockIndex >> 16) & 0x00FF);
			    counterBlock[14] = (byte) ((blockIndex >> 8) & 0x00FF);
			    counterBlock[15] = (byte) ((blockIndex) & 0x00FF);
	
			    written += count;
			    curIdx += count;		    	
		    } while (written<size);
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.endsWith("",15 * 41)+e.toString());
			e.printStackTrace();
			// On any failure the caller gets null instead of partial output.
			out = null;
		}
		    
		return out;
	}

	/**
	 * Always 16, the size of one AES block and of the counter block.
	 */
	public int getBlockSize()
	{
		return blockSize;
	}
}
