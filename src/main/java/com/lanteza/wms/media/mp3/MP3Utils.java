/*
 * Finds where MPEG audio frames begin in a raw byte chunk and turns a frame header into codec
 * metadata, using the JLayer buffered decoder to sync and decode each 4-byte header.
 * decodeFirstChunkMP3 tests every byte offset for a valid header, groups hits by selected header
 * bits, and picks the group whose frames most often chain into a next frame.
 * mp3FrameToWaveFormatEX builds an 18-byte WAVEFORMATEX-style block from a buffer's first header,
 * and the two small helpers map layer numbers.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils 
{
	/**
	 * Upper bound on a candidate's computed frame size; headers giving a larger size are dropped.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

    // MPEG-4 audio object type values
	public static final int OBJECTTYPE_MPEG1_LAYER1  = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2  = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3  = 34;
    
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
    
    /**
     * Unmatched layers, such as 0 or 4, keep the layer-3 value 34.
     */
    public static int layerToObjectType(int layer)
    {
    	int objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER3;
        switch (layer)
        {
            case 3: 
            	objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER3; 
            	break;
            case 2: 
            	objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER2; 
            	break;
            case 1: 
            	objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER1; 
            	break;
        }
        return objectType;
    }

	/**
	 * Returns the first frame's start relative to pos, or -1 when no group has a frame followed by
	 * another of its group; buffer must hold at least pos+bytesRead bytes, and streamPosition only
	 * reaches the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] buffer, int pos, long bytesRead, int streamPosition)
	{
		int ret = -1;
		byte headerBytes[] = new byte[4];
		MP3HeaderData headerData = new MP3HeaderData();
		Map frameInfos = new HashMap();
		 
		// Per-group record: offset is the first hit, offsetGood the first hit that chains to a
		// next frame, and count the number of chaining hits; offsets and framesizes are parallel
		// lists in scan order.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			
			public FrameInfo(int pos)
			{
				offset = pos;
			}
			
			public void addFrame(int pos, int frameSize)
			{
				Integer iPos = new Integer(pos);
				offsets.add(iPos);
				offsetMap.put(iPos, iPos);
				framesizes.add(new Integer(frameSize));
			}
		}

		FrameInfo frameInfoDef = null;

		// find all candidate MP3 frame headers, grouped by their constant header bits
		for (int i = 0; i < bytesRead-4; i++)
		{
		    // Every offset is tested, so starts inside frame data can produce false syncs, which
		    // the chaining count later outweighs.
		    System.arraycopy(buffer, i+pos, headerBytes, 0, 4);
		    int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
		    if (header != 0)
		    {
		    	MP3BufferedDecoder.decodeHeader(header, 0, headerData);
				int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
			    int frameSamples = MP3BufferedDecoder.samples_per_frame(headerData);
				int bitrate = headerData.bitrate_instant();
			    if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrate > 0 && frameSamples > 0)
			    {
				    // Clearing bits 0-9 and 12-18 leaves bits 10-11 and 19 upward as the key, so
				    // headers differing only in cleared bits share a group.
				    String key = Integer.toHexString(header & (~0x7f3ff));
				    FrameInfo frameInfo = null;
				    if (frameInfos.containsKey(key))
				    	frameInfo = (FrameInfo)frameInfos.get(key);
				    else
				    {
				    	frameInfo = new FrameInfo(i);
				    	frameInfo.info = Base64.lastIndexOf(13 - -56, "")+frameSize+Base64.lastIndexOf(197 / 43, "")+frameSamples+Base64.lastIndexOf(141 / 47, "")+bitrate;
				    	frameInfos.put(key, frameInfo);
				    }
				    if (frameInfo != null)
				    	frameInfo.addFrame(i, frameSize);
			    }
		    }
		}
		
		// count the frames that are followed by another frame of the same group
		for (String key : (Set<String>)frameInfos.keySet())
		{
			FrameInfo frameInfo = (FrameInfo)frameInfos.get(key);
			
			for (int i = 0 ; i < frameInfo.offsets.size()-1; i++)
			{
				int offset = ((Integer)frameInfo.offsets.get(i)).intValue();
				int framesize = ((Integer)frameInfo.framesizes.get(i)).intValue();
				// The next header is expected at offset + frameSize + 4; e.g. a hit at 100 with
				// size 413 chains only if the group also has a hit at 517.
				Integer testnextframe = new Integer(offset+framesize+4);
				if (frameInfo.offsetMap.containsValue(testnextframe))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}

		// With frameInfoDef null, the highest count wins; the strict comparison means a group
		// needs at least one chain, and ties go to the first group met in HashMap order.
		FrameInfo frameInfoBest = frameInfoDef;
		if (frameInfoBest == null)
		{
			// get the largest count as a suggestion
			int largestMatchCount = 0;
			for (String key : (Set<String>)frameInfos.keySet())
			{
				FrameInfo frameInfo = (FrameInfo)frameInfos.get(key);
				if (frameInfo.count > largestMatchCount)
				{
					frameInfoBest = frameInfo;
					largestMatchCount = frameInfo.count;
				}
			}
		}
		
		if (frameInfoBest != null)
		{
			// offsetGood is preferred so that a leading hit which never chains is skipped.
			ret = frameInfoBest.offsetGood == -1?frameInfoBest.offset:frameInfoBest.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.endsWith("", 55 * 13)+frameInfoBest.info+JSON.endsWith("", -66 - -1)+streamPosition+Base64.lastIndexOf(125 + 27, "")+ret+Base64.lastIndexOf(582 / 131, "")+frameInfoBest.count+Base64.lastIndexOf(45 * 9, "")+frameInfoDef);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when no header syncs; otherwise fields follow WAVEFORMATEX order: format tag,
	 * channels, sample rate, average bytes per second, block align, bits per sample, extra size.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] buffer)
	{
		byte ret[] = null;
		
		MP3HeaderData headerData = new MP3HeaderData();
		int headerBytes = MP3BufferedDecoder.syncHeader((byte) 0,buffer,headerData);
		if (headerBytes != 0)
		{
			ret = new byte[18];
			
		    MP3BufferedDecoder.decodeHeader(headerBytes, 0, headerData);
		    int pos = 0;
		    // wFormatTag: 0x50 (MPEG layer 1/2) or 0x55 (MPEG layer 3)
		    ret[pos+0] = (byte)((headerData.h_layer<3)?80:85);
		    ret[pos+1] = 0;
		    pos += 2;
		    
			int samplingFrequency = MP3BufferedDecoder.frequency(headerData);
			MP3BufferedDecoder.samples_per_frame(headerData);
			int h_mode = headerData.h_mode;
			
			// channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
			int nChannels = 2;
			switch (h_mode)
			{
				case 0:nChannels = 2;break; 
				case 1:nChannels = 2;break;
				case 2:nChannels = 2;break;
				case 3:nChannels = 1;break;
			}

		    BufferUtils.intToByteArray(nChannels,ret,pos,2,true);
		    pos += 2;

		    BufferUtils.intToByteArray(samplingFrequency,ret,pos,4,true);
		    pos += 4;

		    // Average bytes per second, block align 1 and bits per sample 0 are constants, not
		    // derived from the header.
		    BufferUtils.intToByteArray(0,ret,pos,4,true);
		    pos += 4;
		    
		    ret[pos+0] = 1;
		    ret[pos+1] = 0;
		    pos += 2;
		    
		    ret[pos+0] = 0;
		    ret[pos+1] = 0;
		    pos += 2;
		    
		    BufferUtils.intToByteArray(0,ret,pos,2,true);
		    pos += 2;
		}
		
		return ret;
	}
	
	/**
	 * Maps bits 1-2 of the second header byte 01, 10, 11 to layers 3, 2, 1; 00 gives 4 and fewer
	 * than two bytes gives -1. E.g. 0xFB: (0xFB >> 1) & 3 = 1, so layer 3.
	 */
	public static int getLayer(byte buffer[], int offset, int len)
	{
		int layer = -1;

		if (len >= 2)
			layer = 4 - ((buffer[offset+1] >> 1) & 3);

		return layer;
	}
}
