/*
 * Base for the audio and video codec descriptions: it holds the media type, codec id and optional
 * codec config bytes, and defines the record header that subclasses extend. serialize writes a
 * 1-byte format marker, a 4-byte type, a 4-byte codec id, a 3-byte config length and then the
 * config bytes. deserialize reads the same layout and keeps the first byte in version for
 * subclasses to inspect.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
    protected int version = -1;
    protected int type = -1;
    protected int codecId = -1;
    protected byte[] codecConfig = null;

    public MediaCodecInfoBase()
    {
    }

    public void deepCopy(MediaCodecInfoBase to)
    {
        this.type = to.type;
        this.codecId = to.codecId;
        // The config array is copied rather than shared, so later changes to either object's bytes
        // do not reach the other; version is not copied.
        this.codecConfig = null;
        if (to.codecConfig != null)
        {
            this.codecConfig = new byte[to.codecConfig.length];
            System.arraycopy(to.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
        }
    }

    public boolean equals(MediaCodecInfoBase to)
    {
    	if(to == null)
    		return false;
        // Arrays.equals treats two null configs as equal, so objects without config bytes compare
        // on type and codec id alone.
        return (this.type == to.type && this.codecId == to.codecId && Arrays.equals(this.codecConfig, to.codecConfig));
    }
    
	@Override
	public int hashCode() 
	{
        int hashCode = 17;
        hashCode = 31 * hashCode + type;
        hashCode = 31 * hashCode + codecId;
        hashCode = 31 * hashCode + Arrays.hashCode(codecConfig);
        return hashCode;
	}

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public boolean isAudio()
    {
        return this.type == 8;
    }

    public boolean isVideo()
    {
        return this.type == 9;
    }

    public int getCodecId()
    {
        return this.codecId;
    }

    public void setCodecId(int codecId)
    {
        this.codecId = codecId;
    }

    public byte[] getCodecConfig()
    {
        return this.codecConfig;
    }

    public void setCodecConfig(byte[] codecConfig)
    {
        this.codecConfig = codecConfig;
    }
    
    public int getSerializeSize()
    {
    	// 12 bytes of header, plus the config bytes when present.
    	int buffLen = 1+4+4+3;
    	if(codecConfig != null)
    		buffLen += codecConfig.length;
    	return buffLen;
    }
    
	public int serialize(byte[] data, int pos)
    {
    	// Always writes 2 as the format byte; MediaCodecInfoVideo.deserialize reads the frame rate
    	// only when this byte is above 1.
    	data[pos] = 2;
    	pos++;
    	BufferUtils.intToByteArray(type, data, pos, 4);
    	pos += 4;
    	BufferUtils.intToByteArray(codecId, data, pos, 4);
    	pos += 4;
    	if(codecConfig != null)
    	{
    		BufferUtils.intToByteArray(codecConfig.length, data, pos, 3);
    		pos += 3;
    		System.arraycopy(codecConfig, 0, data, pos, codecConfig.length);
    		pos += codecConfig.length;
    	}
    	else
    	{
    		BufferUtils.intToByteArray(0, data, pos, 3);
    		pos += 3;
    	}
    	return pos;
    }

    public int deserialize(byte[] data, int pos, int endPos)
    {
    	// The format byte goes into version, which subclasses read after this method returns.
    	version = data[pos];
    	pos += 1;
        type = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        codecId = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        int codecConfigLen = BufferUtils.byteArrayToInt(data, pos, 3);
        pos += 3;
        // A zero length leaves codecConfig as it was, so a reused object keeps its earlier config.
        if(codecConfigLen > 0)
        {
        	codecConfig = new byte[codecConfigLen];
        	System.arraycopy(data, pos, codecConfig, 0, codecConfigLen);
        	pos += codecConfigLen;
        }
        return pos;
    }

    public String toCodecsStr()
    {
    	return JSON.endsWith("sicge|b",666 / 105);
    }
    	
}
