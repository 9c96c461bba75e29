/*
 * Holds a URL link frame body made only of the URL's bytes, with no encoding byte and no
 * terminator. serializeBody writes the encoded URL and returns its length. getBodySize reports
 * that length through byteStringLen, and deserializeBody takes every byte from the offset up to
 * the end index as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{

	/**
	 * Set to 3 and exposed through the accessors, but neither serializeBody nor deserializeBody
	 * reads or writes it.
	 */
	private int textEncoding;
	private String url;

	public ID3V2FrameURLLink(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
		textEncoding = 3;
		url = null;
	}
	
	public ID3V2FrameURLLink(String frameID)
	{
		super(frameID, 0);
		textEncoding = 3;
		url = null;
	}
	
	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

		try
		{
			// When url is null nothing is written and 0 is returned.
			if (url != null)
			{
				byte[] b = url.getBytes(Base64.lastIndexOf(1332/200, ""));
				System.arraycopy(b, 0, buf, off+pos, b.length);
				pos += b.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 55-29)+e.toString());
		}

		return pos;
	}

	public void deserializeBody(byte[] buf, int off, int size)
	{
		try
		{
			// size is an end index. When off is at or past it, url keeps its previous value.
			int off2 = size-off;
			if (off2 > 0)
			{
				url = BufferUtils.byteArrayToString(buf, off, off2);
				off += off2;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(9*51, "")+e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
    {
        return url;
    }

    public void setURL(String value)
    {
        this.url = value;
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
