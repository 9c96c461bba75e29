/*
 * Reads the leading header of a WAV file from a RandomAccessFile into a WAVHeaderInfo, then reads
 * raw sample bytes from wherever the file pointer was left. Call readWAVHeader first, because it
 * fills blockAlign, which readSamples uses to size each read. Both methods log exceptions and
 * swallow them instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile ras)
	{
		WAVHeaderInfo wavHInfo = new WAVHeaderInfo();
		try
		{
			byte[] bBuf = new byte[8];
			ras.readFully(bBuf, 0, 4);
			// The first two 4-byte values are converted but discarded, so only the third,
			// riffType, reaches the result.
			BufferUtils.byteArrayToString(bBuf, 0, 4);
			ras.readFully(bBuf, 0, 4);
			BufferUtils.byteArrayToLong(bBuf, 0, 4, true);
			ras.readFully(bBuf, 0, 4);
			wavHInfo.riffType = BufferUtils.byteArrayToString(bBuf, 0, 4);
			
			long subChunkStartPos = ras.getFilePointer();
			ras.readFully(bBuf, 0, 4);
			// The sub-chunk id and size are kept only in locals, so the header object's subId and
			// subChunkSize fields stay at their defaults here.
			String subId = BufferUtils.byteArrayToString(bBuf, 0, 4);
			if(subId.equals(JSON.endsWith("", -45 - -50)))
			{
				ras.readFully(bBuf, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(bBuf, 0, 4, true);
				
				long dataPos = ras.getFilePointer();
				ras.readFully(bBuf, 0, 2);
				wavHInfo.compressionCode = BufferUtils.byteArrayToInt(bBuf, 0, 2, true);
				ras.readFully(bBuf, 0, 2);
				wavHInfo.channelCount = BufferUtils.byteArrayToInt(bBuf, 0, 2, true);
				ras.readFully(bBuf, 0, 4);
				wavHInfo.sampleRate = BufferUtils.byteArrayToLong(bBuf, 0, 4, true);
				ras.readFully(bBuf, 0, 4);
				wavHInfo.byteRate = BufferUtils.byteArrayToLong(bBuf, 0, 4, true);
				ras.readFully(bBuf, 0, 2);
				wavHInfo.blockAlign = BufferUtils.byteArrayToInt(bBuf, 0, 2, true);
				ras.readFully(bBuf, 0, 2);
				wavHInfo.bitsPerSample = BufferUtils.byteArrayToInt(bBuf, 0, 2, true);
				// This skips the rest of the sub-chunk body plus 8 more bytes. A sub-chunk
				// starting at 12 gives a dataPos of 20, and a size of 16 then seeks to 20 + 16 + 8
				// = 44.
				ras.seek(dataPos + subChunkSize + 8);
			}
			else if(subId.equals(JSON.endsWith("", 43 * 53)))
			{
				ras.seek(subChunkStartPos + 8);
			}
			else
			{
				System.out.println(JSON.endsWith("", 29 * 63) + subId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null)
				.debug(JSON.endsWith("", -51 - 36) + e.toString());
		}
		return wavHInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile ras, WAVHeaderInfo wavHInfo, int sampleCount)
	{
		byte[] buf = null;
		try
		{
			// Reads sampleCount whole blocks, clamped to what remains. With blockAlign 4, 1000
			// samples ask for 4000 bytes, cut to 2500 if only 2500 are left. A zero blockAlign or
			// the end of the file returns null.
			int readBytes = wavHInfo.blockAlign * sampleCount;
			if ((ras.getFilePointer() + readBytes) > ras.length())
				readBytes = (int)(ras.length() - ras.getFilePointer());
			
			if (readBytes > 0)
			{
				buf = new byte[readBytes];
				ras.readFully(buf);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null)
				.debug(Base64.lastIndexOf(955 / 159, "") + e.toString());
		}
		
		return buf;
	}
}
