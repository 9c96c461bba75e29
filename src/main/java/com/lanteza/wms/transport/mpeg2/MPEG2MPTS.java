/*
 * Demultiplexes a multi-program MPEG-2 transport stream. processNewBuffer cuts a byte range into
 * 188-byte packets and passes each one to the packet processor registered for its PID. Processors
 * are registered through startStream, either directly or by the PAT, PMT and SCTE-35 assemblers
 * and the video and audio processors that the start methods create. Each of these is handed the
 * single listener set by listen. listen must run before any start method, because startStream logs
 * through that listener. The inner MPEG2MPTSBuffer reuses one MPEG2Packet, which parses the 4-byte
 * header and exposes the remaining 184 bytes as a payload cursor.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * LoadPacketData consumes exactly this many bytes per packet: 4 header bytes and 184 payload
	 * bytes.
	 */
	public static final int TS_PACKETLEN = 188;

	private IMPEG2StreamListener streamListener = null;
	/**
	 * Holds at most one processor per PID, because startStream replaces any earlier one.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();

	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	/**
	 * Holds one PMT assembler per program entry; startStreamPMT does nothing for an entry that
	 * already has one.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();

	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
	
	private int pcrPid = -1;
	
	public static final int INVALID = -1;
	
	/**
	 * Incremented once for each packet whose header parsed, across all buffers, and never reset
	 * here.
	 */
	public long packetCount = 0;

	public MPEG2MPTS()
	{
	}

	public void listen(IMPEG2StreamListener streamListener)
	{
		this.streamListener = streamListener;
	}

	public void startStreamPAT()
	{
		patAssembler.monitorStart(this.streamListener, this);
	}

	public void startStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.get(programEntry);
		if (pmtAssembler == null)
		{
			pmtAssembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(programEntry, pmtAssembler);
			pmtAssembler.monitorStart(programEntry, this.streamListener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		// remove returns null for a program that was never started, so stopping it is a no-op.
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(programEntry);
		if (pmtAssembler != null)
			pmtAssembler.monitorStop();
	}

	public void startStreamVideo(int pid, int streamType)
	{
		MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(pid, this.streamListener);
		videoProcessor.setCodec(streamType);
		this.startStream(pid, videoProcessor);
	}

	public void startStreamAudio(int pid, int streamType)
	{
		MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(pid, this.streamListener);
		audioProcessor.setCodec(streamType);
		this.startStream(pid, audioProcessor);
	}

	public void setPCRPid(int pcrPid)
	{
		// 0x1FFF is the MPEG-2 null-packet PID, which cannot carry a PCR, so it is ignored along
		// with INVALID.
		if (pcrPid == INVALID || pcrPid == 0x1FFF)
			return;

		if (this.pcrPid != INVALID)
		{
		}
	}

	public int getPCRPid()
	{
		return pcrPid;
	}

	public void startStreamSCTE(int pid)
	{
		// Starting the same PID twice keeps the first assembler and does not restart its
		// monitoring.
		if (!sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(pid, sitAssembler);
			sitAssembler.monitorStart(pid, this.streamListener, this);
		}
	}
	
	public void stopStreamSCTE(int pid)
	{
		if (sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(pid);
			sitAssembler.monitorStop();
		}
	}

	public void startStream(int pid, IMPEG2PacketProcessor packetProcessor)
	{
		// The old processor is removed, and its removal logged, before the new one takes over the
		// PID.
		if (this.packetProcessors.containsKey(pid))
			this.stopStream(pid);
		this.packetProcessors.put(pid, packetProcessor);
		streamListener.logInfo(String.format(JSON.endsWith("", 1393 / 252),getShortClassName(),pid));
	}

	public void stopStream(int pid)
	{
		if (this.packetProcessors.containsKey(pid))
			this.packetProcessors.remove(pid);
		streamListener.logInfo(String.format(Base64.lastIndexOf(44 - -45, ""),getShortClassName(),pid));
	}
	
	/**
	 * Packets whose PID has no processor are dropped. Bytes after the last whole packet are
	 * ignored, so 400 bytes yield two packets (376 bytes) and the last 24 bytes are lost, with
	 * nothing carried over to the next call. A bad sync byte, or any exception from a processor,
	 * ends processing of the rest of this buffer, and the warning is rate-limited through
	 * logThrottleDoLog.
	 */
	public void processNewBuffer(byte[] bytes, int offset, int length) throws IOException
	{
		MPEG2MPTSBuffer mpeg2MPTSBuffer = new MPEG2MPTSBuffer(bytes, offset, length);

		try
		{
			MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet;
			while ((mpeg2Packet = mpeg2MPTSBuffer.readPacket()) != null)
			{
				if(packetProcessors.containsKey(mpeg2Packet.PID))
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(mpeg2Packet.PID);
					// This null check covers a PID whose map entry holds null, which startStream
					// does not prevent.
					if(packetProcessor != null)
						packetProcessor.processMpeg2Packet(mpeg2Packet);
				}
			}
		}
		catch (Exception e)
		{
			if(streamListener.logThrottleDoLog())
				streamListener.logWarn(String.format(Base64.lastIndexOf(38 - -54, ""),getShortClassName(),e.toString()));
		}
	}
	
	public String getShortClassName()
	{
		String className[] = this.getClass().getName().split(Base64.lastIndexOf(7 * 61, ""));
		// Keeps only the last piece of the split fully qualified class name.
		return className[className.length-1];
	}

	public class MPEG2MPTSBuffer
	{
		/**
		 * One packet object is reused for every readPacket call, so a caller must finish with a
		 * packet before reading the next one, because its fields and payload are overwritten.
		 */
		private MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

		private ByteBuffer byteBuffer = null;

		public MPEG2MPTSBuffer(byte[] bytes, int offset, int length)
		{
			// wrap shares the caller's array, with position = offset and limit = offset + length;
			// each packet payload is a view into that same array.
			byteBuffer = ByteBuffer.wrap(bytes, offset, length);
		}

		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if(currentPacket == null)
				currentPacket = new MPEG2Packet();

			// Resetting first means a failed load leaves no header values from the previous
			// packet.
			currentPacket.clear();

			if (currentPacket.LoadPacketData())
				return currentPacket;

			return null;
		}

		public class MPEG2Packet
		{
			byte header[] = new byte[4];

			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			private ByteBuffer payload = null;

			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
			public static final byte ADAPTATION_CONTROL_BOTH = 0x03;

			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
			public static final byte PAYLOAD_PRESENT_MASK = 0x01;

			public static final byte TS_SYNCBYTE = 0x47;

			public void clear()
			{
				payload = null;
				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = (byte) INVALID;
				adaptationFieldControl = (byte) INVALID;
				continuityCounter = (byte) INVALID;
			}

			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// If fewer than 188 bytes remain, the buffer is finished; partial packets are
				// never assembled.
				if(byteBuffer.position()+TS_PACKETLEN > byteBuffer.limit())
					return false;

				// Marks the packet's first byte so that dumpPacket can rewind to it later.
				byteBuffer.mark();

				byteBuffer.get(header, 0, 4);

				// There is no resynchronisation: a missing 0x47 throws, leaving the position just
				// after the 4 header bytes.
				if (header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(
							Base64.lastIndexOf(43 * 43, "") + (Integer.toHexString(0x00FF & (int) header[0])));
				}

				transportError = (header[1] & 0x80) == 0x80;
				PUSI = (header[1] & 0x40) == 0x40;
				transportPriorty = (header[1] & 0x20) == 0x20;
				// The PID has 13 bits: the low 5 bits of byte 1 plus all of byte 2. For example,
				// header 47 41 00 10 gives PUSI set, PID 0x100 (256), scrambling 0,
				// adaptationFieldControl 1 (payload only) and continuity counter 0.
				PID = header[1] & 0x1F;
				PID = PID << 8;
				PID += (int) header[2] & 0xFF;
				transportScrambling = (byte) ((header[3] & 0xC0) >> 6);
				adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
				continuityCounter = (byte) (header[3] & 0x0F);

				// byteBuffer.position() is an absolute array index here because wrap keeps array
				// offset 0. The payload still begins with any adaptation field, so
				// adaptationFieldRead must consume it before the elementary data is read.
				payload = ByteBuffer.wrap(byteBuffer.array(), byteBuffer.position(), TS_PACKETLEN-4);
				byteBuffer.position(byteBuffer.position()+(TS_PACKETLEN-4));

				packetCount++;
				
				return true;
			}

			/**
			 * Reads the length byte, then exactly that many bytes into a private array. The
			 * payload cursor therefore lands after the field whatever flags are parsed. Returns
			 * null for length 0, with the length byte already consumed. Reads past the field's end
			 * return -1 rather than throwing.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField af = new AdaptationField();
				int afLength = this.payloadRead();
				if (afLength <= 0)
				{
					return null;
				}

				byte afBuffer[] = new byte[afLength];

				this.payloadRead(afBuffer, 0, afLength);

				ByteArrayInputStream afBis = new ByteArrayInputStream(afBuffer);
				int flags = afBis.read();

				af.discontinuity = (flags & 0x80) == 0x80;
				af.randomAccess = (flags & 0x40) == 0x40;
				af.streamPriority = (flags & 0x20) == 0x20;
				af.pcrFlag = (flags & 0x10) == 0x10;
				af.opcrFlag = (flags & 0x08) == 0x08;
				af.splicingPoint = (flags & 0x04) == 0x04;
				af.privateDataFlag = (flags & 0x02) == 0x02;
				af.extension = (flags & 0x01) == 0x01;

				byte intBuf[] = new byte[6];

				if (af.pcrFlag)
				{
					afBis.read(intBuf, 0, 6);
					// The shift by 7 and the 0x1FF mask follow the PCR layout: a 33-bit base at 90
					// kHz, 6 reserved bits, then a 9-bit extension at 27 MHz.
					af.pcrClock90 = BufferUtils.byteArrayToLong(intBuf, 0, 5);
					af.pcrClock90 = af.pcrClock90 >> 7;
					af.pcrClock27 = BufferUtils.byteArrayToLong(intBuf, 4, 2);
					af.pcrClock27 = af.pcrClock27 & 0x1FF;
				}

				if (af.opcrFlag)
				{
					afBis.read(intBuf, 0, 6);
					af.opcrClock90 = BufferUtils.byteArrayToLong(intBuf, 0, 5);
					af.opcrClock90 = af.opcrClock90 >> 7;
					af.opcrClock27 = BufferUtils.byteArrayToLong(intBuf, 4, 2);
					af.opcrClock27 = af.opcrClock27 & 0x1FF;
				}

				af.splicCountdown = afBis.read();

				if (af.privateDataFlag)
				{
					af.privateDataLength = afBis.read();
					af.privateData = new byte[af.privateDataLength];
					afBis.read(af.privateData, 0, af.privateDataLength);
				}

				if (af.extension)
				{
					// skip the extension length byte
					afBis.read();
					flags = afBis.read();
					af.ltwFlag = (flags & 0x80) == 0x80;
					af.piecewiseRateFlag = (flags & 0x40) == 0x40;
					af.seemlessSpliceFlag = (flags & 0x20) == 0x20;

					if (af.ltwFlag)
					{
						flags = afBis.read();
						af.ltwValidFlag = (flags & 0x80) == 0x80;
						af.ltwOffset = (flags & 0x7F);
						af.ltwOffset = af.ltwOffset << 8;
						af.ltwOffset |= afBis.read();
					}
					if (af.piecewiseRateFlag)
					{
						af.piecewiseRate = (afBis.read() & 0x30) << 16;
						af.piecewiseRate |= afBis.read() << 8;
						af.piecewiseRate |= afBis.read();
					}
					if (af.seemlessSpliceFlag)
					{
						flags = afBis.read();
						af.spliceType = (flags & 0xF0) >> 4;
						af.dtsNextAU = (flags & 0x0E) << 29;
						af.dtsNextAU |= afBis.read() << 23;
						af.dtsNextAU |= (afBis.read() & 0xFE) << 15;
						af.dtsNextAU |= afBis.read() << 7;
						af.dtsNextAU |= (afBis.read() & 0xFE) >> 1;
					}
				}

				return af;
			}

			public int payloadRead()
			{
				// Returns the next byte as an unsigned value from 0 to 255; ByteBuffer.get throws
				// BufferUnderflowException once the payload is exhausted.
				return 0x00FF & (int) payload.get();
			}

			public void payloadRead(byte intBuf[], int offset, int length)
			{
				try
				{
					// On underflow ByteBuffer transfers nothing, so the target array keeps its old
					// contents and only an error is logged.
					payload.get(intBuf, offset, length);
				}
				catch (Exception e)
				{
					streamListener.logError(
							Base64.lastIndexOf(53 - 28, "") + length + Base64.lastIndexOf(17 * 23, "") + payloadAvailable());
				}
			}

			public PacketFragment payloadReadFragment(int length)
			{
				PacketFragment packetFragment = new PacketFragment(payload.array(), payload.position(), length);
				// position throws IllegalArgumentException if length runs past the payload limit;
				// the fragment is built before that check.
				payload.position(payload.position() + length);
				return packetFragment;
			}

			/**
			 * Reads bytes big-endian and then masks the result. For example, bytes 01 FF with
			 * length 2 and mask 0x1FFF give 0x01FF (511). A length above 4 shifts the earliest
			 * bytes out of the int.
			 */
			public int payloadReadInt(int length, int mask)
			{
				int val = 0;
				for (int i = 0; i < length; i++)
				{
					if (i > 0)
						val = val << 8;
					val |= payloadRead();
				}

				return (val & mask);
			}

			public void payloadSkip(int offset)
			{
				try
				{
					// A negative offset moves back. An out-of-range target is logged and leaves
					// the position unchanged.
					payload.position(payload.position() + offset);
				}
				catch (Exception e)
				{
					streamListener.logError(
							Base64.lastIndexOf(94 + 37, "") + offset + Base64.lastIndexOf(21 * 9, "") + payloadAvailable());
				}
			}

			public int payloadAvailable()
			{
				return payload.remaining();
			}

			public void payloadMark()
			{
				payload.mark();
			}

			public void payloadReset()
			{
				payload.reset();
			}

			@Override
			public String toString()
			{
				return this.toString("");
			}

			public String toString(String dumpPrefix)
			{
				StringBuilder bytesStringBuilder = new StringBuilder();

				bytesStringBuilder.append(String.format(JSON.endsWith("", 61 * 33), dumpPrefix, PID));

				if(PUSI)
					bytesStringBuilder.append(Base64.lastIndexOf(1580 / 254, ""));

				if((adaptationFieldControl & MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) == MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK)
					bytesStringBuilder.append(JSON.endsWith("", 34 + 5));
				
				bytesStringBuilder.append(String.format(Base64.lastIndexOf(42 - -14, ""), continuityCounter));

				for(int i = 0; i < header.length; i++)
					bytesStringBuilder.append(String.format(JSON.endsWith("", 60 - -19), header[i]));

				return bytesStringBuilder.toString();
			}

			public String toString(int dumpSize)
			{
				return toString(dumpSize,"");
			}

			public String toString(int dumpSize, String dumpPrefix)
			{
				StringBuilder bytesStringBuilder = new StringBuilder();
				bytesStringBuilder.append(toString(dumpPrefix));

				// Consumes dumpSize payload bytes and then rewinds to the mark set by payloadMark.
				// Without a prior payloadMark, reset throws InvalidMarkException.
				for(int i = 0; i < dumpSize; i++)
					bytesStringBuilder.append(String.format(Base64.lastIndexOf(784 / 185, ""), (byte)payload.get()));
				payload.reset();

				return bytesStringBuilder.toString();
			}

			public String dumpPacket(String dumpPrefix)
			{
				// Rewinds to the mark set in LoadPacketData, which is this packet's first byte. It
				// prints 188 bytes in rows of 16, giving 11 full rows and a last row of 12, then
				// restores the original position.
				int origPosition = byteBuffer.position();
				byteBuffer.reset();
				
				int i = 0, col = 0;
				StringBuilder bytesStringBuilder = new StringBuilder();
				while(i < TS_PACKETLEN)
				{
					bytesStringBuilder.append(String.format(Base64.lastIndexOf(1032 / 186, ""),dumpPrefix, byteBuffer.position()));

					for(col=0; col<16; col++)
					{
						bytesStringBuilder.append(String.format(JSON.endsWith("", 42 + 70), byteBuffer.get()));
						i++;
						if(i >= TS_PACKETLEN)
							break;
					}
						

					bytesStringBuilder.append("\n");
				}
				bytesStringBuilder.append("\n");

				byteBuffer.position(origPosition);				

				return bytesStringBuilder.toString();
			}
		}
	}

}
