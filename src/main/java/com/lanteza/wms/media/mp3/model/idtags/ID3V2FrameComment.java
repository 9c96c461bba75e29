/*
 * Models a comment frame body: one text-encoding byte, a null-terminated description, then the
 * value bytes running to the end of the body. ID3V2FrameBase.deserializeFrame creates it and
 * passes in just the body range. When writing, the base serialize puts getBodySize into the header
 * before calling serializeBody, so the two must agree on every byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * An ID3v2 COMM Comment Frame
 *
 *
 */
public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Only stored and written back as one byte; the description and value bytes are produced by
	 * serializeString and a fixed charset name whatever this holds.
	 */
	private int textEncoding = TEXTENCODING_UTF8;

	private String description = null;
	private String value = null;
	
	
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FrameComment(String idStr,int flags)
	{
		super(idStr,flags);
	}
		
	//Flags specify frame properties such as preserved after tags alterations etc.
	public ID3V2FrameComment(String idStr)
	{
		super(idStr,FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		super(Base64.lastIndexOf(-4 - 29, ""),FLAGS_DEFAULT);
	}

	
	public int serializeBody(byte[] bytes, int start) 
	{
		int bytesSerialized = 0;
		try
		{
	        //Text Encoding - 1 byte
	        bytes[start + bytesSerialized] = (byte)(textEncoding & 0xFF);
	        bytesSerialized++;
	        
	        //Description - String Null Terminated
	        bytesSerialized += ID3V2FrameBase.serializeString(description,bytes,start + bytesSerialized);
	        
	    	//Value
	    	if (value != null)
	        {
	            // The value gets no terminator because it ends where the frame ends, which is why
	            // getBodySize counts it with byteStringLen and not serializeStringLen.
	            byte[] valueStrBytes = value.getBytes(Base64.lastIndexOf(23 * 17,""));
	            System.arraycopy(valueStrBytes, 0, bytes, start + bytesSerialized, valueStrBytes.length);
	            bytesSerialized += valueStrBytes.length;
	        }
			
		}
		catch (Exception e)
		{
			// On failure the count so far is returned, so the header size from getBodySize can
			// differ from the bytes actually written.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",40 + 10) + e.toString());
		}
		return bytesSerialized;
	}

	
	public void deserializeBody(byte[] data, int start, int end)
	{
		try
		{
			// Requires at least two bytes, the encoding byte plus room for a terminator; shorter
			// bodies leave all fields unchanged.
			if (start + 1 < end)
			{
				textEncoding = (int) (data[start] & 0xFF);
				start++;
				String descString = ID3V2FrameBase.deserializeString(data, start, end);
				if (descString != null)
				{
					description = descString;
					//Null terminator plus String characters
					start += description.length() + 1;
					int remainingBytes = end - start;
					if (remainingBytes > 0)
					{
						// Example: body 03 'a' 'b' 00 'x' 'y' with start 0 and end 6 gives
						// encoding 3, description "ab", start 4, two remaining bytes, value "xy".
						value = BufferUtils.byteArrayToString(data, start, remainingBytes);
						start += remainingBytes;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",441 / 147) + e.toString());
		}
	}
	
	public int getBodySize()
	{
		// For description "ab" and value "xy" with single-byte characters: 1 + 3 + 2 = 6, matching
		// the bytes serializeBody writes.
		int length = 0;
		//Text Encoding - 1 byte
		length += 1;
		//Description - String Null Terminated
		length += ID3V2FrameBase.serializeStringLen(description);
		
		//Value
		length += ID3V2FrameBase.byteStringLen(value);
		
		return length;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	};
	
	/** See TEXTENCODING_* */
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	/** See TEXTENCODING_* */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
}
