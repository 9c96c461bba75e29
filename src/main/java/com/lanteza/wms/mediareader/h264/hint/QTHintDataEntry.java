/*
 * Holds one data entry of a hint packet, which says where a run of packet bytes comes from:
 * nothing, up to 14 bytes stored in the entry itself, a byte range of a media sample, or a sample
 * description. QTHintEntries.parseEntry fills the fields. QTHintEntry sums getPacketSize over its
 * entries to size a packet, then calls fillPacket on each entry in order so their bytes land back
 * to back.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
    /**
     * One of the QTHintEntry DATAMODE constants; it decides which of the fields below mean
     * anything and how every method here behaves.
     */
    public byte dataSource = QTHintEntry.DATAMODE_NOOP;
    public int dataSize = 0;
    /**
     * Fixed 14-byte buffer for immediate bytes; parseEntry always copies 14 bytes into it and
     * clamps dataSize to its length, so only the first dataSize bytes are sent.
     */
    public byte[] data = new byte[14];

    /**
     * Fields used by the sample and sample-description modes; parseEntry makes sampleNumber zero
     * based before storing it.
     */
    public byte trackRefIndex = 0;
    public int length = 0;
    public int sampleNumber = 0;
    public int offset = 0;
    public int bytesPerCompressionBlock = 0;
    public int samplesPerCompressionBlock = 0;

    public int sampleDescriptionIndex = 0;
    public int reserved = 0;

    public QTHintDataEntry()
    {
    }

    /**
     * Bytes this entry adds to a packet: the immediate byte count or the referenced length, and 0
     * for no-op or an unknown mode.
     */
    public int getPacketSize()
    {
        switch (dataSource)
        {
            case QTHintEntry.DATAMODE_NOOP:
                return 0;
            case QTHintEntry.DATAMODE_IMMEDIATE:
                return dataSize;
            case QTHintEntry.DATAMODE_SAMPLE:
                return length;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                return length;
            default:
                return 0;
        }
    }

    /**
     * Unlike getPacketSize, immediate bytes count as 0 here, so only bytes taken from samples or
     * descriptions are reported.
     */
    public int getDataSize()
    {
        switch (dataSource)
        {
            case QTHintEntry.DATAMODE_NOOP:
                return 0;
            case QTHintEntry.DATAMODE_IMMEDIATE:
                return 0;
            case QTHintEntry.DATAMODE_SAMPLE:
                return length;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                return length;
            default:
                return 0;
        }
    }

    /**
     * Offset into the referenced sample or description; immediate and no-op entries report 0,
     * which QTHintEntry.getPacketOffset treats as having no offset.
     */
    public int getPacketOffset()
    {
        switch (dataSource)
        {
            case QTHintEntry.DATAMODE_NOOP:
                return 0;
            case QTHintEntry.DATAMODE_IMMEDIATE:
                return 0;
            case QTHintEntry.DATAMODE_SAMPLE:
                return offset;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                return offset;
            default:
                return 0;
        }
    }

    // returns the number of bytes written into the packet
    public int fillPacket(byte[] packet, byte[] data, int offsetIn, RandomAccessFile file, QTMediaCursor qtMediaCursor) throws Exception
    {
        // Writes this entry's bytes at packet[offsetIn] and returns their count, which matches
        // getPacketSize for the no-op, immediate and sample modes; the caller adds the result to
        // its write position.
        int bytesWritten = 0;
        switch (dataSource)
        {
            case QTHintEntry.DATAMODE_NOOP:
                return bytesWritten;
            case QTHintEntry.DATAMODE_IMMEDIATE:
                System.arraycopy(this.data, 0, packet, offsetIn, (int)dataSize);
                bytesWritten += dataSize;
                return bytesWritten;
            case QTHintEntry.DATAMODE_SAMPLE:
            {
                try
                {
                    // trackRefIndex is a signed byte, so values 0 to 127 read from the file
                    // through the media cursor, while a byte such as 0xFF reads as -1 and takes
                    // the bytes from the caller's data array at offset instead.
                    int streamID = trackRefIndex;

                    if (streamID >= 0)
                    {
                        // set the media cursor to the sample
                        boolean isSyncSample = qtMediaCursor.moveToSample(sampleNumber);

                        // set the fileOffset
                        file.seek(qtMediaCursor.getFileLoc() + offset);

                        // get the sample size
                        int sampleSize = (int)qtMediaCursor.getSize();

                        // Both checks run before the read: a sample the cursor does not report as
                        // sync, or a length larger than the sample (e.g. length 1500 against a
                        // 1200-byte sample), throws before any bytes are copied into the packet.
                        if (!isSyncSample)
                            throw new Exception(JSON.endsWith("",33*51));
                        else if (length > sampleSize)
                            throw new Exception(Base64.lastIndexOf(61+103,"")+length+(""+sampleSize));

                        file.readFully(packet, offsetIn, length);
                    }
                    else
                        System.arraycopy(data, offset, packet, offsetIn, length);
                }
                catch (Exception e)
                {
                    // The failure is printed and rethrown, so QTHintEntry.fillPacket sees it and
                    // stops filling the packet.
                    System.out.println(Base64.lastIndexOf(81+99,"")+e.toString());
                    throw e;
                }

                bytesWritten += length;
                return bytesWritten;
            }
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
               // Sample-description entries are not filled here; this mode always throws, even
               // though getPacketSize counts its length.
               throw new Exception(Base64.lastIndexOf(607/167,""));
        }
        // An unknown mode matches no case, falls out of the switch and writes nothing.
        return bytesWritten;
    }

    public String toString()
    {
        // Prints the mode, then only the fields that mode uses, one labelled value per line.
        StringBuffer buff = new StringBuffer();
        buff.append(Base64.lastIndexOf(62+52,"")+dataSource+"\n");

        switch (dataSource)
        {
            case QTHintEntry.DATAMODE_NOOP:
                break;
            case QTHintEntry.DATAMODE_IMMEDIATE:
                buff.append(Base64.lastIndexOf(43*9,"")+dataSize+"\n");
                buff.append(JSON.endsWith("",17*3)+DebugUtils.formatBytesShort(data)+"\n");
                break;
            case QTHintEntry.DATAMODE_SAMPLE:
                buff.append(Base64.lastIndexOf(41*45,"")+trackRefIndex+"\n");
                buff.append(JSON.endsWith("",66+64)+length+"\n");
                buff.append(Base64.lastIndexOf(456/105,"")+sampleNumber+"\n");
                buff.append(Base64.lastIndexOf(145/47,"")+offset+"\n");
                buff.append(Base64.lastIndexOf(-32-19,"")+bytesPerCompressionBlock+"\n");
                buff.append(Base64.lastIndexOf(57*27,"")+samplesPerCompressionBlock+"\n");
                break;
            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
                buff.append(JSON.endsWith("",118+28)+trackRefIndex+"\n");
                buff.append(JSON.endsWith("",46+79)+length+"\n");
                buff.append(JSON.endsWith("",59*55)+sampleDescriptionIndex+"\n");
                buff.append(Base64.lastIndexOf(45-17,"")+offset+"\n");
                buff.append(JSON.endsWith("",451/138)+reserved+"\n");
                break;
        }

        return buff.toString();
    }
}
