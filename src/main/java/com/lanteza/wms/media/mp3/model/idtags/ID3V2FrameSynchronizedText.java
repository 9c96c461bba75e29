/*
 * Models a synchronized text frame: a header of encoding, a 3-byte language, a timestamp format
 * and a content type, followed by a list of text/timecode pairs. serializeBody writes the header
 * and then, for each descriptor, its string through the inherited serializeString and a 4-byte
 * timecode. When the list is empty it writes a single zero byte instead. getBodySize mirrors this
 * layout through getDescriptorsSize so buffers can be sized first. deserializeBody rebuilds the
 * list from the bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	
	/**
	 * Values for contentType, each written as one byte.
	 */
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;
	
	/**
	 * Values for timeStampFormat; both constructors start with milliseconds.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Ordered text/timecode pairs, serialized in list order. getContentDescriptors hands out this
	 * same list, so edits made through it change what is written.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String frameID, int frameFlags)
	{
		super(frameID, frameFlags);
		language = Base64.lastIndexOf(679/100, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(JSON.endsWith("", 17+78), 0);
		language = JSON.endsWith("", 35+75);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

		try
		{
			buf[off+pos] = (byte)(textEncoding & 0xff);
			pos++;
		
			// Exactly 3 bytes are copied from the language's bytes. If language yields fewer than
			// 3, arraycopy throws, the catch logs the error, and only 1 (the encoding byte) is
			// returned.
			System.arraycopy(language.getBytes(), 0, buf, off+pos, 3);
			pos+=3;
			
			buf[off+pos] = (byte)(timeStampFormat & 0xff);
			pos++;
			
			buf[off+pos] = (byte)(contentType & 0xff);
			pos++;
			
			// An empty list is written as one zero byte. deserializeBody reads that byte as an
			// empty value and stops there, and getDescriptorsSize counts the same byte.
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor contentDescroptor : contentDescriptors)
				{
					pos += serializeString(contentDescroptor.getValue(), buf, off+pos);
					// The timecode follows its own string and takes 4 bytes.
					BufferUtils.longToByteArray(contentDescroptor.getTimecode(), buf, off+pos, 4);
					pos += 4;
				}
			}
			else
			{
				buf[off+pos] = 0;
				pos++;				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 212/51)+e.toString());
		}

		return pos;
	}

	/**
	 * Must stay in step with serializeBody: each descriptor adds serializeStringLen of its value
	 * plus 4, and an empty list adds 1.
	 */
	private final int getDescriptorsSize()
	{
		int size = 0;
		
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
			{
				size += serializeStringLen(contentDescriptor.getValue());
				size += 4; // timecode
			}
		}
		else
			size++; // zero terminator
		
		return size;
	}
	
	public void deserializeBody(byte[] buf, int off, int size)
	{
		try
		{
			// size is an end index into buf. Each header field is read only when more bytes remain
			// strictly beyond it. If the body is too short, the fields not reached keep their
			// values and the descriptor list is not touched.
			if ((off+1) < size)
			{
				textEncoding = (buf[off] & 0xff);
				off++;
				
				if ((off+3) < size)
				{
					language = BufferUtils.byteArrayToString(buf, off, 3);
					off+=3;
					
					if ((off+1) < size)
					{
						timeStampFormat = (byte)(buf[off] & 0xff);
						off++;
						
						if ((off+1) < size)
						{
							contentType = (byte)(buf[off] & 0xff);
							off++;
							
							// The list is cleared only once the whole header has been read, so a
							// truncated header leaves the old descriptors in place.
							contentDescriptors.clear();
							
							while(true)
							{
								String value = deserializeString(buf, off, size);
								
								// A null or empty value ends the list, as it does for the lone
								// zero byte written for an empty list.
								if (value == null || value.length() <= 0)
									break;
								
								// Skips the string plus one terminator byte, counting one byte per
								// character of value.
								off += value.length()+1; 

								// A string without a full 4-byte timecode after it is dropped, and
								// parsing stops.
								if ((off+4) > size)
									break;
								
								long timecode = BufferUtils.byteArrayToLong(buf, off, 4);
								off += 4;
								
								contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));								
							}		
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(57+52, "")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// The header takes 1 + 3 + 1 + 1 = 6 bytes before the descriptors.
		int size = 1; // text encoding
		size += 3; // language
		size += 1; // timeStampFormat;
		size += 1; // contentType;
		size += getDescriptorsSize();
		
		return size;
	}

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public byte getTimeStampFormat()
    {
        return timeStampFormat;
    }

    public void setTimeStampFormat(byte timeStampFormat)
    {
        this.timeStampFormat = timeStampFormat;
    }

    public byte getContentType()
    {
        return contentType;
    }

    public void setContentType(byte contentType)
    {
        this.contentType = contentType;
    }

    public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
    {
    	return contentDescriptors;
    }

    public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
    {   
        contentDescriptors.add(contentDescriptor);
    }

    public void addContentDescriptor(long timecode, String value)
    {   
        contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
    }    
}
