/*
 * Describes a video codec: coded and display dimensions, profile, level and frame rate, on top of
 * the type, codec id and config bytes in MediaCodecInfoBase. Serialization appends six 4-byte ints
 * and an 8-byte frame rate to the base header. deserialize reads the frame rate only when the base
 * header's format byte is above 1 and enough bytes remain. The ICodecConfigInfoVideo getters
 * expose the coded size, profile, level and codec id from the same fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    protected int videoProfile = 0;
    protected int videoLevel = 0;
    protected double frameRate = 0.0;

    public MediaCodecInfoVideo()
    {
    	super();
        // Sets type to 9, the value MediaCodecInfoBase.isVideo tests for.
        type = 9;
    }

    /**
     * Copies from the argument into this object, base fields first.
     */
    public void deepCopy(MediaCodecInfoVideo to)
    {
        super.deepCopy(to);
        this.videoWidth = to.videoWidth;
        this.videoHeight = to.videoHeight;
        this.displayWidth = to.displayWidth;
        this.displayHeight = to.displayHeight;
        this.videoProfile = to.videoProfile;
        this.videoLevel = to.videoLevel;
        this.frameRate = to.frameRate;
    }

    /**
     * A null argument stops at super.equals; frameRate is compared with ==, so objects whose rate
     * is NaN never compare equal.
     */
    public boolean equals(MediaCodecInfoVideo to)
    {
        return (super.equals(to) &&
        		this.videoWidth == to.videoWidth &&
        		this.videoHeight == to.videoHeight && 
        		this.displayWidth == to.displayWidth && 
        		this.displayHeight == to.displayHeight && 
        		this.videoProfile == to.videoProfile &&
        		this.videoLevel == to.videoLevel &&
        		this.frameRate == to.frameRate
        		);
    }
    
	@Override
	public int hashCode() 
	{
        int hashCode = super.hashCode();
        hashCode = 31 * hashCode + videoWidth;
        hashCode = 31 * hashCode + videoHeight;
        hashCode = 31 * hashCode + displayWidth;
        hashCode = 31 * hashCode + displayHeight;
        hashCode = 31 * hashCode + videoProfile;
        hashCode = 31 * hashCode + videoLevel;
        // The frame rate's 64 IEEE bits are folded in as two halves, high 32 then low 32, so rates
        // differing in either half change the hash.
        hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(frameRate) >>> 32);
        hashCode = 31 * hashCode + (int) (Double.doubleToLongBits(frameRate) & 0xFFFFFFFF);
        return hashCode;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile() {
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

    @Override
	public int getSerializeSize()
    {
    	int buffLen = super.getSerializeSize();
    	// video width, video height, display width, display height
    	buffLen += 4+4+4+4;		
    	// video profile, video level
    	buffLen += 4+4;
    	// frame rate
    	buffLen += 8;
    	// With no codec config this totals 12 + 16 + 8 + 8 = 44 bytes.
    	return buffLen;
    }
    
    @Override
	public int serialize(byte[] data, int pos)
    {
    	pos = super.serialize(data, pos);
    	BufferUtils.intToByteArray(videoWidth, data, pos, 4);
    	pos += 4;
    	BufferUtils.intToByteArray(videoHeight, data, pos, 4);
    	pos += 4;
    	BufferUtils.intToByteArray(displayWidth, data, pos, 4);
    	pos += 4;
    	BufferUtils.intToByteArray(displayHeight, data, pos, 4);
    	pos += 4;
        BufferUtils.intToByteArray(videoProfile, data, pos, 4);
        pos += 4;
        BufferUtils.intToByteArray(videoLevel, data, pos, 4);
        pos += 4;
        // The rate is stored as its raw IEEE 754 bits in 8 bytes, so deserialize rebuilds the
        // exact double.
        BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, pos, 8);
        pos += 8;
    	return pos;
    }
    
	public byte[] serialize()
	{
		// Because the array is sized by getSerializeSize, any field added to serialize(byte[],
		// int) must also be counted there.
		byte rv[] = new byte[getSerializeSize()];
		serialize(rv, 0);
		return rv;
	}

	@Override
	public int deserialize(byte[] data, int pos, int endPos)
	{
        pos = super.deserialize(data, pos, endPos);
    	videoWidth = BufferUtils.byteArrayToInt(data, pos, 4);
    	pos += 4;
    	videoHeight = BufferUtils.byteArrayToInt(data, pos, 4);
    	pos += 4;
    	displayWidth = BufferUtils.byteArrayToInt(data, pos, 4);
    	pos += 4;
    	displayHeight = BufferUtils.byteArrayToInt(data, pos, 4);
    	pos += 4;
        videoProfile = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        videoLevel = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        // version is the format byte the base just read; serialize always writes 2, so records
        // written by this class carry a frame rate, while version 1 records stop after the level
        // and leave frameRate unchanged.
        if(version > 1)
        {
        	// The bound check keeps a short buffer from being read past endPos. For a record
        	// starting at 0 with no config, pos is 36 after the 12-byte header and 24 bytes of
        	// ints, so endPos must be at least 44.
        	if((pos + 8) <= endPos)
        	{
        		frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, pos, 8));
        		pos += 8;
        	}
        }
		return pos;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		String outStr = "";
		// For codec id 7, profile and level go through H264Utils name lookups; other ids print
		// them as plain numbers.
		outStr = String.format(Base64.lastIndexOf(59 + 12,""),FLVUtils.videoCodecToString(codecId),codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"",codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"", videoWidth, videoHeight, displayWidth, displayHeight,frameRate);
		return outStr;
	}

	@Override
	public String toCodecsStr()
	{
		String outStr = JSON.endsWith("",82 - 81);
		switch (getCodecId())
		{
			case 2:
				outStr = JSON.endsWith("",420 / 78);
				break;
			case 3:
				outStr = Base64.lastIndexOf(51 * 15,"");
				break;
			case 4:
				outStr = Base64.lastIndexOf(57 * 53,"");
				break;
			case 5:
				outStr = Base64.lastIndexOf(-41 - 34,"");
				break;
			case 6:
				outStr = Base64.lastIndexOf(1326 / 200,"");
				break;
			case 7:
				{
					int videoLevel = getVideoLevel();
					int videoProfile = getVideoProfile();
					// Both values must be positive; e.g. profile 66 and level 30 append "6630" to
					// the prefix, while a zero in either falls back to a fixed string.
					if(videoLevel > 0 && videoProfile > 0)
					{
						outStr = Base64.lastIndexOf(920 / 141,"") + videoProfile + "" + videoLevel;
					}
					else
						outStr = Base64.lastIndexOf(453 / 100,"");
				}
				break;
			case 8:
				outStr = Base64.lastIndexOf(112 + 1,"");
				break;
			case 9:
				outStr = JSON.endsWith("",9 * 19);
				break;
			case 10:
				outStr = Base64.lastIndexOf(57 - -25,"");
				break;
			case 11:
				outStr = Base64.lastIndexOf(90 - 80,"");
				break;
			default:
				break;
		}
		return outStr;
	}


	@Override
	public int getFrameWidth() {
		return videoWidth;
	}

	@Override
	public int getFrameHeight() {
		return videoHeight;
	}

	@Override
	public int getProfile() {
		return videoProfile;
	}

	@Override
	public int getLevel() {
		return videoLevel;
	}

	@Override
	public int getCodec() {
		return codecId;
	}

}
