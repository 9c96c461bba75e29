/*
 * Converts FLV-style audio and video packets into an MPEG-2 transport stream, optionally wrapped
 * in RTP. It does this by cutting each elementary-stream payload into 188-byte TS packets with PES
 * headers, PCR adaptation fields and stuffing. handleAMFPacket is the entry point: it reads
 * settings once, periodically writes a PAT/PMT pair, batches AAC or MP3 frames in waitingAAC until
 * a group is full, and converts H.264 length-prefixed NAL units to start-code form before
 * splitting them into PES packets. Every TS packet is placed into the shared block through
 * reserveTsPacket, which sends the block on the transport track once it holds the configured
 * number of packets. The codec fields behind the PMT stream types and the PCR placement are set
 * only by extractStreamInfo, and block, pcount and pptr persist across calls, so a partly filled
 * block carries into the next packet unless per-packet flushing is on.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Fixed MPEG-TS packet size; pptr advances by this much per reserved slot and block sizes are
	 * multiples of it.
	 */
	public static final int TS_PACKETLEN = 188;

	/**
	 * Bytes reserved at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	
	/**
	 * 71 is 0x47, the TS sync byte written as the first byte of every packet.
	 */
	public static final int TS_SYNCBYTE = 71;

	/**
	 * Default number of TS packets gathered into one block: 7 × 188 = 1316 payload bytes, or 1328
	 * with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;

	/**
	 * Default number of audio frames collected before they are written together as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Track the blocks are sent on, looked up from the RTP stream when still null; the handler's
	 * parameter of the same name shadows it, so this. is used wherever the looked-up track is
	 * meant.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * Default minimum wall-clock gap in milliseconds between PAT/PMT pairs.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	/**
	 * Wall-clock time of the last PAT/PMT pair; -1 forces a pair on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * Forwarded to fillPMT together with the PIDs and stream types.
	 */
	protected boolean disablePCRPID = false;

	/**
	 * Holds the TS packets of the block being filled, after room for the RTP header; null means no
	 * block is open, so the next reserveTsPacket starts a fresh one.
	 */
	protected byte[] block = null;
	/**
	 * Number of slots reserved in the current block, from 1 to mpegtsPacketsPerBlock; sendBlock
	 * sends only this many.
	 */
	protected int pcount = 0;
	/**
	 * Byte offset in block of the TS packet being written; all header and payload writes index
	 * from here.
	 */
	protected int pptr = 0;

	/**
	 * PID in video TS headers; only its low 13 bits are written, 5 in the second byte and 8 in the
	 * third.
	 */
	protected int videoPID = 256;

	@SuppressWarnings("unused")
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * Codec id set by extractStreamInfo; -1 means no video, which makes audio carry the PCR and
	 * computePcrTimecode follow audio time.
	 */
	protected int videoCodec = -1;

	/**
	 * PID in audio TS headers, packed the same way as videoPID.
	 */
	protected int audioPID = 257;

	@SuppressWarnings("unused")
	protected int dataPID = 258;

	/**
	 * PES stream id written after the start code of each audio PES.
	 */
	protected byte audioStreamID = (byte)0xC0;
	/**
	 * Set only by extractStreamInfo and mapped to a PMT stream type together with audioObjectType;
	 * the handler's local audioCodec does not change it.
	 */
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Continuity counters stay -1 until the first packet, then start at 1 and rise by one per TS
	 * packet; only the low 4 bits are written.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Continuity counter shared by PAT and PMT, advanced once per pair.
	 */
	protected long patCCounter = 0;
	/**
	 * Last decoded AAC configuration; raw AAC frames are dropped while it is null, and every ADTS
	 * header is built from it.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * SPS and PPS split out of the last AVC sequence header, inserted ahead of keyframes that lack
	 * them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration; supplies the size of each NAL length prefix.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Latest media times in ms used by computePcrTimecode; the video time wins whenever a video
	 * codec is known.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	/**
	 * Last value returned by computePcrTimecode.
	 */
	protected long lastPCRTimecode = -1;

	/**
	 * True until the first audio TS packet is written; if that packet carries a PCR, its flags
	 * byte is 0x90 instead of 0x10.
	 */
	protected boolean isFirstAudioPacket = true;
	/**
	 * Cleared after the first TS packet of the first video PES, which always carries a PCR.
	 */
	protected boolean isFirstVideoPacket = true;

	/**
	 * Pending audio frames kept between calls until a full group is written.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();

	/**
	 * Set after the one-time property read, even when no stream or no properties were found.
	 */
	protected boolean inited = false;

	/**
	 * Milliseconds by which the PCR trails the media time; see computePcrTimecode.
	 */
	protected int pcrBufferTime = 750;
	/**
	 * When true, the open block is sent at the end of each call that produced output instead of
	 * waiting until it fills.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	/**
	 * Used when each block array is allocated and when deciding it is full, so a value read at
	 * init applies from the first block.
	 */
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, PES length fields are written as 0 and video PES packets are not capped at
	 * MAX_PES_LEN.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Sample rate and running position in samples (not ms) used to derive AAC timestamps from
	 * frame sample counts rather than rounded ms timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	/**
	 * Turns on the sample-count based AAC timestamps.
	 */
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Pending audio for one PES: for AAC the fragments alternate a 7-byte ADTS header and frame
	 * data, for MP3 they hold only frame data; byteCount is their total length. First and last
	 * times are kept both in ms and in 90 kHz units.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPcrTimecode = -1;
		long lastTimecode = -1;
		long lastPcrTimecode = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets the counts and the first time, so the next queued frame starts a new group and
		 * fixes its timestamp.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}

	}

	/**
	 * When non-negative, these override the PMT stream types derived from the codec ids.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams; it goes into every RTP
		// header and into the SDP.
		sdpTypeId = 33;
	}

	/**
	 * Claims the next 188-byte slot in block and points pptr at it. When no block is open, or the
	 * current one already holds mpegtsPacketsPerBlock packets, the full block is sent first and a
	 * new zero-filled array is allocated, so it must be called before each TS packet is written.
	 * Example with 7 per block and RTP wrapping: slots start at 12, 200, 388 … 1140, and the
	 * eighth call sends the block and restarts at 12.
	 */
	private final void reserveTsPacket(OutputStream buffer, RTPTrack transportTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(buffer, transportTrack, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER : 0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets the open block holds and closes it, so the next reserveTsPacket
	 * allocates a new block.
	 */
	private final void flushBlock(OutputStream buffer, RTPTrack transportTrack, boolean sendRTPMarker, long timecode, boolean useMarker)
	{
		if (block != null)
		{
			sendBlock(buffer, transportTrack, sendRTPMarker, timecode, useMarker);
		}
		block = null;
	}

	/**
	 * When wrapped, writes the RTP header into the first 12 bytes using the shared sequence number
	 * and then advances it. Only the pcount filled slots are handed to the track, so a partly
	 * filled block goes out short rather than padded: 3 packets wrapped give 12 + 564 = 576 bytes.
	 */
	private final void sendBlock(OutputStream buffer, RTPTrack transportTrack, boolean sendRTPMarker, long timecode, boolean useMarker)
	{
		// send the collected TS packets as one RTP packet
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = transportTrack.getSSRC();
				fillHeader(block, useMarker, sequence, timecode, ssrc, sdpTypeId);

				sequence++;
			}

			int offset = 0;
			int count = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;

			transportTrack.sendRTPMessage(buffer, block, offset, count);

		}
	}

	/**
	 * Reserves two consecutive TS slots and fills them with a PAT and a PMT, both using
	 * patCCounter, which is then advanced. The PMT stream types come from the codec ids recorded
	 * by extractStreamInfo unless audioStreamType or videoStreamType holds a non-negative
	 * override.
	 */
	private final int writePatPmt(OutputStream buffer, IMediaStream stream, RTPTrack transportTrack, long timecode)
	{
		int count = 0;

		reserveTsPacket(buffer, this.transportTrack, timecode);
		count += RTPPacketizerMPEGTS.TS_PACKETLEN;
		
		// fill pat packet
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		count += RTPPacketizerMPEGTS.TS_PACKETLEN;

		int videoRestamped = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioRestamped = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (audioStreamType >= 0)
			audioRestamped = audioStreamType;

		if (videoStreamType >= 0)
			videoRestamped = videoStreamType;

		reserveTsPacket(buffer, this.transportTrack, timecode);
		count += RTPPacketizerMPEGTS.TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoRestamped, audioRestamped);
		count += RTPPacketizerMPEGTS.TS_PACKETLEN;

		patCCounter++;

		return count;
	}

	/**
	 * Returns a PCR time in milliseconds (callers multiply by 90) that trails the newest media
	 * time by pcrBufferTime. It uses the video time when a video codec is known and the audio time
	 * otherwise, with a negative time treated as 0. With pcrBufferTime 750, media time 5000 gives
	 * 4250. Below the buffer time, the value is a fixed constant minus the shortfall: media time
	 * 200 gives 95443717 − 550 = 95443167.
	 */
	private final long computePcrTimecode()
	{
		long ret = -1;
		long timecode;

		if (videoCodec != -1)
			timecode = lastVideoTimecode;
		else
			timecode = lastAudioTimecode;

		if (timecode < 0)
			timecode = 0;

		if (timecode >= pcrBufferTime)
			ret = timecode - pcrBufferTime;
		else
		{
			if (videoCodec != -1)
				ret = 95443717 - (pcrBufferTime - timecode);
			else
				ret = 95443717 - (pcrBufferTime - timecode);
		}

		lastPCRTimecode = ret;

		return ret;
	}

	/**
	 * Turns one packet (type 8 audio, type 9 video) into TS packets in the shared block and
	 * returns the bytes counted as produced, which is 0 when audio is only queued. The timecode is
	 * in ms; timecode90 is the same time at 90 kHz (1000 ms → 90000) and can be replaced by a
	 * sample-derived value for AAC.
	 */
	public int handleAMFPacket(OutputStream buffer, IMediaStream stream, RTPTrack transportTrack, AMFPacket amfPacket, long timecode)
	{
		int count = 0;

		long timecode90 = timecode * 90;
		long retTimecode90 = timecode90;

		// On the first call, settings are read from the stream's properties, each falling back to
		// the current field value; keys come from helper calls and are used as they are.
		if (!inited)
		{
			if (stream == null)
				stream = transportTrack.getRTPStream().getStream();

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{

					pcrBufferTime = props.getPropertyInt(Base64.lastIndexOf(61 * 55, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(JSON.endsWith("", 29 + 108), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.lastIndexOf(43 * 49, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.lastIndexOf(61 * 57, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.lastIndexOf(9 * 35, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(100 + 37, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.lastIndexOf(-22 - -43, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(JSON.endsWith("", 69 + 18), moreAccurateTimecodes);

					videoPID = props.getPropertyInt(Base64.lastIndexOf(5 * 57, ""), videoPID);
					videoStreamID = (byte) (props.getPropertyInt(JSON.endsWith("", 74 + 68), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(JSON.endsWith("", 107 - 50), videoStreamType);
					audioPID = props.getPropertyInt(Base64.lastIndexOf(728 / 218, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(JSON.endsWith("", 59 * 51), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.lastIndexOf(27 * 5, ""), audioStreamType);

					patInterval = props.getPropertyInt(JSON.endsWith("", 53 + 113), patInterval);

					disablePCRPID = props.getPropertyBoolean(JSON.endsWith("", -28 - -24), disablePCRPID);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.lastIndexOf(35 + 4, "") + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// Repetition uses wall-clock time, not media time: a pair is written on the first call and
		// then on the first call more than patInterval ms of real time after the last pair.
		long ts = System.currentTimeMillis();
		if (lastPAT == -1 || ((ts - lastPAT) > patInterval))
		{
			lastPAT = ts;

			count += writePatPmt(buffer, stream, transportTrack, timecode90);
		}

		int type = amfPacket.getType();

		// Without a transport track nothing further is written, though a PAT/PMT pair may already
		// sit in the block.
		if (this.transportTrack == null)
			this.transportTrack = transportTrack.getRTPStream().getTrack(Base64.lastIndexOf(9 * 13, ""));

		if (this.transportTrack == null)
			return count;

		transportTrack.getRTPStream();

		// leaving this block still runs the flush below
		process:
		{
			int firstByte = 0;
			int secondByte = 0;
			// Packets under 2 bytes lack the codec byte and packet-type byte and produce no media
			// output.
			if (amfPacket.getSize() >= 2)
			{
				firstByte = amfPacket.getFirstByte();
				secondByte = amfPacket.getSecondByte();
			}
			else
				break process;

			// audio
			if (type == 8)
			{
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();

				boolean isAAC = false;

				// Local codec id taken from the tag byte; it shadows the field set by
				// extractStreamInfo.
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				// 10: AAC
				if (audioCodec == 10 && secondByte != 1)
				{
					// A second byte of 0 carries the AAC configuration, decoded from offset 2; any
					// value other than 1 produces no output.
					if (secondByte == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);

					break process;
				}
				else if (audioCodec == 10 && aacFrame == null)
					break process;
				else if (audioCodec == 10)
					isAAC = true;

				if (isAAC)
				{
					// Tracks position in samples so that successive frames get exact 90 kHz times.
					// At 44100 Hz with a frame sample count of 1024, position 44100 advances to
					// 45124, which is 1023.2 ms and rounds to 1023. If the incoming timecode is
					// within 1 ms of that, timecode90 becomes round(45124 × 90000 / 44100) = 92090
					// rather than 1023 × 90 = 92070. A larger gap, a first frame or a rate change
					// resyncs the position from the ms timecode.
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							long calcedTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long calcedTimecodeMs = Math.round((calcedTimecode * 1000.0) / lastAACSampleRate);
							int diff = (int) Math.abs(calcedTimecodeMs - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.lastIndexOf(49 - 60, "") + diff + Base64.lastIndexOf(54 - -35, "") + calcedTimecodeMs + "" + timecode + "" + lastAACSampleRate);
							if (diff <= 1)
							{
								timecode90 = Math.round(((double) (calcedTimecode * 90000L)) / lastAACSampleRate);
								lastAACTimecode = calcedTimecode;
							}
							else
							{
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
									System.out.println(JSON.endsWith("", -18 - -31) + diff + JSON.endsWith("", 67 + 30) + lastAACTimecode);
							}
						}
						else
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
					}

					// The ADTS frame length covers the 7-byte header plus the payload after the
					// 2-byte FLV audio header; a 202-byte packet gives 200 + 7 = 207.
					aacFrame.setSize(size - 2 + 7);
					byte[] frameHeader = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, frameHeader, 0);

					// Header and payload are queued as two fragments and later written back to
					// back.
					waitingAAC.fragments.add(new PacketFragment(frameHeader,0,frameHeader.length));
					waitingAAC.byteCount += frameHeader.length;
					waitingAAC.fragments.add(new PacketFragment(data,2,size-2));
					waitingAAC.byteCount += (size - 2);
					waitingAAC.frameCount += 1;

					// The first frame of a group fixes the PES timestamp used for the whole group.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPcrTimecode = timecode90;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPcrTimecode = timecode90;

				}
				// 2: MP3
				else if (audioCodec == 2)
				{
					// Non-AAC audio has a 1-byte FLV header, so the payload starts at offset 1 and
					// is queued without an added header.
					waitingAAC.fragments.add(new PacketFragment(data,1,size-1));
					waitingAAC.byteCount += (size - 1);
					waitingAAC.frameCount += 1;

					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPcrTimecode = timecode90;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPcrTimecode = timecode90;
				}
				else
				{
					break process;
				}

				// Once mpegtsAudioGroupCount frames are queued, they go out as one PES whose PTS
				// is the first frame's 90 kHz time. With 3 AAC frames of 200 payload bytes,
				// byteCount = 3 × 207 = 621 and the PES length field is 5 + 621 + 3 = 629.
				if (waitingAAC.frameCount >= mpegtsAudioGroupCount)
				{

					lastAudioTimecode = waitingAAC.firstTimecode;

					int byteCount = waitingAAC.byteCount;
					int byteEmitted = 0;
					long firstPcrTimecode = waitingAAC.firstPcrTimecode;

					PacketFragment fragment = waitingAAC.fragments.remove(0);
					int fragmentOffset = 0;
					byte[] data_ = fragment.getBuffer();
					int offset_ = fragment.getOffset();
					int size_ = fragment.getLen();

					boolean sendPCR = false;
					long pcrTimecode = firstPcrTimecode;

					// Audio carries the PCR only when no video codec is known; otherwise video
					// packets carry it.
					if (videoCodec == -1)
					{
						sendPCR = true;
						pcrTimecode = computePcrTimecode();
					}

					// Each pass fills one TS packet: a 4-byte header, an optional adaptation
					// field, the PES header on the first packet only, then payload taken across
					// fragment boundaries.
					boolean firstPacket = true;
					do
					{
						int packetOffset = 0;

						retTimecode90 = firstPcrTimecode;

						reserveTsPacket(buffer, this.transportTrack, retTimecode90);
						count += RTPPacketizerMPEGTS.TS_PACKETLEN;

						block[pptr + packetOffset++] = TS_SYNCBYTE;

						// 0x40 is the payload unit start indicator, set only on the packet that
						// opens the PES.
						block[pptr + packetOffset] = (byte) ((firstPacket ? 0x40 : 0) + ((audioPID >> 8) & 0x1F));
						packetOffset++;
						block[pptr + packetOffset++] = (byte) (audioPID & 0xFF);

						if (audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;

						// 0x10 marks payload present; the low nibble is the continuity counter,
						// wrapping every 16 packets.
						block[pptr + packetOffset] = (byte) (0x10 + (audioCCounter & 0xF));
						packetOffset++;

						int copyAmount = 0;
						int adaptationFieldLength = 0;

						// The first packet holds back 14 bytes for the PES header, 9 fixed bytes
						// plus a 5-byte PTS, leaving 188 − 4 − 14 = 170 payload bytes.
						if (firstPacket)
						{
							boolean hasPTS = true;
							boolean hasDTS = false;

							adaptationFieldLength = 9 + (hasDTS && hasPTS ? 10 : (!hasDTS && hasPTS ? 5 : 0));
						}

						copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength;

						if (copyAmount > (byteCount - byteEmitted))
							copyAmount = byteCount - byteEmitted;
						// The PCR adaptation field takes 8 bytes: length, flags and a 6-byte PCR.
						// If the payload cannot fill the rest, the length byte grows by the
						// stuffing: 100 bytes in a first packet leave 188 − 4 − 14 − 8 − 100 = 62
						// stuffing bytes and a length of 7 + 62 = 69.
						if (sendPCR)
						{
							// set adaptation field
							block[pptr + 3] |= 0x20;
							int adaptationFieldLength2 = 8;

							copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength - adaptationFieldLength2;
							if (copyAmount > (byteCount - byteEmitted))
								copyAmount = byteCount - byteEmitted;

							int fillAmount = TS_PACKETLEN - (packetOffset + copyAmount + adaptationFieldLength + adaptationFieldLength2);
							if (fillAmount < 0)
								fillAmount = 0;
							block[pptr + packetOffset] = (byte) ((adaptationFieldLength2 - 1 + fillAmount) & 0xff);
							packetOffset++;

							// 0x10 is the PCR flag; 0x80 adds the discontinuity indicator on the
							// very first audio packet.
							block[pptr + packetOffset] = (byte)((isFirstAudioPacket ? 0x90 : 0x10));
							packetOffset++;

							// The ms value times 90 is shifted left 7 so that the five bytes taken
							// from indices 3 to 7 of the converted long hold the 33-bit base. 0x7e
							// then fills the six reserved bits with ones. Six bytes are stepped
							// over, and the unwritten sixth keeps the fresh block's zero.
							byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);
							block[pptr + packetOffset + 4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);
							block[pptr + packetOffset + 3] = (byte)(pcrBytes[6] & 0xff);
							block[pptr + packetOffset + 2] = (byte)(pcrBytes[5] & 0xff);
							block[pptr + packetOffset + 1] = (byte)(pcrBytes[4] & 0xff);
							block[pptr + packetOffset + 0] = (byte)(pcrBytes[3] & 0xff);
							
							packetOffset += 6;

							if (fillAmount > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block,pptr + packetOffset,fillAmount);
								packetOffset += fillAmount;
							}

							// Recomputed after the adaptation field is written so that the payload
							// exactly fills the rest of the packet.
							copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength;
							if (copyAmount > (byteCount - byteEmitted))
								copyAmount = byteCount - byteEmitted;
						}
						else if ((packetOffset + copyAmount + adaptationFieldLength) < TS_PACKETLEN)
						{
							// Without a PCR, a short final packet is padded with an adaptation
							// field. When more than one byte is missing, it gets a length byte of
							// fill − 1, a zero flags byte and fill − 2 bytes from
							// RTPMPEGTSFill.FILL; when exactly one byte is missing, a single zero
							// length byte. 100 payload bytes after the 4-byte header leave 84:
							// length 83, flags 0 and 82 stuffing bytes.
							int fillAmount = TS_PACKETLEN - (packetOffset + copyAmount + adaptationFieldLength);

							// set adaption field
							block[pptr + 3] |= 0x20;

							if (fillAmount > 1)
							{
								fillAmount -= 1;
								block[pptr + packetOffset] = (byte)(fillAmount & 0xff);
								packetOffset += 1;
								block[pptr + packetOffset] = (byte)0;
								packetOffset += 1;
								fillAmount--;
								if (fillAmount > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block,pptr + packetOffset,fillAmount);
								}
								packetOffset += fillAmount;
							}
							else
							{
								block[pptr + packetOffset] = (byte)(0);
								packetOffset += 1;
							}

						}

						// Only the first packet of a group can carry the PCR.
						sendPCR = false;

						// Writes the PES header into the 14 bytes reserved above: start code,
						// stream id, length, two flag bytes, header length and PTS.
						if (firstPacket)
						{
							// packet start code prefix 0x000001
							block[pptr + packetOffset] = 0;
							packetOffset++;
							block[pptr + packetOffset] = 0;
							packetOffset++;

							block[pptr+packetOffset] = (byte) 0x1;
							packetOffset++;

							// stream id
							block[pptr + packetOffset] = (byte) audioStreamID;
							packetOffset++;

							boolean hasPTS = true;
							boolean hasDTS = false;

							int headerLen = hasPTS && hasDTS ? 10 : (hasPTS && !hasDTS ? 5 : 0);
							// The PES length counts everything after the length field: 3
							// flag/length bytes, the PTS and the payload.
							int packetLen = headerLen + byteCount + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								packetLen = 0;

							BufferUtils.intToByteArray(packetLen, block, pptr + packetOffset, 2);
							packetOffset += 2;

							// 1000 0000 marker bits
							block[pptr + packetOffset] = (byte)0x80;
							packetOffset++;

							// PTS DTS indicator (2 bits)
							block[pptr + packetOffset] = (byte)0x80;
							packetOffset++;

							// PES header length
							block[pptr + packetOffset] = (byte)headerLen;
							packetOffset++;

							// The PTS is split into 3, 15 and 15 bits across 5 bytes, each group
							// followed by a marker bit of 1; the 0x20 prefix marks a PTS-only
							// header.
							long retTimecode90_ = retTimecode90;
							block[pptr + packetOffset + 4] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
							retTimecode90_ = retTimecode90_ >> 7;
							block[pptr + packetOffset + 3] = (byte) (retTimecode90_ & 0xFF);
							retTimecode90_ = retTimecode90_ >> 8;
							block[pptr + packetOffset + 2] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
							retTimecode90_ = retTimecode90_ >> 7;
							block[pptr + packetOffset + 1] = (byte) (retTimecode90_ & 0xFF);
							block[pptr + packetOffset + 0] = (byte) (((((retTimecode90_ >> 8) & 0x07) << 1)) + 1 + (hasPTS && hasDTS ? 0x30 : 0x20));

							packetOffset += 5;

							if (hasDTS)
							{
								
								long retTimecode90DTS_ = retTimecode90;

								block[pptr + packetOffset + 4] = (byte) ((((retTimecode90DTS_ & 0x7F) << 1)) + 1);
								retTimecode90DTS_ = retTimecode90DTS_ >> 7;
								block[pptr + packetOffset + 3] = (byte) (retTimecode90DTS_ & 0xFF);
								retTimecode90DTS_ = retTimecode90DTS_ >> 8;
								block[pptr + packetOffset + 2] = (byte) ((((retTimecode90DTS_ & 0x7F) << 1)) + 1);
								retTimecode90DTS_ = retTimecode90DTS_ >> 7;
								block[pptr + packetOffset + 1] = (byte) (retTimecode90DTS_ & 0xFF);
								block[pptr + packetOffset + 0] = (byte) (((((retTimecode90DTS_ >> 8) & 0x07) << 1)) + 1 + (hasPTS && hasDTS ? 0x10 : 0x20));

								packetOffset += 5;
							}

						}
						// Copies payload until the packet is full or the group is used up, taking
						// the next fragment from the front of the list whenever one ends.
						do
						{
							int bytesAvailable = size_-fragmentOffset;
							int bytesToCopy = copyAmount>bytesAvailable?bytesAvailable:copyAmount;
							System.arraycopy(data_, offset_+fragmentOffset, block,pptr + packetOffset, bytesToCopy);
							fragmentOffset += bytesToCopy;
							packetOffset += bytesToCopy;
							byteEmitted += bytesToCopy;
							copyAmount -= bytesToCopy;
							if (fragmentOffset >= size_)
							{
								fragmentOffset = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									fragment = waitingAAC.fragments.remove(0);
									data_ = fragment.getBuffer();
									offset_ = fragment.getOffset();
									size_ = fragment.getLen();
								}
							}
						} while (packetOffset < TS_PACKETLEN && byteEmitted < byteCount);

						firstPacket = false;
						isFirstAudioPacket = false;

					} while (byteEmitted < byteCount);

					// Empties the accumulator so the next frame starts a new group with a new
					// first timestamp.
					waitingAAC.clear();
				}

			}

			// video
			if (type == 9)
			{	
				// Recorded before any filtering, so computePcrTimecode follows video time even for
				// configuration packets.
				lastVideoTimecode = timecode; 
				
				// Local codec id that shadows the field set by extractStreamInfo.
				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();

				// 7: H.264, anything but a NAL unit packet is not sent
				if (videoCodec == 7 && secondByte != 1)
				{
					// The AVC configuration starts after the 5-byte FLV video header; its SPS and
					// PPS are kept for keyframes and its decoded info gives the NAL length size.
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
					break process;
				}

				// The composition offset separates PTS from DTS: offset 40 at timecode 1000 gives
				// PTS 1040 × 90 = 93600 and DTS 90000. A DTS is written only when the offset is
				// non-zero.
				int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
				long timecodePCR = timecode * 90;
				long timecodePTS = videoTimecodeOffset == 0 ? timecodePCR : (timecode + videoTimecodeOffset) * 90;
				boolean hasDTS = videoTimecodeOffset == 0 ? false : true;

				int byteCount = 0;

				List<PacketFragment> varData = new ArrayList<PacketFragment>();

				boolean hasBreak = false;
				boolean hasSPS = false;
				boolean hasPPS = false;
				int dataCount = 0;

				// Each NAL unit is rewritten from length-prefixed form to a 4-byte 00 00 00 01
				// start code followed by the unit.
				byte[] varBreak = new byte[4]; varBreak[3] = 1;
				int nalUnitLen = 4;
				if (h264CodecConfigInfo != null)
				nalUnitLen = h264CodecConfigInfo.nalUnitLen;
				
				int naluType;
				int naluOffset = 5;

				int naluLen = 0;
				// Walks length prefixes from offset 5 and stops at a non-positive length or one
				// that runs past the packet, dropping what remains.
				while (naluOffset + nalUnitLen <= size)
				{
					naluLen = BufferUtils.byteArrayToInt(data, naluOffset, nalUnitLen);
					naluOffset = naluOffset + nalUnitLen;
					if (naluLen <= 0 || naluOffset + naluLen > size)
						break;

					// Types 7, 8 and 9 are SPS, PPS and access unit delimiter; the flags decide
					// what must be inserted below.
					naluType = data[naluOffset] & 0x1F;
					
					if (naluType == 7)
						hasSPS = true;
					else if (naluType == 8)
						hasPPS = true;
					else if (naluType == 9)
						hasBreak = true;

					// start code followed by the NAL unit
					varData.add(new PacketFragment(varBreak, 0, varBreak.length));
					varData.add(new PacketFragment(data,naluOffset, naluLen));
					byteCount += naluLen + varBreak.length;

					dataCount++;

					naluOffset += naluLen;
					if (naluOffset >= size)
						break;
				}

				// offset is the list index where inserted units go; it is advanced past fragments
				// already at the front.
				int offset = 0;
				int frameType = FLVUtils.getFrameType(firstByte);

				// When there is no delimiter, one is inserted at index 0; otherwise offset moves
				// past the first start-code/NAL pair.
				if (!hasBreak)
				{
					// prepend an access unit delimiter, primary_pic_type taken from the frame type
					byte[] varBreak2 = new byte[6];
					varBreak2[3] = 1;
					varBreak2[4] = 9;
					// 16, 80 and 48 put primary_pic_type 0, 2 and 1 in the top three bits,
					// followed by the stop bit: FLV keyframes (type 1) get 0, disposable frames
					// (type 3) get 2 and all others get 1.
					if (frameType == 1)
						varBreak2[5] = 16;
					else if (frameType == 3)
						varBreak2[5] = 80;
					else
						varBreak2[5] = 48;
					
					varData.add(offset++, new PacketFragment(varBreak2, 0, varBreak2.length));
					
					byteCount += varBreak2.length;
					dataCount++;
				}
				else
					offset += 2;

				// keyframe: make sure SPS and PPS are sent
				if (frameType == 1)
				{
					// A missing SPS or PPS is taken from the last sequence header and inserted
					// after the delimiter; a present SPS is stepped over first so that inserted
					// PPS land behind it. Every stored PPS is inserted, each with its own start
					// code. Nothing is inserted before any sequence header has been seen.
					if (!hasSPS || !hasPPS)
					{
						if (frameType == 1)
						{
							if (hasSPS)
								offset += 2;
							else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
							{
								byte[] varBreak1 = new byte[4];
								varBreak1[3] = 1;
								varData.add(offset++, new PacketFragment(varBreak1, 0, varBreak1.length));
								varData.add(offset++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
								byteCount += h264CodecConfigPart.sps.length + varBreak1.length;
								dataCount++;
							}
						}
						if (frameType == 1)
						{
							if (hasPPS)
								offset += 2;
							else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{
								for (byte[] pps : h264CodecConfigPart.ppss)
								{
									byte[] varBreak1 = new byte[4];
									varBreak1[3] = 1;
									varData.add(offset++, new PacketFragment(varBreak1, 0, varBreak1.length));
									varData.add(offset++, new PacketFragment(pps, 0, pps.length));
									byteCount += pps.length + varBreak1.length;
									dataCount++;
								}
							}
						}
					}
				}

				// dataCount counts queued units, including inserted ones; with none, no video
				// packet is written.
				if (dataCount > 0)
				{
					int byteEmitted = 0;
					int packetOffset = 0;

					PacketFragment fragment = varData.remove(0);
					int fragmentOffset = 0;
					byte[] data_ = fragment.getBuffer();
					int offset_ = fragment.getOffset();
					int size_ = fragment.getLen();

					// One PCR value is computed per video packet and repeated at the start of
					// every PES the packet is split into.
					long pcrTimecode = computePcrTimecode();

					int seq = 0;
					// The PES length field is 16 bits, and 13 bytes are held for the header fields
					// it also counts (3 flag bytes plus up to 10 timestamp bytes), so pesLen stays
					// at or below 65535. A 150000-byte frame splits into PES payloads of 65522,
					// 65522 and 18956.
					int MAX_PES_LEN = 65535 - 13;
					if (mpegtsAlwaysSendZeroPacketLen)
						MAX_PES_LEN = Integer.MAX_VALUE;
					
					do
					{
						// Each outer pass opens a new PES, which always starts with a PCR and a
						// PES header in its first TS packet.
						int currentPESLen = MAX_PES_LEN;
						boolean first = true;
						boolean sendPCR = true;
						int pesLen = 0;
						int pesOffset = 0;
						if (pesOffset + currentPESLen > (byteCount - byteEmitted))
						{
							currentPESLen = (byteCount - byteEmitted);
						}
						// seq counts the PES packets of this frame; only the first gets 0x84 (data
						// alignment indicator) below.
						seq++;
						do
						{
							int adaptationFieldLength = 0;

							packetOffset = 0;

							retTimecode90 = timecode90;

							reserveTsPacket(buffer, this.transportTrack, retTimecode90);
							count += RTPPacketizerMPEGTS.TS_PACKETLEN;
							
							block[pptr + packetOffset++] = TS_SYNCBYTE;

							block[pptr + packetOffset] = (byte) ((first ? 0x40 : 0) + ((videoPID >> 8) & 0x1F));
							packetOffset++;
							block[pptr + packetOffset++] = (byte) (videoPID & 0xFF);

							if (videoCCounter == -1)
								videoCCounter = 1;
							else
								videoCCounter++;

							block[pptr + packetOffset] = (byte) (0x10 + (videoCCounter & 0xF));
							packetOffset++;

							if (first)
							{
								// The first packet reserves 9 header bytes plus 10 for PTS and
								// DTS, or 5 for PTS only.
								adaptationFieldLength = 9 + (hasDTS ? 10 : 5);
							}

							int copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength;

							if (copyAmount > (currentPESLen - pesOffset))
								copyAmount = currentPESLen - pesOffset;

							if (sendPCR)
							{
								// set adaption field
								block[pptr + 3] |= 0x20;

								int adaptationFieldLength2 = 8;

								copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength - adaptationFieldLength2;
								if (copyAmount > (currentPESLen - pesOffset))
									copyAmount = currentPESLen - pesOffset;

								int fillAmount = 0;
								if ((packetOffset + copyAmount + adaptationFieldLength + adaptationFieldLength2) < TS_PACKETLEN)
									fillAmount = TS_PACKETLEN - (packetOffset + copyAmount + adaptationFieldLength + adaptationFieldLength2);
								block[pptr + packetOffset] = (byte) ((adaptationFieldLength2 - 1 + fillAmount) & 0xff);
								packetOffset++;
								// 0x10 is the PCR flag, 0x40 marks keyframes as random access
								// points, and 0x80 is added on the first-ever video PCR packet.
								block[pptr + packetOffset] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));
								packetOffset++;
								
								// Same PCR layout as in the audio path: the base lands in bytes 3
								// to 7 of the shifted value and the reserved bits are set by 0x7e.
								byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);

								block[pptr + packetOffset + 4] = (byte)((pcrBytes[7] & 0x80) + 0x7e);
								block[pptr + packetOffset + 3] = (byte)(pcrBytes[6] & 0xff);
								block[pptr + packetOffset + 2] = (byte)(pcrBytes[5] & 0xff);
								block[pptr + packetOffset + 1] = (byte)(pcrBytes[4] & 0xff);
								block[pptr + packetOffset + 0] = (byte)(pcrBytes[3] & 0xff);

								packetOffset += 6;

								if (fillAmount > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block,pptr + packetOffset,fillAmount);
									packetOffset += fillAmount;
								}

								copyAmount = TS_PACKETLEN - packetOffset - adaptationFieldLength;
								if (copyAmount > (currentPESLen - pesOffset))
									copyAmount = currentPESLen - pesOffset;
							}
							else if ((packetOffset + copyAmount + adaptationFieldLength) < TS_PACKETLEN)
							{
								int fillAmount = TS_PACKETLEN - (packetOffset + copyAmount + adaptationFieldLength);

								// set adaption field
								block[pptr + 3] |= 0x20;

								if (fillAmount > 1)
								{
									fillAmount -= 1;
									block[pptr + packetOffset] = (byte)(fillAmount & 0xff);
									packetOffset += 1;
									block[pptr + packetOffset] = (byte)0;
									packetOffset += 1;
									fillAmount--;
									if (fillAmount > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block,pptr + packetOffset,fillAmount);
									}
									packetOffset += fillAmount;
								}
								else
								{
									block[pptr + packetOffset] = (byte)(0);
									packetOffset += 1;
								}

							}

							sendPCR = false;

							if (first)
							{
								// packet start code prefix 0x000001
								block[pptr + packetOffset] = 0;
								packetOffset++;
								block[pptr + packetOffset] = 0;
								packetOffset++;

								block[pptr+packetOffset] = (byte) 0x1;
								packetOffset++;

								// stream id
								block[pptr + packetOffset] = (byte) videoStreamID;
								packetOffset++;

								// packet length
								int headerLen = hasDTS ? 10 : 5;
								// The length covers the 3 flag bytes, the timestamps and this
								// PES's share of the payload; a 5000-byte frame with DTS gives
								// 5000 + 10 + 3 = 5013.
								pesLen = currentPESLen + headerLen + 3;
								if (mpegtsAlwaysSendZeroPacketLen)
									pesLen = 0;

								// Values that do not fit the 2-byte field are printed to stdout.
								if (pesLen >= 65536)
								{
									System.out.println(Base64.lastIndexOf(-6 + 59, "")+pesLen);
								}
								BufferUtils.intToByteArray(pesLen, block, pptr + packetOffset, 2);
								packetOffset += 2;

								block[pptr + packetOffset] = (byte) (seq>1?0x80:0x84);
								packetOffset++;

								// PTS DTS indicator (2 bits)
								block[pptr + packetOffset] = (byte) ((hasDTS && hasDTS) ? 0xC0 : 0x80);
								packetOffset++;

								// PES header length
								block[pptr + packetOffset] = (byte) (headerLen);
								packetOffset++;

								// The PTS uses the composition-adjusted time; its prefix is 0x30
								// when a DTS follows and 0x20 otherwise.
								long retTimecode90_ = timecodePTS;
								block[pptr + packetOffset + 4] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
								retTimecode90_ = retTimecode90_ >> 7;
								block[pptr + packetOffset + 3] = (byte) (retTimecode90_ & 0xFF);
								retTimecode90_ = retTimecode90_ >> 8;
								block[pptr + packetOffset + 2] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
								retTimecode90_ = retTimecode90_ >> 7;
								block[pptr + packetOffset + 1] = (byte) (retTimecode90_ & 0xFF);
								block[pptr + packetOffset + 0] = (byte) (((((retTimecode90_ >> 8) & 0x07) << 1)) + 1
										+ (hasDTS && hasDTS ? 0x30 : 0x20));

								packetOffset += 5;

								if (hasDTS)
								{
									// The DTS is the packet's own decode time at 90 kHz, with
									// prefix 0x10.
									retTimecode90_ = timecodePCR;

									block[pptr + packetOffset + 4] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
									retTimecode90_ = retTimecode90_ >> 7;
									block[pptr + packetOffset + 3] = (byte) (retTimecode90_ & 0xFF);
									retTimecode90_ = retTimecode90_ >> 8;
									block[pptr + packetOffset + 2] = (byte) ((((retTimecode90_ & 0x7F) << 1)) + 1);
									retTimecode90_ = retTimecode90_ >> 7;
									block[pptr + packetOffset + 1] = (byte) (retTimecode90_ & 0xFF);
									block[pptr + packetOffset + 0] = (byte) (((((retTimecode90_ >> 8) & 0x07) << 1)) + 1
											+ (hasDTS ? 0x10 : 0x20));

									packetOffset += 5;
								}
							}
							// Besides the packet end and the frame end, copying also stops at the
							// end of the current PES so the next PES starts in a fresh packet.
							do
							{
								int bytesAvailable = size_-fragmentOffset;
								int bytesToCopy = copyAmount>bytesAvailable?bytesAvailable:copyAmount;
								System.arraycopy(data_, offset_+fragmentOffset, block,pptr + packetOffset, bytesToCopy);
								fragmentOffset += bytesToCopy;
								packetOffset += bytesToCopy;
								byteEmitted += bytesToCopy;
								copyAmount -= bytesToCopy;
								pesOffset += bytesToCopy;
								if (fragmentOffset >= size_)
								{
									fragmentOffset = 0;
									if (varData.size() > 0)
									{
										fragment = varData.remove(0);
										data_ = fragment.getBuffer();
										offset_ = fragment.getOffset();
										size_ = fragment.getLen();
									}
								}
							} while (packetOffset < TS_PACKETLEN && pesOffset < currentPESLen && byteEmitted < byteCount);

							if (first)
								isFirstVideoPacket = false;
							first = false;
						} while (pesOffset < currentPESLen && byteEmitted < byteCount);
					} while (byteEmitted < byteCount);

				}

			}
		}

		// The RTP marker is set only when flushing after a video packet; the RTP timestamp is the
		// last 90 kHz time used to reserve a TS slot.
		if (this.transportTrack != null && count > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(buffer, this.transportTrack, false, retTimecode90, (type == 9));
		}

		return count;
	}

	public int flushPackets(OutputStream buffer, IMediaStream stream, RTPTrack transportTrack)
	{
		int count = 0;
		return count;
	}

	/**
	 * Records the codec ids used for the PMT stream types and for deciding whether audio carries
	 * the PCR. For AAC, the object type comes from the next packet's configuration at offset 2 and
	 * is skipped when that packet has 2 bytes or fewer or when its data or decoded configuration
	 * is null.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket amfPacket, AMFPacket nextPacket)
	{
		if (amfPacket != null)
		{
			if (amfPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(amfPacket);
				if (audioCodec == 10 && nextPacket != null && nextPacket.getSize() > 2)
				{
					byte[] data = nextPacket.getData();
					if (data != null)
					{
						AACFrame aac = AACUtils.decodeAACCodecConfig(data, 2);
						if (aac != null)
							audioObjectType = aac.getProfileObjectType();
					}
				}

			}

			else if (amfPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(amfPacket);
			}

		}

		return;
	}

	/**
	 * Builds the SDP text from helper-produced pieces around the payload type and the 90 kHz
	 * clock, and returns it with the same timescale and payload type. If building that line
	 * throws, the error is logged and the SDP string stays empty.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack me, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int metaType, int width)
	{
		StringBuffer sdp = new StringBuffer();
		
		int timeScale = 90000;
		
		try
		{
			sdp.append(Base64.lastIndexOf(96 - 68, "")+sdpTypeId+Base64.lastIndexOf(83 + 33, "")+timeScale+Base64.lastIndexOf(-23 - -57, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 42 + 91) + e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
