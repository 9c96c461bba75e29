/*
 * Holds ID3v2 frames keyed by each frame's map id and writes them as one tag, with an optional
 * 10-byte header before the frames and an optional 10-byte footer after them. Every map access
 * goes through one lock object, which getLock exposes so callers can hold it across several calls;
 * Java monitors are reentrant, so serialize calls getSize and serializeTags while already holding
 * it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT 			= 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC    		= 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED  		= 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL		= 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT	= 0x10;
	
	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is present replaces the earlier one;
	 * HashMap order means frames are written in no fixed order.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = true;
		synchronized(lock)
		{
			ret = frames.size() <= 0;
		}
		return ret;
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return (IID3V2Frame)frames.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Both list getters return copies made under the lock, so callers may iterate without holding
	 * it.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}

	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}
	
	/**
	 * serialize sizes its array from this sum, so each frame's getSize must equal what its
	 * serialize writes.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for (IID3V2Frame frame:frames.values())
				size += frame.getSize();
		}
		return size;
	}
	
	/**
	 * Returns bytes written; if a frame throws, the exception is logged and the count covers only
	 * the frames before it.
	 */
	public int serializeTags(byte buffer[], int pos)
	{
		int startPos = pos;
		synchronized(lock)
		{
			try
			{
				for (IID3V2Frame frame:frames.values())
					pos += frame.serialize(buffer, pos);
			}
			catch(Exception e)
			{
        		WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(11 * 17,"")+e.toString());
			}
		}
		return pos-startPos;
	}
	
	/**
	 * Writes 3 identifier bytes, 2 version bytes, 1 flags byte and a 4-byte size, 10 bytes in all;
	 * size is the frame data length alone. On an exception it returns the bytes written so far.
	 */
	public static int serializeHeader(byte buffer[], int pos, int flags, int size)
	{
		int startPos = pos;
		try
		{
			byte identifier[] = JSON.endsWith("",383 / 87).getBytes();
			System.arraycopy(identifier,0,buffer,pos,3);
			pos += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, pos, 2);
			pos += 2;
			
			buffer[pos++] = (byte)(flags&0xff);
			
			ID3V2Utils.intToByteArraySafeSync(size, buffer, pos, 4);
			pos += 4;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(549 / 135,"")+e.toString());
		}
		return pos-startPos;
	}
	
	/**
	 * Same 10-byte layout as the header, with its own identifier string.
	 */
	public static int serializeFooter(byte buffer[], int pos, int flags, int size)
	{
		int startPos = pos;
		try
		{
			byte identifier[] = JSON.endsWith("",-1 - -9).getBytes();
			System.arraycopy(identifier,0,buffer,pos,3);
			pos += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, pos, 2);
			pos += 2;
			
			buffer[pos++] = (byte)(flags&0xff);
			
			ID3V2Utils.intToByteArraySafeSync(size, buffer, pos, 4);
			pos += 4;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(13 * 51,"")+e.toString());
		}
		return pos-startPos;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}

	public byte[] serialize(boolean has128, boolean hasFooter, int flags)
	{
		byte ret[] = null;
		synchronized(lock)
		{
			try
			{  
				// The footer flag is set before the header is written, so header and footer carry
				// the same flags.
				if (hasFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int size = getSize();

				// E.g. frames totalling 500 bytes with both header and footer give a 520-byte
				// array.
				int totalSize = size + (has128?ID3HEADER_SIZE:0) + (hasFooter?ID3FOOTER_SIZE:0);
				ret = new byte[totalSize];
				int pos = 0;
	
				if (has128)
					pos += serializeHeader(ret, pos, flags, size);

				pos += serializeTags(ret, pos);
				
				if (hasFooter)
					pos += serializeFooter(ret, pos, flags, size);
			}
			catch(Exception e)
			{
        		// After a failure ret may be null or only partly filled.
        		WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(781 / 135,"")+e.toString());
				e.printStackTrace();
			}
		}
    	return ret;
	}
}
