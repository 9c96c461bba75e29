package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * An ID3v2 Frame LINK Linked information frame
 * The LINK frame makes it possible to have references to link information from within the tag.
 *
 *
 */
public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;

	private String url = null;
	
	private byte[] data = null;
	
	
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FrameLinkedInformation(String idStr,int flags)
	{
		super(idStr,flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.lastIndexOf(27 * 5,""),FLAGS_DEFAULT);
	}
	
	
	public int serializeBody(byte[] bytes, int start)
	{
		int bytesSerialized = 0;
		try
		{
	        //Write the frame identifier
	        BufferUtils.longToByteArray(frameIdentifier,bytes, start + bytesSerialized, 4);
	        bytesSerialized += 4;
	        
	    	//URL
	        bytesSerialized += ID3V2FrameBase.serializeString(url,bytes,start + bytesSerialized);

	        //Additional Data
	        if (data != null)
	        {
	        	System.arraycopy(data, 0, bytes, start + bytesSerialized, data.length);
	        	bytesSerialized += data.length;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",650 / 162) + e.toString());
		}
		return bytesSerialized;
	}

	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			//If we have enough bytes
			if (start + 4 < end)
			{
				//Frame Identifier - 4 Bytes
				frameIdentifier = BufferUtils.byteArrayToLong(data, start, 4);
				start += 4;
				
				String urlStr = ID3V2FrameBase.deserializeString(data, start, end);
				if (urlStr != null)
				{
					url = urlStr;
					//Null terminator plus String characters
					start += url.length() + 1;
					
					
					//Additional Data
					int remainingBytes = end - start;
					if (remainingBytes > 0)
					{
						this.data = new byte[remainingBytes];
						System.arraycopy(data, start, this.data, 0, remainingBytes);
						start += remainingBytes;
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-18 - -33,"") + e.toString());
		}
	}

	public int getBodySize()
	{
		int bytes = 4;	//Frame Identifier - 4 Bytes
		bytes += ID3V2FrameBase.serializeStringLen(url);
        if (this.data != null)
        	bytes += this.data.length; //Additional Data
		return bytes;
	}
	
	public String getDescription()
	{
		return url;
	}
	
	public void setDescription(String url)
	{
		this.url = url;
	}
	
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}
	
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
}
