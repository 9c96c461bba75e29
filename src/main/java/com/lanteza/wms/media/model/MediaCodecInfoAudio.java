/*
 * Holds the audio parameters of a codec description (sample frequency, channel count, samples per
 * frame and object type) on top of the type, codec id and config bytes kept by MediaCodecInfoBase.
 * Each method first delegates to the base and then handles the four audio ints. The byte layout is
 * therefore the base record followed by four 4-byte values in field order. getSerializeSize,
 * serialize and deserialize must agree on that layout, while toString and toCodecsStr render the
 * fields as text chosen by codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
    protected int audioSampleFrequency = 0;
    protected int audioChannels = 0;
    protected int audioSamplesPerFrame = 0;
    protected int audioObjectType = 0;

    public MediaCodecInfoAudio()
    {
    	super();
        // Sets type to 8, the value MediaCodecInfoBase.isAudio tests for.
        type = 8;
    }

    /**
     * When to is null, super.equals returns false and the && chain stops before any field of to is
     * read.
     */
    public boolean equals(MediaCodecInfoAudio to)
    {
        return (super.equals(to) &&
        		this.audioSampleFrequency == to.audioSampleFrequency &&
        		this.audioChannels == to.audioChannels &&
        		this.audioSamplesPerFrame == to.audioSamplesPerFrame &&
        		this.audioObjectType == to.audioObjectType);
    }
    
	@Override
	public int hashCode() 
	{
        // Starts from the base hash and folds in each audio int with the 31 multiplier, so objects
        // equal under equals(MediaCodecInfoAudio) hash alike.
        int hashCode = super.hashCode();
        hashCode = 31 * hashCode + audioSampleFrequency;
        hashCode = 31 * hashCode + audioChannels;
        hashCode = 31 * hashCode + audioSamplesPerFrame;
        hashCode = 31 * hashCode + audioObjectType;
        return hashCode;
	}

    /**
     * Copies from the argument into this object: the base fields first, then the four audio ints.
     */
    public void deepCopy(MediaCodecInfoAudio to)
    {
        super.deepCopy(to);
        this.audioSampleFrequency = to.audioSampleFrequency;
        this.audioChannels = to.audioChannels;
        this.audioSamplesPerFrame = to.audioSamplesPerFrame;
        this.audioObjectType = to.audioObjectType;
    }

	public int getAudioSampleFrequency() {
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency) {
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}
	
    @Override
	public int getSerializeSize()
    {
    	// Adds four 4-byte ints to the base size; with a 2-byte codec config that is 12 + 2 + 16 =
    	// 30 bytes.
    	int buffLen = super.getSerializeSize();
    	buffLen += 4;
    	buffLen += 4;
    	buffLen += 4;
    	buffLen += 4;
    	return buffLen;
    }
    
    @Override
	public int serialize(byte[] data, int pos)
    {
    	// The base header must come first because deserialize reads it before the audio fields;
    	// the returned pos is where the first audio int goes.
    	pos = super.serialize(data, pos);
    	BufferUtils.intToByteArray(audioSampleFrequency, data, pos, 4);
    	pos += 4;
    	BufferUtils.intToByteArray(audioChannels, data, pos, 4);
    	pos += 4;
        BufferUtils.intToByteArray(audioSamplesPerFrame, data, pos, 4);
        pos += 4;
        BufferUtils.intToByteArray(audioObjectType, data, pos, 4);
        pos += 4;
    	return pos;
    }
    
	public byte[] serialize()
	{
		// The array is sized by getSerializeSize, so that method and serialize(byte[], int) must
		// stay in step or the write runs past the end.
		byte rv[] = new byte[getSerializeSize()];
		serialize(rv, 0);
		return rv;
	}

	@Override
	public int deserialize(byte[] data, int pos, int endPos)
	{
        // Reads the four ints in the order serialize writes them; endPos is handed to the base
        // only.
        pos = super.deserialize(data, pos, endPos);
        audioSampleFrequency = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        audioChannels = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
        audioObjectType = BufferUtils.byteArrayToInt(data, pos, 4);
        pos += 4;
		return pos;
	}

	@Override
	public String toString()
	{
		String outStr = "";

		// For codec ids 10 and 2 the object type is rendered through
		// AACUtils.profileObjectTypeToString; for any other id it is printed as a plain number.
		outStr = String.format(Base64.lastIndexOf(65 - 1,""),FLVUtils.audioCodecToString(codecId),audioChannels,audioSampleFrequency,audioSamplesPerFrame,(codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+"");
		
		return outStr;
	}

	@Override
	public String toCodecsStr()
	{
		// Starts from a default string that is kept when codecId matches no case.
		String outStr = JSON.endsWith("",41 - 14);
		switch (getCodecId())
		{
			case 0:
				outStr = Base64.lastIndexOf(17 * 37,"");
				break;
			case 1:
				outStr = JSON.endsWith("",103 - 82);
				break;
			case 2:
				outStr = JSON.endsWith("",63 * 59) + getAudioObjectType();
				break;
			case 3:
				outStr = JSON.endsWith("",13 * 25);
				break;
			case 4:
				outStr = Base64.lastIndexOf(15 + 61,"");
				break;
			case 5:
				outStr = Base64.lastIndexOf(-26 - 24,"");
				break;
			case 6:
				outStr = Base64.lastIndexOf(234 / 40,"");
				break;
			case 7:
				outStr = JSON.endsWith("",51 * 3);
				break;
			case 8:
				outStr = Base64.lastIndexOf(722 / 142,"");
				break;
			case 9:
				outStr = JSON.endsWith("",15 * 5);
				break;
			case 10:
				// A positive object type is appended to the prefix, e.g. 2 gives the prefix
				// followed by "2"; zero or a negative value uses a separate fixed string.
				if(getAudioObjectType() > 0)
					outStr = Base64.lastIndexOf(559 / 92,"") + getAudioObjectType();
				else
					outStr = JSON.endsWith("",-24 - -34);
				break;
			case 11:
				outStr = Base64.lastIndexOf(-40 + 85,"");
				break;
			case 15:
				outStr = Base64.lastIndexOf(19 * 21,"") + getAudioObjectType();
				break;
			default:
				break;
		}
		return outStr;
	}
}
