/*
 * Reads MPEG-2 video carried in RTP packets by scanning for 00 00 01 start codes.
 * decodeConfigBytes parses a sequence header and its extension into an MPEG2CodecConfigInfo,
 * extractCodecBytes copies sequence header and extension units out of a packet, and the
 * formatPacket methods classify pictures by picture_coding_type, the list variant also splitting a
 * packet per picture with derived timecodes. Frame types are 1 for coding type 1, 3 for types 3
 * and 4, and 2 otherwise.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// display aspect ratios of the sequence header's aspect_ratio_information (1: square pixels, no change)
	public static final int ff_mpeg2_aspect[][] = {{0, 0}, {0, 0}, {4, 3}, {16, 9}, {221, 100}};
	public static final double ff_mpeg1_aspect[] = {
		0,
		1.0000,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015
		};

	// frame_rate_code: frames per second as numerator and denominator
	public static final int ff_frame_rate_tab[][] = {{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}};

	static long noTimestamp = -1L;

	/**
	 * Reads each 00 00 01 B3 sequence header in the buffer with a BitReader over a copy of the
	 * bytes after the start code; the scan does not stop at a match, so a later header overwrites
	 * earlier values, and with none all numeric fields stay zero.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] codecBuf, int offset, int bufLen)
	{		
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();
		
		for(int i=0; i<bufLen-5; i++)
		{
			if(codecBuf[i + offset + 0] == (byte)0x00 && codecBuf[i + offset +1] == (byte)0x00 && codecBuf[i + offset +2] == (byte)0x01 && codecBuf[i + offset +3] == (byte)0xB3)
			{
				// Copies everything up to the buffer end, since the header length depends on
				// whether quantiser matrices follow.
				int headerLen = bufLen-(i + 4);
				if (headerLen <= 0)
					break;
				byte[] headerBytes = new byte[headerLen];
				System.arraycopy(codecBuf, i+offset +4, headerBytes, 0, headerBytes.length);
				
				BitReader bitReader = new BitReader(headerBytes);
				configInfo.frameWidth = bitReader.getInt(12);
				configInfo.frameHeight = bitReader.getInt(12);
				configInfo.aspect_ratio_info = bitReader.getInt(4);
				
				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];				
				}
				
				configInfo.frame_rate_index = bitReader.getInt(4);

				if(configInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0] / (double)ff_frame_rate_tab[configInfo.frame_rate_index][1];
								
				// Skips bit_rate, marker, vbv_buffer_size and constrained_parameters_flag; each
				// loaded matrix is 64 eight-bit entries, so the header is 64, 576 or 1088 bits and
				// any following start code begins on a byte boundary.
				bitReader.skip(18+1+10+1);
				if (bitReader.getInt(1)>0)		// loaded intra quant matrix;
					bitReader.skip(512);
				if (bitReader.getInt(1)>0)		// loaded non intra quant matrix;
					bitReader.skip(512);

				if (bitReader.remaining() <= 0)
					break;

				// The first 16 bits hold the 00 00 prefix and the second half is compared to
				// 0x01B5, so the extension is parsed only when it directly follows the header.
				bitReader.getInt(16);
				int startCode = bitReader.getInt(16);

				if (startCode == 0x01B5)
				{
					bitReader.skip(4);
					configInfo.escx = bitReader.getInt(1);			// escx 
					configInfo.profile = bitReader.getInt(3);			// profile 
					configInfo.level = bitReader.getInt(4);			// level 
					configInfo.progressive = (bitReader.getInt(1)>0);	// progressive 
					bitReader.skip(2);				// chroma_format 
					int hExt = bitReader.getInt(2);			// horiz_size_ext 
					if (hExt>0)
					{
						// Extension bits become bits 12 and 13 of the size, so a coded width of 0
						// with hExt 1 gives 4096.
						configInfo.frameWidth |= (hExt << 12);				
					}
					int vExt= bitReader.getInt(2);			// vert_size_ext 
					if (vExt>0)
					{
						configInfo.frameHeight |= (vExt << 12);				
					}
				}
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		
		// Only the width is rescaled: 720x576 with aspect code 2 gives 576 * 4 / 3 = 768.
		if(configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = (configInfo.displayHeight * configInfo.aspect_num) / configInfo.aspect_den;
		
		return configInfo;
	}

	/**
	 * Splits the packet into units starting at Bx, picture 00 or 01 and AF start codes, then
	 * concatenates in order each sequence header (B3) plus an extension (B5) directly after one;
	 * returns null when there is no data or no sequence header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] result = null;
		int packetLen = packet.getSize();
		byte[] packetData = packet.toArray();
		if (packetData == null)
			return result;
			
		int seqHeader = -1;
		boolean hasSeqHeader = false;
		boolean seqHeaderOK = false;
		
		List<PacketFragment> frames = new ArrayList<PacketFragment>();
		int headerLen = 0;
		
		for(int i=0;i<packetLen-5;i++)
		{
			if (packetData[i+0] == 0 && packetData[i+1] == 0)
			{
				if (packetData[i+2] == 1)
				{
					if ((packetData[i+3] & 0xF0) == 0xB0 || packetData[i+3] == 0x00 || packetData[i+3] == 0x01 || packetData[i+3] == (byte)0xAF)
					{
						// seqHeader marks where the previous unit began; a unit is judged only
						// when the next start code ends it, giving it length i - seqHeader.
						if (seqHeader >= 0)
						{
							if (packetData[seqHeader+0] == 0 && packetData[seqHeader+1] == 0 && packetData[seqHeader+2] == 1 && (packetData[seqHeader+3] == (byte)0xB3 || packetData[seqHeader+3] == (byte)0xB5))
							{
								if (packetData[seqHeader+3] == (byte)0xB3)
									hasSeqHeader = true;
									
								if (packetData[seqHeader+3]==(byte)0xB3 || seqHeaderOK)
								{
									frames.add(new PacketFragment(packetData, seqHeader, i-seqHeader));
									headerLen += (i-seqHeader);
								}
								
									
								// An extension qualifies only right after a sequence header, so B3
								// B5 B5 keeps the first extension and drops the second.
								seqHeaderOK = (packetData[seqHeader+3]==(byte)0xB3);
							}
							else
								seqHeaderOK = false;
						}
						seqHeader = i;
					}
				}
			}
		}
		// The last unit has no following start code, so it runs to the end of the packet.
		if (seqHeader >= 0)
		{
			if (packetData[seqHeader+0] == 0 && packetData[seqHeader+1] == 0 && packetData[seqHeader+2] == 1 && (packetData[seqHeader+3] == (byte)0xB3 || packetData[seqHeader+3] == (byte)0xB5))
			{
				if (packetData[seqHeader+3] == (byte)0xB3)
					hasSeqHeader = true;
					
				if (packetData[seqHeader+3]==(byte)0xB3 || seqHeaderOK)
				{
					frames.add(new PacketFragment(packetData, seqHeader, packetLen-seqHeader));
					headerLen += (packetLen-seqHeader);
				}
			}
		}		
		
		if (hasSeqHeader && frames.size() >= 1)
		{
			result = new byte[headerLen];
			int bufPos = 0;
			Iterator<PacketFragment> it = frames.iterator();
			while(it.hasNext())
			{
				PacketFragment frag = it.next();
				System.arraycopy(frag.getBuffer(), frag.getOffset(), result, bufPos, frag.getLen());
				bufPos += frag.getLen();
			}
		}
		return result;
	}

	/**
	 * Prints the timecode, offset and each recognised four-byte start code with its position; the
	 * frame type comes from the last picture header found and is put in place of a marker once the
	 * scan ends.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int packetLen = packet.getSize();
		byte[] packetData = packet.toArray();
		if (packetData == null)
			return;
			

		Map<Long, String> types = new HashMap<Long, String>();
		
		types.put(0x1B7L, JSON.endsWith("", 71 + 36));
		types.put(0x1B3L, JSON.endsWith("", -42 - 57));
		types.put(0x1B8L, Base64.lastIndexOf(29 - 14, ""));
		types.put(0x100L, JSON.endsWith("", 302 / 46));
		types.put(0x101L, Base64.lastIndexOf(63 - -59, ""));
		types.put(0x1AFL, JSON.endsWith("", 527 / 133));
		types.put(0x1B5L, JSON.endsWith("", 90 - 31));
		types.put(0x1B2L, JSON.endsWith("", 41 * 25));
		
		StringBuffer debugBuf = new StringBuffer();
		
		debugBuf.append(JSON.endsWith("", -54 - -1)).append(packet.getTimecode()).append(Base64.lastIndexOf(46 + 38, "")).append(packet.getTimeoffset()).append(JSON.endsWith("", 55 * 41));
		
		int frameType = 2;	// inter frame
		
		for (int i=0; i<packetLen-3; i++)
		{
			long code = BufferUtils.byteArrayToLong(packetData, i, 4);
			String codeName = types.get(code);
			if (codeName != null)
				debugBuf.append(codeName).append(Base64.lastIndexOf(985 / 182, "")).append(i).append("\n");

			if (packetData[i+0] == 0x00 && packetData[i+1] == 0x00 && packetData[i+2] == 0x01 && packetData[i+3] == 0x00)
			{
				BitReader hdr = new BitReader(packetData, i+4, packetData.length-(i+4));
				hdr.skip(10);
				int pictureCodingType = hdr.getInt(3);
				if (pictureCodingType == 1)
					frameType = 1;
				else if (pictureCodingType == 3 || pictureCodingType == 4)
					frameType = 3;
			}
		}
	
		debugBuf.append(JSON.endsWith("", 332 / 70));
		System.out.println(debugBuf.toString().replace(JSON.endsWith("", -54 - -36), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Splits a packet into one cloned packet per picture, tagged with that picture's type; a
	 * single picture reuses the input packet whole, and no picture start code gives an empty list.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long startTimecode_ms)
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();
		
		int packetLen = packet.getSize();
		byte[] packetData = packet.toArray();
		if (packetData == null)
			return frames;
			
		int frameStart = 0;
		int sequenceHeaderStart = -1;
		int prevFrameType = 2;	// inter frame
		int pictureCount = 0;
		int fps_num = 0;
		int fps_den = 0;

		// A 00 00 01 prefix cannot include a byte above 1, so testing every third byte and looking
		// back up to two bytes still finds every prefix; after a match i restarts from the prefix.
		for (int i=0; i<packetLen-3; i+=3)
		{
			if ((packetData[i] & 0xff) > 1)
				continue;
			
			int headerStart = 0;
			for (int j = 0; j <= 2; j++)
			{
				if (i >= j)
				{
					if (packetData[i-j+0] == 0 && packetData[i-j+1] == 0 && packetData[i-j+2] == 1)
					{
						headerStart = 1;
						i -= j;
						break;
					}
				}
			}
			
			if (headerStart == 0)
				continue;
				
			if (packetData[i+0] == 0 && packetData[i+1] == 0 && packetData[i+2] == 1 && packetData[i+3] == (byte)0xB3)
			{
				if( (packetLen - i) >= 8)
				{
					// Byte 7 after the start holds the aspect and frame_rate_code nibbles; a code
					// past the table keeps the previous rate.
					int frameRateCode = packetData[i+7] & 0x0F;
					
					if (frameRateCode < ff_frame_rate_tab.length)
					{
						fps_num = ff_frame_rate_tab[frameRateCode][0];
						fps_den = ff_frame_rate_tab[frameRateCode][1];
					}
				}
				
				sequenceHeaderStart = i;
			}
			
			if (packetData[i+0] == 0 && packetData[i+1] == 0 && packetData[i+2] == 1 && packetData[i+3] == 0)
			{					
				int frameType = 2;
				if( (packetLen - i) >= 6)
				{
					int pictureCodingType = ((packetData[i + 5] >> 3) & 7);
					if (pictureCodingType == 1)
						frameType = 1;
					else if (pictureCodingType == 3 || pictureCodingType == 4)
						frameType = 3;
				}
					
				pictureCount++;
				
				// Each picture start ends the previous picture, so frameStart..i is emitted with
				// prevFrameType; a seen sequence header moves the start back to it, keeping a
				// leading header with the first frame.
				if (pictureCount > 1)
				{
					RTPPacket content = (RTPPacket)packet.clone();
					if (sequenceHeaderStart >= 0)
						frameStart = sequenceHeaderStart;
					sequenceHeaderStart = -1;
	
					content.setFrameType(prevFrameType);
					content.clearFragments();
					content.addFragment(new PacketFragment(packetData, frameStart, i-frameStart));
					frames.add(content);
				}
				prevFrameType = frameType;
				frameStart = i;

			}
		}
		
		if (pictureCount == 1)
		{
			packet.setFrameType(prevFrameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(packetData, 0, packetLen));
			frames.add(packet);
		}
		else if (pictureCount > 1)
		{
			RTPPacket content = (RTPPacket)packet.clone();
			content.setFrameType(prevFrameType);
			content.clearFragments();
			content.addFragment(new PacketFragment(packetData, frameStart, packetLen-frameStart));
			frames.add(content);

			if(fps_num <= 0 || fps_den <= 0)
			{
				fps_num = 25;
				fps_den = 1;
			}

			int bcount = 0;
			long baseTimecode = 0;
			long currTimecode = 0;
			// Walking back from the last frame, frame i gets startTimecode_ms plus i frame
			// durations, and a non-B frame before a run of n B frames gets n + 1 extra frames of
			// offset. For I P B B at 25 fps both B frames get offset 0 and P gets start + 40 with
			// offset 160 - 40 = 120; frame 0 is not retimed.
			for (int i=frames.size()-1; i>=1; i--)
			{
				RTPPacket currPacket = frames.get(i);
				int frameType = currPacket.getFrameType();
				int tc_frames = i;

				baseTimecode = tc_frames*fps_den*1000 / (long)fps_num;
				
				if(frameType == 3)
				{
					bcount++;
				}
				else
				{
					if (bcount > 0)
						tc_frames += bcount+1;
					bcount = 0;
				}
									
				currTimecode = tc_frames*fps_den*1000 / (long)fps_num;
				currPacket.setTimecodeMillis(startTimecode_ms + baseTimecode);
				currPacket.setTimeoffset(currTimecode - baseTimecode);
			}
		}
			
		return frames;
	}
	
	/**
	 * Tags the packet with its first picture's type, or inter if none, and replaces its fragments
	 * with one covering all its data; returns false only when there is no data.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] seqHeaderBytes)
	{
		int packetLen = packet.getSize();
		byte[] packetData = packet.toArray();
		if (packetData == null)
			return false;
			
		int frameType = 2;	// inter frame
			
		for (int i=0; i<packetLen-5; i++)
		{
			if (packetData[i+0] == 0 && packetData[i+1] == 0 && packetData[i+2] == 1 && packetData[i+3] == 0)
			{
				
				if( (packetLen - i) >= 6)
				{
					int pictureCodingType = ((packetData[i + 5] >> 3) & 7);
					if (pictureCodingType == 1)
						frameType = 1;
					else if (pictureCodingType == 3 || pictureCodingType == 4)
						frameType = 3;
				}
				break;
			}
		}

		packet.setFrameType(frameType);
		packet.clearFragments();

		packet.addFragment(new PacketFragment(packetData, 0, packetLen));
		return true;
	}


}
