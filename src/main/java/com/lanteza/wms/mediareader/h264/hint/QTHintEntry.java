/*
 * Represents one hint packet: a short header taken from the hint sample plus an ordered list of
 * QTHintDataEntry objects that say where the payload bytes come from. After
 * QTHintEntries.parseEntry fills it, a caller can size a buffer with getPacketSize and find the
 * payload offset with getPacketOffset. fillPacket then writes the 12-byte header followed by each
 * data entry's bytes in order.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
    /**
     * Data entry modes, matched against QTHintDataEntry.dataSource, which holds the raw mode byte
     * read from the sample.
     */
    public static final byte DATAMODE_NOOP = 0;
    public static final byte DATAMODE_IMMEDIATE = 1;
    public static final byte DATAMODE_SAMPLE = 2;
    public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

    /**
     * Pooled data entries; only the first dataCount are current, and the array grows but never
     * shrinks.
     */
    public QTHintDataEntry[] dataEntries = null;
    public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;

	public byte[] headerInfo = new byte[2];

	public int seqNum = 0;

	public byte[] flags = new byte[2];

	public boolean hasTLV = false;
	public boolean isBFrame = false;
    public boolean isRFrame = false;

    public QTHintEntry()
    {
        dataEntries = new QTHintDataEntry[8];
        for (int i = 0; i < dataEntries.length; i++)
        	dataEntries[i] = new QTHintDataEntry();
    }

    /**
     * Same growth rule as in QTHintEntries: the array is resized to exactly dataCount when the
     * count exceeds it, keeping the old objects.
     */
    private final void resizeDataEntries()
    {
        if (dataCount > dataEntries.length)
        {
        	QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
            for (int i = 0; i < newDataEntries.length; i++)
            {
                if (i < dataEntries.length)
                	newDataEntries[i] = dataEntries[i];
                else
                	newDataEntries[i] = new QTHintDataEntry();
            }
            dataEntries = newDataEntries;
        }
    }

    public void setDataCount(int dataCount)
    {
        this.dataCount = dataCount;
        resizeDataEntries();
    }

    public int getPacketSize()
    {
        // 12 covers the header fillPacket writes; e.g. one 4-byte immediate entry and one
        // 1000-byte sample entry give 12 + 4 + 1000 = 1016.
        int packetSize = 12;

        for(int e = 0; e < dataCount; e++)
        	packetSize+=dataEntries[e].getPacketSize();

        return packetSize;
    }

    public int getPacketOffset()
    {
        int packetOffset = 0;

        // Returns the first positive data entry offset, so leading immediate or no-op entries,
        // which report 0, are skipped; a result of 0 means no entry had an offset.
        for(int e = 0; e < dataCount; e++)
        {
        	int entryPacketOffset = dataEntries[e].getPacketOffset();
            if (entryPacketOffset > 0)
            {
                packetOffset = entryPacketOffset;
                break;
            }
        }

        return packetOffset;
    }

    /**
     * packet must hold at least offsetIn plus getPacketSize() bytes; the header goes first, then
     * each data entry writes at the running position.
     */
    public void fillPacket(byte[] packet, byte[] data, int offsetIn, long relativeTransmissionTimeOffset, int timecode, RandomAccessFile file, QTMediaCursor qtMediaCursor) throws Exception
    {
        int offsetOut = offsetIn;

        System.arraycopy(headerInfo, 0, packet, offsetOut, headerInfo.length);
        offsetOut += headerInfo.length;

        // sequence number
        packet[offsetOut+0] = (byte)(0xFF & (seqNum >> 8));
        // Big-endian: seqNum 0x1234 becomes bytes 0x12, 0x34, and any bits above 16 are dropped.
        packet[offsetOut+1] = (byte)(0xFF & (seqNum >> 0));
        offsetOut += 2;

        // hinter transmission time
        packet[offsetOut+0] = (byte)(0xFF & (relativeTransmissionTimeOffset >> 24));
        // Only the low 32 bits of the long offset are written, big-endian; e.g. 0x100000005 is
        // written as 00 00 00 05.
        packet[offsetOut+1] = (byte)(0xFF & (relativeTransmissionTimeOffset >> 16));
        packet[offsetOut+2] = (byte)(0xFF & (relativeTransmissionTimeOffset >> 8));
        packet[offsetOut+3] = (byte)(0xFF & (relativeTransmissionTimeOffset >> 0));
        offsetOut += 4;

        // timestamp
        packet[offsetOut+0] = (byte)(0xFF & (timecode >> 24));
        packet[offsetOut+1] = (byte)(0xFF & (timecode >> 16));
        packet[offsetOut+2] = (byte)(0xFF & (timecode >> 8));
        packet[offsetOut+3] = (byte)(0xFF & (timecode >> 0));
        offsetOut += 4;

        for (int i = 0; i < dataCount; i++)
        {
        	QTHintDataEntry dataEntry = dataEntries[i];

            try
            {
                // Each data entry returns how many bytes it wrote, which moves the position for
                // the next one so payload pieces sit back to back.
                offsetOut += dataEntry.fillPacket(packet, data, offsetOut, file, qtMediaCursor);
            }
            catch (Exception e)
            {
                // Logged and rethrown, so a failing entry leaves the rest of the packet unwritten.
                System.out.println(Base64.lastIndexOf(910/173,"")+e.toString());
                throw e;
            }
        }
    }

    public String toString()
    {
        // Dumps the header fields, then the dump of each current data entry.
        StringBuffer buff = new StringBuffer();
        buff.append(JSON.endsWith("",397/61)+relativeTransmissionTime+"\n");
        buff.append(Base64.lastIndexOf(45*3,"")+DebugUtils.formatBytesShort(headerInfo)+"\n");
        buff.append(Base64.lastIndexOf(43 - -10,"")+seqNum+"\n");
        buff.append(JSON.endsWith("",5*55)+DebugUtils.formatBytesShort(flags)+"\n");
        buff.append(JSON.endsWith("",63-4)+hasTLV+"\n");
        buff.append(JSON.endsWith("",59+4)+isBFrame+"\n");
        buff.append(Base64.lastIndexOf(51*13,"")+isRFrame+"\n");
        buff.append(JSON.endsWith("",58+19)+timecodeOffset+"\n");
        buff.append(Base64.lastIndexOf(213/56,"")+dataCount+"\n");

        for (int i = 0; i < dataCount; i++)
        {
            buff.append(JSON.endsWith("",45*51)+i+"\n");
            buff.append(dataEntries[i].toString());
        }

        return buff.toString();
    }
    
}
