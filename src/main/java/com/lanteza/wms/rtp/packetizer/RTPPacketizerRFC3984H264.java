/*
 * Turns AVC video packets in FLV layout into H.264 RTP payloads. Each frame's length-prefixed NAL
 * units are read from offset 5 and queued as pending blocks with the payload starting at offset 12
 * of each buffer. A NAL goes out as a plain single-NAL packet, inside a STAP-A aggregate (type
 * 24), or split into FU-A fragments (type 28). handleAMFPacket reads a stream property once, then
 * routes every packet to the single- or multi-optimization path. Both paths send RTCP first, keep
 * codec config from sequence headers across frames and end each media frame with
 * writePendingBlocks. getDescribeInfo builds the SDP text from an AVCC record, falling back to the
 * track's stored sizes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// uses isBalanced to balance the size of the fragmented packets
// uses singleOptimization to aggregate packets where possible

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit excluding the 12 leading bytes: a larger NAL is FU-A fragmented, and a STAP-A
	 * aggregate must fit within it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NALs waiting to be aggregated in the multi path, kept in step with pendingCount and
	 * pendingSize.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the multi path spreads a large NAL evenly across fragments instead of filling
	 * each fragment and leaving a short last one.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Timestamp of the last media frame in track timescale units.
	 */
	protected long lastTimecode = -1;
	/**
	 * Picks the per-frame path; it can be overridden once from stream properties, guarded by
	 * inited.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	/**
	 * Replaced on each AVC sequence header; h264CodecConfigInfo supplies the NAL length-prefix
	 * size, which is 4 while it is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264() 
	{
		super();
		// Dynamic payload type used in the SDP lines and passed to writePendingBlocks.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream mediastream, RTPTrack rtptrack, AMFPacket amfPacket, long deltaTime)
	{
		// The property is read on the first packet only, so later changes to it have no effect; a
		// null stream or null properties keep the default.
		if (!inited)
		{
			if (mediastream != null)
			{
				WMSProperties props = mediastream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(Base64.lastIndexOf(-45 - -57, ""), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outStream, mediastream, rtptrack, amfPacket, deltaTime);
		else
			return handleAMFPacketMultiOptimization(outStream, mediastream, rtptrack, amfPacket, deltaTime);
	}
	
	/**
	 * Decides once for the whole frame: if no NAL exceeds maxPacketSize, there are at least two
	 * and their STAP-A total fits, one aggregate packet is built; otherwise each NAL is sent alone
	 * or split into FU-A fragments of maxPacketSize-2 bytes.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream mediastream, RTPTrack rtptrack, AMFPacket amfPacket, long deltaTime)
	{
		int totalSent = 0;
		
		totalSent += rtcpSender.sendRTCP(outStream, this, mediastream, rtptrack, amfPacket, deltaTime);
		
		try
		{
			// Under 9 bytes there is no room for the 5-byte header plus a 4-byte length prefix, so
			// only RTCP is sent.
			if (amfPacket.getSize() < 9)
				return totalSent;
			
			byte[] frameBA = amfPacket.getData();
			int frameLen = amfPacket.getSize();

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
		
			// Codec 7 with a second byte other than 1 is not NAL data; only 0 (sequence header)
			// updates the config, and other values send nothing.
			if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
			{
				// update pps, sps, etc. on AVC_SEQUENCE_HEADER
				if (secondByte == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(frameBA, 5, frameLen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(frameBA, 5);
				}
			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{
				int timescale = rtptrack.getTimescale();
				long frameLocalTS = 0;
				long frameTimecode = 0;
					
				// Adding the composition offset makes the RTP time a presentation time; e.g.
				// deltaTime 1000, offset 40 and timescale 90000 give (1040*90000)/1000 = 93600.
				frameTimecode = deltaTime+FLVUtils.getVideoTimecodeOffset(frameBA);

				frameLocalTS = (frameTimecode*timescale)/1000;
				lastTimecode = frameLocalTS;
			
				int nastate = 0;
				int fragCount = 0;
				int fragSize = 0;
				int remaining = 0;
				int pos = 5;
				byte nal_type = 0;
				boolean largeFlag = false;

				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				
				// first pass to test for multiple packets to include or large packets to split across N packets
				while (pos+nalUnitLen <= frameLen)
				{
					// A nonpositive length or one running past frameLen ends the scan, and the
					// rest of the frame is dropped; the later passes stop at the same point.
					remaining = BufferUtils.byteArrayToInt(frameBA, pos, nalUnitLen);
					pos += nalUnitLen;
					if (remaining <= 0 || pos+remaining > frameLen)
						break;

					fragCount++;
					// Each NAL costs its length plus a 2-byte STAP-A size field, and the +1 below
					// is the STAP-A header byte; e.g. NALs of 20 and 600 bytes give 22+602+1 =
					// 625.
					fragSize += remaining + 2;

					if (remaining > maxPacketSize)
						largeFlag = true;
					
					pos += remaining;
					if (pos >= frameLen)
						break;
				}

				fragSize +=1;
				
				// if we can fit more than one NALU into the available packet size, then send several NALUs in a single STAP-A RTP packet
				if (!largeFlag && fragCount > 1 && fragSize <= maxPacketSize)
				{
					// fragSize is then reset and reused as the write offset, so this second pass
					// must write exactly the bytes the first pass counted.
					byte[] packetData = new byte[fragSize+12];
					addPendingBlock(new PendingBlock(packetData, fragSize+12, frameLocalTS));

					fragSize = 0;
					pos = 5;
					
					// Aggregate header byte: NAL type 24 (STAP-A), with F and NRI left at zero.
					packetData[12+fragSize] = (byte)24;
					fragSize += 1;
					while (pos+nalUnitLen <= frameLen)
					{
						remaining = BufferUtils.byteArrayToInt(frameBA, pos, nalUnitLen);
						pos += nalUnitLen;
						
						if (remaining <= 0 || pos+remaining > frameLen)
							break;
	
						// A 2-byte size field precedes each NAL's bytes.
						BufferUtils.intToByteArray(remaining, packetData, 12+fragSize, 2);
						fragSize += 2;
					
						System.arraycopy(frameBA, pos, packetData, 12+fragSize, remaining);
						fragSize += remaining;
							
						pos += remaining;
						if (pos >= frameLen)
							break;
					}
				}
				else
				{
					// Fallback path: any NAL that fits gets its own packet, including when a frame
					// holds a single NAL.
					pos = 5;
					while (pos+nalUnitLen <= frameLen)
					{
						remaining = BufferUtils.byteArrayToInt(frameBA, pos, nalUnitLen);
						pos += nalUnitLen;
						
						if (remaining <= 0 || pos+remaining > frameLen)
							break;
						
						// if it fits into one packet send it as is, otherwise split it across multiple FU-A packets
						if (remaining <= maxPacketSize)
						{
							byte[] packetData = new byte[remaining+12];
							addPendingBlock(new PendingBlock(packetData, remaining+12, frameLocalTS));
	
							System.arraycopy(frameBA, pos, packetData, 12, remaining);
						}
						else
						{
							// the NAL header byte is not copied, it is carried in the FU indicator and header
							nastate = 1;
							// The whole NAL header byte is kept so that its NRI and type bits can
							// be copied into the FU bytes.
							nal_type = frameBA[pos];
							int fragIndex = 0;
							do
							{
								// E.g. remaining 3000, max 1360: starting after the header byte,
								// fragments carry 1358, 1358 and 283 bytes, together 2999.
								fragSize = maxPacketSize-2;
								if (nastate + fragSize > remaining)
									fragSize = remaining - nastate;
								
								byte[] packetData = new byte[fragSize+14];
								addPendingBlock(new PendingBlock(packetData, fragSize+14, frameLocalTS));
								
								// The FU indicator keeps the F and NRI bits with type 28; the FU
								// header sets 0x80 on the first fragment, 0x40 on the last and the
								// original type in the low 5 bits.
								packetData[12] = (byte)((nal_type & 0xE0) | 0x1C);
								packetData[13] = (byte)(((fragIndex == 0)?0x80:0) | ((nastate+fragSize >= remaining)?0x40:0) | (nal_type & 0x1f));
								
								System.arraycopy(frameBA, pos + nastate, packetData, 14, fragSize);
								fragIndex++;
								nastate += fragSize;
							}
							while (nastate < remaining);
						}
						
						pos += remaining;
						if (pos >= frameLen)
							break;
					}
				}
				
				// Sends every block queued for this frame; its return value is added to the RTCP
				// count.
				totalSent += writePendingBlocks(outStream, rtptrack, sdpTypeId);		
			}
		}
		catch (Exception e)
		{
			// The error is logged and the count sent so far is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf(-18 - 29, "")+e.toString());
			e.printStackTrace();
		}

		return totalSent;
	}

	/**
	 * Packs consecutive small NALs greedily into STAP-A packets and flushes them before any large
	 * NAL is fragmented, so packets leave in NAL order.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream mediastream, RTPTrack rtptrack, AMFPacket amfPacket, long deltaTime)
	{
		int totalSent = 0;
		
		totalSent += rtcpSender.sendRTCP(outStream, this, mediastream, rtptrack, amfPacket, deltaTime);
		
		try
		{
			if (amfPacket.getSize() < 9)
				return totalSent;
			
			byte[] frameBA = amfPacket.getData();
			int frameLen = amfPacket.getSize();

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
		
			if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
			{
				// update pps, sps, etc. on AVC_SEQUENCE_HEADER
				if (secondByte == 0)
				{
					h264CodecConfigPart = H264Utils.breakApartAVCC(frameBA, 5, frameLen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(frameBA, 5);
				}
			}
			else if (!FLVUtils.isVideoCodecConfig(amfPacket))
			{
				int timescale = rtptrack.getTimescale();
				long frameLocalTS = 0;
				long frameTimecode = 0;
					
				frameTimecode = deltaTime+FLVUtils.getVideoTimecodeOffset(frameBA);
				frameLocalTS = (frameTimecode*timescale)/1000;
				lastTimecode = frameLocalTS;
			
				int nastate = 0;
				int remaining = 0;
				int pos = 5;
				byte nal_type = 0;
				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				
				while (pos+nalUnitLen <= frameLen)
				{
					remaining = BufferUtils.byteArrayToInt(frameBA, pos, nalUnitLen);
					pos += nalUnitLen;
					
					if (remaining <= 0 || pos+remaining > frameLen)
						break;
					
					// if we can't fit it into one packet, split it across multiple FU-A packets
					if (remaining > maxPacketSize)
					{
						// flush out pending NALUs before we handle a large one
						if (pendingCount > 0)
						{
							flushPendingFragments(outStream, pendingCount, pendingSize, frameLocalTS);
							pendingCount = 0;
							pendingSize = 0;
						}

						// E.g. remaining 3000, max 1360: fuCount = 2999/1358 = 2, plus 1 for the
						// remainder, gives 3; fuSize = 2999/3 = 999, plus 1, gives 1000, so
						// fragments are 1000, 1000 and 999.
						int fuSize = maxPacketSize-2;
						if (isBalanced)
						{
							// spread the payload evenly over the minimum number of fragments
							int fuCount = (remaining-1)/(maxPacketSize-2) + (((remaining-1)%(maxPacketSize-2) > 0)?1:0);
							fuSize = (remaining-1)/fuCount + (((remaining-1)%fuCount > 0)?1:0);
						}

						// the NAL header byte is not copied, it is carried in the FU indicator and header
						nastate = 1;
						nal_type = frameBA[pos];
						int fragIndex = 0;
						int fragSize = 0;
						do
						{
							fragSize = fuSize;
							// if not enough left over, make a smaller packet
							if (nastate + fragSize > remaining)
								fragSize = remaining - nastate;
							
							byte[] packetData = new byte[fragSize+14];
							addPendingBlock(new PendingBlock(packetData, fragSize+14, frameLocalTS));
							
							packetData[12] = (byte)((nal_type & 0xE0) + 28);
							// fragSize is clamped so that nastate never passes remaining, which
							// makes == a sufficient test for the last fragment.
							packetData[13] = (byte)(((fragIndex == 0)?0x80:0) + ((nastate+fragSize == remaining)?0x40:0) + (nal_type & 0x1f));
							
							System.arraycopy(frameBA, pos + nastate, packetData, 14, fragSize);
							fragIndex++;
							nastate += fragSize;
						}
						while (nastate < remaining);
					}
					else
					{
						// flush the pending NALUs if this one would not fit into the same STAP-A packet
						if (1 + 2*(pendingCount+1) + (pendingSize+remaining) > maxPacketSize)
						{
							// The test counts the header byte, 2 bytes per NAL and all payloads;
							// e.g. two pending NALs totalling 1000 bytes plus a new 400-byte NAL
							// give 1+6+1400 = 1407 > 1360, so the two are flushed first.
							flushPendingFragments(outStream, pendingCount, pendingSize, frameLocalTS);
							pendingCount = 0;
							pendingSize = 0;
						}

						// The fragment records the frame buffer, offset and length, which
						// flushPendingFragments copies into the packet.
						PacketFragment pf = new PacketFragment(frameBA, pos, remaining);
						pendingFragments.add(pf);
						pendingCount++;
						pendingSize += remaining;
					}
					
					pos += remaining;
					if (pos >= frameLen)
						break;
				}

				// write out any outstanding fragments
				if (pendingCount > 0)
				{
					// Pending NALs never carry over to the next frame, so each aggregate carries
					// one frame's timestamp.
					flushPendingFragments(outStream, pendingCount, pendingSize, frameLocalTS);
					pendingCount = 0;
					pendingSize = 0;
				}

				totalSent += writePendingBlocks(outStream, rtptrack, sdpTypeId);		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf(1225 / 219, "")+e.toString());
			e.printStackTrace();
		}

		return totalSent;
	}
	
	// flush the pending packet fragments into a single rtp packet STAPA packet
	private final void flushPendingFragments(OutputStream outStream, int fragmentCount, int fragmentSize, long timecode)
	{
		// Drains pendingFragments in order. fragmentCount and fragmentSize must match the list,
		// because the buffer size is computed from them while the loop writes every listed
		// fragment.
		int remainingCount = pendingFragments.size();
		if (remainingCount > 0)
		{
			// only one packet, no need for STAPA magic
			if (remainingCount == 1)
			{
				PacketFragment pFrag = pendingFragments.remove(0);
				int blockSize = 12+pFrag.getLen();
				byte[] packetData = new byte[blockSize];
				addPendingBlock(new PendingBlock(packetData, blockSize, timecode));
	
				System.arraycopy(pFrag.getBuffer(), pFrag.getOffset(), packetData, 12, pFrag.getLen());
			}
			else
			{
				// E.g. three NALs of 100 bytes: 12 leading bytes + 1 header byte + 6 size bytes +
				// 300 = 319.
				int blockSize = 13+2*fragmentCount+fragmentSize;
				byte[] packetData = new byte[blockSize];
				addPendingBlock(new PendingBlock(packetData, blockSize, timecode));
	
				PacketFragment pFrag = null;
				int pos = 0;
					
				packetData[12] = (byte)24;
				pos += 1;
	
				while (remainingCount > 0)
				{
					pFrag = pendingFragments.remove(0);
	
					BufferUtils.intToByteArray(pFrag.getLen(), packetData, 12+pos, 2);
					pos += 2;
	
					System.arraycopy(pFrag.getBuffer(), pFrag.getOffset(), packetData, 12+pos, pFrag.getLen());
					pos += pFrag.getLen();
					remainingCount--;
				}
			}
		}
	}
			
	// flushPackets doesn't do anything here, pending blocks are written out per frame
	public int flushPackets(OutputStream outStream, IMediaStream mediaStream, RTPTrack rtptrack)
	{
		return 0;
	}

	/**
	 * A nonpositive height is replaced by 90000, and height is then used as the clock rate written
	 * into the SDP and as the returned timescale.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtptrack, IMediaStream mediaStream, AMFPacket videoPacket, AMFPacket videoConfigPacket, int width, int height)
	{
		StringBuffer sdpPayloadBuf = new StringBuffer();
		if (height <=  0)
			height = 90000;

		try
		{
			String configSuffix = Base64.lastIndexOf(-28 - 57, "");
			String whString = null;
			String hwString = null;
			double framerate = 0.0;
			boolean useDisplaySize = false;
			if (rtptrack != null)
			{
				RTPStream rtpstream = rtptrack.getRTPStream();
				if (rtpstream != null)
				{
					IApplicationInstance rtpAppInstance = rtpstream.getAppInstance();
					if (rtpAppInstance != null)
						useDisplaySize = rtpAppInstance.getRTPProperties().getPropertyBoolean(JSON.endsWith("", -61 - -8),useDisplaySize);
				}
			}

			long frameTimecode = videoPacket == null?0:videoPacket.getAbsTimecode();

			// The AVCC record is parsed from offset 5, past the FLV video header.
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 7)
			{
				int offset = 5;
				H264CodecConfigParts h264cc = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize()-offset);

				if (h264cc != null)
				{
					// A decode failure is swallowed so that the profile and parameter sets can
					// still be added; the sizes then fall back to the track.
					try
					{
						// decode the AVCC configuration record
						H264CodecConfigInfo h264cfginfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
						if (h264cfginfo != null)
						{
							framerate = h264cfginfo.frameRate;
							
							if (useDisplaySize)
							{
								whString = h264cfginfo.displayWidth+""+h264cfginfo.displayHeight;
								hwString = Base64.lastIndexOf(31 + 86, "")+h264cfginfo.displayHeight+""+h264cfginfo.displayWidth;
							}
							else
							{
								whString = h264cfginfo.width+""+h264cfginfo.height;
								hwString = Base64.lastIndexOf(8 + 109, "")+h264cfginfo.height+""+h264cfginfo.width;
							}
						}
					}
					catch (Exception e) {}
								
					// The profile-level-id is appended in upper case, and the parameter sets
					// follow; each is appended only when nonempty.
					String profileLevelIdStr = h264cc.getProfileLevelIdStr();
					if (profileLevelIdStr.length() > 0)
						configSuffix += JSON.endsWith("", 13 + 117)+profileLevelIdStr.toUpperCase();
			
					String spropParameterSetsStr = h264cc.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
						configSuffix += Base64.lastIndexOf(5 * 55, "")+spropParameterSetsStr;
				}
			}
			
			// Values still missing are taken from the stream's video track.
			if ((hwString == null || whString == null) && (mediaStream != null))
			{
				RTPStream rtpStream = mediaStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videorttrack = rtpStream.getVideoTrack();
					if (videorttrack != null)
					{					
						if (hwString == null)
						{
							String fptStr = videorttrack.getTrackInfo(JSON.endsWith("", 43 * 59));
							if (fptStr != null)
							{
								hwString = fptStr;
							}
						}
						
						if (whString == null)
						{
							int videoWidth = videorttrack.getFrameWidth();
							int videoHeight = videorttrack.getFrameHeight();
							
							if (useDisplaySize)
							{
								videoWidth = videorttrack.getDisplayWidth();
								videoHeight = videorttrack.getDisplayHeight();
							}
								
							// Width and height are used only when both are positive.
							if (videoWidth > 0 && videoHeight > 0)
							{
								whString = videoWidth+""+videoHeight;
							}							
						}
					}
				}
			}			
							
			// After the two fixed lines, each optional attribute is appended only when its value
			// was found, and the framerate only when positive.
			sdpPayloadBuf.append(Base64.lastIndexOf(121 - 4, "")+sdpTypeId+JSON.endsWith("", 97 - 35)+height+JSON.endsWith("", 7 * 9));
			sdpPayloadBuf.append(JSON.endsWith("", 1305 / 203)+sdpTypeId+" "+configSuffix+JSON.endsWith("", 19 * 49));

			if (hwString != null)
				sdpPayloadBuf.append(Base64.lastIndexOf(369 / 118, "")+hwString+JSON.endsWith("", 844 / 211));
			
			if (whString != null)
				sdpPayloadBuf.append(Base64.lastIndexOf(1361 / 228, "")+sdpTypeId+" "+whString+Base64.lastIndexOf(31 - -7, ""));
			
			if (framerate > 0)
				sdpPayloadBuf.append(JSON.endsWith("", -38 - 57)+framerate+JSON.endsWith("", 40 + 105));
		}
		catch (Exception e)
		{
			// The partial SDP built before the error is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(92 - 78, "")+e.toString());		    	
		}		

		RTPDescribeInfo rtpdInfo =  new RTPDescribeInfo();
		rtpdInfo.setSDPStr(sdpPayloadBuf.toString());
		rtpdInfo.setTimescale(height);
		rtpdInfo.setSDPTypeId(sdpTypeId);
		
		return rtpdInfo;		
	}
}
