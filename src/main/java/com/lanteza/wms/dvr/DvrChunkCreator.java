/*
 * Sizes and writes the two DVR uuid atoms that go into each chunk's moof. getFragmentSize adds
 * getDvrHeaderSize and getCodecInfoSize to the base fragment size, so those two must count exactly
 * the bytes that writeAtomUUIDDvrChunkHeader and writeAtomUUIDCodecInfo emit. Each write method
 * returns the offset after its atom for the next write. DvrChunkToAMFPacketParser finds the codec
 * atom by its GUID and reads type and codec 20 and 24 bytes into its payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.IAtom;

/**
 * Writes DVR chunks as MP4 fragments (moof + mdat) with two extra uuid atoms in the moof:
 * the DVR header (version 1, flags 3, dvrStart 8, utcStart 8, packetStart 8, packetStart90 8, duration 4,
 * bitrate 4, encryptions length 4 + encryptions) and the codec info (version 1, flags 3, type 4, codec 4,
 * codec info length 4 + codec info as serialized by MediaCodecInfoBase).
 */
public class DvrChunkCreator extends MP4FragmentWriter
{
	/**
	 * Written as the version byte of every DVR header atom.
	 */
	public static final int DVR_HEADER_VERSION = 3;
	/**
	 * These GUIDs open each uuid payload, and readers match the atoms on them.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString("6c0a7ef2c1e34a51b1a6d3c70f4e8b25");
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString("9d3b52e4a8174c6f8e20c65b1f7a0d93");

	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder holder, boolean includeMediaData)
	{
		return getFragmentSize(media, includeMediaData) + getDvrHeaderSize(holder) + getCodecInfoSize(holder.getCodecInfo());
	}

	private static byte[] getEncryptionBytes(DvrPacketHolder holder)
	{
		DvrEncryptionInfoHolder encryptions = holder.getEncryptions();
		// No holder, or an empty one, gives a zero-length block, so the header still carries a
		// 4-byte length of 0.
		return encryptions == null || encryptions.isEmpty() ? new byte[0] : encryptions.serialize();
	}

	private static int getDvrHeaderSize(DvrPacketHolder holder)
	{
		// 32 covers four 8-byte timecodes, and 12 covers duration, bitrate and encryption length
		// at 4 bytes each.
		return ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 32 + 12 + getEncryptionBytes(holder).length;
	}

	private static int getCodecInfoSize(IMediaCodecInfo codecInfo)
	{
		// Codec info that is not a MediaCodecInfoBase adds no bytes; the 12 covers type, codec and
		// info length.
		int infoSize = codecInfo instanceof MediaCodecInfoBase ? ((MediaCodecInfoBase)codecInfo).getSerializeSize() : 0;
		return ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 12 + infoSize;
	}

	/**
	 * Writes the GUID, the version byte and three zero flag bytes, and returns the offset just
	 * past them.
	 */
	private static int writeUUIDStart(byte[] bytes, int offset, byte[] guid, int version)
	{
		System.arraycopy(guid, 0, bytes, offset, guid.length);
		offset += guid.length;
		bytes[offset++] = (byte)version;
		BufferUtils.intToByteArray(0, bytes, offset, 3);
		return offset + 3;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] bytes, int offset, MP4FragmentWriterContext context, DvrPacketHolder holder, long dvrStart, int duration, int bitrate)
	{
		// The atom is bracketed by startAtom and stopAtom, with the uuid type given at the close.
		int atomStart = startAtom(bytes, offset, context);
		offset = writeUUIDStart(bytes, atomStart, DVR_HEADER_INFO_GUID_BYTES, DVR_HEADER_VERSION);
		BufferUtils.longToByteArray(dvrStart, bytes, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(holder.getUtcTimecode(), bytes, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(holder.getPacketTimecode(), bytes, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(holder.getPacketTimecode90(), bytes, offset, 8);
		offset += 8;
		BufferUtils.intToByteArray(duration, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(bitrate, bytes, offset, 4);
		offset += 4;
		// Serialized again here, so it must give the same length as in getDvrHeaderSize or the
		// fragment size computed earlier is off.
		byte[] encryptions = getEncryptionBytes(holder);
		BufferUtils.intToByteArray(encryptions.length, bytes, offset, 4);
		offset += 4;
		System.arraycopy(encryptions, 0, bytes, offset, encryptions.length);
		offset += encryptions.length;
		stopAtom(bytes, offset, context, IAtom.ATOM_ID_UUID, atomStart);
		return offset;
	}

	public static int writeAtomUUIDCodecInfo(byte[] bytes, int offset, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int type, int codec)
	{
		int atomStart = startAtom(bytes, offset, context);
		offset = writeUUIDStart(bytes, atomStart, CODEC_INFO_GUID_BYTES, 1);
		BufferUtils.intToByteArray(type, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codec, bytes, offset, 4);
		offset += 4;
		int infoSize = 0;
		if (codecInfo instanceof MediaCodecInfoBase)
		{
			// The info is serialized 4 bytes ahead so that its length can be written in front of
			// it afterwards.
			infoSize = ((MediaCodecInfoBase)codecInfo).getSerializeSize();
			((MediaCodecInfoBase)codecInfo).serialize(bytes, offset + 4);
		}
		// Zero when there is no serializable codec info, so readers see an empty block.
		BufferUtils.intToByteArray(infoSize, bytes, offset, 4);
		offset += 4 + infoSize;
		stopAtom(bytes, offset, context, IAtom.ATOM_ID_UUID, atomStart);
		return offset;
	}
}
