/*
 * Converts FLV-style audio, video and ID3 data packets into MPEG transport stream packets for HTTP
 * live streaming, and also into raw MP3, AC3 and ADTS AAC buffers. Codec configuration is ingested
 * first, either through the two *CodecConfigIngest methods or inline from AAC sequence headers,
 * and is kept in instance fields. The packetizers then read it to rebuild ADTS headers and to
 * prepend SPS/PPS on key frames. Each packetizer lays out its output as whole 188-byte packets.
 * The packets carry a TS header, an optional adaptation field with PCR or stuffing, a PES header
 * on the first packet of each PES, and payload copied from a queue of PacketFragments. Per-PID
 * continuity counters and the PSI counter persist across calls until resetCounters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.ArrayList;
import java.util.List;

public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = 188;
	/**
	 * A video or data PES carries at most TS_MAXLEN payload bytes, which keeps the 16-bit PES
	 * length in range. A full segment fills exactly TS_MAXLEN_PACKETS packets: 157 + 177 * 184 =
	 * 32725.
	 */
	public static final int TS_MAXLEN = 32725;
	public static final int TS_MAXLEN_PACKETS = 178;

	/**
	 * The first video packet of a PES loses 4 header bytes, 8 PCR adaptation bytes and a 19-byte
	 * PES header (9 plus 10 for PTS and DTS), leaving 188 - 31 = 157 payload bytes. Later packets
	 * carry 184.
	 */
	public static final int TS_VIDEO_LEN_1ST = TS_PACKETLEN - 18 - 13;
	public static final int TS_VIDEO_LEN = TS_PACKETLEN - 4;

	/**
	 * The first audio packet has a 4-byte TS header and a 14-byte PES header with PTS only,
	 * leaving 170 payload bytes.
	 */
	public static final int TS_AUDIO_LEN_1ST = TS_PACKETLEN - 14 - 4;
	public static final int TS_AUDIO_LEN = TS_PACKETLEN - 4;

	/**
	 * Data PES packets use the same layout as audio: PTS only and no PCR.
	 */
	public static final int TS_DATA_LEN_1ST = TS_PACKETLEN - 14 - 4;
	public static final int TS_DATA_LEN = TS_PACKETLEN - 4;

	public static final String PRIV_TRANSPORTSTREAMTIMESTAMP = "";
	public static final String PRIV_AUDIODESCRIPTION = "";

	/**
	 * These PIDs go into every TS header written here, and getTSHeader announces them in the PMT.
	 * The data PID is announced only when enableDataEvents is set.
	 */
	private int videoPid = 0x100;
	private int audioPid = 0x101;
	private int dataPid = 0x102;

	/**
	 * 0xE0 and 0xC0 are the MPEG stream_id values for the first video and first audio elementary
	 * streams.
	 */
	private byte videoStreamId = (byte)0xE0;
	private byte audioStreamId = (byte)0xC0;

	/**
	 * Per-call accumulator for audio frames. It holds the ordered fragments to copy, their total
	 * byte count, and the 90 kHz timecodes of the first and last frames added.
	 */
	class WaitingAudio
	{
		long firstTimecode = -1;
		long lastTimecode = -1;

		int packetCount = 0;
		int byteCount = 0;
		int audioCodec = 0;

		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;

			packetCount = 0;
			byteCount = 0;

			fragments.clear();
		}

		/**
		 * Emptiness is judged by bytes, not by packetCount, so frames that contributed zero bytes
		 * still count as empty.
		 */
		public boolean isEmpty()
		{
			return (byteCount == 0);
		}

		public int size()
		{
			return size();
		}
	}

	/**
	 * A value of -1 means nothing has been sent on that PID. The first packet then gets counter 1,
	 * and each later packet increments it. Only the low 4 bits are written, so the value wraps
	 * modulo 16 on the wire.
	 */
	private long videoContinuityCounter = -1;
	private long audioContinuityCounter = -1;
	private long dataContinuityCounter = -1;

	/**
	 * This value is passed as the continuity value for both PAT and PMT, and it advances once per
	 * getTSHeader call.
	 */
	private long psiCounter = 0;

	/**
	 * Set only by videoCodecConfigIngest. The SPS and PPS from it are prepended to key frames that
	 * lack them.
	 */
	private H264CodecConfigParts h264ConfigParts = null;
	/**
	 * Supplies the NAL length-prefix size used when splitting video packets. When it is null, 4 is
	 * assumed.
	 */
	private H264CodecConfigInfo h264ConfigInfo = null;

	private boolean forceH264BaselineProfile = false;

	/**
	 * When it is 0 or more, this value overwrites the profile in the shared aacFrame before each
	 * ADTS header is built. The change stays in aacFrame.
	 */
	private int forceAACProfile = -1;		// -1 = no change

	/**
	 * Decoded from the last AAC sequence header seen by any audio method. AAC frames that arrive
	 * while it is null are dropped.
	 */
	private AACFrame aacFrame = null;

	private boolean enableDataEvents = true;

	private ICupertinoEncryptor encryptor = null;

	/**
	 * Restores the state of a fresh packetizer: the next packet on each PID gets continuity
	 * counter 1, and the next PAT/PMT uses 0.
	 */
	public void resetCounters()
	{
		videoContinuityCounter = -1;
		audioContinuityCounter = -1;
		dataContinuityCounter = -1;

		psiCounter = 0;
	}

	/**
	 * Works on a copy so the caller's packet or stored SPS is never modified. Byte 1 of an SPS NAL
	 * is profile_idc, set to 66 (Baseline). Byte 3 is level_idc, capped at 30 (level 3.0). Arrays
	 * too short for either byte are copied unchanged.
	 */
	private final LiveStreamingCupertinoBlock toBaselineBlock(byte[] data, int off, int len)
	{
		byte[] newData = new byte[len];
		System.arraycopy(data, off, newData, 0, len);
		if (newData.length > 1)
			newData[1] = 66;		// baseline
		if (newData.length > 3)
		{
			if (newData[3] > 30)
				newData[3] = 30;
		}

		return new LiveStreamingCupertinoBlock(newData, 0, len) ;
	}

	/**
	 * Counts the 188-byte packets for one PES of len bytes. For example, 500 bytes gives 1 packet
	 * for the first 170 bytes, then 330 / 184 = 1 with remainder 146, which adds 2 more, for 3
	 * packets.
	 */
	private final int audioPacketCount(int len)
	{
		int packetCount = 0;
		if (len > 0)
		{
			packetCount++;
			len -= TS_AUDIO_LEN_1ST;
			if (len > 0)
			{
				packetCount += len / TS_AUDIO_LEN + ((len % TS_AUDIO_LEN) > 0 ? 1 : 0);
			}
		}

		return packetCount;
	}

	/**
	 * Whole TS_MAXLEN segments count 178 packets each, and the remainder is counted like a fresh
	 * PES. For example, 1000 bytes gives 1 packet for 157 bytes, then 843 / 184 = 4 with remainder
	 * 107, which adds 5 more, for 6 packets.
	 */
	private final int videoPacketCount(int len)
	{
		int packetCount = (len / TS_MAXLEN) * TS_MAXLEN_PACKETS;
		len %= TS_MAXLEN;

		if (len > 0)
		{
			packetCount++;
			len -= TS_VIDEO_LEN_1ST;
			if (len > 0)
			{
				packetCount += len / TS_VIDEO_LEN + ((len % TS_VIDEO_LEN) > 0 ? 1 : 0);
			}
		}

		return packetCount;
	}

	/**
	 * Builds a timestamp-only tag: the version value 10 is passed, but with no audio info no
	 * description frame is added.
	 */
	public static byte[] getAudioID3TagHeader(long timecode0)
	{
		return getAudioID3TagHeader(timecode0, 10, null, false);
	}

	/**
	 * Serializes an ID3 tag holding one PRIV frame with the 33-bit timestamp. A second PRIV frame
	 * describing the audio codec config is added only when includeDescription is set and ai is
	 * non-null.
	 */
	public static byte[] getAudioID3TagHeader(long timecode0, int version, MediaCodecInfoAudio ai, boolean includeDescription)
	{
		byte[] timecodePacket = null;

		ID3Frames id3Frames = new ID3Frames();

		ID3V2FramePrivate pv1 = new ID3V2FramePrivate();
		pv1.setOwnerIdentifier(Base64.lastIndexOf(15 * 47, ""));

		// The mask keeps the low 33 bits, the width of an MPEG 90 kHz timestamp. longToByteArray
		// then stores them in an 8-byte array.
		pv1.setData(BufferUtils.longToByteArray(timecode0 & 0x1FFFFFFFFL));
		id3Frames.putFrame(pv1);

		if (includeDescription && ai != null)
		{
			ID3V2FramePrivate pv2 = new ID3V2FramePrivate();
			pv2.setOwnerIdentifier(Base64.lastIndexOf(25 * 61, ""));
			byte[] ascInfo = ai.getCodecConfig();
			if (ascInfo == null)
				ascInfo = new byte[0];
			// The layout is a 4-byte tag, two zero bytes, the byte 1, a one-byte config length and
			// the config bytes. With a version other than 10 or 1, no tag is written: the other
			// fields start at offset 0 and the last four bytes stay zero.
			byte[] buf = new byte[8 + ascInfo.length];
			int off = 0;
			if (version == 10)
			{
				// Audio object type 5 is SBR (HE-AAC) and 29 is PS (HE-AAC v2). Every other type
				// gets the plain AAC tag.
				switch (ai.getAudioObjectType()) {
				case 5:
					buf[off++] = 'z';
					buf[off++] = 'a';
					buf[off++] = 'c';
					buf[off++] = 'h';
					break;
				case 29:
					buf[off++] = 'z';
					buf[off++] = 'a';
					buf[off++] = 'c';
					buf[off++] = 'p';
					break;
				default:
					buf[off++] = 'z';
					buf[off++] = 'a';
					buf[off++] = 'a';
					buf[off++] = 'c';
					break;
				}
			}
			else if (version == 1)
			{
				buf[off++] = 'z';
				buf[off++] = 'a';
				buf[off++] = 'c';
				buf[off++] = '3';
			}

			buf[off++] = 0;
			buf[off++] = 0;

			buf[off++] = 1;
			buf[off++] = (byte)ascInfo.length;

			if (ascInfo.length > 0)
			{
				System.arraycopy(ascInfo, 0, buf, off, ascInfo.length);
				off += ascInfo.length;
			}

			pv2.setData(buf);
			id3Frames.putFrame(pv2);
		}

		timecodePacket = id3Frames.serialize(true, false, 0);

		return timecodePacket;
	}

	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, false);
	}

	/**
	 * Returns two packets: a PAT at offset 0 and a PMT at offset 188. Both use the current
	 * psiCounter, which then advances. If an exception occurs, the partly filled array is still
	 * returned, since it is allocated before anything can throw.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo mediaInfoVideo, int audioCodecId, MediaCodecInfoAudio mediaInfoAudio, boolean sendAudioElementaryDescription)
	{
		byte[] tsPacket = null;

		try
		{
			int off = 0;

			tsPacket = new byte[TS_PACKETLEN * 2];
			TransportStreamUtils.fillPAT(tsPacket, off, psiCounter);

			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);

			off += TS_PACKETLEN;
			// Passing -1 as the data PID leaves the ID3 stream out of the PMT when data events are
			// disabled.
			TransportStreamUtils.fillPMT(tsPacket, off, psiCounter, false, videoPid, audioPid, enableDataEvents?dataPid:-1, videoStreamType, audioStreamType, mediaInfoVideo, mediaInfoAudio, sendAudioElementaryDescription);

			psiCounter++;
		}
		catch (Exception e)
		{
			// Like every packetizer here, this one logs failures and returns whatever has been
			// built so far instead of throwing. Callers must be ready for null or partial output.
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(-59 - -37, "") + e.toString());
		}

		return tsPacket;
	}

	/**
	 * Returns the serialized ID3 frames, or null when id3Frames is null or holds no frames.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			if (id3Frames != null)
			{
				if (id3Frames.getSize() > 0)
				{
					buf = id3Frames.serialize(true, false, 0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.endsWith("", 486 / 97) + e.toString());
		}

		return buf;
	}

	/**
	 * Builds a raw audio stream by dropping the one-byte FLV audio tag header from each packet and
	 * concatenating the rest in list order. The first pass sizes the buffer and the second copies.
	 * An empty list gives null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> lchs)
	{
		int bufferLen = 0;
		byte[] buf = null;

		try
		{
			for (CupertinoPacketHolder mph : lchs)
			{
				AMFPacket wpk = mph.getPacket();
				bufferLen += (wpk.getSize() - 1);
			}

			if (bufferLen > 0)
			{
				buf = new byte[bufferLen];
				int new_off = 0;

				for (CupertinoPacketHolder mph : lchs)
				{
					AMFPacket wpk = mph.getPacket();

					int oldWpkLen = wpk.getSize();

					System.arraycopy(wpk.getData(), 1, buf, new_off, oldWpkLen - 1);
					new_off += (oldWpkLen - 1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(193 / 35, "") + e.toString());
		}

		return buf;
	}


	/**
	 * Same serialization as dataPacketsToMP3.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			if (id3Frames != null)
			{
				if (id3Frames.getSize() > 0)
				{
					buf = id3Frames.serialize(true, false, 0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.endsWith("", 48 - 29) + e.toString());
		}

		return buf;

	}

	/**
	 * Same serialization as dataPacketsToMP3.
	 */
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte[] buf = null;
		try
		{
			if (id3Frames != null)
			{
				if (id3Frames.getSize() > 0)
				{
					buf = id3Frames.serialize(true, false, 0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.endsWith("", 57 * 63) + e.toString());
		}

		return buf;
	}

	/**
	 * Identical byte handling to audioPacketsToMP3: each packet minus its first byte,
	 * concatenated.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> lchs)
	{
		int bufferLen = 0;
		byte[] buf = null;

		try
		{
			for (CupertinoPacketHolder mph : lchs)
			{
				AMFPacket wpk = mph.getPacket();
				bufferLen += (wpk.getSize() - 1);
			}

			if (bufferLen > 0)
			{
				buf = new byte[bufferLen];
				int new_off = 0;

				for (CupertinoPacketHolder mph : lchs)
				{
					AMFPacket wpk = mph.getPacket();

					int oldWpkLen = wpk.getSize();

					System.arraycopy(wpk.getData(), 1, buf, new_off, oldWpkLen - 1);
					new_off += (oldWpkLen - 1);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(-14 - 6, "") + e.toString());
		}

		return buf;
	}


	/**
	 * Produces a raw ADTS stream. Each AAC frame is preceded by a 7-byte header built from
	 * aacFrame. Sequence headers update aacFrame and are not emitted. Packets of other codecs are
	 * skipped entirely, because only codec 10 appends fragments.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> lchs)
	{
		byte[] buf = null;

		try
		{
			WaitingAudio wa = new WaitingAudio();

			for (CupertinoPacketHolder mph : lchs)
			{
				AMFPacket wpk = mph.getPacket();

				long timecode90 = mph.getTimecode90();

				int t0 = wpk.getFirstByte();
				int t1 = wpk.getSecondByte();
				byte[] wpk_buf_local = wpk.getData();
				int wpk_len = wpk.getSize();

				int audioCodec = FLVUtils.getAudioCodec(t0);

				// FLV sound format 10 is AAC. Second byte 0 is the sequence header, which is
				// decoded into aacFrame; 1 is a raw frame. Other values are skipped.
				if (audioCodec == 10 && t1 != 1)
				{
					if (t1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(wpk_buf_local, 2);
					}
					continue;
				}
				else if (audioCodec == 10 && aacFrame == null)
				{
					continue;
				}

				// Skips the FLV sound-format byte and the AAC packet-type byte, so the payload is
				// the raw AAC frame.
				int off = 2;
				int len = wpk_len - off;

				if (audioCodec == 10)
				{
					// An ADTS frame length includes its own 7-byte header. For example, a 102-byte
					// packet has 100 bytes of payload and a frame length of 107.
					aacFrame.setSize(wpk_len - off + 7);
					byte adtsBuf[] = new byte[7];

					if (forceAACProfile >= 0)
					{
						aacFrame.setProfileObjectType(forceAACProfile);
					}

					AACUtils.frameToDTSBuffer(aacFrame, adtsBuf, 0);

					byte[] partialFrameBuffer = wpk_buf_local;

					if (encryptor != null)
					{
						// The header length is passed so the encryptor knows a 7-byte ADTS header
						// will precede the frame. A non-null result replaces the payload entirely.
						byte[] newBytes = encryptor.encryptAudioFrame(audioCodec, wpk_buf_local, off, len, adtsBuf.length);
						if (newBytes != null)
						{
							partialFrameBuffer = newBytes;
							off = 0;
							len = partialFrameBuffer.length;
						}
					}

					wa.fragments.add(new PacketFragment(adtsBuf, 0, adtsBuf.length));
					wa.byteCount += adtsBuf.length;

					wa.fragments.add(new PacketFragment(partialFrameBuffer, off, len));
					wa.byteCount += len;

					wa.audioCodec = audioCodec;

					wa.packetCount++;

					if (wa.firstTimecode == -1)
					{
						wa.firstTimecode = timecode90;
					}

					wa.lastTimecode = timecode90;

				}
			}

			// Concatenates the header and payload fragments in order into one exact-size buffer.
			int bufferLen = wa.byteCount;

			if (bufferLen > 0)
			{
				buf = new byte[bufferLen];
				int new_off = 0;

				for(PacketFragment fpk: wa.fragments)
				{
					System.arraycopy(fpk.getBuffer(), fpk.getOffset(), buf, new_off, fpk.getLen());
					new_off += fpk.getLen();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(25 + 124, "") + e.toString());
		}

		return buf;
	}

	/**
	 * Same arithmetic as audioPacketCount, because the data PES header has the same size as the
	 * audio one.
	 */
	private final int dataPacketCount(int len)
	{
		int packetCount = 0;

		if (len > 0)
		{
			packetCount++;
			len -= TS_DATA_LEN_1ST;
			if (len > 0)
			{
				packetCount += len / TS_DATA_LEN + ((len % TS_DATA_LEN) > 0 ? 1 : 0);
			}
		}

		return packetCount;
	}

	/**
	 * Wraps the serialized ID3 tag in PES packets on stream 0xBD (private stream 1) on the data
	 * PID, timestamped with timecode90 as PTS only. Null or empty input returns null.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tsPacket = null;
		byte[] dataPayload = null;

		int payloadLen = 0;

		try
		{
			if (id3Frames != null && id3Frames.getSize() > 0)
			{
				boolean exchangeDts = false;

				dataPayload = id3Frames.serialize(true, false, 0);

				if (dataPayload != null)
				{
					payloadLen = dataPayload.length;

					tsPacket = new byte[dataPacketCount(payloadLen) * TS_PACKETLEN];

					int payloadOff = 0;
					int maxAVLen = TS_MAXLEN;
					boolean firstSegment = true;
					int segmentNo = 0;
					int streamId = 189;		// 0xbd = private stream 1

					int packetOffset = 0;

					do
					{
						// Splits the payload into segments of at most TS_MAXLEN bytes. Each
						// segment becomes its own PES with a fresh header.
						int frameSegmentLen = payloadLen - payloadOff;

						if (frameSegmentLen > maxAVLen)
						{
							frameSegmentLen = maxAVLen;
						}
						int bytesLeftInFrameSegment = frameSegmentLen;

						segmentNo++;

						boolean firstTSFramePacket = true;

						do
						{
							int tsPos = 0;
							tsPacket[packetOffset + tsPos++] = 0x47;		// SYNC BYTE
							// 0x40 is payload_unit_start_indicator, set only on the packet that
							// begins a PES. The top 5 bits of the 13-bit PID share this byte.
							tsPacket[packetOffset + tsPos++] = (byte)((firstTSFramePacket ? 0x40 : 0x00) | ((dataPid >> 8) & 0x1f));
							tsPacket[packetOffset + tsPos++] = (byte) (dataPid & 0xff);

							if (dataContinuityCounter == -1)
								dataContinuityCounter = 1;
							else
								dataContinuityCounter++;

							// 0x10 marks payload present. An adaptation field, when one is needed,
							// is flagged later by OR-ing 0x20 into this byte.
							tsPacket[packetOffset + tsPos++] = (byte)(0x10 | (dataContinuityCounter & 0x0f));

							int pesHeaderLen = 0;

							if (firstTSFramePacket)
							{
								// The 9 fixed PES header bytes plus 5 for a PTS, or 10 when a DTS
								// also follows.
								pesHeaderLen = 9 + (exchangeDts ? 10 : 5);
							}

							int len = TS_PACKETLEN - tsPos - pesHeaderLen;

							if (len > bytesLeftInFrameSegment)
								len = bytesLeftInFrameSegment;

							// Short packets are padded with an adaptation field so every packet
							// stays 188 bytes. For example, 100 payload bytes in a later packet
							// leave 84 spare: length byte 83, flags byte 0 and 82 fill bytes give
							// 4 + 2 + 82 + 100 = 188.
							if (tsPos + len + pesHeaderLen < TS_PACKETLEN)
							{
								int extraSpace = TS_PACKETLEN - (tsPos + len + pesHeaderLen);

								tsPacket[packetOffset + 3] |= 0x20;

								if (extraSpace > 1)
								{
									extraSpace--;
									tsPacket[packetOffset + tsPos++] = (byte)(extraSpace & 0xff);
									tsPacket[packetOffset + tsPos++] = (byte) (0x0);

									extraSpace--;
									if (extraSpace > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, tsPacket, packetOffset + tsPos, extraSpace);
									}
									tsPos += extraSpace;
								}
								else
								{
									// With exactly one spare byte, the adaptation field is just a
									// zero length byte.
									tsPacket[packetOffset + tsPos++] = 0x0;
								}

							}

							if (firstTSFramePacket)
							{
								// Start code prefix 00 00 01 followed by the stream_id.
								tsPacket[packetOffset + tsPos++] = 0x00;
								tsPacket[packetOffset + tsPos++] = 0x00;
								tsPacket[packetOffset + tsPos++] = 0x01;
								tsPacket[packetOffset + tsPos++] = (byte)streamId;

								int trailingPayloadLen = 3;
								int packetLen = exchangeDts ? 10 : 5;

								trailingPayloadLen += packetLen;
								// The PES length counts the bytes after the length field: 3
								// flag/length bytes, the timestamp bytes and the segment payload.
								// It is written as 2 bytes.
								int pesLen = frameSegmentLen + trailingPayloadLen;
								if (pesLen >= 65536)
								{
									System.out.println(Base64.lastIndexOf(293 / 66, "") + pesLen);
								}
								BufferUtils.intToByteArray(pesLen, tsPacket, packetOffset + tsPos, 2);
								tsPos += 2;

								// 0x84 sets data_alignment_indicator on the first segment only.
								// Both values carry the mandatory '10' marker bits.
								tsPacket[packetOffset + tsPos++] = (byte)((segmentNo > 1) ? 0x80: 0x84);
								tsPacket[packetOffset + tsPos++] = (byte)(exchangeDts ? (byte)0xC0 : (byte)0x80);
								tsPacket[packetOffset + tsPos++] = (byte)packetLen;

								// Packs the 33-bit timestamp into 5 bytes with a marker bit of 1
								// after each group of 3, 15 and 15 bits. The first byte's high
								// nibble is 0x2 for PTS alone or 0x3 when a DTS follows.
								long pts = timecode90;
								tsPacket[packetOffset + tsPos + 4] = (byte) (((pts & 0x7F) << 1) + 1);
								pts >>= 7;
								tsPacket[packetOffset + tsPos + 3] = (byte) (pts & 0xFF);
								pts >>= 8;
								tsPacket[packetOffset + tsPos + 2] = (byte) (((pts & 0x7F) << 1) + 1);
								pts >>= 7;
								tsPacket[packetOffset + tsPos + 1] = (byte) (pts & 0xFF);
								pts >>= 8;
								tsPacket[packetOffset + tsPos + 0] = (byte) ((exchangeDts ? 0x30 : 0x20) + ((pts & 0x7) << 1) + 1);

								tsPos += 5;
							}

							firstTSFramePacket = false;

							// Copies as much of the remaining payload as fits in this packet and
							// advances both the payload offset and the segment countdown.
							do
							{
								// copy data in here
								int tsLenLeft = len;

								if (tsLenLeft > payloadLen - payloadOff)
								{
									tsLenLeft = payloadLen - payloadOff;
								}

								System.arraycopy(dataPayload, payloadOff, tsPacket, packetOffset + tsPos, tsLenLeft);

								tsPos += tsLenLeft;
								payloadOff += tsLenLeft;
								bytesLeftInFrameSegment -= tsLenLeft;
								len -= tsLenLeft;
							}
							while (tsPos < TS_PACKETLEN && bytesLeftInFrameSegment > 0 && payloadOff < payloadLen);

							packetOffset += TS_PACKETLEN;

						}
						while (bytesLeftInFrameSegment > 0 && payloadOff < payloadLen);
					}
					while (payloadOff < payloadLen);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(280 / 47, "") + e.toString());
		}

		return tsPacket;
	}


	/**
	 * Collects AAC frames (each with a rebuilt ADTS header) and FLV sound format 2 (MP3) or 1
	 * frames into a single audio PES on the audio PID. That PES is timestamped with the first
	 * collected frame's timecode. Frames of other formats are dropped.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> lchs)
	{
		byte[] buf = null;

		try
		{
			WaitingAudio wa = new WaitingAudio();

			for (CupertinoPacketHolder mph : lchs)
			{
				AMFPacket wpk = mph.getPacket();

				long timecode90 = mph.getTimecode90();

				int t0 = wpk.getFirstByte();
				int t1 = wpk.getSecondByte();
				byte[] wpk_buf_local = wpk.getData();
				int wpk_len = wpk.getSize();

				int audioCodec = FLVUtils.getAudioCodec(t0);

				if (audioCodec == 10 && t1 != 1)
				{
					if (t1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(wpk_buf_local, 2);
					}
					continue;
				}
				else if (audioCodec == 10 && aacFrame == null)
				{
					continue;
				}

				int off = 0;
				int len = 0;

				if (audioCodec == 10)
				{
					off += 2;	// skip header bytes
					len = wpk_len - off;

					aacFrame.setSize(wpk_len - off + 7);
					byte adtsBuf[] = new byte[7];

					if (forceAACProfile >= 0)
					{
						aacFrame.setProfileObjectType(forceAACProfile);
					}

					AACUtils.frameToDTSBuffer(aacFrame, adtsBuf, 0);

					byte[] partialFrameBuffer = wpk_buf_local;

					if (encryptor != null)
					{
						byte[] newBytes = encryptor.encryptAudioFrame(audioCodec, wpk_buf_local, off, len, adtsBuf.length);
						if (newBytes != null)
						{
							partialFrameBuffer = newBytes;
							off = 0;
							len = partialFrameBuffer.length;
						}
					}

					wa.fragments.add(new PacketFragment(adtsBuf, 0, adtsBuf.length));
					wa.byteCount += adtsBuf.length;

					wa.fragments.add(new PacketFragment(partialFrameBuffer, off, len));
					wa.byteCount += len;

					wa.audioCodec = audioCodec;

					wa.packetCount++;

					if (wa.firstTimecode == -1)
					{
						wa.firstTimecode = timecode90;
					}

					wa.lastTimecode = timecode90;
				}
				else if (audioCodec == 2 || audioCodec == 1)
				{
					// For non-AAC formats, only the single FLV audio tag header byte is removed.
					// The encryptor is told no extra header will be prepended.
					off += 1;	// skip header bytes
					len = wpk_len - off;

					byte[] partialFrameBuffer = wpk_buf_local;

					if (encryptor != null)
					{
						byte[] newBytes = encryptor.encryptAudioFrame(audioCodec, wpk_buf_local, off, len, 0);
						if (newBytes != null)
						{
							partialFrameBuffer = newBytes;
							off = 0;
							len = partialFrameBuffer.length;
						}
					}

					wa.fragments.add(new PacketFragment(partialFrameBuffer, off, len));
					wa.byteCount += len;

					wa.audioCodec = audioCodec;

					wa.packetCount++;

					if (wa.firstTimecode == -1)
					{
						wa.firstTimecode = timecode90;
					}

					wa.lastTimecode = timecode90;
				}
			}

			// All audio goes into one PES with no TS_MAXLEN segmentation, so audioPacketCount
			// sizes the buffer from the total byte count alone.
			int audioLen = wa.byteCount;

			if (audioLen > 0)
			{
				boolean exchangeDts = false;

				boolean firstSegment = false;
				boolean hasPcr = false;
				boolean firstTimestamp = true;

				// Audio writes a PTS only, so the DTS equals the PTS and is not emitted.
				long pts = wa.firstTimecode;
				long dts = pts;

				buf = new byte[audioPacketCount(audioLen) * TS_PACKETLEN];

				int payloadOff = 0;

				// A cursor over the fragment queue: fragments are taken from the front one by one
				// as the copy loop exhausts them, so a TS packet can span several frames.
				PacketFragment fpk = wa.fragments.remove(0);
				int fpk_buffer_off = 0;
				int fpk_buffer_off_base = fpk.getOffset();
				int fpk_buffer_len = fpk.getLen();
				byte[] fpk_buffer_data = fpk.getBuffer();

				// The cast makes 0xC0 negative as an int. The later & 0xff restores the original
				// byte value.
				int streamId = (byte)audioStreamId;

				int tsPacketOffset = 0;
				do
				{
					int tsPos = 0;

					buf[tsPacketOffset + tsPos++] = 0x47;		// SYNC BYTE
					buf[tsPacketOffset + tsPos++] = (byte)((firstTimestamp ? 0x40 : 0x00) | ((audioPid >> 8) & 0x1f));
					buf[tsPacketOffset + tsPos++] = (byte) (audioPid & 0xff);

					if (audioContinuityCounter == -1)
							audioContinuityCounter = 1;
						else
							audioContinuityCounter++;

					buf[tsPacketOffset + tsPos++] = (byte)(0x10 | (audioContinuityCounter & 0x0f));

					int pesHeaderLen = 0;
					if (firstTimestamp)
					{
						pesHeaderLen = 9 + (exchangeDts ? 10 : 5);
					}

					// The payload room in this packet, limited to the audio bytes still to copy,
					// decides whether stuffing is needed.
					int len = TS_PACKETLEN - tsPos - pesHeaderLen;

					if (len > audioLen - payloadOff)
					{
						len = audioLen - payloadOff;
					}

					if (hasPcr)
					{
						buf[tsPacketOffset + 3] |= 0x20;
						int pcrLen = 8;
						int extraSpace = TS_PACKETLEN - tsPos - pesHeaderLen - pcrLen;

						if (extraSpace > audioLen - payloadOff)
						{
							extraSpace = audioLen - payloadOff;
						}

						extraSpace = TS_PACKETLEN - (tsPos + extraSpace + pesHeaderLen + pcrLen);
						if (extraSpace < 0)
							extraSpace = 0;
						buf[tsPacketOffset + tsPos++] = (byte)(((pcrLen - 1)+extraSpace) & 0xff);

						buf[tsPacketOffset + tsPos++] = (byte)(firstSegment ? 0x90 : 0x10);

						byte[] tmp = BufferUtils.longToByteArray(pts << 7);

						buf[tsPacketOffset + tsPos + 4] = (byte) ((tmp[7] & 0x80) + 0x7E);
						buf[tsPacketOffset + tsPos + 3] = (byte) (tmp[6] & 0xFF);
						buf[tsPacketOffset + tsPos + 2] = (byte) (tmp[5] & 0xFF);
						buf[tsPacketOffset + tsPos + 1] = (byte) (tmp[4] & 0xFF);
						buf[tsPacketOffset + tsPos + 0] = (byte) (tmp[3] & 0xFF);
						tsPos += 6;

						if (extraSpace > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, tsPacketOffset + tsPos, extraSpace);
							tsPos += extraSpace;
						}

						len = TS_PACKETLEN - tsPos - pesHeaderLen;

						if (len > audioLen - payloadOff)
						{
							len = audioLen - payloadOff;
						}
					}
					else if (tsPos + len + pesHeaderLen < TS_PACKETLEN)
					{
						// Pads short packets with an adaptation field exactly as in
						// dataPacketsToTS.
						int extraSpace = TS_PACKETLEN - (tsPos + len + pesHeaderLen);

						buf[tsPacketOffset + 3] |= 0x20;

						if (extraSpace > 1)
						{
							extraSpace--;
							buf[tsPacketOffset + tsPos++] = (byte)(extraSpace & 0xff);
							buf[tsPacketOffset + tsPos++] = (byte) (0x0);

							extraSpace--;
							if (extraSpace > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, tsPacketOffset + tsPos, extraSpace);
							}
							tsPos += extraSpace;
						}
						else
						{
							buf[tsPacketOffset + tsPos++] = 0x0;
						}
					}

					if (firstTimestamp)
					{
						buf[tsPacketOffset + tsPos++] = 0x00;
						buf[tsPacketOffset + tsPos++] = 0x00;
						buf[tsPacketOffset + tsPos++] = 0x01;
						buf[tsPacketOffset + tsPos++] = (byte)(streamId & 0xff);

						int packetLen = exchangeDts ? 10 : 5;
						int trailingPayloadLen = 3;

						trailingPayloadLen += packetLen;
						// The PES length covers the whole audio payload plus 8 header bytes,
						// because all frames share this one PES.
						int pesLen = audioLen + trailingPayloadLen;
						BufferUtils.intToByteArray(pesLen, buf, tsPacketOffset + tsPos, 2);
						tsPos += 2;

						buf[tsPacketOffset + tsPos++] = (byte)0x80;
						buf[tsPacketOffset + tsPos++] = (byte)(exchangeDts ? 0xC0 : 0x80);
						buf[tsPacketOffset + tsPos++] = (byte)packetLen;

						long ts = dts;
						buf[tsPacketOffset + tsPos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
						ts >>= 7;
						buf[tsPacketOffset + tsPos + 3] = (byte) (ts & 0xFF);
						ts >>= 8;
						buf[tsPacketOffset + tsPos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
						ts >>= 7;
						buf[tsPacketOffset + tsPos + 1] = (byte) (ts & 0xFF);
						ts >>= 8;
						buf[tsPacketOffset + tsPos + 0] = (byte) ((exchangeDts ? 0x30 : 0x20) + ((ts & 0x7) << 1) + 1);

						tsPos += 5;

						if (exchangeDts)
						{
							ts = pts;
							buf[tsPacketOffset + tsPos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
							ts >>= 7;
							buf[tsPacketOffset + tsPos + 3] = (byte) (ts & 0xFF);
							ts >>= 8;
							buf[tsPacketOffset + tsPos + 2] = (byte)(((ts & 0x7F) << 1) + 1);
							ts >>= 7;
							buf[tsPacketOffset + tsPos + 1] = (byte)(ts & 0xFF);
							ts >>= 8;
							buf[tsPacketOffset + tsPos + 0] = (byte) ((exchangeDts ? 0x10 : 0x20) + ((ts & 0x7) << 1) + 1);

							tsPos += 5;
						}

					}

					firstSegment = false;
					firstTimestamp = false;

					do
					{
						int cpLen = len;

						if (cpLen > fpk_buffer_len - fpk_buffer_off)
						{
							cpLen = fpk_buffer_len - fpk_buffer_off;
						}

						System.arraycopy(fpk_buffer_data, fpk_buffer_off_base + fpk_buffer_off, buf, tsPacketOffset + tsPos, cpLen);

						fpk_buffer_off += cpLen;
						tsPos += cpLen;
						payloadOff += cpLen;
						len -= cpLen;

						// When a fragment is used up, the next one is pulled from the queue. Once
						// the queue is empty, the cursor stays on the last fragment and the outer
						// condition ends the loop.
						if (fpk_buffer_off >= fpk_buffer_len)
						{
							fpk_buffer_off = 0;
							if (wa.fragments.size() > 0)
							{
								fpk = wa.fragments.remove(0);
								fpk_buffer_off_base = fpk.getOffset();
								fpk_buffer_len = fpk.getLen();
								fpk_buffer_data = fpk.getBuffer();
							}
						}
					}
					while (tsPos < TS_PACKETLEN && payloadOff < audioLen);

					tsPacketOffset += TS_PACKETLEN;
				}
				while (payloadOff < audioLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(JSON.endsWith("", 40 - 58) + e.toString());
		}

		return buf;
	}

	/**
	 * Turns one H.264 FLV video packet into TS packets. It converts length-prefixed NAL units to
	 * start-code form, ensures a type 9 unit leads the access unit, and prepends the stored
	 * SPS/PPS on key frames that lack them. The result is written as PES packets with PTS and DTS,
	 * and a PCR on each segment's first packet. Sequence headers, non-H.264 packets and packets
	 * shorter than 2 bytes return null.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder mph)
	{
		byte[] tsPacket = null;

		try
		{
			AMFPacket wpk = mph.getPacket();

			long timecode90 = mph.getTimecode90();

			int wpklen = wpk.getSize();
			if (wpklen >= 2)
			{
				int t0 = wpk.getFirstByte();
				int t1 = wpk.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(t0);

				byte[] data = wpk.getData();
				int dataLen = wpk.getSize();

				// Only FLV video codec 7 (AVC) with AVC packet type 1 (NAL units) reaches the
				// packetizer. Everything else falls through to the null return.
				if (videoCodec != 7 || t1 == 1)
				{
					if (videoCodec == 7)	// H.264
					{
						// The FLV composition-time offset is in milliseconds. Multiplying by 90
						// converts it to 90 kHz, so an offset of 40 ms moves the PTS 3600 ticks
						// past the DTS.
						int offs = FLVUtils.getVideoTimecodeOffset(data);

						offs *= 90;

						long pts = timecode90 + offs;
						long dts = timecode90;

						boolean exchangeDts = true;

						List<PacketFragment> seiNalUnits = new ArrayList<PacketFragment>();

						int nalType = 0;
						int nalUnitSize = 0;

						// Annex B start code 00 00 00 01, shared by every NAL fragment added
						// below.
						byte startCode[] = new byte[4];
						startCode[3] = 0x1;

						int nalUnitLenLen = 4;
						if (h264ConfigInfo != null)
						{
							nalUnitLenLen = h264ConfigInfo.nalUnitLen;
						}

						// NAL data begins after the 5-byte FLV video header: the flags byte, the
						// AVC packet type and the 3-byte composition time.
						int dataOffset = 4 + 1;
						int maxAVLen = TS_MAXLEN;

						int payloadOff = 0;
						int payloadLen = 0;

						boolean hasSPS = false;
						boolean hasPPS = false;
						boolean hasSEI = false;

						// Scan the NAL units and note which parameter sets are present
						while (dataOffset + nalUnitLenLen <= dataLen)
						{
							// Stops at a zero, negative or overrunning length, so a truncated
							// packet yields only the NAL units that fit completely.
							nalUnitSize = BufferUtils.byteArrayToInt(data, dataOffset, nalUnitLenLen);
							if (nalUnitSize <= 0 || dataOffset + nalUnitLenLen + nalUnitSize > dataLen)
							{
								break;
							}
							// The low 5 bits of the NAL header byte are nal_unit_type: 7 is SPS, 8
							// is PPS and 9 is the access unit delimiter.
							nalType = data[dataOffset + nalUnitLenLen] & 0x1F;

							byte[] partialFrameBuffer = data;
							int off = dataOffset + nalUnitLenLen;
							int partialFrameNalLen = nalUnitSize;

							if (nalType == 7)
							{
								hasSPS = true;
							}
							else if (nalType == 8)
							{
								hasPPS = true;
							}
							else if (nalType == 9)
							{
								hasSEI = true;
							}

							seiNalUnits.add(new PacketFragment(startCode, 0, startCode.length));

							// The baseline rewrite works on a copy of the SPS, so the source
							// packet data stays unchanged.
							if (nalType == 0x07 && forceH264BaselineProfile)
							{
								LiveStreamingCupertinoBlock newBlock = toBaselineBlock(partialFrameBuffer, off, partialFrameNalLen);
								partialFrameBuffer = newBlock.buffer;
								off = newBlock.offset;
								partialFrameNalLen = newBlock.len;
							}

							// Only slice NAL units (type 1 non-IDR, type 5 IDR) are passed to the
							// encryptor. Parameter sets and delimiters stay in the clear.
							if ((nalType == 1 || nalType == 5) && encryptor != null)
							{
								byte[] encryptedData = encryptor.encryptVideoNALUnit(partialFrameBuffer, off, partialFrameNalLen);

								if (encryptedData != null)
								{
									partialFrameBuffer = encryptedData;
									off = 0;
									partialFrameNalLen = partialFrameBuffer.length;
								}
							}

							seiNalUnits.add(new PacketFragment(partialFrameBuffer, off, partialFrameNalLen));
							payloadLen += partialFrameNalLen + startCode.length;

							// During the scan, payloadOff counts fragments added rather than
							// bytes. Zero means there is nothing to send.
							payloadOff++;
							dataOffset += nalUnitLenLen + nalUnitSize;
							if (dataOffset >= dataLen)
							{
								break;
							}
						}

						int frameType = FLVUtils.getFrameType(t0);

						int segmentNo = 0;
						int insertIndex = 0;

						if (!hasSEI)
						{
							if (!hasSEI)
							{
								// Builds a complete access unit delimiter: start code, NAL type 9,
								// then primary_pic_type in the top 3 bits. FLV frame type 1 (key)
								// gives 0x10, type 3 gives 0x50 and any other type gives 0x30. It
								// is inserted at the front and insertIndex advances past it.
								byte[] seiData = new byte[6];
								seiData[3] = (byte) 1;
								seiData[4] = (byte) 9;
								if (frameType == 1)
									seiData[5] = (byte) 0x10;
								else if (frameType == 3)
									seiData[5] = (byte) 0x50;
								else
									seiData[5] = (byte) 0x30;
								seiNalUnits.add(insertIndex++, new PacketFragment(seiData, 0, seiData.length));
								payloadLen += seiData.length;
								payloadOff++;
							}
						}
						else
						{
							// insert after the first start code and NAL unit
							insertIndex = 2;
						}

						// key frames without parameter sets get the stored SPS/PPS prepended
						if (frameType == 1 && (!hasPPS || !hasSPS))
						{
							// The stored SPS goes in after the delimiter and before the frame's
							// slices. Its length is counted from the stored array, which equals
							// the copied length when the baseline rewrite is used.
							if (frameType == 1 && !hasSPS && h264ConfigParts != null && h264ConfigParts.sps != null)
							{
								seiNalUnits.add(insertIndex++, new PacketFragment(startCode, 0, startCode.length));
								payloadLen += h264ConfigParts.sps.length + startCode.length;
								payloadOff++;

								byte[] sps = h264ConfigParts.sps;

								int off = 0; int spsSize = h264ConfigParts.sps.length;
								if (forceH264BaselineProfile)
								{
									LiveStreamingCupertinoBlock newBlock = toBaselineBlock(sps, off, spsSize);
									sps = newBlock.buffer;
									off = newBlock.offset;
									spsSize = newBlock.len;
								}

								seiNalUnits.add(insertIndex++, new PacketFragment(sps, off, spsSize));
							}

							if (frameType == 1 && !hasPPS && h264ConfigParts != null && h264ConfigParts.ppss != null)
							{
								// Each stored PPS gets its own start code and follows the SPS in
								// stored order.
								for (byte[] pps : (List<byte[]>) (List) h264ConfigParts.ppss)
								{
									seiNalUnits.add(insertIndex++, new PacketFragment(startCode, 0, startCode.length));
									payloadLen += pps.length + startCode.length;
									payloadOff++;
									seiNalUnits.add(insertIndex++, new PacketFragment(pps, 0, pps.length));
								}
							}
						}

						if (payloadOff <= 0)
							return tsPacket;

						// The buffer is sized for the whole payload, including the TS_MAXLEN
						// segmentation that videoPacketCount accounts for.
						tsPacket = new byte[videoPacketCount(payloadLen) * TS_PACKETLEN];

						// From here on, payloadOff counts payload bytes written, replacing its
						// fragment-count role.
						payloadOff = 0;
						boolean firstSegment = false;

						PacketFragment fpk = seiNalUnits.remove(0);
						int fpk_buffer_off = 0;
						int fpk_buffer_off_base = fpk.getOffset();
						int fpk_buffer_len = fpk.getLen();
						byte[] fpk_buffer_data = fpk.getBuffer();

						int streamId = (byte)videoStreamId;

						int packetOffset = 0;

						do
						{
							int frameSegmentLen = payloadLen - payloadOff;

							if (frameSegmentLen > maxAVLen)
							{
								frameSegmentLen = maxAVLen;
							}

							int bytesLeftInFrameSegment = frameSegmentLen;

							segmentNo++;
							boolean firstTSFramePacket = true;
							// Every segment's first packet carries a PCR equal to the DTS.
							boolean hasPcr = true;

							do
							{
								int tsPos = 0;
								tsPacket[packetOffset + tsPos++] = 0x47;		// SYNC BYTE
								tsPacket[packetOffset + tsPos++] = (byte)((firstTSFramePacket ? 0x40 : 0x00) | ((videoPid >> 8) & 0x1f));
								tsPacket[packetOffset + tsPos++] = (byte) (videoPid & 0xff);
								if (videoContinuityCounter == -1)
									videoContinuityCounter = 1;
								else
									videoContinuityCounter++;

								tsPacket[packetOffset + tsPos++] = (byte)(0x10 | (videoContinuityCounter & 0x0f));

								int pesHeaderLen = 0;
								if (firstTSFramePacket)
								{
									pesHeaderLen = 9 + (exchangeDts ? 10 : 5);
								}

								int payloadLenInTSPacket = TS_PACKETLEN - tsPos - pesHeaderLen;
								if (payloadLenInTSPacket > bytesLeftInFrameSegment)
								{
									payloadLenInTSPacket = bytesLeftInFrameSegment;
								}

								if (hasPcr)
								{
									tsPacket[packetOffset + 3] |= 0x20;
									int pcrLen = 8;
									// The adaptation field is 8 bytes: length, flags and 6 PCR
									// bytes. When the remaining payload is too short, stuffing is
									// added inside the same field, so its length byte is 7 plus
									// the stuffing.
									int cpySize = TS_PACKETLEN - tsPos - pesHeaderLen - pcrLen;
									if (cpySize > bytesLeftInFrameSegment)
									{
										cpySize = bytesLeftInFrameSegment;
									}

									int extraSpace = TS_PACKETLEN - (tsPos + cpySize + pesHeaderLen + pcrLen);

									if (extraSpace < 0)
										extraSpace = 0;
									tsPacket[packetOffset + tsPos++] = (byte)(((pcrLen - 1)+extraSpace) & 0xff);

									// 0x10 is PCR_flag and 0x40 is random_access_indicator, set on
									// key frames. firstSegment is false on every path here, so
									// 0x90 is never chosen.
									tsPacket[packetOffset + tsPos++] = (byte)((
											(firstSegment ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0x0)));

									// The PCR base is 33 bits, followed by 6 reserved bits set to
									// 1 and a 9-bit extension. Shifting by 7 lines the base up
									// with bytes 3 to 6 plus the top bit of byte 7. The
									// extension's final byte is left as the array's initial zero.
									byte[] tmp = BufferUtils.longToByteArray(timecode90 << 7);
									tsPacket[packetOffset + tsPos + 4] = (byte) ((tmp[7] & 0x80) + 0x7E);
									tsPacket[packetOffset + tsPos + 3] = (byte) (tmp[6] & 0xFF);
									tsPacket[packetOffset + tsPos + 2] = (byte) (tmp[5] & 0xFF);
									tsPacket[packetOffset + tsPos + 1] = (byte) (tmp[4] & 0xFF);
									tsPacket[packetOffset + tsPos + 0] = (byte) (tmp[3] & 0xFF);
									tsPos += 6;

									if (extraSpace > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, tsPacket, packetOffset + tsPos, extraSpace);
										tsPos += extraSpace;
									}

									// The payload room is recomputed after the adaptation field.
									// For the first packet of a large frame, this is 188 - 12 - 19
									// = 157.
									payloadLenInTSPacket = TS_PACKETLEN - tsPos - pesHeaderLen;
									if (payloadLenInTSPacket > bytesLeftInFrameSegment)
									{
										payloadLenInTSPacket = bytesLeftInFrameSegment;
									}

									hasPcr = false;
								}
								else if (tsPos + payloadLenInTSPacket + pesHeaderLen < TS_PACKETLEN)
								{
									int extraSpace = TS_PACKETLEN - (tsPos + payloadLenInTSPacket + pesHeaderLen);
									tsPacket[packetOffset + 3] |= 0x20;

									if (extraSpace > 1)
									{
										extraSpace--;
										tsPacket[packetOffset + tsPos++] = (byte)(extraSpace & 0xff);
										tsPacket[packetOffset + tsPos++] = (byte) (0x0);

										extraSpace--;
										if (extraSpace > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, tsPacket, packetOffset + tsPos, extraSpace);
										}
										tsPos += extraSpace;
									}
									else
									{
										tsPacket[packetOffset + tsPos++] = 0x0;
									}
								}

								if (firstTSFramePacket)
								{
									tsPacket[packetOffset + tsPos++] = 0x00;
									tsPacket[packetOffset + tsPos++] = 0x00;
									tsPacket[packetOffset + tsPos++] = 0x01;
									tsPacket[packetOffset + tsPos++] = (byte)(streamId & 0xff);

									int packetLen = exchangeDts ? 10 : 5;

									int pesHeaderDataLen = 3 + packetLen;
									int pesLen = frameSegmentLen + pesHeaderDataLen;
									if (pesLen >= 65536)
									{
										System.out.println(Base64.lastIndexOf(46 - 31, "") + pesLen);
									}
									BufferUtils.intToByteArray(pesLen, tsPacket, packetOffset + tsPos, 2);
									tsPos += 2;

									// Only the first PES of a frame (segment 1) is marked
									// data-aligned, because continuation segments start mid-NAL.
									tsPacket[packetOffset + tsPos++] = (byte)(segmentNo > 1 ? 0x80: 0x84);
									tsPacket[packetOffset + tsPos++] = (byte)(exchangeDts ? 0xC0 : 0x80);
									tsPacket[packetOffset + tsPos++] = (byte)(packetLen);

									// PTS comes first with prefix 0x3, then DTS with prefix 0x1,
									// as the PTS_DTS_flags value 0xC0 requires.
									long ts = pts;
									tsPacket[packetOffset + tsPos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
									ts >>= 7;
									tsPacket[packetOffset + tsPos + 3] = (byte) (ts & 0xFF);
									ts >>= 8;
									tsPacket[packetOffset + tsPos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
									ts >>= 7;
									tsPacket[packetOffset + tsPos + 1] = (byte) (ts & 0xFF);
									ts >>= 8;
									tsPacket[packetOffset + tsPos + 0] = (byte) ((exchangeDts ? 0x30 : 0x20) + ((ts & 0x7) << 1) + 1);

									tsPos += 5;

									if (exchangeDts)
									{
										ts = dts;
										tsPacket[packetOffset + tsPos + 4] = (byte) (((ts & 0x7F) << 1) + 1);
										ts >>= 7;
										tsPacket[packetOffset + tsPos + 3] = (byte) (ts & 0xFF);
										ts >>= 8;
										tsPacket[packetOffset + tsPos + 2] = (byte) (((ts & 0x7F) << 1) + 1);
										ts >>= 7;
										tsPacket[packetOffset + tsPos + 1] = (byte) (ts & 0xFF);
										ts >>= 8;
										tsPacket[packetOffset + tsPos + 0] = (byte) ((exchangeDts ? 0x10 : 0x20) + ((ts & 0x7) << 1) + 1);
										tsPos += 5;
									}
								}

								// Copies across fragment boundaries, advancing through the NAL
								// queue until the packet is full, the segment ends or the payload
								// is exhausted.
								do
								{
									// copy data in here
									int tsLenLeft = payloadLenInTSPacket;

									if (tsLenLeft > fpk_buffer_len - fpk_buffer_off)
									{
										tsLenLeft = fpk_buffer_len - fpk_buffer_off;
									}

									System.arraycopy(fpk_buffer_data, fpk_buffer_off_base + fpk_buffer_off, tsPacket, packetOffset + tsPos, tsLenLeft);

									fpk_buffer_off += tsLenLeft;
									tsPos += tsLenLeft;
									payloadOff += tsLenLeft;
									bytesLeftInFrameSegment -= tsLenLeft;
									payloadLenInTSPacket -= tsLenLeft;

									if (fpk_buffer_off >= fpk_buffer_len)
									{
										fpk_buffer_off = 0;
										if (seiNalUnits.size() > 0)
										{
											fpk = seiNalUnits.remove(0);
											fpk_buffer_off_base = fpk.getOffset();
											fpk_buffer_len = fpk.getLen();
											fpk_buffer_data = fpk.getBuffer();
										}
									}
								}
								while (tsPos < TS_PACKETLEN && bytesLeftInFrameSegment > 0 && payloadOff < payloadLen);

								firstSegment = false;
								firstTSFramePacket = false;

								packetOffset += TS_PACKETLEN;
							}
							while (bytesLeftInFrameSegment > 0 && payloadOff < payloadLen);

						}
						while (payloadOff < payloadLen);

						return tsPacket;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(39 - -5, "") + e.toString());
		}

		return tsPacket;
	}

	/**
	 * Only an AAC sequence header (format 10, packet type 0) has an effect: it replaces aacFrame,
	 * which all later AAC frames use for their ADTS headers.
	 */
	public void audioCodecConfigIngest(AMFPacket wpk)
	{
		try
		{
			int wpklen = wpk.getSize();
			if (wpklen >= 2)
			{
				int t0 = wpk.getFirstByte();
				int t1 = wpk.getSecondByte();

				int audioCodec = FLVUtils.getAudioCodec(t0);

				byte[] data = wpk.getData();
				int dataLen = wpk.getSize();

				if (audioCodec == 10 && t1 != 1)
				{
					if (t1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(-42 - 26, "") + e.toString());
		}
	}

	/**
	 * Stores the AVC decoder configuration from an H.264 sequence header (codec 7, packet type 0),
	 * which starts at byte 5. The parameter sets go to h264ConfigParts and the NAL length size to
	 * h264ConfigInfo.
	 */
	public void videoCodecConfigIngest(AMFPacket wpk)
	{
		try
		{
			int wpklen = wpk.getSize();
			if (wpklen >= 2)
			{
				int t0 = wpk.getFirstByte();
				int t1 = wpk.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(t0);

				byte[] data = wpk.getData();
				int dataLen = wpk.getSize();

				if (videoCodec == 7)	// H.264
				{
					if (t1 != 0x01)
					{
						if (t1 == 0)
						{
							h264ConfigParts = H264Utils.breakApartAVCC(data, 5, dataLen - 5);
							h264ConfigInfo = H264Utils.decodeAVCC(data, 5);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error(Base64.lastIndexOf(31 - -30, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * When enabled, every SPS sent, whether in-band or prepended from stored config, is rewritten
	 * to Baseline profile with a level of at most 3.0.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Takes effect on the next getTSHeader call, which decides whether the PMT lists the data PID.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	/**
	 * When non-null, the encryptor receives every AAC or MP3 frame and every slice NAL unit, and
	 * its non-null results replace the original bytes.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

}
