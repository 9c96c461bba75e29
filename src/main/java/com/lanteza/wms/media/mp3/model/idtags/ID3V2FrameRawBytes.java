/*
 * Holds a frame body as plain bytes with no parsing; deserializeFrame uses it for any frame id its
 * other branches do not match, so such frames are written back byte for byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FrameRawBytes(String idStr,int flags)
	{
		super(idStr,flags);
	}
	
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}
	
	public int serializeBody(byte[] bytes, int start)
	{
		int bytesSerialized = 0;
		try
		{
	    	if (data != null)
	    	{
	    		System.arraycopy(data, 0, bytes, start + bytesSerialized, data.length);
	    		bytesSerialized += data.length;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",61 * 9) + e.toString());
		}
		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int start, int end)
	{
		// An empty range leaves data null, so getBodySize returns 0 and serializeBody writes
		// nothing.
		if (start < end)
		{
			int bytesRemaining = end - start;
			// Copies the body so it does not depend on the source buffer.
			this.data = new byte[bytesRemaining];
			System.arraycopy(data, start, this.data, 0, bytesRemaining);
		}
	}

	public int getBodySize()
	{
		int length = 0;
		if (data != null)
			length = data.length;
		return length;
	}
	
}
