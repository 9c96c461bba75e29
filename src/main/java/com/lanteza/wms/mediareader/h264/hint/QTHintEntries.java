/*
 * Parses the packet table of one hint sample into a reusable pool of QTHintEntry objects, each
 * with its own pool of QTHintDataEntry objects. parseEntry reads the packet count, then for each
 * packet a fixed header, optional TLV items and a run of 16-byte data entries, storing big-endian
 * values into the pooled objects. The pools only grow, so one instance can parse many samples.
 * entryCount says how many leading entries are current, and fields a later parse does not write
 * keep their earlier values.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	
    /**
     * Number of leading hintEntries filled by the last parse; the array may be longer.
     */
    public int entryCount = 0;
    public QTHintEntry[] hintEntries = null;

	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_HASTLV = 4;
	public static final int FLAG_ISBFRAME = 2;
    public static final int FLAG_ISRFRAME = 1;

    public QTHintEntries()
    {
        // Starts with 8 pooled entries so small samples need no allocation.
        hintEntries = new QTHintEntry[8];
        for (int i = 0; i < hintEntries.length; i++)
        	hintEntries[i] = new QTHintEntry();
    }

    /**
     * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
     * for the added slots; it never shrinks, and a count of zero or below leaves it untouched.
     * E.g. a count of 10 with 8 entries gives 10 slots, the first 8 reused.
     */
    private final void resizeEntries()
    {
        if (entryCount > hintEntries.length)
        {
        	QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
            for (int i = 0; i < newHintEntries.length; i++)
            {
                if (i < hintEntries.length)
                	newHintEntries[i] = hintEntries[i];
                else
                	newHintEntries[i] = new QTHintEntry();
            }
            hintEntries = newHintEntries;
        }
    }

    public void setEntryCount(int entryCount)
    {
        this.entryCount = entryCount;
        resizeEntries();
    }

    public void parseEntry(byte[] data, int offsetIn, int size)
    {
        int offsetOut = offsetIn;

        // The packet count is a 16-bit value, but the cursor moves 4 bytes, stepping over the two
        // bytes after the count as well.
        int hintTrackEntryPacketCount = (int)BufferUtils.byteArrayToInt(data, offsetIn, 2);
        offsetOut += 4;

        setEntryCount(hintTrackEntryPacketCount);

        for (int p = 0; p < hintTrackEntryPacketCount; p++)
        {
        	// Each packet header is 12 bytes: a 4-byte relative transmission time, 2 header bytes,
        	// a 2-byte sequence number, 2 flag bytes and a 2-byte data entry count.
        	QTHintEntry hintEntry = hintEntries[p];

        	hintEntry.relativeTransmissionTime = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
            offsetOut += 4;

            System.arraycopy(data, offsetOut, hintEntry.headerInfo, 0, 2);
            offsetOut += 2;
            // The top bit of the first header byte is forced on here, so every packet
            // QTHintEntry.fillPacket builds from this entry carries it.
            hintEntry.headerInfo[0] |= 0x80;

            hintEntry.seqNum = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
            offsetOut += 2;

            System.arraycopy(data, offsetOut, hintEntry.flags, 0, 2);
            offsetOut += 2;

            int dataEntryCount = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
            offsetOut += 2;

            // Grows the packet's data entry pool before the loop below indexes into it.
            hintEntry.setDataCount(dataEntryCount);
            // Flags are tested only in the second byte; e.g. 0x05 sets hasTLV and isRFrame but not
            // isBFrame.
            hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) ==  FLAG_HASTLV ? true : false;
            hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) ==  FLAG_ISBFRAME ? true : false;
            hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME ? true : false;

            // Reset first so a packet without the matching TLV item does not keep a timecode
            // offset from an earlier parse.
            hintEntry.timecodeOffset = 0;

            if (hintEntry.hasTLV)
            {
                // TLVSize counts the whole TLV block including its own 4-byte size field, which is
                // why TLVConsumedBytes starts at 4.
                long TLVSize = (long)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                offsetOut+=4;

                //compute the number of bytes that are consumed by the following algorithm
                int TLVConsumedBytes = 4;
                byte[] tlvTypeFCC = new byte[4];

                // Each TLV item is a 4-byte size, a 4-byte type and size minus 8 data bytes; the
                // loop runs until the consumed bytes reach TLVSize. E.g. TLVSize 16 with one item
                // of size 12 gives 4 + 4 + 4 + 4 = 16, so it stops after one item.
                do
                {
                    int tlvDataSize = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                    offsetOut+=4;
                    TLVConsumedBytes+=4;

                    // A size below 8 cannot hold the item header, and a size running past the
                    // array end also ends the TLV scan.
                    if (tlvDataSize < 8 || tlvDataSize - 4 > data.length - offsetOut)
                        break;

                    System.arraycopy(data, offsetOut, tlvTypeFCC, 0, 4);
                    offsetOut+=4;
                    TLVConsumedBytes+=4;

                    // Only an item of this one four-character type sets timecodeOffset, taken from
                    // the first 4 bytes of its data; items of any other type are skipped over.
                    if (new String(tlvTypeFCC).equals(Base64.lastIndexOf(3*9,"")))
                        hintEntry.timecodeOffset = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);

                    TLVConsumedBytes+=(tlvDataSize-8);
                    offsetOut+=(tlvDataSize-8);
                }
                while (TLVConsumedBytes < TLVSize);
            }

            for (int e = 0; e < dataEntryCount; e++)
            {
            	QTHintDataEntry hintDataEntry = hintEntry.dataEntries[e];

            	// Each data entry starts with its mode byte; the immediate, sample and
            	// sample-description layouts each take 16 bytes in total including that byte.
            	hintDataEntry.dataSource = data[offsetOut];
                offsetOut++;

                switch (hintDataEntry.dataSource)
                {
                    case QTHintEntry.DATAMODE_IMMEDIATE:
                    	// The one-byte count is clamped to 0..14, but all 14 data bytes are always
                    	// read so the cursor moves by a fixed amount.
                    	hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data, offsetOut, 1);
                        offsetOut++;

                        if (hintDataEntry.dataSize < 0)
                        	hintDataEntry.dataSize = 0;
                        else if (hintDataEntry.dataSize > hintDataEntry.data.length)
                        	hintDataEntry.dataSize = hintDataEntry.data.length;

                        System.arraycopy(data, offsetOut, hintDataEntry.data, 0, 14);
                        offsetOut += 14;

                        break;
                    case QTHintEntry.DATAMODE_SAMPLE:
                    	// Layout: 1-byte track reference, 2-byte length, 4-byte sample number,
                    	// 4-byte offset, then two 2-byte compression block values.
                    	hintDataEntry.trackRefIndex = data[offsetOut];
                        offsetOut++;

                        hintDataEntry.length = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
                        offsetOut += 2;

                        hintDataEntry.sampleNumber = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                        offsetOut += 4;

                        // subtract 1 to make the samplenumber zero based
                        if (hintDataEntry.sampleNumber > 0)
                        	hintDataEntry.sampleNumber--;

                        hintDataEntry.offset = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                        offsetOut += 4;

                        hintDataEntry.bytesPerCompressionBlock = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
                        offsetOut += 2;

                        hintDataEntry.samplesPerCompressionBlock = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
                        offsetOut += 2;

                        break;
                    case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                    	hintDataEntry.trackRefIndex = data[offsetOut];
                        offsetOut++;

                        hintDataEntry.length = (int)BufferUtils.byteArrayToInt(data, offsetOut, 2);
                        offsetOut += 2;

                        // sampleDescriptionIndex is stored as read, without the zero-based shift
                        // applied to sample numbers.
                        hintDataEntry.sampleDescriptionIndex = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                        offsetOut += 4;

                        hintDataEntry.offset = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                        offsetOut += 4;

                        hintDataEntry.reserved = (int)BufferUtils.byteArrayToInt(data, offsetOut, 4);
                        offsetOut += 4;

                        break;

                }

            }

        }

    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        // Lists only the first entryCount entries, not every pooled slot.
        buff.append(Base64.lastIndexOf(41*17,"")+entryCount+"\n");

        for (int i = 0; i < entryCount; i++)
        {
            buff.append(Base64.lastIndexOf(32+84,"")+i+"\n");
            buff.append(hintEntries[i].toString());
        }

        return buff.toString();
    }
	

}
