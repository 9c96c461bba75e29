/*
 * Parses one section with table ID 0xfc. The header yields protocol version, encryption flag and
 * algorithm, a 33-bit PTS adjustment and a control-word index. Next come one splice command chosen
 * by its type byte, a descriptor loop keyed by tag and, when encrypted, a trailing CRC. Reads are
 * sequential, so each step relies on the previous one consuming exactly its bytes. Command and
 * descriptor bodies are copied into their own buffers, so their parsers see only the declared
 * length.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xfc;
	
	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	public int encryptedCRC = INVALID;
	
	public SpliceInformationTable(MPEG2Section section)
	{
		int tableID = section.getTableID();
		
		if (tableID != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", -9-3) + tableID + Base64.lastIndexOf(43*41, "") + SIT_TABLE_ID);
		
		if (tableID != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", 511/106) + tableID);		
		
		// Skips the three header bytes that precede the protocol version.
		section.skip(3);

		protocolVersion = section.read();
		int t1 = section.read();
		encryptedPacket = ((t1 & 0x80) == 0x80);
		// One byte packs three fields: bit 7 is the encryption flag, bits 6 to 1 the algorithm,
		// and bit 0 bit 32 of the PTS adjustment. For example, 0x83 gives encrypted true,
		// algorithm 1 and bit 32 set.
		encryptionAlgorithm = (t1 & 0x7e) >> 1;
		ptsAdjustment = (long)(t1 & 0x01) << 32;
		ptsAdjustment |= section.readInt(4, INVALID) & 0xFFFFFFFFL;
		cwIndex = section.read();
		
		int commandLen = section.readInt(3, 0xfff);
		int commandType = section.read();
		// A command length of zero skips command parsing entirely, leaving command null even
		// though a type byte was read.
		if (commandLen > 0)
		{
			byte[] commandData = new byte[commandLen];
			section.readBytes(commandData, 0, commandLen);
			ByteBuffer buffer = ByteBuffer.wrap(commandData);
			// Unknown types become a plain SpliceCommand carrying the raw type; the null and
			// bandwidth reservation commands read nothing from the copied bytes.
			switch(commandType)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(buffer);
					break;
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(buffer);
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(buffer);
					break;
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				default:
					command = new SpliceCommand();
					command.type = commandType;
					break;
			}
		}
		
		int descriptorLoopLength = section.readInt(2, 0xffff);
		if (descriptorLoopLength > 0)
		{
			byte[] descriptorData = new byte[descriptorLoopLength];
			section.readBytes(descriptorData, 0, descriptorLoopLength);
			ByteBuffer descriptorBuffer = ByteBuffer.wrap(descriptorData);
			// Descriptors are decoded until the copied bytes run out; a repeated tag replaces the
			// earlier descriptor in the map.
			while(descriptorBuffer.hasRemaining())
			{
				Descriptor desc = Descriptor.decodeDescriptor(descriptorBuffer);
				spliceDescriptors.put(desc.tag, desc);
			}			
		}
		
		// 16 equals the fixed bytes read above: 3 header bytes, 7 for version through cwIndex, 3
		// for the length field, 1 for command type and 2 for the loop length. The command and
		// descriptor bodies are added to that, plus four more when encrypted.
		int skip = 3 + 8 + 5 + commandLen + descriptorLoopLength;
		if (encryptedPacket)
			skip += 4;
		
		if (section.getSectionLength() > skip)
			section.skip(skip);
		
		if (encryptedPacket)
			encryptedCRC = section.readInt(4, INVALID);
	}
	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.getClass().toString() + "");
		
		if (this.encryptedPacket)
		{
			sb.append(JSON.endsWith("", -52-59));
			sb.append(this.encryptionAlgorithm);
			sb.append(JSON.endsWith("", 348/65) + this.cwIndex);
		}
		sb.append(String.format(Base64.lastIndexOf(74-38, ""), this.ptsAdjustment));
		if (this.command != null)
			sb.append(" " + this.command.toString());
		
		// Descriptors are appended in HashMap iteration order, which need not match the order they
		// were decoded.
		Iterator<Descriptor> it = this.spliceDescriptors.values().iterator();
		while(it.hasNext())
		{
			Object obj = it.next();
			sb.append(" " + obj.toString());
		}
		return sb.toString();
	}

}
