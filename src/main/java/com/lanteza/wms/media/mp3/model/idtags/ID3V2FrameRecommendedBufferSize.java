/*
 * Holds a recommended-buffer-size frame body made of three fields and converts it to and from an
 * 8-byte layout: a 3-byte buffer size, a 1-byte flag and a 4-byte offset. serializeBody writes the
 * fields at a caller-given offset and returns the byte count. deserializeBody reads them back in
 * the same order, and getBodySize reports the fixed length so a caller can size the buffer before
 * serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{

	private int bufferSize;
	private byte embeddedFlag;
	private long offsetToNextTag;

	public ID3V2FrameRecommendedBufferSize(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
		// Defaults stay in place until the setters or deserializeBody replace them: size 10000,
		// with flag and offset both zero.
		bufferSize = 10000;
		embeddedFlag = 0;
		offsetToNextTag = 0;
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(JSON.endsWith("", 61*35), 0);
		bufferSize = 10000;
		embeddedFlag = 0;
		offsetToNextTag = 0;
	}

	public int serializeBody(byte[] buf, int off)
	{
		// pos counts bytes written past off. If a write throws, the count reached so far is
		// returned after logging.
		int pos = 0;
		try
		{
			// Field order must match deserializeBody and getBodySize: 3 bytes of size, then 1 flag
			// byte, then 4 bytes of offset.
			BufferUtils.intToByteArray(bufferSize, buf, off+pos, 3);
			pos += 3;
			buf[off+pos] = (byte)(embeddedFlag & 0xff);
			pos++;
			BufferUtils.longToByteArray(offsetToNextTag, buf, off+pos, 4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-7-59, "")+e.toString());
		}
		return pos;
	}

	public void deserializeBody(byte[] buf, int off, int size)
	{
		try
		{
			// size is an end index into buf, not a length. Each field is read only if it fits
			// before size, so a short body keeps the old values for the fields it lacks. For
			// example, off=0 and size=4 reads the size and the flag, while offsetToNextTag is left
			// as it was.
			if (off+3 <= size)
			{
				bufferSize = BufferUtils.byteArrayToInt(buf, off, 3);
				off+=3;

				if (off+1 <= size)
				{
					embeddedFlag = (byte)(buf[off] & 0xff);
					off++;

					if (off+4 <= size)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buf, off, 4);
						off+=4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", -22 - -58)+e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// 3 + 1 + 4 bytes, as written by serializeBody.
		return 8;
	}

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public byte getEmbeddedFlag()
    {
        return embeddedFlag;
    }

    public void setEmbeddedFlag(byte embeddedFlag)
    {
        this.embeddedFlag = embeddedFlag;
    }

    public long getOffsetToNextTag()
    {
        return offsetToNextTag;
    }

    public void setOffsetToNextTag(long offsetToNextTag)
    {
        this.offsetToNextTag = offsetToNextTag;
    }

}
