package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
	private boolean configReady = false;
	private int configuredHeaderBits = 0;
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int streamStateBits = 0;
	private int auxiliaryBits = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	
	private int ctsDeltaLength = 0;	
	private int dtsDeltaLength = 0;
	private int randomAccessBits = 0;
	private int auxiliarySizeLength = 0;

	private long lastTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	
	private boolean stripHeaders = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(570/122, "VQVCmYkhghzfjt`^DPQ#YXY5uswk"));
		
		stripHeaders = properties.getPropertyBoolean(Base64.lastIndexOf(23*11, ");,t@wgmjGFKAojhh|"), stripHeaders);
	}
	
	public boolean canHandle(RTPTrack audioTrack)
	{
		return audioTrack.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(remoteAddress, audioTrack, buffer, offset, len);

		if (debugLog)
		{
            // print out first 16 bytes of packet
        	int debugLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("wrdxR", 1197/202)+audioTrack.getTrackId()+":"+len+JSON.endsWith("\u0003\u007f;", 117-23)+DebugUtils.formatBytesShort(buffer, offset, debugLen) + "}");
		}

		if (!checkRTCPSSRC(remoteAddress, audioTrack, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, audioTrack, buffer, offset, len);
	}
	
	private final int readIntTrackInfo(RTPTrack audioTrack, String key, int defaultVal)
	{
		int retVal = defaultVal;
		String value = audioTrack.getTrackInfo(key);
		if (value != null)
		{
			try
			{
				retVal = Integer.parseInt(value);
			}
			catch(Exception e)
			{
				retVal = defaultVal;
			}
		}
		return retVal;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack audioTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(remoteAddress, audioTrack, buffer, offset, len);

		if (debugLog)
		{
            // print out first 16 bytes of packet 
        	int debugLen = Math.min(len, 16);
        	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(47-16, "mtqY")+audioTrack.getTrackId()+":"+len+JSON.endsWith("^$~", 355/92)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"}");
		}
		
		receiverReportHandler.handleRTPPacket(remoteAddress, audioTrack, buffer, offset, len);

		if (!checkRTPSSRC(remoteAddress, audioTrack, buffer, offset, len))
			return;
		
		len = removeRTPPadding(buffer, offset, len);
		sequence.handleRTPPacket(audioTrack, buffer, offset, len);

        long timeCode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timecode.set(timeCode);

		setAudioCodecId(audioTrack, 10);

		try
		{
			boolean markerPresent = (((buffer[offset + 1] >> 7) & 1) == 1) ? true : false;		
			// length of the RTP header including extensions, relative to offset
			int rtpOffset = skipRTPExtensions(buffer, offset, len, 12);
			
			// read fmtp
			if (!configReady)
			{
				configuredHeaderBits = readIntTrackInfo(audioTrack, JSON.endsWith("*95'#90 *04\"6+0 >0808ti", 107), 0);
				constantSize = readIntTrackInfo(audioTrack, Base64.lastIndexOf(-33-39, "{vthh|pk3(8&"), 0);
				constantDuration = readIntTrackInfo(audioTrack, Base64.lastIndexOf(26-61, ">1135#-0!35)=#$\""), 0);
				streamStateBits = readIntTrackInfo(audioTrack, JSON.endsWith("87/<0)+0<=:-$,7", 11-54), 0);
				auxiliaryBits = readIntTrackInfo(audioTrack, Base64.lastIndexOf(61*5, "uw>}{brju\u007fzjx|j&''17,<\""), 0);
				sizeLength = readIntTrackInfo(audioTrack, JSON.endsWith(" =/3;=7=/4", 83), 0);
				indexLength = readIntTrackInfo(audioTrack, Base64.lastIndexOf(85+39, "53::xmgmcqn"), 0);
				indexDeltaLength = readIntTrackInfo(audioTrack, Base64.lastIndexOf(682/122, "lhcmqnn`yocu\u007fug|"), 0);
			
				ctsDeltaLength = readIntTrackInfo(audioTrack, JSON.endsWith("gqucme~j`h`hdy", 1140/232), 0);
				dtsDeltaLength = readIntTrackInfo(audioTrack, Base64.lastIndexOf(54+46, " 15#-%>* ( ($9"), 0);
				randomAccessBits = readIntTrackInfo(audioTrack, JSON.endsWith("bp|w{xwt{|ihuszv# 6*++", -64-16), 0);
				auxiliarySizeLength = readIntTrackInfo(audioTrack, Base64.lastIndexOf(1141/250, "wqtbidy\u007fmykf~u{pua\u007fxv"), 0);
				
				if (configuredHeaderBits > 0)
				{
					headerBytes = ((configuredHeaderBits/8)+(((configuredHeaderBits%8)>0)?1:0))+2;
				}
				if ((sizeLength+indexLength) > 0)
					configReady = true;

				if (configReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-29-(-43), "ozhx~zugoSym{Hug{Seoewl?&")+configuredHeaderBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("!,*62&&=\u0019\"6(to", 57-(-9))+constantSize);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith(".!!#%3= \u0011#%9-342g~", 5+72)+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-44-(-1), "87/\u001c0)+0<=:-$,7~e")+streamStateBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("?940+esnfescE}oln~^guu+2", 13*39)+auxiliaryBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(47*43, "6/=-\u0005/%+9&up")+sizeLength);					
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(41*53, "40;eyNfjbro2)")+sizeLength);	
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(227/44, "lhcmqNn`yoCu\u007fug|/6")+indexDeltaLength);	
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("NZ\\Tt~guYsy\u007fmr!<", 62+111)+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(971/185, "ARTLlf\u007fmAkawez)4")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("%97>41\u001c=<%21\n*!/$)=#$\"wn", 106+109)+randomAccessBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(32+47, "<$#729\u0006\"6,<\u0013584=>4(--~e")+auxiliarySizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(799/234, "bq}okahxrHlznCxhvXpxplq ;")+configuredHeaderBits);
				}
			}
			
			if (!configReady)
			{
				lastTimecode = timecode.get();
				return;
			}
			
			// Read AU Headers Length (in bits)
			int auHeadersLength = ((buffer[offset+rtpOffset]&0xff) << 8) | (buffer[offset+rtpOffset+1]&0xff);
			
			// Compute number of bytes worth of AU Headers in the packet
			int auHeaderSize = (auHeadersLength/8) + (((auHeadersLength%8)>0)?1:0); 
			auHeaderSize+=2; // add the two header bytes to the header size
			
			BitReader auHeadersReader = null;
			if (auHeaderSize <= len-rtpOffset)
			{
				byte[] auHeadersRef = new byte[auHeaderSize-2];
				System.arraycopy(buffer, offset+rtpOffset+2, auHeadersRef, 0, auHeaderSize-2);
	        	auHeadersReader = new BitReader(auHeadersRef);
			}
	        
			int size = 0;
	        int index = 0;
	        int auCount = 0;
	        int dataOffset = 0;			
        	int timeScale = audioTrack.getTimescale();
	        boolean firstAU = true;
        	long startTimecode = timecode.get();	

        	do
			{
        		if (auHeadersReader == null)
					break;

        		size = 0;
				if (sizeLength > 0)
				{
					if (auHeadersReader.remaining() < sizeLength)
						break;
					size = auHeadersReader.getInt(sizeLength);
				}
				else if (constantSize > 0)
				{
					size = constantSize;
				}
				
				if (firstAU && indexLength > 0)
				{
					if (auHeadersReader.remaining() < indexLength)
						break;
					index = auHeadersReader.getInt((int) indexLength);
				}
				else if (!firstAU && indexDeltaLength > 0)
				{
					if (auHeadersReader.remaining() < indexDeltaLength)
						break;
			        index = index + (int)auHeadersReader.getInt(indexDeltaLength);
				}
				
				int ctsDefault = 0;
				int cts = 0;
				if (ctsDeltaLength > 0)
				{
					if (auHeadersReader.remaining() < 1)
						break;
					ctsDefault = auHeadersReader.getBit();
					if (ctsDefault > 0)
					{
						if (auHeadersReader.remaining() < ctsDeltaLength)
							break;
				        cts = auHeadersReader.getIntSigned((int) ctsDeltaLength);
					}
				}

				int dtsDefault = 0;
				int dts = 0;
				if (dtsDeltaLength > 0)
				{
					if (auHeadersReader.remaining() < 1)
						break;
					dtsDefault = auHeadersReader.getBit();
					if (dtsDefault > 0)
					{
						if (auHeadersReader.remaining() < dtsDeltaLength)
							break;
						dts = auHeadersReader.getIntSigned((int) dtsDeltaLength);
					}
				}
				
				int randomAccessIndication = 0;
				if (randomAccessBits > 0)
				{
					if (auHeadersReader.remaining() < 1)
						break;
					randomAccessIndication = auHeadersReader.getBit();
				}
				
				int auxiliaryDataSize = 0;
				if (auxiliarySizeLength > 0)
				{
					if (auHeadersReader.remaining() < auxiliarySizeLength)
						break;
					auxiliaryDataSize = auHeadersReader.getInt(auxiliarySizeLength);
				}
				
				if (!firstAU)
				{
					long packetTimecode = timecode.get();
					if (ctsDefault == 0)
					{
						// CTS-DELTA absence is equivalent to ensuring precise and contiguous timing, such that the RTP timestamp in the current
						//	RTP packet equals to the timestamp of the first sample in the preceding RTP packet plus the number of access units in the
						//	preceding packet multiplied by the timeDelta.
						if (constantDuration > 0)
							packetTimecode+=constantDuration;
						else
							packetTimecode+=audioTrack.getSamplesPerFrame();
					}
					else
						packetTimecode=startTimecode+cts;
					timecode.setAbs(packetTimecode);
				}

				if (dtsDefault > 0)
				{
					long packetTimecode = timecode.get()+dts;
					timecode.setAbs(packetTimecode);
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("{|5;>ddp9$`hc2", 27-32)+markerPresent+Base64.lastIndexOf(18-(-37), "7lz ")+timecode.get()+JSON.endsWith("8j`!<", 108+44)+size+JSON.endsWith("1{wl/", 82+63)+index+JSON.endsWith("e%3;s", 27*31)+cts+Base64.lastIndexOf(51+29, "p5& n")+dts+JSON.endsWith("$wgw2", 707/144)+randomAccessIndication+Base64.lastIndexOf(59*57, "#wv<")+auxiliaryDataSize);
				
				if (size > 0)
				{
					int dataStart = offset+rtpOffset+auHeaderSize+headerBytes+dataOffset;
					if ((offset + len - dataStart) >= size)
					{
						if (currentPacket == null)
						{
							currentPacket = new RTPPacket();
							currentPacket.setType(8);
							currentPacket.setCodec(10);
							currentPacket.setFrameType(15);
							currentPacket.setTimecode(timecode.get());
						}

						PacketFragment fragment = new PacketFragment(buffer, dataStart, size);
						currentPacket.addFragment(fragment);
						
						// get first fragment
						IPacketFragment frag = (IPacketFragment) currentPacket.getFragments().get(0);
						
						// check for an ADTS header
						if (frag != null && frag.getLen() >= 7)
						{
                   			AACFrame aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
							if (aacFrame != null)
							{
                       			if (debugLog)
                       				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(569/166, "befNbimoyW")+currentPacket.getSize()+JSON.endsWith("^>%", 760/229)+aacFrame.toString());

                       			// Make sure the AAC packet is in the right AUDIO format
                       			if (aacFrame.getSize() == currentPacket.getSize())
                       			{
	                       			// write the track configuration
	                       			if (audioTrack.getCodecConfig() == null)
	                       			{
										byte[] audioConfig = new byte[2];
	                       				AACUtils.encodeAACCodecConfig(aacFrame, audioConfig, 0);
	                       				audioTrack.setCodecConfig(audioConfig);
	                       			}
	
	                       			// Strip out the 7 byte ADTS header to avoid confusion later
	                       			frag.setOffset(frag.getOffset() + 7);
	                       			frag.setLen(frag.getLen() - 7);
                       				currentPacket.setSize(currentPacket.getSize() - 7);
                       			}
							}
						}
						
						boolean timeSyncReady = rtcpHandler.isTimeSyncReady(audioTrack, currentPacket.getTimecode());
						if (!timeSyncReady)
							currentPacket = null;
						
						if (!timeSyncReady)
						{
							checkRTCPMissingWarning();
						}
						else
						{
							long timeSyncTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timeScale);
							
							if (codecConfigPending)
							{
			                	byte[] codecConfig = audioTrack.getCodecConfig();
			                	if (codecConfig != null)
			                	{
		                			if (debugLog)
		                			{
		                				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("&'kfnnoNaavxu)4", 850/128)+DebugUtils.formatBytesShort(codecConfig));
		                				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		                				if (aacFrame != null)
		                					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(24+30, "67{v~~\u007f^qq&(%\n*#)}h")+aacFrame.toString());
		                			}
		                			
			                		RTPUtils.writeCodecConfig(audioTrack, timeSyncTimecode, codecConfig);
			                	}
								codecConfigPending = false;
							}
			        
			                if (debugLog)
			                	currentPacket.setDebugLog(true);
			                
			                currentPacket.write(audioTrack, timeSyncTimecode); // write packet
							currentPacket = null;
						}
					}		
				}
				dataOffset+=size;
				auCount++;
				firstAU = false;
			} while(auHeadersReader.count() < auHeadersLength);

        	lastTimecode = timecode.get();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("ELI^~L|}teukyawKWMN>JMN gq\u007fv\u007fqGBGHxypyi$?", 50+101)+e.toString());
			e.printStackTrace();
		}		    	
	}
	
	public void startup(RTPTrack audioTrack) 
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
	}
	
	public void shutdown(RTPTrack audioTrack) 
	{
	}
	
	public long getAdjTimecode(RTPTrack audioTrack)
	{
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(audioTrack, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, audioTrack.getTimescale());
	}
}
