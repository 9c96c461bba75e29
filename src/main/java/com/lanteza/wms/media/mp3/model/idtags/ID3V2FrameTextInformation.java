/*
 * Holds a text frame body: one encoding byte followed by the value's bytes, plus a zero terminator
 * when addTrailingZero is set. serializeBody and getBodySize follow the same layout, so the size
 * reported before writing matches the bytes written. deserializeBody takes every byte after the
 * encoding byte, up to the end index, as the value.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{

	private int textEncoding;
	private String value;
	/**
	 * When true, serializeBody appends one zero byte and getBodySize counts it; subclasses can set
	 * it.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
		textEncoding = 3;
		value = null;
	}
	
	public ID3V2FrameTextInformation(String frameID)
	{
		super(frameID, 0);
		textEncoding = 3;
		value = null;
	}

	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

		try
		{
			buf[off+pos] = (byte)(textEncoding & 0xff);
			pos++;
		
			if (value != null)
			{
				// getBodySize counts the value through byteStringLen, which must give the same
				// byte count as this encoding for the buffer size to be right.
				byte[] b = value.getBytes(JSON.endsWith("", 66+17));
				System.arraycopy(b, 0, buf, off+pos, b.length);
				pos += b.length;
			}

			if (addTrailingZero)
			{
				buf[off+pos] = 0;
				pos++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 30+64)+e.toString());
		}

		return pos;
	}

	public void deserializeBody(byte[] buf, int off, int size)
	{
		try
		{
			// size is an end index. At least one byte must follow the encoding byte; otherwise
			// nothing is read. For example, off=10 and size=11 fails the test, leaving both fields
			// unchanged.
			if ((off+1) < size)
			{
				textEncoding = (buf[off] & 0xff);
				off++;

				int off2 = size-off;
				if (off2 > 0)
				{
					value = BufferUtils.byteArrayToString(buf, off, off2);
					off += off2;
					// The bytes read run up to size, so any terminator is included;
					// trimTrailingZero is applied to the decoded string.
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(590/184, "")+e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// For example, a 5-byte value with addTrailingZero set gives 1 + 5 + 1 = 7.
		return 1 + byteStringLen(value) + (addTrailingZero ? 1:0);
	}

	public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

}
