/*
 * Models a private frame body: a null-terminated owner identifier followed by opaque bytes up to
 * the end of the body. deserializeBody fills both from the range deserializeFrame hands it, and
 * serializeBody writes them back in the same order, sized by getBodySize.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Represents an ID3 V2.3 Private Frame
 *
 *
 */
public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FramePrivate(String idStr,int flags)
	{
		super(idStr,flags);
	}

	public ID3V2FramePrivate()
	{
		super(JSON.endsWith("",356 / 84),FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] bytes, int start)
	{
		int bytesSerialized = 0;
		try
		{
	        //Owner Identifier - zero terminated
			bytesSerialized += ID3V2FrameBase.serializeString(ownerIdentifier,bytes,start + bytesSerialized);
	        
	        //Private Data
	        if (data != null)
	        {
	        	System.arraycopy(data, 0, bytes, start + bytesSerialized, data.length);
	        	bytesSerialized += data.length;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(1288 / 219,"") + e.toString());
		}
		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			// Null when no zero byte lies in the range; then neither field is touched.
			String ownerIndetifier = ID3V2FrameBase.deserializeString(data, start, end);
			if (ownerIndetifier != null)
			{
				this.ownerIdentifier = ownerIndetifier;
				//Null terminator plus String characters
				start += ownerIndetifier.length() + 1;
				
				//Private Data
				int remainingBytes = end - start;
				// Example: owner "ab" with start 10 and end 20 moves start to 13 and leaves 7 data
				// bytes.
				if (remainingBytes > 0)
				{
					// Copied out so the frame does not keep the caller's whole tag buffer.
					this.data = new byte[remainingBytes];
					System.arraycopy(data, start, this.data, 0, remainingBytes);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-57 - -14,"") + e.toString());
		}
	}

	public int getBodySize()
	{
		// Owner "ab" plus 7 data bytes gives 3 + 7 = 10.
		int length = ID3V2FrameBase.serializeStringLen(ownerIdentifier);
		
		//Private Data
		if (data != null)
			length += data.length;
		
		return length;
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Stores the array reference as given; later changes to it change what gets serialized.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
}
