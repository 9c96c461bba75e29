/*
 * Reorders and re-chunks RTP packets carrying MPEG-TS before passing them to a delegate
 * depacketizer, which receives every other call unchanged. Incoming packets are queued. Once more
 * than maxQueueSize are held, each new packet releases one queued packet. That is the first one
 * that continues the expected 188-byte chunk boundary and continuity counter, or else the oldest,
 * if it looks like a chunk start. The delegate only sees whole 188-byte chunks; a chunk split
 * across two packets waits in partialChunk until the next released packet completes it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper
{
	/**
	 * All calls go to this delegate. It starts null, so setDePacketizer must run before any other
	 * method, or they throw NullPointerException.
	 */
	private com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer depacketizer = null;

	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset=0;
		public int len=0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	
	/**
	 * Expectation for the next packet: soffset is how many leading bytes it must supply to finish
	 * the chunk left open, and continuity is the 4-bit counter its first full chunk must carry.
	 */
	class NextContinuity
	{
		public int soffset=0;
		public int continuity=0;
		
		public NextContinuity(int soffset,int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nextContinuity)
		{
			return (soffset == nextContinuity.soffset && continuity == nextContinuity.continuity);
		}
	}
	
	private NextContinuity continuity = null;
	private int maxQueueSize = 40;
	private byte[] partialChunk = null;
	private int partialFill=0;
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress arg0, RTPTrack track, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(arg0, track, bytes, offset, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		depacketizer.init(rtpContext,dePacketizerItem);
	}

	public void setProperties(WMSProperties arg0)
	{
		depacketizer.setProperties(arg0);
	}

	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}
	
	/**
	 * A packet counts as a start when its length is a whole multiple of 188, or when every
	 * complete 188-byte slot begins with the sync byte 71 (0x47), with a trailing fragment
	 * allowed. Packets shorter than one chunk never qualify.
	 */
	public boolean isStart(byte[] bytes,int offset,int len)
	{
		// too small to determine
		if (len < 188)
			return false;
		
		if ((len % 188) == 0)
			return true;
		
		if (bytes[offset] != 71)
			return false;
		
		// could be one chunk at the end that got fragmented
		int numChunks = (len/188);
		if (numChunks == 0)
			return false;
		
		for(int i=0;i<numChunks;i++)
		{
			if (bytes[offset+(i*188)] != 71)
				return false;
		}
		
		return true;
	}
	
	/**
	 * True when the packet is exactly the missing tail, or when it holds that tail plus at least
	 * one full chunk starting with the sync byte at soffset. When minLen exceeds 3, that chunk's
	 * counter (low 4 bits of its byte 3) must also match.
	 */
	public boolean isNext(byte[] bytes,int offset,int len,int soffset,int continuity)
	{
		if (len == soffset)
			return true;
		
		if (len < 188+soffset)
			return false;
		
		if (bytes[offset+soffset] != 71)
			return false;
		
		int minLen = 188-soffset;
		if (minLen > 3)
		{
			int c_continuity = (bytes[offset+soffset+3] & 0x0f);
			if (c_continuity != continuity)
				return false;
		}
		else
		{
			int c_continuity = (bytes[offset-minLen+3] & 0x0f);
			if (c_continuity != continuity)
				return false;
		}

		return true;
	}

	/**
	 * Returns null when len is neither exactly soffset nor at least soffset plus one chunk.
	 * Example: len 400 and soffset 0 give 2 full chunks and 24 trailing bytes, so the next packet
	 * must supply 164 bytes. With more than 3 trailing bytes the counter is read from that
	 * trailing chunk; if it is 5, the expected counter becomes 6, wrapping 15 to 0.
	 */
	public NextContinuity getNextContinuity(byte[] bytes,int offset,int len,int soffset,int continuity)
	{
		NextContinuity nextContinuity = null;

		if (len == soffset)
		{
			int c_continuity = (continuity+1)%16;
			nextContinuity = new NextContinuity(0,c_continuity);
		}
		else if (len >= 188+soffset)
		{
			int numChunks = (len - soffset) / 188;
			int avail = (len - soffset) % 188;
			int c_soffset = (188-avail);

			int c_continuity = 0;
			if (avail > 3)
				c_continuity = (bytes[offset+soffset+((numChunks-0)*188)+3] & 0x0f);
			else
				c_continuity = (bytes[offset+soffset+((numChunks-1)*188)+3] & 0x0f);
			
			int n_continuity = (c_continuity+1)%16;
			
			nextContinuity = new NextContinuity(c_soffset,n_continuity);
		}

		return nextContinuity;
	}

	/**
	 * Checks the chunk starting minLen bytes before the packet's end, or one chunk further back
	 * when minLen is 3 or less. Returns true if it has the sync byte and the counter one below the
	 * expected value, with 0 wrapping to 15.
	 */
	public boolean isLookingForSame(byte[] bytes,int offset,int len,int soffset,int continuity)
	{
		int minLen = 188-soffset;
		if (len < minLen)
			return false;
		int l_continuity = continuity-1;
		if (l_continuity < 0)
			l_continuity = 15;
		
		if (minLen > 3)
		{
			if (bytes[offset+len-minLen] != 71)
				return false;
			int c_continuity = (bytes[offset+len-minLen+3] & 0x0f);
			if (c_continuity == l_continuity)
				return true;
		}
		else
		{
			if (len < minLen+188)
				return false;
			if (bytes[offset+len-188-minLen] != 71)
				return false;
			int c_continuity = (bytes[offset+len-188-minLen+3] & 0x0f);
			if (c_continuity == l_continuity)
				return true;
		}
		
		return false;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] bytes, int offset, int len)
	{
		// Nothing is forwarded until the queue exceeds maxQueueSize. After that, each call removes
		// exactly one packet, either the match or the oldest, so the queue stays at that size.
		packetHolders.add(new PacketHolder(bytes,offset,len));
		if (packetHolders.size() > maxQueueSize)
		{
			PacketHolder ph = null;
			boolean restart = true;
			
			if (continuity != null)
			{
				int indexOf = -1;
				
				Iterator<PacketHolder> iterator = packetHolders.iterator();
				int c = 0;
				System.out.println(com.lanteza.util.JSON.endsWith("", 27*37));
				// Scans in arrival order. A packet matching isLookingForSame ends the search with
				// no match, which forces the resync below.
				while(iterator.hasNext())
				{
					PacketHolder candidate = iterator.next();
					boolean isNext = isNext(candidate.bytes, candidate.offset, candidate.len     , continuity.soffset, continuity.continuity);
					System.out.println(com.lanteza.util.Base64.lastIndexOf(21*37, "") + c + "" + isNext);
					if (isNext)
					{
						indexOf = c;
						break;
					}
					else if (isLookingForSame(candidate.bytes, candidate.offset, candidate.len, continuity.soffset, continuity.continuity))
					{
						break;
					}
					c++;
				}
				
				if (indexOf >= 0)
				{
					ph = packetHolders.remove(indexOf);
					continuity = getNextContinuity(ph.bytes, ph.offset, ph.len, continuity.soffset, continuity.continuity);
					restart = false;
				}
				else
				{
					continuity = null;
				}
			}

			// no continuation found: resync from the oldest queued packet
			if (restart)
			{
				ph = packetHolders.remove(0);
				
				// The continuity argument is not read on this path, because a start packet is at
				// least 188 bytes long.
				if (isStart(ph.bytes, ph.offset, ph.len))
					continuity = getNextContinuity(ph.bytes, ph.offset, ph.len, 0, 0);
				else
				{
					System.out.println(com.lanteza.util.JSON.endsWith("", 39*61));
					ph = null;
					partialChunk = null;
					partialFill=0;
				}
			}

			if (ph != null)
			{
				if (partialChunk != null)
				{
					// Fills the missing end of the pending chunk from this packet's first
					// partialFill bytes and forwards that completed chunk before the rest of the
					// packet.
					System.arraycopy(ph.bytes, ph.offset, partialChunk,partialChunk.length-partialFill, partialFill);
					depacketizer.handleRTPPacket(address, track, partialChunk, 0, partialChunk.length);
					ph.offset += partialFill;
					ph.len -= partialFill;
					partialChunk = null;
					partialFill = 0;
				}
				
				if (ph.len > 0)
				{
					// For example, 400 remaining bytes leave 24 buffered with partialFill 164, and
					// 376 bytes are forwarded.
					int leftover = ph.len % 188;
					if (leftover > 0)
					{
						partialChunk = new byte[188];
						partialFill = (188-leftover);
						System.arraycopy(ph.bytes, ph.offset+ph.len-leftover, partialChunk, 0, leftover);
						ph.len-=leftover;
					}
					
					if (ph.len > 0)
						depacketizer.handleRTPPacket(address, track, ph.bytes,ph.offset, ph.len);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
}
