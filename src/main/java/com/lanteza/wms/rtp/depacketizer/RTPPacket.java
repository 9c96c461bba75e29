/*
 * Collects the byte fragments of one media payload and writes them into the track's media stream
 * behind a small header of one, two or five bytes. For H.264 video, write scans the 4-byte
 * length-prefixed NAL units to pick the frame type, optionally drops NAL units by type, and
 * gathers SPS and PPS units into codec configuration that is cached on the track. Before scanning,
 * repairWrappedNalUnits may replace the fragment list with one flattened array in which start
 * codes have been rewritten into length prefixes. The fragments list and size are shared state:
 * addFragment and clearFragments keep size equal to the summed fragment lengths, and every reader
 * and repair step relies on that. Stream properties are read once per instance on the first write.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Ordered slices of the payload. Some methods replace this list with one fragment over a
	 * freshly built array, so callers should not keep a reference to it across write or repair
	 * calls.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	/**
	 * Running byte total of the fragments. addFragment and clearFragments keep it in step with the
	 * list; setSize and incSize change only the number.
	 */
	protected int size = 0;
	/**
	 * write treats 9 as video, 8 as audio and 18 or 15 as data; codec 7 selects the H.264 NAL
	 * scanning path.
	 */
	protected int type = 9;
	protected int codec = 7;
	/**
	 * Placed in the upper nibble of the video header byte. For H.264, write resets it to 2 and
	 * raises it to 1 for keyframes, or sets 3 for B slices.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * In write, only a value above zero enables filtering: NAL units whose type is at or above
	 * this value are removed.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Cleared after the first successful property load, so later writes reuse the values already
	 * read.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Result of scanning the start-code-delimited NAL units embedded in an access unit delimiter:
	 * a keyframe flag and any SPS or PPS found.
	 */
	class AudDecode {
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	public RTPPacket()
	{
	}
	
	/**
	 * Copies the first min(len, size) bytes across the fragments. Returns null when that count is
	 * zero or negative. For example, fragments of 10 and 8 bytes with len 12 copy 10 bytes, then
	 * 2.
	 */
	public byte[] getBytes(int len)
	{
		byte[] data = null;
		int count = Math.min(len, size);
		if (count > 0)
		{
			data = new byte[count];
			int pos = 0;
			for (IPacketFragment fragment : fragments)
			{
				int copyLen = count - pos;
				if (copyLen > fragment.getLen())
					copyLen = fragment.getLen();
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, copyLen);
				pos += copyLen;
				if (pos >= len)
					break;
			}
		}
		return data;
	}
	
	@Override
	public RTPPacket clone()
	{
		// The copy gets its own fragment list, but that list holds the same fragment objects, so
		// the buffers are shared with this packet.
		RTPPacket clone = new RTPPacket();
		
		clone.seq = this.seq;
		clone.timecode = this.timecode;
		clone.timecodeMillis = this.timecodeMillis;
		clone.timeoffset = this.timeoffset;
		clone.size = this.size;
		clone.type = this.type;
		clone.codec = this.codec;
		clone.frameType = this.frameType;
		clone.debugLog = this.debugLog;
		clone.isRTPPacketDebug = this.isRTPPacketDebug;
		clone.nalUnitFilter = this.nalUnitFilter;
		clone.isISliceKey = this.isISliceKey;
		clone.isAllISliceKey = this.isAllISliceKey;
		clone.getProperties = this.getProperties;
		clone.fixH264WrappingProblems = this.fixH264WrappingProblems;
			
		clone.fragments.addAll(this.fragments);
		return clone;
	}	
	

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list, not a copy. Adding to it directly bypasses the size bookkeeping.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int count = fragments.size();
		if (count > 0)
			return fragments.get(count - 1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void incSize(int size)
	{
		this.size += size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Appends the fragment and grows size by its length. Inserting at a position does the same, so
	 * order changes never affect the total.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int pos, PacketFragment fragment)
	{
		fragments.add(pos, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack track, long absoluteTimecode)
	{
		write(track, absoluteTimecode, false);
	}
	
	/**
	 * Returns null when there are no fragments. A single fragment starting at offset 0 returns its
	 * own buffer uncopied, so writes to the result change the packet.
	 */
	public byte[] toArray()
	{
		int numFragments = fragments.size();
		if (numFragments > 0)
		{	
			byte[] rtpDataArray = null;
			
			if (numFragments == 1)
			{
				IPacketFragment fragment = fragments.get(0);
				if (fragment.getOffset() == 0)
					rtpDataArray = fragment.getBuffer();
			}

			if (rtpDataArray == null)
			{
				// Several fragments, or one with a nonzero offset, are concatenated into a new
				// array sized from size.
				rtpDataArray = new byte[size];

				int offset = 0;	
				for (IPacketFragment fragment : fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpDataArray, offset, fragment.getLen());
					offset += fragment.getLen();
				}
			}
			
			return rtpDataArray;
		}
		
		return null;
	}
	
	
	/**
	 * Detects two cases where a single outer 4-byte length covers the whole packet. It converts
	 * the embedded 00 00 00 01 start codes into 4-byte lengths and replaces fragments with one
	 * fragment over the rebuilt array. It returns true when either rewrite happened.
	 */
	private final boolean repairWrappedNalUnits(RTPTrack track, PacketFragmentListReader reader)
	{
		boolean isFixed = false;
		
		byte[] nalUnitLenArray = new byte[5];
		
		int rawPktSize = getSize();
		// Needs more than 8 bytes because two 4-byte groups are read: the outer length, then the
		// four bytes after it.
		if (reader.remaining() > 8)
		{
			try
			{
				// first check to see that we have more than one NAL unit and that the first length is the end of the packet
				reader.get(nalUnitLenArray, 0, 4);
				int nalUnitLen = (int)com.lanteza.util.BufferUtils.byteArrayToInt(nalUnitLenArray, 0, 4);
				
				reader.get(nalUnitLenArray, 0, 4);
				
				// Case one: the outer length equals the packet size minus 4 and is followed
				// directly by a 4-byte start code.
				if (nalUnitLen == rawPktSize-4 && nalUnitLenArray[0] == 0 && nalUnitLenArray[1] == 0 && nalUnitLenArray[2] == 0 && nalUnitLenArray[3] == 1)
				{
					int lengthPos = -1;
					byte[] packetData = toArray();
					
					// repair the packets
					for (int i=4; i<packetData.length-4; i++)
					{
						if (packetData[i] == 0 && packetData[i+1] == 0 && packetData[i+2] == 0 && packetData[i+3] == 1)
						{
							if (lengthPos >= 0)
								com.lanteza.util.BufferUtils.intToByteArray(i-lengthPos-4, packetData, lengthPos, 4);
							lengthPos = i;
						}
					}
					
					if (lengthPos >= 0)
						com.lanteza.util.BufferUtils.intToByteArray(packetData.length-lengthPos-4, packetData, lengthPos, 4);
					
					fragments.clear();
					// Offset 4 drops the outer length, so the 24 remaining bytes are two
					// length-prefixed NAL units.
					fragments.add(new PacketFragment(packetData, 4, packetData.length-4));
					size = packetData.length - 4;
					isFixed = true;
				}
			
				// second: fix for rtp packets that are sending out AVCC formatted packets
				int nalUnitType = nalUnitLenArray[0] & 0x1f;
				// The second rewrite runs only when this track info entry is missing or empty.
				String options = track.getTrackInfo(JSON.endsWith("", 45 * 43));
				if (options == null)
					options = "";
				
				if (options.equals(""))
				{
					if (nalUnitLen == rawPktSize-4 && nalUnitType != 1 && nalUnitType != 5)
					{
						// Starting lengthPos at 0 makes the first start code found overwrite the
						// outer length at position 0 with i-4, and the whole array, prefix
						// included, is kept.
						int lengthPos = 0;
						byte[] packetData = toArray();
						
						// repair the packets
						for (int i=4; i<packetData.length-4; i++)
						{
							if (packetData[i] == 0 && packetData[i+1] == 0 && packetData[i+2] == 0 && packetData[i+3] == 1)
							{
								if (lengthPos >= 0)
									com.lanteza.util.BufferUtils.intToByteArray(i-lengthPos-4, packetData, lengthPos, 4);
								lengthPos = i;
							}
						}
						
						if (lengthPos >= 0)
							com.lanteza.util.BufferUtils.intToByteArray(packetData.length-lengthPos-4, packetData, lengthPos, 4);
						
						fragments.clear();
						fragments.add(new PacketFragment(packetData, 0, packetData.length));
						size = packetData.length;
						isFixed = true;
					}
					
				}
			}
			catch(Exception e)
			{
			}
		}
		return isFixed;
	}
	
	/**
	 * Scans the length-prefixed NAL units for SPS, PPS and access unit delimiters, and may set
	 * frameType to 1 as a side effect. Missing SPS or PPS are filled from the track. It returns a
	 * result only when both are present, otherwise null.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		byte[] nalUnitLenArray = new byte[5];

		int rawPktSize = getSize();
		
		PacketFragmentListReader reader = new PacketFragmentListReader(this.fragments, rawPktSize);

		if (fixH264WrappingProblems)
		{
			// The repair may replace fragments and size, so the reader is rebuilt over the new
			// list.
			repairWrappedNalUnits(track, reader);
			
			rawPktSize = getSize();
			reader = new PacketFragmentListReader(this.fragments, rawPktSize);
		}
		
		// Five bytes are the minimum for one 4-byte length prefix plus the NAL header byte.
		while (reader.remaining() >= 5)
		{
			reader.get(nalUnitLenArray);
			
			int nalUnitLen = (int)com.lanteza.util.BufferUtils.byteArrayToInt(nalUnitLenArray, 0, 4);

           	// Stops on a zero or negative length, or one claiming more body bytes than remain.
           	if (nalUnitLen < 1 || nalUnitLen-1 > reader.remaining())
           		break;

           	int nalType = nalUnitLenArray[4] & 0x1f;
           	// Counts the body bytes already consumed after the header byte, so the later skip
           	// moves only past the rest of this NAL unit.
           	int packetOffset = 0;
           	
			// 7: SPS, 8: PPS
			if (nalUnitLen > 1 && (nalType == 7 || nalType == 8))
			{
				if (reader.remaining() >= nalUnitLen-1-packetOffset)
				{
					byte[] nalUnitArray = new byte[nalUnitLen];
					nalUnitArray[0] = nalUnitLenArray[4];
					packetOffset += nalUnitLen-1;
					// The header byte already read is stored at index 0, so the copy holds the
					// full NAL unit.
					reader.get(nalUnitArray, 1, nalUnitLen-1);
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalType == 7)
						codecConfigInfo.sps  = nalUnitArray;
					else if (nalType == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnitArray);
					}
				}
			}
			// 9: access unit delimiter
			else if (nalUnitLen > 1 && nalType == 9)
			{
				if (reader.remaining() >= nalUnitLen-1-packetOffset)
				{
					byte[] nalUnitArray = new byte[nalUnitLen];
					nalUnitArray[0] = nalUnitLenArray[4];
					packetOffset += nalUnitLen-1;
					reader.get(nalUnitArray, 1, nalUnitLen-1);
					// Delimiter contents from index 3 onward are searched for start codes, and SPS
					// or PPS found there replace any gathered earlier.
					AudDecode audDecode = decodeAud(nalUnitArray, 3, nalUnitArray.length-3);
					if (audDecode.isKeyFrame)
						this.frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			if (reader.remaining() >= nalUnitLen-1-packetOffset)
			{
				reader.skip(nalUnitLen-1-packetOffset);
	
				if (reader.remaining() == 0)
					break;
			}
			else
				break;
		}
		if (codecConfigInfo != null)
		{
			// With a null track there is no fallback, and the method returns null unless the
			// packet carried both SPS and PPS.
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();
			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();
			if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
				return codecConfigInfo;
		}
		
		return null;
	}
	
	/**
	 * Classifies one embedded NAL unit. Type 5 marks a keyframe. Types 7 and 8 are copied into the
	 * config, with PPS appended so several can accumulate. Type 1 is a keyframe only when its
	 * slice type is 2 or 7.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] dataArray, int offset, int count)
	{
		if (count < 1)
			return;
			
		int nalUnitType = dataArray[offset] & 0x1f;
		if (nalUnitType == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nalUnitType == 7 || nalUnitType == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();

			byte[] nalUnitArray = new byte[count];
			System.arraycopy(dataArray, offset, nalUnitArray, 0, count);
			
			if (nalUnitType == 7)
				audDecode.codecConfigInfo.sps  = nalUnitArray;
			else if (nalUnitType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnitArray);
			}
		}
		else if (nalUnitType == 1)
		{
			byte[] sliceHeaderArray = new byte[20];
			int headerLen = 0;
			// Collects up to 20 bytes after the header byte, dropping emulation-prevention 03
			// bytes that follow 00 00. The first first-index bytes are always kept.
			for(int i=1;i<sliceHeaderArray.length + 1 && i<count; i++) 
			{
				// skip escape byte if present
			    if (i < 2 || dataArray[offset+i] != 3 || !(dataArray[offset+i-1] == 0 && dataArray[offset+i-2] == 0))
			    	sliceHeaderArray[headerLen++] = dataArray[offset+i];
			}
			
			// The first Exp-Golomb value is the first macroblock in the slice; the second is the
			// slice type.
			BitReader br = new BitReader(sliceHeaderArray, headerLen);
			br.readExpGolomb(); // first MB in slice
			int sliceType = br.readExpGolomb(); // slice type
			
			switch (sliceType) {
	            case 2: case 7:
		            audDecode.isKeyFrame = true;
				break;
	
	            default:
				break;
	        }
		}
	}

	/**
	 * Splits the range on 3-byte 00 00 01 start codes and passes each segment to decodeAudNALUnit.
	 * A segment ends where the next start code begins.
	 */
	public AudDecode decodeAud(byte[] dataArray, int offset, int count)
	{
		AudDecode audDecode = new AudDecode();
		
		int nalUnitCount = 0;
		int lastStartCodePos = -1;
		
		// Stops 3 short of count so the three-byte comparison stays inside the range.
		for (int i=0; i<count-3; i++)
		{
			if (dataArray[offset+i] == 0 && dataArray[offset+i+1] == 0 && dataArray[offset+i+2] == 1)
			{
				if (lastStartCodePos >= 0)
				{
					nalUnitCount++;
					decodeAudNALUnit(audDecode, dataArray, offset+lastStartCodePos, i-lastStartCodePos);
				}
				// Points just past the start code, at the NAL header byte.
				lastStartCodePos = i+3;
			}
		}
		
		// The last segment runs to the end of the range. With no start code found, nothing is
		// decoded and both results stay unset.
		if (lastStartCodePos > 0)
		{
			nalUnitCount++;
			decodeAudNALUnit(audDecode, dataArray, offset+lastStartCodePos, count-lastStartCodePos);
		}

		return audDecode;
	}


	/**
	 * Loads filtering, keyframe and debug settings from the stream properties. A null stream
	 * leaves the flag set, so a later write with a stream still loads them.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			// An unset property yields 0, which replaces the initial -1 but still leaves filtering
			// off.
			nalUnitFilter = stream.getProperties().getPropertyInt(JSON.endsWith("", 100 - 75), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(46 + 97,""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(21 * 5,""), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(com.lanteza.util.Base64.lastIndexOf(5*61,""), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.endsWith("",33*37), isRTPPacketDebug);
			// Enabling the packet-debug property also turns on debugLog, and its messages are then
			// logged at info level instead of debug.
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}
	
	/**
	 * Converts Annex B start codes into 4-byte length prefixes. Packets shorter than 4 bytes, or
	 * not starting with a start code, are left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int packetSize = this.getSize();
		
		byte[] packetArray = new byte[packetSize];
		
		int pos = 0;
		// Flattens all fragments into one array so start codes split across fragment boundaries
		// can be found.
		for (Object object : fragments.toArray())
		{
			IPacketFragment fragment = (IPacketFragment)object;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetArray, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		
		if (packetSize >= 4)
		{
			// With 4-byte start codes, each one is overwritten in place by the length of the NAL
			// unit after it, so the array size stays the same.
			if (packetArray[0] == 0 && packetArray[1] == 0 && packetArray[2] == 0 && packetArray[3] == 1)
			{
				int lengthPos = 0;

				// repair the packets
				for (int i=4; i<packetArray.length-4; i++)
				{
					if (packetArray[i] == 0 && packetArray[i+1] == 0 && packetArray[i+2] == 0 && packetArray[i+3] == 1)
					{
						if (lengthPos >= 0)
							com.lanteza.util.BufferUtils.intToByteArray(i-lengthPos-4, packetArray, lengthPos, 4);
						lengthPos = i;
					}
				}
				if (lengthPos >= 0)
					com.lanteza.util.BufferUtils.intToByteArray(packetArray.length-lengthPos-4, packetArray, lengthPos, 4);
				
				fragments.clear();
				fragments.add(new PacketFragment(packetArray, 0, packetArray.length));
				size = packetArray.length;
			}
			else if (packetArray[0] == 0 && packetArray[1] == 0 && packetArray[2] == 1)
			{
				//00 00 01 XX 
				
				fragments.clear();
				// A 3-byte start code cannot hold a 4-byte length, so each NAL unit becomes a new
				// length fragment plus a fragment into packetArray, and size is recounted.
				size = 0;

				int lengthPos = 0;
				for (int i=3; i<packetArray.length-3; i++)
				{
					if (packetArray[i] == 0 && packetArray[i+1] == 0 && packetArray[i+2] == 1)
					{
						if (lengthPos >= 0)
						{
							// Example: 00 00 01, 5 bytes, 00 00 01, 3 bytes (14 total). At i=8 the
							// length is 8-0-3=5 and the tail gives 14-8-3=3, so size becomes
							// 4+5+4+3=16.
							int naluLen = i-lengthPos-3; 
							byte[] lengthHeader = BufferUtils.intToByteArray(naluLen, 4);
							fragments.add(new PacketFragment(lengthHeader, 0, lengthHeader.length));
							fragments.add(new PacketFragment(packetArray, lengthPos+3, naluLen));
							this.size += lengthHeader.length+naluLen;
						}
						lengthPos = i;
					}
				}
				
				if (lengthPos >= 0)
				{
					int naluLen = packetArray.length-lengthPos-3;
					byte[] lengthHeader = BufferUtils.intToByteArray(naluLen, 4);
					fragments.add(new PacketFragment(lengthHeader, 0, lengthHeader.length));
					fragments.add(new PacketFragment(packetArray, lengthPos+3, naluLen));
					this.size += lengthHeader.length+naluLen;
				}
			}				
		}
	}
	
	/**
	 * This is the main write call to play the stream packet.
	 * 
	 * @param track
	 * @param absoluteTimecode
	 * @param quiet
	 */
	public void write(RTPTrack track, long absoluteTimecode, boolean quiet)
	{
		// In quiet mode nothing is parsed or sent, so properties and frame type stay untouched.
		if (quiet)
			return;

		try
		{
			byte[] rtpDataArray = null;
			IMediaStream stream = track.getRTPStream().getStream();
			boolean sendData = true;

			loadStreamProperties(stream);

			// 9: video
			if (type == 9)
			{
				// 7: H.264
				if (codec == 7)
				{
					frameType = 2;

					byte[] nalUnitLenArray = new byte[5];
					byte[] sliceHeaderArray = new byte[20];
					byte[] rbspArray = new byte[20];
					int rawPktSize = getSize();				
						
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, rawPktSize);
					
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(track, reader);
						rawPktSize = getSize();
						reader = new PacketFragmentListReader(fragments, rawPktSize);
					}
					
					// Holds placeholder fragments with a null buffer and offsets into the packet.
					// They receive a real buffer only if a NAL unit is actually removed.
					List<IPacketFragment> filteredFragmentList = null;
					boolean removedNALU = false;

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					
					if (nalUnitFilter > 0)
						filteredFragmentList = new ArrayList<IPacketFragment>();
					
					// only send once a media NAL unit has been seen
					sendData = false;
					
					// Walks the NAL units while bytes remain. sendData turns true only when a
					// media-bearing unit is seen, so a packet of only SPS and PPS updates config
					// without sending media.
					do
					{
						// trailing bytes too short for a NAL unit header
						if (reader.remaining() < 5)
						{
							// count() is the number of bytes already consumed, so the packet is
							// trimmed to the complete NAL units before these trailing bytes.
							int packetLen = reader.count();
							if (packetLen < 0)
								packetLen = 0;
							if (packetLen > 0)
								PacketFragmentListReader.trim(fragments, packetLen);
							this.size = packetLen;
							if (!quiet)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(com.lanteza.util.Base64.lastIndexOf(48 - -31,""));
							break;
						}
						
						// Offset of this NAL unit's length prefix within the packet, used as the
						// filtered fragment's offset.
						int skipCurrent = reader.count();
						reader.get(nalUnitLenArray);
						
						int nalUnitLen = (int)com.lanteza.util.BufferUtils.byteArrayToInt(nalUnitLenArray, 0, 4);
						byte nalUnitHeaderByte = nalUnitLenArray[4];

			           	int nalType = nalUnitLenArray[4] & 0x1f;

			           	// A length that overruns the remaining bytes stops the scan without
			           	// trimming.
			           	if (nalUnitLen-1 > reader.remaining() || nalUnitLen < 0)
			           		break;
			           	
			           	// A filtered fragment spans the 4-byte prefix plus the NAL unit.
			           	int nalUnitFilterLen = nalUnitLen+4;
	
			           	if (debugLog)
			           	{
			           		String logStr = JSON.endsWith("", 156 / 42) + Integer.toHexString(nalUnitHeaderByte & 0xff) + JSON.endsWith("", 77 + 18) + nalUnitLen + "" + rawPktSize + com.lanteza.util.Base64.lastIndexOf(53 * 7,"") + H264Utils.nalUnitTypeToStr(nalType);
			           		if (isRTPPacketDebug)
			           			WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
			           		else
			           			WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
			           	}
			           	
			           	// Bytes of this NAL body already read here; the skip at the bottom
			           	// subtracts them.
			           	int packetOffset = 0;
		           		
			           	// 5: IDR slice
			           	if (nalType == 5)
			           	{
		           			// IDR slices are keyframes and need no slice-header decode.
		           			this.frameType = 1;
		           			sendData = true;
						}
			           	// 9: access unit delimiter
			           	else if (nalType == 9)
			           	{
			           		sendData = true;
							if (reader.remaining() >= nalUnitLen-1-packetOffset)
							{
								byte[] nalUnitArray = new byte[nalUnitLen];
								nalUnitArray[0] = nalUnitLenArray[4];
								packetOffset += nalUnitLen-1;
								reader.get(nalUnitArray, 1, nalUnitLen-1);
								AudDecode audDecode = decodeAud(nalUnitArray, 3, nalUnitArray.length-3);
								if (audDecode.isKeyFrame)
									this.frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
			           	}
			           	else if (nalType != 7 && nalType != 8)
			           	{
			           		// 1: non-IDR slice
			           		if (nalType == 1)
			           		{
			           			sendData = true;
								// Reads at most 20 slice-header bytes, capped by both the
								// remaining data and this NAL's body length, and counts them in
								// packetOffset.
								packetOffset = sliceHeaderArray.length;
								if (packetOffset > reader.remaining())
									packetOffset = reader.remaining();
								if (packetOffset > nalUnitLen-1)
									packetOffset = nalUnitLen-1;
								reader.get(sliceHeaderArray,0,packetOffset);
								int offset= 0;
								// Removes emulation-prevention 03 bytes after 00 00 so the
								// Exp-Golomb values are read from the raw bits.
								for(int i = 0; i < packetOffset; i++) {
									// skip escape byte if present
								    if (i < 2 || sliceHeaderArray[i] != 3 || !(sliceHeaderArray[i-1] == 0 && sliceHeaderArray[i-2] == 0)) {
								    	rbspArray[offset++] = sliceHeaderArray[i];
								    }
								}
								BitReader br = new BitReader(rbspArray, offset);
								br.readExpGolomb(); //Skip the startMbNum
								int sliceType = br.readExpGolomb();
								
								switch (sliceType) {
			                        case 2: case 7:
			            				frameType = isISliceKey ? 1 : 2;
			                        	break;
		
			                        case 1: case 6:
			                        	frameType = 3;
			                        	break;
			                        default:
			                        	break;
			                    }
			            		
			            		// When set, every non-IDR slice is marked as a keyframe regardless
			            		// of its slice type.
			            		if (isAllISliceKey)
			            			frameType = 1;
			            		
				           		if (debugLog)
				           		{
				           			String logStr = JSON.endsWith("", 9 * 7) + sliceType + JSON.endsWith("", 16 - -37) + frameType + "" + FLVUtils.frameTypeToString(frameType) + JSON.endsWith("", -12 + 78) + isISliceKey + JSON.endsWith("", 29 * 25) + isAllISliceKey;
				           			if (isRTPPacketDebug)
				           				WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
				           			else
				           				WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
				           		}
			           		}
			           		else if (nalType <= 6)
			           		{
			           			// Types 0 and 2 to 6 also count as media. Types above 9 never set
			           			// sendData.
			           			sendData = true;
			           		}
			           	}
						else if (reader.remaining() >= nalUnitLen-1-packetOffset)
						{
							// 7: SPS, 8: PPS
							byte[] nalUnitArray = new byte[nalUnitLen];
							// SPS and PPS are copied whole; later PPS units are appended, and a
							// later SPS replaces the earlier one.
							nalUnitArray[0] = nalUnitLenArray[4];
							packetOffset += nalUnitLen-1;
							reader.get(nalUnitArray, 1, nalUnitLen-1);
							if (codecConfigInfo == null)
								codecConfigInfo = new RTPPacketCodecConfigInfo();
							
							if (nalType == 7)
								codecConfigInfo.sps  = nalUnitArray;
							else if (nalType == 8)
							{
								if (codecConfigInfo.ppss == null)
									codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.add(nalUnitArray);
							}
						}
			           	
						// Example: a filter of 6 keeps types 1 to 5 and removes SEI, SPS, PPS and
						// delimiters, marking removedNALU.
						if (nalUnitFilter > 0)
						{
							if (nalType < nalUnitFilter)
								filteredFragmentList.add(new PacketFragment(null, skipCurrent, nalUnitFilterLen));
							else
								removedNALU = true;
						}
			           	
						if (reader.remaining() < nalUnitLen-1-packetOffset)
						{
							// Equals skipCurrent: the packet is cut back to the start of this
							// incomplete NAL unit.
							int packetLen = reader.count() - 5 - packetOffset;
							if (packetLen < 0)
								packetLen = 0;
							if (packetLen > 0)
								PacketFragmentListReader.trim(fragments, packetLen);
							this.size = packetLen;
							if (!quiet)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.endsWith("", 19 * 57));
							break;		
						}
						
						// Moves past the unread rest of this NAL unit; the loop ends when nothing
						// remains.
						reader.skip(nalUnitLen-1-packetOffset);
					}
					while (reader.remaining() != 0);
					
					// Rebuilds only when something was removed. The packet is flattened, and the
					// kept placeholders are pointed at the flat array so their stored offsets
					// become valid.
					if (filteredFragmentList != null && removedNALU && getSize() >= 0)
					{
						rtpDataArray = new byte[getSize()];
						
		    			int rtpDataOffset = 0;
		    			for (IPacketFragment fragment : fragments)
		    			{
		    				int fragmentLen = fragment.getLen();
		    				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), rtpDataArray, rtpDataOffset, fragmentLen);
		    				rtpDataOffset += fragmentLen;
		    			}
		    			
		    			this.size = 0;
		    			for (IPacketFragment fragment : filteredFragmentList)
		    			{
		    				fragment.setBuffer(rtpDataArray);
		    				this.size += fragment.getLen();
		    			}
		    			
		    			fragments = filteredFragmentList;
					}
	
					// rtpDataArray is reused here for the formatted config and is replaced by the
					// header below.
					if (codecConfigInfo != null)
					{
						boolean writeConfig = false;
						boolean changed = false;
						rtpDataArray = null;

						// Config is built only when both SPS and PPS are in hand; this path has no
						// fallback to the track.
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIdArray = track.getProfileLevelIdBytes();
							rtpDataArray = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdArray);
							if (rtpDataArray != null)
							{
								// With no cached config, the first one is both stored and written
								// to the stream.
								byte[] cachedCodecConfig = track.getCodecConfig();
								if (cachedCodecConfig == null)
								{
									writeConfig = true;
									changed = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(rtpDataArray, 0, rtpDataArray.length);
										String profileLevelHeader = "";
										if (codecConfigParts != null)
										{
											String profileLevelId = codecConfigParts.getProfileLevelIdStr();
											if (profileLevelId.length() > 0)
												profileLevelHeader += JSON.endsWith("", 819 / 157) + profileLevelId.toUpperCase();
	
											String spropParameterSets = codecConfigParts.getSpropParameterSetsStr();
											if (spropParameterSets.length() > 0)
												profileLevelHeader += JSON.endsWith("", 202 / 32) + spropParameterSets;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", 121 + 23) + profileLevelHeader);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", 564 / 132) + BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(com.lanteza.util.Base64.lastIndexOf(49 * 33,"") + BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", -38 - 60) + configInfo.toString());
									}
									// A differing config is always cached, but written to the
									// stream only when sendCodecConfigChanges is set.
									changed = !Arrays.equals(cachedCodecConfig, rtpDataArray);
									if (sendCodecConfigChanges)
										writeConfig = !Arrays.equals(cachedCodecConfig, rtpDataArray);
								}
							}
						}
						if (changed)
							track.setCodecConfig(rtpDataArray);
						if (writeConfig)
							RTPUtils.writeCodecConfig(track, absoluteTimecode, rtpDataArray);
					}
				}

				// Codecs 7, 8, 10 and 11 get a 5-byte header; any other video codec gets a single
				// byte.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						rtpDataArray = new byte[5];
						// Frame type goes in the high nibble and codec in the low; for example,
						// frameType 1 and codec 7 give 0x17.
						rtpDataArray[0] = (byte)((frameType << 4) + codec);
	 					rtpDataArray[1] = 1;
						// The lower 24 bits of timeoffset are stored most significant byte first;
						// higher bits are dropped.
						rtpDataArray[2] = (byte)((timeoffset >> 16) & 0xFF);
						rtpDataArray[3] = (byte)((timeoffset >> 8) & 0xFF);
						rtpDataArray[4] = (byte)((timeoffset) & 0xFF);
						break;		
					default:
						rtpDataArray = new byte[1];
						rtpDataArray[0] = (byte)((frameType << 4) + codec);
						break;
				}
			}
			// 8: audio
			else if (type == 8)
			{
				// For audio the nibbles swap: codec high, frameType low. For example, codec 10
				// with frameType 15 gives 0xAF, followed by a second byte of 1.
				switch (codec)
				{
					case 10:
						rtpDataArray = new byte[2];
						rtpDataArray[0] = (byte)((codec << 4) + frameType); 
						rtpDataArray[1] = 1;
						break;		
					default:
						rtpDataArray = new byte[1];
						rtpDataArray[0] = (byte)((codec << 4) + frameType);
						break;
				}				
			}
			
			// For types other than 9 and 8, rtpDataArray stays null and only the fragments are
			// sent.
			if (sendData)
			{
				if (stream != null)
				{
					// len counts exactly the bytes added below: the header plus each fragment of
					// positive length, matching the skip rule in the send loop.
					int len = 0;
					if (rtpDataArray != null)
						len = rtpDataArray.length;

					if (fragments != null)
					{
						for (IPacketFragment fragment : fragments)
						{
							int fragmentLen = fragment.getLen();
							if (fragmentLen <= 0)
								continue;
							
							len += fragmentLen;
						}
					}
					
					if (len > 0)
					{					
						// Runs before the packet is started, and only when there are bytes to
						// send.
						track.checkSendMetadata(absoluteTimecode);
						
						if (debugLog)
						{
							String logStr = com.lanteza.util.Base64.lastIndexOf(565 / 92,"") + (type == 9 ? com.lanteza.util.Base64.lastIndexOf(695 / 110,"") : com.lanteza.util.Base64.lastIndexOf(17 * 11,"")) + com.lanteza.util.Base64.lastIndexOf(45 * 39,"") + len + JSON.endsWith("", 36 + 46) + absoluteTimecode + "" + timecode + "" + System.currentTimeMillis() + "" + timeoffset + (type == 9 ? JSON.endsWith("", 20 - -24) + (frameType == 1) : "");
						
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						
						}
						// The timecode and total size are set and the packet is started before any
						// bytes are added; the header goes first, then the fragments.
						if (type == 9)
						{
							stream.setVideoTC(absoluteTimecode, true);
							stream.setVideoSize(len);
							stream.startVideoPacket();
			
							if (rtpDataArray != null)
								stream.addVideoData(rtpDataArray, 0, rtpDataArray.length);
						}
						else if (type == 8)
						{
							stream.setAudioTC(absoluteTimecode, true);
							stream.setAudioSize(len);
							stream.startAudioPacket();
			
							if (rtpDataArray != null)
								stream.addAudioData(rtpDataArray, 0, rtpDataArray.length);
							
						}
						else if (type == 18 || type == 15)
						{
							stream.setDataType(type);
							stream.setDataTC(absoluteTimecode, true);
							stream.setDataSize(len);
							stream.startDataPacket();

							if (rtpDataArray != null)
								stream.addDataData(rtpDataArray, 0, rtpDataArray.length);
						}
						
						if (fragments != null)
						{
							for (IPacketFragment fragment : fragments)
							{
				    			int fragmentLen = fragment.getLen();
				    			if (fragmentLen <= 0)
				    				continue;
				    			
								if (type == 9)
									stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								else if (type == 8)
									stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								else if (type == 18 || type == 15)
									stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the write after logging, possibly after part of the packet was
			// already added to the stream.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(JSON.endsWith("", -44 - 21) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
	
}
