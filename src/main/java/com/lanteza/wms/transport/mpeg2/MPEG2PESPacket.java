/*
 * Collects MPEG-2 data from fragments and splits and parses it. addFragment marks the packet as
 * started and adds each fragment's length to bufferPos. clear resets that state and drops the
 * fragments; both constructors call it. findPESHeaders takes the packet's bytes from toArray, cuts
 * them at 00 00 01 start code prefixes and returns a view of each piece, keyed by the code byte
 * that follows the prefix. The inner PESHeader class reads one PES packet from such a view: the
 * fixed header, then the optional fields chosen by flag bits, then the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{

	/**
	 * Marker for a value not read yet: the PES length and the PTS and DTS start at it.
	 */
	public static final int INVALID = -1;
	public boolean continuityCouterError;
	/**
	 * Set back to -1 by clear, meaning no counter value has been stored since then.
	 */
	public int continuityCounter;
	/**
	 * Running total of the lengths of all fragments added since the last clear.
	 */
	public int bufferPos = 0;
	/**
	 * Turns true on the first addFragment after a clear.
	 */
	public boolean packetStarted = false;

	public MPEG2PESPacket()
	{
		super();
		clear();
	}

	public MPEG2PESPacket(long seqNumber, long timecode)
	{
		super(seqNumber, timecode);
		clear();
	}

	public void clear()
	{
		// Both constructors call clear, so a new packet starts in the same state as a reused one.
		continuityCounter = -1;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		this.clearFragments();
	}

	@Override
	public void addFragment(PacketFragment fragment)
	{
		packetStarted = true;
		// Length is counted here before the fragment is handed to the superclass list.
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}

	/**
	 * Returns segments in the order they were found. Each value is a view over one shared array,
	 * with position at the segment start and limit at its end. The view includes the segment's own
	 * 00 00 01 prefix. Bytes before the first prefix are never placed in any segment.
	 */
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		Map<Integer, ByteBuffer> pesHeaders = new LinkedHashMap<Integer, ByteBuffer>();
		byte mpegBuffer[] = this.toArray();
		ByteBuffer byteBuf = ByteBuffer.wrap(mpegBuffer);
		System.out.println(Base64.lastIndexOf(63 * 51, "") + byteBuf.limit() + Base64.lastIndexOf(15 * 47, ""));

		try
		{
			// With no prefix at all, get runs past the limit and throws BufferUnderflowException.
			// The outer catch handles it, so the method returns an empty map.
			int start = findStartCode(byteBuf);
			byte nextByte = 0;
			int pos = 0;
			while (true)
			{
				// findStartCode leaves the buffer just past the 01, so this is the start code
				// value; pos holds it as 0 to 255.
				nextByte = byteBuf.get();
				pos = (int) nextByte & 0xff;
				int end = 0;
				try
				{
					// For a picture start (code 0x00), later start codes are passed over until
					// another picture start is found. The segment then ends one byte before that
					// prefix's offset, so it holds all slices of the picture.
					if (nextByte == 0)
					{
						// picture start: skip following start codes until the next picture start
						while (true)
						{
							end = findStartCode(byteBuf) - 1;
							nextByte = byteBuf.get();
							if (nextByte == 0)
								break;
						}
					}
					else
						end = findStartCode(byteBuf);
				}
				catch (Exception e)
				{
					// No further prefix: get underflowed, and the segment runs to the end of the
					// buffer.
					end = byteBuf.limit();
				}
				// A repeated code replaces the earlier view, but the key keeps its first place in
				// iteration order. Example: for 00 00 01 B3 x x 00 00 01 B5, start is 0 and end is
				// 6, so key 0xB3 maps to a 6-byte view at offset 0.
				pesHeaders.put(pos, ByteBuffer.wrap(mpegBuffer, start, (end - start)));
				System.out.println(String.format(Base64.lastIndexOf(18 - -5, ""), pos, start, (end - start)));
				// The next segment begins where this one ended, at the prefix just found; the
				// buffer is already past that prefix.
				start = end;
				// If the last prefix ended exactly at the limit, the loop stops here instead of
				// underflowing on the next get.
				if (!byteBuf.hasRemaining())
					break;
			}

		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(116 - 92, "") + e.toString());
		}

		return pesHeaders;
	}

	// returns the position of the next 00 00 01 start code prefix (after any further zero bytes)
	private final int findStartCode(ByteBuffer byteBuf)
	{
		// Throws BufferUnderflowException when the buffer ends before a prefix. A 01 after fewer
		// than two zeros resets the count. Example: zeros at offsets 4 to 6 and 01 at 7 leave
		// position 8, so 5 is returned and the extra zero at 4 stays with the earlier data.
		byte nextByte;
		int zeroCount = 0;
		while (true)
		{
			nextByte = byteBuf.get();
			if (nextByte == 0)
				zeroCount++;
			else if (nextByte == 1)
			{
				if (zeroCount >= 2)
					break;
				zeroCount = 0;
			}
			else
			{
				zeroCount = 0;
			}
		}
		return byteBuf.position() - 3;
	}

	/**
	 * Parses one PES packet when constructed. Fields whose flags are absent keep their initial
	 * values, so PTS and DTS stay INVALID when no timestamp is present.
	 */
	public class PESHeader
	{
		private boolean debug = false;
		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_USER_DATA = 0xb2;
		public static final int PES_SEQUENCE_HEADER = 0xb3;
		public static final int PES_SEQUENCE_ERROR = 0xb4;
		public static final int PES_EXTENSION = 0xb5;
		public static final int PES_SEQUENCE_END = 0xb7;
		public static final int PES_GROUP = 0xb8;
		public static final int PES_PROGRAM_MAP = 0xbc;
		public static final int PES_PRIVATE_STREAM_1 = 0xbd;
		public static final int PES_PADDING_STREAM = 0xbe;
		public static final int PES_PRIVATE_STREAM_2 = 0xbf;
		public static final int PES_ECM_STREAM = 0xf0;
		public static final int PES_EMM_STREAM = 0xf1;
		public static final int PES_DSMCC_STREAM = 0xf2;
		public static final int PES_H222_TYPE_A = 0xf4;
		public static final int PES_H222_TYPE_B = 0xf5;
		public static final int PES_H222_TYPE_C = 0xf6;
		public static final int PES_H222_TYPE_D = 0xf7;
		public static final int PES_H222_TYPE_E = 0xf8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;
		public int startCodePrefix;
		public int streamId;
		/**
		 * Packet length from the header. For streams with an optional header it is reduced to the
		 * payload length only.
		 */
		public int length = INVALID;
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		public long PTS = INVALID;
		public long DTS = INVALID;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		/**
		 * Holds the six ESCR bytes for BitReader to read.
		 */
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;

		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;

		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;

		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;

		public byte[] packetDataBytes = null;

		public PESHeader()
		{
		}

		/**
		 * pesBuf must be positioned at the 00 00 01 prefix. The header-data view is built from
		 * pesBuf.array() and pesBuf.position(), so both must be absolute indexes into the backing
		 * array. A view returned by findPESHeaders meets this. Reading consumes pesBuf up to the
		 * end of the payload.
		 */
		public PESHeader(ByteBuffer pesBuf)
		{
			int headerDataLength = 0;

			// A 16-bit read and an 8-bit read give the 24-bit prefix, which is 1 for 00 00 01.
			startCodePrefix = (((int) pesBuf.getShort() & 0xffff) << 8) | (((int) pesBuf.get() & 0xff) << 0);

			// A wrong prefix is only printed; parsing carries on at the same offsets.
			if (startCodePrefix != 1)
			{
				System.out.println(Base64.lastIndexOf(-29 - 19, "") + startCodePrefix);
			}

			streamId = ((int) pesBuf.get()) & 0xff;
			length = ((int) pesBuf.getShort()) & 0xffff;

			// The stream ids listed here have no optional header, so their length is the payload
			// length as read.
			if (streamId != PES_PADDING_STREAM && streamId != PES_PRIVATE_STREAM_2 && streamId != PES_PROGRAM_MAP && streamId != PES_ECM_STREAM && streamId != PES_EMM_STREAM && streamId != PES_PROGRAM_STREAM_DIRECTORY && streamId != PES_DSMCC_STREAM && streamId != PES_H222_TYPE_E)
			{
				byte flags = pesBuf.get();
				scramblingControl = (flags >> 4) & 0x03;
				priority = (flags & 0x08) == 0x08;
				dataAlignment = (flags & 0x04) == 0x04;
				copyright = (flags & 0x02) == 0x02;
				originalOrCopy = (flags & 0x01) == 0x01;

				flags = pesBuf.get();
				// Top two bits give the PTS/DTS mode: 2 means PTS only, 3 means PTS and DTS.
				PTSDTSFlags = (flags >> 6) & 0x03;
				ESCRFlag = (flags & 0x20) == 0x20;
				ESRateFlag = (flags & 0x10) == 0x10;
				DSMTrickMode = (flags & 0x08) == 0x08;
				additionalCopyInfoFlag = (flags & 0x04) == 0x04;
				CRCFlag = (flags & 0x02) == 0x02;
				extFlag = (flags & 0x01) == 0x01;

				headerDataLength = ((int) pesBuf.get()) & 0xff;

				// The 3 bytes are the two flag bytes and the header-data-length byte. Example:
				// length 2048 with headerDataLength 5 leaves 2040 payload bytes.
				length -= headerDataLength + 3;

				// A declared length of 0 (unbounded) becomes negative here; it is clamped to 0, so
				// no payload is read below.
				if (length < 0)
					length = 0;

				if (debug)
				{
					System.out.println(JSON.endsWith("", 253 / 37) + Integer.toHexString(flags & 0xff));
					System.out.println(Base64.lastIndexOf(3 * 49, "") + startCodePrefix);
					System.out.println(JSON.endsWith("", 41 * 11) + Integer.toHexString(streamId));
					System.out.println(Base64.lastIndexOf(113 / 36, "") + length);
					System.out.println(Base64.lastIndexOf(61 * 21, "") + scramblingControl);
					System.out.println(JSON.endsWith("", 109 + 51) + priority);
					System.out.println(Base64.lastIndexOf(-4 - 10, "") + dataAlignment);
					System.out.println(Base64.lastIndexOf(9 * 47, "") + copyright);
					System.out.println(Base64.lastIndexOf(20 - 61, "") + originalOrCopy);
					System.out.println(JSON.endsWith("", 39 * 63) + PTSDTSFlags);
					System.out.println(Base64.lastIndexOf(39 * 55, "") + ESCRFlag);
					System.out.println(JSON.endsWith("", 49 + 93) + ESRateFlag);
					System.out.println(Base64.lastIndexOf(644 / 212, "") + DSMTrickMode);
					System.out.println(JSON.endsWith("", 35 * 5) + additionalCopyInfoFlag);
					System.out.println(Base64.lastIndexOf(21 * 57, "") + CRCFlag);
					System.out.println(JSON.endsWith("", 86 - 22) + extFlag);
					System.out.println(JSON.endsWith("", 26 + 54) + headerDataLength);
				}

				if (headerDataLength > 0)
				{
					// Optional fields are read from a separate view, and pesBuf jumps past the
					// whole header data. The payload read therefore starts at the right place,
					// however many optional bytes were parsed or left as stuffing.
					ByteBuffer byteBuf = ByteBuffer.wrap(pesBuf.array(), pesBuf.position(), headerDataLength);
					pesBuf.position(pesBuf.position() + headerDataLength);

					if ((PTSDTSFlags & 0x2) == 0x2)
					{
						// 33-bit timestamp from five bytes: 3 bits, 8, 7, 8, 7. The low bit of
						// bytes 1, 3 and 5 is a marker that the right shift drops. The masks
						// remove sign extension from the byte-to-long cast.
						PTS = 0L;
						PTS += (((long) byteBuf.get() >> 1) & 0x7);
						PTS <<= 8;
						PTS += (((long) byteBuf.get() & 0xff));
						PTS <<= 7;
						PTS += (((long) byteBuf.get() >> 1) & 0x7f);
						PTS <<= 8;
						PTS += (((long) byteBuf.get() & 0xff));
						PTS <<= 7;
						PTS += (((long) byteBuf.get() >> 1) & 0x7f);

						// DTS is read only when both bits are set; mode 1 alone reads no
						// timestamp.
						if ((PTSDTSFlags & 0x1) == 0x1)
						{
							DTS = 0L;
							DTS += (((long) byteBuf.get() >> 1) & 0x7);
							DTS <<= 8;
							DTS += (((long) byteBuf.get() & 0xff));
							DTS <<= 7;
							DTS += (((long) byteBuf.get() >> 1) & 0x7f);
							DTS <<= 8;
							DTS += (((long) byteBuf.get() & 0xff));
							DTS <<= 7;
							DTS += (((long) byteBuf.get() >> 1) & 0x7f);
						}
					}

					if (debug)
						System.out.println(JSON.endsWith("", 270 / 70) + PTSDTSFlags + JSON.endsWith("", 39 * 59) + PTS + Base64.lastIndexOf(47 + 82, "") + DTS);

					if (ESCRFlag)
					{
						// ESCR layout: 2 skipped bits, then base bits in groups of 3, 15 and 15
						// with a marker bit after each, then a 9-bit extension.
						byteBuf.get(escrBuf, 0, 6);

						BitReader bitReader = new BitReader(escrBuf);

						bitReader.skip(2);

						ESCRBase += bitReader.getInt(3);
						ESCRBase <<= 15;
						bitReader.skip(1);
						ESCRBase += bitReader.getInt(15);
						ESCRBase <<= 15;
						bitReader.skip(1);
						ESCRBase += bitReader.getInt(15);
						bitReader.skip(1);
						ESCRExt += bitReader.getInt(9);
					}

					if (debug)
						System.out.println(Base64.lastIndexOf(84 + 109, "") + ESCRBase);

					if (ESRateFlag)
					{
						// 24 bits: a marker, 22 rate bits, a marker. The shift drops the low
						// marker and the mask drops the high one.
						ESRate = ((((int) byteBuf.getShort()) & 0xffff) << 8) | (((int) byteBuf.get()) & 0xff);
						ESRate >>= 1;
						ESRate &= 0x3fffff;
					}

					if (debug)
						System.out.println(JSON.endsWith("", 3 * 25) + ESRate);

					// Trick-mode and additional-copy-info bytes are skipped, not stored.
					if (DSMTrickMode)
						byteBuf.get();

					if (additionalCopyInfoFlag)
						byteBuf.get();

					if (CRCFlag)
						previousPacketCRC = (((int) byteBuf.getShort()) & 0xffff);

					if (debug)
						System.out.println(Base64.lastIndexOf(41 - 6, "") + previousPacketCRC);

					if (extFlag)
					{
						// Extension flag byte: bits 0x80, 0x40, 0x20 and 0x10 and the low bit 0x01
						// select the fields below, read in this order.
						flags = byteBuf.get();

						privateDataFlag = (flags & 0x80) == 0x80;
						packHeaderFieldFlag = (flags & 0x40) == 0x40;
						programPacketSeqCounterFlag = (flags & 0x20) == 0x20;
						PSTDBufferFlag = (flags & 0x10) == 0x10;
						PES2ExtFlag = (flags & 0x01) == 0x01;

						if (privateDataFlag)
						{
							// Private data is always a fixed 16 bytes.
							privateData = new byte[16];
							byteBuf.get(privateData, 0, 16);
						}

						if (packHeaderFieldFlag)
						{
							// One length byte, then that many pack header bytes; a length of 0
							// leaves an empty array.
							int phLen = ((int) byteBuf.get() & 0xff);
							packetHeaderBytes = new byte[phLen];
							if (phLen > 0)
								byteBuf.get(packetHeaderBytes, 0, phLen);
						}

						if (programPacketSeqCounterFlag)
						{
							// Counter from the low 7 bits of one byte, stuffing length from the
							// low 6 bits of the next.
							programPacketSequenceCounter = ((int) byteBuf.get() & 0x7f);
							orginalStuffLen = ((int) byteBuf.get() & 0x3f);
						}

						if (PSTDBufferFlag)
						{
							// One byte is read. Its low 5 bits are the size and bit 0x20 picks the
							// unit: 0x25 gives 5 << 10 = 5120, 0x05 gives 5 << 7 = 640.
							int pbs = ((int) byteBuf.get() & 0xff);
							PSTDBufferSize = (pbs & 0x1f);

							if ((pbs & 0x20) == 0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}

						if (PES2ExtFlag)
						{
							// Low 7 bits give the length of the extension data that follows.
							int pesExtLen = ((int) byteBuf.get() & 0x7f);
							PESExt2Data = new byte[pesExtLen];
							if (pesExtLen > 0)
								byteBuf.get(PESExt2Data, 0, pesExtLen);
						}
					}

					if (debug)
					{
						System.out.println(Base64.lastIndexOf(55 - 22, "") + privateDataFlag);
						System.out.println(Base64.lastIndexOf(44 - 2, "") + (privateData == null ? Base64.lastIndexOf(43 * 53, "") : "" + privateData.length + Base64.lastIndexOf(859 / 225, "") + DebugUtils.formatBytesShort(privateData)));
						System.out.println(Base64.lastIndexOf(108 + 40, "") + packHeaderFieldFlag);
						System.out.println(JSON.endsWith("", -28 - -12) + (packetHeaderBytes == null ? Base64.lastIndexOf(181 / 31, "") : "" + packetHeaderBytes.length + JSON.endsWith("", -43 - 29) + DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(Base64.lastIndexOf(5 - -6, "") + programPacketSeqCounterFlag);
						System.out.println(JSON.endsWith("", 61 + 57) + programPacketSequenceCounter);
						System.out.println(Base64.lastIndexOf(55 * 47, "") + orginalStuffLen);
						System.out.println(Base64.lastIndexOf(246 / 63, "") + PSTDBufferFlag);
						System.out.println(Base64.lastIndexOf(-43 - 4, "") + PSTDBufferSize);
						System.out.println(Base64.lastIndexOf(4 - 33, "") + PES2ExtFlag);
						System.out.println(Base64.lastIndexOf(19 * 61, "") + (PESExt2Data == null ? JSON.endsWith("", 117 + 71) : "" + PESExt2Data.length + JSON.endsWith("", 1188 / 183) + DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}

			}

			if (length > 0)
			{
				// Padding bytes are read into a throwaway array only to move pesBuf past them.
				if (streamId == MPEG2PESPacket.PESHeader.PES_PADDING_STREAM)
				{
					pesBuf.get(new byte[length], 0, length);
				}
				else
				{
					// Payload copy; length is the full packet length for streams without an
					// optional header, or the reduced value for the others.
					packetDataBytes = new byte[length];
					pesBuf.get(packetDataBytes, 0, length);
				}
			}
		}
	}
}
