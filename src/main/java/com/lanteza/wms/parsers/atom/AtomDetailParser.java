/*
 * Decodes the payload of single atoms into value objects: the uuid atoms of DVR chunks (durations,
 * read-ahead lists, codec info, DVR header, onMetaData, a PlayReady summary) and the fragment
 * atoms mfhd, tfhd, trun and sdtp. Each static method takes the atom's data, which begins after
 * the 8-byte size and id header, and reads fields at fixed offsets past UUID_HEADER or
 * FULL_HEADER. The methods keep no state and can be called in any order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// reads the payload of the atoms that MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write
public class AtomDetailParser
{
	// uuid atoms: 16 byte GUID, version, 3 byte flags
	private static final int UUID_HEADER = 16 + 4;
	// full atoms: version, 3 byte flags
	private static final int FULL_HEADER = 4;

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		return new UUIDDurationData(BufferUtils.byteArrayToLong(data, UUID_HEADER + 8, 8), BufferUtils.byteArrayToLong(data, UUID_HEADER, 8));
	}

	public static List<UUIDDurationData> parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		List<UUIDDurationData> ret = new ArrayList<UUIDDurationData>();
		// One unsigned count byte at offset 20 (0 to 255) is followed by that many 16-byte
		// entries; count 2 reads entries at 21 and 37 and needs 53 bytes, and count 0 returns an
		// empty list.
		int count = data[UUID_HEADER] & 0xff;
		int pos = UUID_HEADER + 1;
		for (int i = 0; i < count; i++)
		{
			ret.add(new UUIDDurationData(BufferUtils.byteArrayToLong(data, pos + 8, 8), BufferUtils.byteArrayToLong(data, pos, 8)));
			pos += 16;
		}
		return ret;
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_HEADER;
		int type = BufferUtils.byteArrayToInt(data, pos, 4);
		int codec = BufferUtils.byteArrayToInt(data, pos + 4, 4);
		int infoSize = BufferUtils.byteArrayToInt(data, pos + 8, 4);
		pos += 12;
		MediaCodecInfoBase codecInfo = null;
		// An info size of 0 or less leaves codecInfo null; otherwise type 9 selects video info and
		// any other type audio info, deserialized between pos and pos + infoSize.
		if (infoSize > 0)
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, pos + infoSize);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		UUIDDvrHeaderData header = new UUIDDvrHeaderData();
		header.version = data[16] & 0xff;
		int pos = UUID_HEADER;
		// Four 8-byte times sit at offsets 20, 28, 36 and 44, then duration at 52, bitrate at 56
		// and the encryption block length at 60, so the block starts at 64.
		header.dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		header.realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		header.packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		header.packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		header.duration = BufferUtils.byteArrayToInt(data, pos + 32, 4);
		header.bitrate = BufferUtils.byteArrayToInt(data, pos + 36, 4);
		int encryptionsLen = BufferUtils.byteArrayToInt(data, pos + 40, 4);
		pos += 44;
		// encrypts is always set and stays an empty holder when the length is 0 or less; a length
		// of 10 copies out bytes 64 to 73.
		header.encrypts = new DvrEncryptionInfoHolder();
		if (encryptionsLen > 0)
		{
			byte[] encryptions = new byte[encryptionsLen];
			System.arraycopy(data, pos, encryptions, 0, encryptionsLen);
			header.encrypts.deserialize(encryptions);
		}
		return header;
	}

	// the onMetaData (AMF0) packet of a DVR metadata chunk
	public static AMFDataList parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int size = BufferUtils.byteArrayToInt(data, UUID_HEADER, 4);
		return new AMFDataList(data, UUID_HEADER + 4, size);
	}

	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Flags are the three bytes after the version byte at 16; bit 0 says a 20-byte encryption
		// block precedes the sample count.
		int flags = BufferUtils.byteArrayToInt(data, 17, 3);
		int pos = UUID_HEADER;
		StringBuffer ret = new StringBuffer("{PlayReady: flags: " + flags);
		if ((flags & 1) != 0)
		{
			// The block is a 3-byte algorithm id, a 1-byte IV length and a 16-byte key id printed
			// as hex, so the sample count moves from offset 20 to 40.
			ret.append(", algorithm: " + BufferUtils.byteArrayToInt(data, pos, 3) + ", ivLen: " + (data[pos + 3] & 0xff) + ", keyId: " + BufferUtils.encodeHexString(data, pos + 4, 16));
			pos += 20;
		}
		ret.append(", samples: " + BufferUtils.byteArrayToInt(data, pos, 4) + "}");
		return ret.toString();
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), FULL_HEADER, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, FULL_HEADER, 4);
		int pos = FULL_HEADER + 4;
		long baseDataOffset = -1;
		int[] values = {-1, -1, -1, -1};
		// Optional fields follow in flag-bit order and only when their bit is set: 0x01 adds an
		// 8-byte base data offset, 0x02, 0x08, 0x10 and 0x20 each a 4-byte value. Flags 0x09 read
		// the track id at 4, the base offset at 8 and the 0x08 value at 16, leaving values[0],
		// values[2] and values[3] at -1.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		int[] valueFlags = {0x02, 0x08, 0x10, 0x20};
		for (int i = 0; i < valueFlags.length; i++)
		{
			if ((flags & valueFlags[i]) != 0)
			{
				values[i] = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int sampleCount = BufferUtils.byteArrayToInt(data, FULL_HEADER, 4);
		int pos = FULL_HEADER + 4;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds only the per-sample fields whose bits are set, in bit order, others
		// -1; flags 0x301 with 2 samples read the data offset at 8, then records at 12/16 and
		// 20/24.
		int[] sampleFlags = {0x100, 0x200, 0x400, 0x800};
		for (int i = 0; i < sampleCount; i++)
		{
			int[] values = {-1, -1, -1, -1};
			for (int j = 0; j < sampleFlags.length; j++)
			{
				if ((flags & sampleFlags[j]) != 0)
				{
					values[j] = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		byte[] sampleData = new byte[data.length - FULL_HEADER];
		System.arraycopy(data, FULL_HEADER, sampleData, 0, sampleData.length);
		return new SdtpData(data[0] & 0xff, sampleData);
	}
}
