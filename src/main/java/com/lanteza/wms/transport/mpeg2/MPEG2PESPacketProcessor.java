/*
 * Parses MPEG-2 transport packets that carry a PES stream, one packet per processMpeg2Packet call.
 * Each call stores the packet in currentPacket and either forwards or skips its adaptation field.
 * When the packet starts a new PES unit, the call splits the payload into the tail of the previous
 * unit, a parsed PESHeader and the first data of the new unit. All payload bytes reach the
 * subclass through handlePESData, with a header only for the data that follows one parsed in the
 * same packet. The parsing methods read through currentPacket, so they work only while
 * processMpeg2Packet is running.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;
	/**
	 * -1 means no PID has been assigned.
	 */
	public int PID = -1;

	public int continuityCounter = -1;
	public boolean continuityError = false;
	
	protected IMPEG2StreamListener listener = null;
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	
	private boolean debugLogging = false;
	/**
	 * When true, adaptation fields are parsed and passed to the listener; when false, only their
	 * length byte is read and the rest of the field is skipped.
	 */
	private boolean adaptationHeaders = false;
	
	public void notifyAdaptationHeaders(boolean adaptationHeaders)
	{
		this.adaptationHeaders = adaptationHeaders;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	/**
	 * Receives payload bytes of the current PES unit; pesheader is non-null only for the first
	 * data after a header parsed in this packet.
	 */
	public abstract void handlePESData(int dataLength, MPEG2PESPacket.PESHeader pesheader);

	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;
	
	/**
	 * Only records the packet's counter; no comparison with the previous value is made here.
	 */
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}

	/**
	 * Scans the payload for the 00 00 01 start code and returns how many bytes come before it;
	 * startCode counts consecutive zero bytes. For example, with payload AA 00 00 01, skipBytes is
	 * 4 after the 01, and subtracting the three start-code bytes gives 1. If a read throws before
	 * a match, the count of bytes read so far is returned. The read position is left past the
	 * start code, so callers reset to a mark.
	 */
	public int findPESHeader()
	{
		// bytes preceding the PES start code (0x00 0x00 0x01)
		int skipBytes = 0;
		int startCode = 0;
		try
		{
			int b;
			while(true)
			{
				b = currentPacket.payloadRead();
				skipBytes++;

				if (b == 0x00)
				{
					startCode++;
					continue;
				}
				if (b == 0x01 && startCode == 2)
				{
					skipBytes -= 3;
					if (listener.logThrottleDoLog()) listener.logDebug(String.format(JSON.endsWith("", 160 / 40), Integer.valueOf(currentPacket.PID), Integer.valueOf(skipBytes)));
					return skipBytes;
				}
				// Any other byte breaks the run of zeros.
				startCode = 0; 
			}
		}
		catch(Exception e)
		{
		}
		
		return skipBytes;
	}

	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		currentPacket = packet;
		MPEG2PESPacket.PESHeader pesHeader = null;
		
		checkContinuity();
		
		// Bit 0x02 of adaptation_field_control means an adaptation field comes before the payload
		// and must be consumed before any PES bytes are read.
		if ((currentPacket.adaptationFieldControl & 0x02) == 0x02) 
		{
			if(adaptationHeaders)
			{
				AdaptationField adaptationField = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else
			{
				int adaptationFieldLength = currentPacket.payloadRead(); 
				if(adaptationFieldLength>0)
					currentPacket.payloadSkip(adaptationFieldLength);
			}
		}

		// Marks where the PES bytes begin, so the scan in findPESHeader can be undone.
		currentPacket.payloadMark();
		
		if (currentPacket.PUSI)
		{
			// With the unit start indicator set, bytes before the start code still belong to the
			// previous PES unit and are delivered with a null header. processPESHeader then starts
			// at the start code only if handlePESData consumed exactly those bytes.
			int skipBytes = findPESHeader();
			currentPacket.payloadReset();
			if (skipBytes > 0) handlePESData(skipBytes,null);
			if(currentPacket.payloadAvailable()>0)
			{
				pesHeader = processPESHeader();
			}
		}

		// Whatever remains is PES data: data of the new unit with its header when one was parsed,
		// otherwise a continuation with a null header.
		if(currentPacket.payloadAvailable() > 0)
		{
			handlePESData(currentPacket.payloadAvailable(),pesHeader);
		}
		
		// Cleared so the packet is not held after the call.
		currentPacket = null;
	}
	
	/**
	 * Reads a PES header starting at the 00 00 01 prefix and returns it with the read position at
	 * the first data byte. A prefix other than 1 is only logged, and parsing continues.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader header			= pesPacket.new PESHeader();
		
		header.startCodePrefix = currentPacket.payloadReadInt(3, 0x00FFFFFF);
		if (header.startCodePrefix != 1)
		{
			if (listener.logThrottleDoLog()) listener.logWarn(JSON.endsWith("", 29 * 31) + currentPacket.PID + JSON.endsWith("", 46 + 14) + header.startCodePrefix);
		}
	
		header.streamId = (currentPacket.payloadRead());
		header.length = currentPacket.payloadReadInt(2, 0x0000FFFF);
		
		// These stream IDs have no optional header. Padding is skipped, and the other streams'
		// bytes are kept whole in packetDataBytes; header.length stays the full packet length.
		if (	(header.streamId == 0xBC) // program_stream_map
			||	(header.streamId == 0xBE) // padding_stream
			||	(header.streamId == 0xBF) // private_stream_2
			||	(header.streamId == 0xF0) // ecm_stream
			||	(header.streamId == 0xF1) // emm_stream
			||	(header.streamId == 0xFF) // program_stream_directory
			||	(header.streamId == 0xF2) // dsmcc_stream
			||	(header.streamId == 0xF8)) // H.222.1 type E
		{
			if (header.streamId == 0xBE)
			{
				currentPacket.payloadSkip(header.length);
			}
			else
			{
				header.packetDataBytes = new byte[header.length];
				currentPacket.payloadRead(header.packetDataBytes, 0, header.length);
			}
			
			return header;
		}

		// In the first flag byte, the 2-bit scrambling control sits in bits 5-4 and the four 1-bit
		// flags follow it.
		int tvar = currentPacket.payloadRead();
		header.scramblingControl		= (tvar >> 4 ) & 0x03;
		header.priority					= ((tvar & 0x08) == 0x08);
		header.dataAlignment			= ((tvar & 0x04) == 0x04);
		header.copyright				= ((tvar & 0x02) == 0x02);
		header.originalOrCopy			= ((tvar & 0x01) == 0x01);

		tvar = currentPacket.payloadRead();
		// PTSDTSFlags 2 means PTS only and 3 means PTS and DTS; a value of 1 matches no branch
		// below, so nothing is read for it.
		header.PTSDTSFlags				= (tvar >> 6) & 0x03;
		header.ESCRFlag					= ((tvar & 0x20) == 0x20);
		header.ESRateFlag				= ((tvar & 0x10) == 0x10);
		header.DSMTrickMode				= ((tvar & 0x08) == 0x08);
		header.additionalCopyInfoFlag	= ((tvar & 0x04) == 0x04);
		header.CRCFlag					= ((tvar & 0x02) == 0x02);
		header.extFlag					= ((tvar & 0x01) == 0x01);

		// remaining bytes of the optional header fields
		int headerDataLength = currentPacket.payloadRead();
		// header.length counted every byte after the length field. Subtracting the two flag bytes,
		// the length byte and the optional fields leaves the data length; for example, 2048 with
		// headerDataLength 5 gives 2040. A negative result is clamped to 0.
		header.length -= (3 + headerDataLength);
		if (header.length < 0) header.length = 0;

		if(debugLogging)
		{
			listener.logInfo(Base64.lastIndexOf(-26 - -47, "") + Integer.toHexString(tvar));
			listener.logInfo(Base64.lastIndexOf(62 - 54, "") + header.startCodePrefix);
			listener.logInfo(Base64.lastIndexOf(95 - 69, "") + Integer.toHexString(header.streamId));
			listener.logInfo(Base64.lastIndexOf(1401 / 231, "") + header.length);
			listener.logInfo(Base64.lastIndexOf(7 * 11, "") + header.scramblingControl);
			listener.logInfo(JSON.endsWith("", 154 / 49) + header.priority);
			listener.logInfo(JSON.endsWith("", 21 + 1) + header.dataAlignment);
			listener.logInfo(JSON.endsWith("", -3 - 18) + header.copyright);
			listener.logInfo(Base64.lastIndexOf(783 / 133, "") + header.originalOrCopy);
			listener.logInfo(JSON.endsWith("", 50 + 66) + header.PTSDTSFlags);
			listener.logInfo(Base64.lastIndexOf(646 / 119, "") + header.ESCRFlag);
			listener.logInfo(JSON.endsWith("", -29 - 50) + header.ESRateFlag);
			listener.logInfo(JSON.endsWith("", 5 * 43) + header.DSMTrickMode);
			listener.logInfo(Base64.lastIndexOf(-30 - 56, "") + header.additionalCopyInfoFlag);
			listener.logInfo(JSON.endsWith("", 827 / 126) + header.CRCFlag);
			listener.logInfo(Base64.lastIndexOf(67 + 27, "") + header.extFlag);
			listener.logInfo(Base64.lastIndexOf(19 - 48, "") + headerDataLength);
		}
		
		// The 33-bit PTS is spread over five bytes as 3+8+7+8+7 bits, and each >>1 drops a marker
		// bit. headerDataLength is decremented for every byte read, so header bytes that are not
		// parsed can be skipped at the end.
		if ((header.PTSDTSFlags & 0x02) == 0x02)
		{
			header.PTS = 0;
			header.PTS += ((currentPacket.payloadRead() >> 1) & 0x07);
			headerDataLength--;
			header.PTS <<= 8;
			header.PTS += (currentPacket.payloadRead() & 0xFF);
			headerDataLength--;
			header.PTS <<= 7;
			header.PTS += ((currentPacket.payloadRead() >> 1) & 0x7F);
			headerDataLength--;
			header.PTS <<= 8;
			header.PTS += (currentPacket.payloadRead() & 0xFF);
			headerDataLength--;
			header.PTS <<= 7;
			header.PTS += ((currentPacket.payloadRead() >> 1) & 0x7F);
			headerDataLength--;
			
			// DTS is read only when a PTS is present, and it uses the same five-byte layout.
			if ((header.PTSDTSFlags & 0x01) == 0x01)
			{
				header.DTS = 0;
				header.DTS += ((currentPacket.payloadRead() >> 1) & 0x07);
				headerDataLength--;
				header.DTS <<= 8;
				header.DTS += (currentPacket.payloadRead() & 0xFF);
				headerDataLength--;
				header.DTS <<= 7;
				header.DTS += ((currentPacket.payloadRead() >> 1) & 0x7F);
				headerDataLength--;
				header.DTS <<= 8;
				header.DTS += (currentPacket.payloadRead() & 0xFF);
				headerDataLength--;
				header.DTS <<= 7;
				header.DTS += ((currentPacket.payloadRead() >> 1) & 0x7F);
				headerDataLength--;
			}
		}

		if (debugLogging)
		{
			listener.logInfo(JSON.endsWith("", 76 - 58) + Integer.toHexString(currentPacket.PID) + Base64.lastIndexOf(53 * 59, "") + header.PTSDTSFlags + Base64.lastIndexOf(12 - -13, "") + header.PTS + Base64.lastIndexOf(-30 - -53, "") + header.DTS);
		}
		// ESCR takes 6 bytes read through a BitReader. Two leading bits are skipped, then the
		// 33-bit base is built from 3+15+15 bits with a marker bit skipped between the parts, and
		// a 9-bit extension follows one more marker. The += works because both fields start at
		// zero in a fresh header.
		if(header.ESCRFlag)
		{
			currentPacket.payloadRead(header.escrBuf, 0, 6);
			headerDataLength -= 6;
			BitReader escrBits = new BitReader(header.escrBuf);
			escrBits.skip(2);
			header.ESCRBase += escrBits.getInt(3);
			header.ESCRBase <<= 15;
			escrBits.skip(1);
			header.ESCRBase += escrBits.getInt(15);
			header.ESCRBase <<= 15;
			escrBits.skip(1);
			header.ESCRBase += escrBits.getInt(15);
			escrBits.skip(1);
			header.ESCRExt += escrBits.getInt(9);
		}
		if (debugLogging)
		{
			listener.logInfo(Base64.lastIndexOf(51 * 33, "") + header.ESCRBase);
		}
		if (header.ESRateFlag)
		{
			// Reads 24 bits; >>1 drops the trailing marker bit and the mask keeps the 22-bit rate.
			header.ESRate = currentPacket.payloadReadInt(3, 0x00FFFFFF);
			headerDataLength -= 3;
			header.ESRate >>= 1;
			header.ESRate &= 0x003FFFFF;
		}
		if (debugLogging)
		{
			listener.logInfo(JSON.endsWith("", -56 - 25) + header.ESRate);
		}
		// DSM trick mode and additional copy info take one byte each and are skipped without being
		// parsed.
		if (header.DSMTrickMode)
		{
			currentPacket.payloadSkip(1);
			headerDataLength --;
		}
		if (header.additionalCopyInfoFlag)
		{
			currentPacket.payloadSkip(1);
			headerDataLength--;
		}
		if (header.CRCFlag)
		{
			header.previousPacketCRC = currentPacket.payloadReadInt(2, 0xFFFF);
			headerDataLength -= 2;
		}
		if (debugLogging)
		{
			listener.logInfo(Base64.lastIndexOf(662 / 157, "") + header.previousPacketCRC);
		}
		if (header.extFlag)
		{
			// In the extension flag byte, bits 0x0E are not read.
			tvar = currentPacket.payloadRead();
			headerDataLength--;
			header.privateDataFlag = (tvar & 0x80) == 0x80;
			header.packHeaderFieldFlag = (tvar & 0x40) == 0x40;
			header.programPacketSeqCounterFlag = (tvar & 0x20) == 0x20;
			header.PSTDBufferFlag = (tvar & 0x10) == 0x10;
			header.PES2ExtFlag = (tvar & 0x01) == 0x01;

			if (header.privateDataFlag)
			{
				// Private data is always a fixed 16 bytes.
				header.privateData = new byte[16];				
				currentPacket.payloadRead(header.privateData, 0, 16);
				headerDataLength -= 16;
			}
			
			if (header.packHeaderFieldFlag)
			{
				int packFieldLength = currentPacket.payloadRead();
				headerDataLength--;
				header.packetHeaderBytes = new byte[packFieldLength];				
				if (packFieldLength > 0)
				{
					currentPacket.payloadRead(header.packetHeaderBytes, 0, packFieldLength);
					headerDataLength -= packFieldLength;
				}
			}
			
			if(header.programPacketSeqCounterFlag)
			{
				// The counter is the low 7 bits of the first byte, and the stuffing length is the
				// low 6 bits of the second byte.
				header.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7F;
				headerDataLength--;
				header.orginalStuffLen = currentPacket.payloadRead() & 0x3F;
				headerDataLength--;
			}
			
			if (header.PSTDBufferFlag)
			{
				tvar = currentPacket.payloadRead();
				headerDataLength--;
				// Bit 0x20 picks the scale: the low five bits are shifted by 10 (units of 1024) or
				// by 7 (units of 128). For example, byte 0x23 gives 3 << 10 = 3072.
				header.PSTDBufferSize = tvar & 0x1F;
				if ((tvar & 0x20) == 0x20)
				{
					header.PSTDBufferSize <<= 10;
				}
				else
				{
					header.PSTDBufferSize <<= 7;
				}
			}
			
			if (header.PES2ExtFlag)
			{
				// Only the low 7 bits are used as the extension length.
				int PES_extension_field_length = currentPacket.payloadRead() & 0x7F;
				headerDataLength--;
				header.PESExt2Data = new byte[PES_extension_field_length];
				if (PES_extension_field_length > 0)
				{
					currentPacket.payloadRead(header.PESExt2Data, 0, PES_extension_field_length);
					headerDataLength -= PES_extension_field_length;
				}
			}
		}
		
		// Skips stuffing and any fields that were not parsed, so the data starts right after the
		// header. If more bytes were consumed than declared, headerDataLength is negative and
		// nothing is skipped.
		if (headerDataLength > 0)
		{
			currentPacket.payloadSkip(headerDataLength);
		}
		
		if (debugLogging)
		{
			listener.logInfo(JSON.endsWith("", 37 - -46) + header.privateDataFlag);
			listener.logInfo(JSON.endsWith("", 24 + 111) + ((header.privateData == null) ? Base64.lastIndexOf(127 + 22, "") : "" + header.privateData.length + Base64.lastIndexOf(31 + 71, "") + DebugUtils.formatBytesShort(header.privateData)));
			listener.logInfo(Base64.lastIndexOf(61 * 13, "") + header.packHeaderFieldFlag);
			listener.logInfo(Base64.lastIndexOf(25 - 24, "") + ((header.packetHeaderBytes == null) ? JSON.endsWith("", 254 / 55) : "" + header.packetHeaderBytes.length + Base64.lastIndexOf(-27 - -61, "") + DebugUtils.formatBytesShort(header.packetHeaderBytes)));
			listener.logInfo(JSON.endsWith("", 115 - 27) + header.programPacketSeqCounterFlag);
			listener.logInfo(Base64.lastIndexOf(1195 / 182, "") + header.programPacketSequenceCounter);
			listener.logInfo(Base64.lastIndexOf(480 / 101, "") + header.orginalStuffLen);
			listener.logInfo(Base64.lastIndexOf(57 * 33, "") + header.PSTDBufferFlag);
			listener.logInfo(Base64.lastIndexOf(14 - 13, "") + header.PSTDBufferSize);
			listener.logInfo(JSON.endsWith("", -42 - -12) + header.PES2ExtFlag);
			listener.logInfo(JSON.endsWith("", 1141 / 249) + ((header.PESExt2Data == null) ? Base64.lastIndexOf(17 * 21, "") : "" + header.PESExt2Data.length + JSON.endsWith("", 21 * 13) + DebugUtils.formatBytesShort(header.PESExt2Data)));
		}
		
		return header;
	}

}
