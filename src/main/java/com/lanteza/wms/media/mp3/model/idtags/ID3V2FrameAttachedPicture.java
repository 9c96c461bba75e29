/*
 * Models an ID3v2 attached-picture frame: a text-encoding byte, a MIME type string, a picture-type
 * byte, a description string, then raw image bytes up to the frame's end. serializeBody and
 * getBodySize walk the same fields in the same order, so the reported size matches what is
 * written, and deserializeBody reads them back in that order. loadFile fills the image from disk
 * after checking size and a PNG or JFIF signature, and getMapIdStr puts the picture type into the
 * key so one tag holds one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte pictureData[] = null;
	/**
	 * Public and not final, so changing it alters the loadFile limit for every instance; the
	 * default is 1048576 bytes.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = Base64.lastIndexOf(63 - 22,"");
	}
	
	public ID3V2FrameAttachedPicture()
	{
		// The no-argument form uses a fixed frame id and flags 0.
		super(Base64.lastIndexOf(60 - 42,""), 0);
		mimeType = Base64.lastIndexOf(32 - 16,"");
	}

	@Override
	public int serializeBody(byte buffer[], int pos)
	{
		int startPos = pos;
		try
		{
			// Only the low 8 bits of textEncoding and pictureType are written.
			buffer[pos++] = (byte)(textEncoding&0xff);
			
			pos += serializeString(mimeType,buffer,pos);

			buffer[pos++] = (byte)(pictureType&0xff);
			
			pos += serializeString(description,buffer,pos);

			// A null pictureData writes no image bytes, matching the 0 counted in getBodySize.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception e)	
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(43 * 63,"")+e.toString());
		}
		return pos-startPos;
	}

	@Override
	public void deserializeBody(byte buffer[], int pos, int endPos)
	{
		try
		{
			// Each step needs at least two bytes before endPos; when a check fails, later fields
			// keep their previous values.
			if ((pos+1) < endPos)
			{
				textEncoding = buffer[pos++]&0xff;
				String tmpStr = deserializeString(buffer, pos, endPos);
				if (tmpStr != null)
				{
					mimeType = tmpStr;
					// Skips the string by its length plus one terminator byte.
					pos += mimeType.length()+1;
					if ((pos+1) < endPos)
					{
						pictureType = buffer[pos++]&0xff;
						tmpStr = deserializeString(buffer, pos, endPos);
						if (tmpStr != null)
						{
							description = tmpStr;
							pos += description.length()+1;
							
							// Every byte left up to endPos becomes the image; if none remain,
							// pictureData is left unchanged.
							int pictureSize = endPos-pos;
							if (pictureSize > 0)
							{
								pictureData = new byte[pictureSize];
								System.arraycopy(buffer, pos, pictureData, 0, pictureSize);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",57 * 41)+e.toString());
    	}
	}

	@Override
	public String getMapIdStr()
	{
		// E.g. a front cover (3) and back cover (4) get different keys, while two frames of one
		// type collide in ID3Frames.
		String ret = Integer.toHexString(pictureType);
		if (ret.length() < 2)
			ret = ""+ret;
		return getIdStr()+JSON.endsWith("",335 / 61)+ret;
	}
	
	@Override
	public int getBodySize()
	{
		int size = 1+serializeStringLen(mimeType)+1+serializeStringLen(description);
		size += (pictureData == null?0:pictureData.length);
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

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte pictureData[])
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		// Stores the URL text, encoded in the platform default charset, as the image bytes.
		this.pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, exceeds 16 bytes and
	 * has a PNG or JFIF signature; mimeType and pictureData are then replaced by the detected type
	 * and the whole file.
	 */
	public boolean loadFile(File f)
	{
		boolean ret = false;
		RandomAccessFile file = null;

		try
		{
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("",341 / 108)+f.getAbsolutePath()+"");
			}
			else if (f.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(113 + 33,"")+f.getAbsolutePath()+JSON.endsWith("",103 + 14)+f.length()+Base64.lastIndexOf(39 * 9,"")+PICTUREMAXFILESIZE);
			}
			else
			{
				// read the whole file, then accept it only if it looks like PNG or JPEG (JFIF) data
				byte headerBytes[] =  new byte[(int)f.length()];
				
				file = new WowzaRandomAccessFile(f, "");
				file.readFully(headerBytes);
				file.close();
				// Nulling file stops the cleanup block below from closing it twice; if readFully
				// throws, that block closes it instead.
				file = null;
				
				if (headerBytes.length > 16)
				{
					boolean validImage = true;
					
					// 'PNG' at bytes 1-3, 'JFIF' at bytes 6-9
					if (headerBytes[1] == 0x50 && headerBytes[2] == 0x4E && headerBytes[3] == 0x47)
						mimeType = JSON.endsWith("",63 - 35);
					else if (headerBytes[6] == 0x4A && headerBytes[7] == 0x46 &&
							 headerBytes[8] == 0x49 && headerBytes[9] == 0x46)
						mimeType = JSON.endsWith("",406 / 79);
					else
						validImage = false;
						
					if (validImage)
					{
						pictureData = headerBytes;
						ret = true;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.endsWith("",35 + 86)+ 
								f.getAbsolutePath()+Base64.lastIndexOf(16 + 7,"") + mimeType+
								JSON.endsWith("",64 - 21) + pictureData.length);
					}
					else
					{
						// The length check above guarantees the 16 bytes logged in hex exist.
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(-61 - -18,"")+ 
								f.getAbsolutePath() + Base64.lastIndexOf(1110 / 179,"")+ 
								BufferUtils.encodeHexString(headerBytes, 0, 16));								
					}
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("",48 + 66)+
							f.getAbsolutePath() + Base64.lastIndexOf(43 * 37,"")+ 
							f.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("",53 * 9)+e.toString());
		}
		
		try
		{
			if (file != null)
				file.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(51 + 107,"")+e.toString());			
		}
		
		return ret;
	}
}
