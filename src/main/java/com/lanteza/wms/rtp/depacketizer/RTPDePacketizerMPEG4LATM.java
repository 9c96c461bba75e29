/*
 * Unpacks RTP audio packets carrying LATM-framed AAC and writes each contained frame to the track
 * with an RTCP time-synced timecode. On the first packet, handleRTPPacket parses a hex stream mux
 * configuration from the track info. It runs readStreamMuxConfig, readAudioSpecificConfig and
 * readGASpecificConfig in bit order over one BitReader, and falls back to a default
 * StreamMuxConfig when nothing can be loaded. Frames are written only once rtcpHandler reports
 * time sync ready. rtpTimestamp is advanced per frame, and lastTimecode feeds getAdjTimecode,
 * which startup registers as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Filled by readAudioSpecificConfig; fields keep their zero defaults when parsing skips them
	 * or stops on an exception.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(Base64.lastIndexOf(33 * 35, ""));
			sbuf.append(JSON.endsWith("", -42 - 17) + audioObjectType);
			sbuf.append(JSON.endsWith("", -27 - 54) + extensionAudioObjectType);
			sbuf.append(JSON.endsWith("", 55 * 9) + samplingFrequencyIndex);
			sbuf.append(JSON.endsWith("", 43 - 20) + samplingFrequency);
			sbuf.append(JSON.endsWith("", 539 / 170) + extensionSamplingFrequencyIndex);
			sbuf.append(JSON.endsWith("", 1251 / 190) + extensionSamplingFrequency);
			sbuf.append(JSON.endsWith("", 31 * 17) + channelConfiguration);
			sbuf.append(Base64.lastIndexOf(9 - 11, "") + sbrPresentFlag);
			sbuf.append(JSON.endsWith("", 101 - 59) + psPresentFlag);
			sbuf.append(Base64.lastIndexOf(63 * 61, "") + (gaSpecificConfig == null ? JSON.endsWith("", -24 - -18) : gaSpecificConfig.toString()));
			sbuf.append("");
			return sbuf.toString();
		}
	}

	/**
	 * Filled by readGASpecificConfig; coreCoderDelay and layerNr stay 0 unless their conditional
	 * bits are present.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(Base64.lastIndexOf(713 / 165, ""));
			sbuf.append(JSON.endsWith("", 1481 / 221) + frameLengthFlag);
			sbuf.append(JSON.endsWith("", 12 + 64) + dependsOnCoreCoder);
			sbuf.append(Base64.lastIndexOf(26 - -17, "") + coreCoderDelay);
			sbuf.append(JSON.endsWith("", -32 + 84) + extensionFlag);
			sbuf.append(JSON.endsWith("", 16 + 33) + layerNr);
			sbuf.append("");
			return sbuf.toString();
		}
	}

	/**
	 * A default instance, used as the fallback, has frameLengthType 0 and no audioSpecificConfig,
	 * so packets are split by length-prefix runs.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(JSON.endsWith("", -63 - -7));
			sbuf.append(JSON.endsWith("", 713 / 210) + audioMuxVersion);
			sbuf.append(JSON.endsWith("", 109 - 15) + audioMuxVersionA);
			sbuf.append(Base64.lastIndexOf(115 + 91, "") + taraBufferFullness);
			sbuf.append(Base64.lastIndexOf(37 * 33, "") + allStreamsSameTimeFraming);
			sbuf.append(Base64.lastIndexOf(1433 / 243, "") + numSubFrames);
			sbuf.append(Base64.lastIndexOf(15 * 55, "") + numProgram);
			sbuf.append(JSON.endsWith("", -12 - -16) + frameLengthType);
			sbuf.append(Base64.lastIndexOf(7 * 49, "") + frameLength);
			sbuf.append(JSON.endsWith("", 100 + 118) + latmBufferFullness);
			sbuf.append(JSON.endsWith("", 305 / 66) + (audioSpecificConfig == null ? JSON.endsWith("", 5 + 63) : audioSpecificConfig.toString()));
			sbuf.append("");
			return sbuf.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs a 2-byte AAC config: byte 0 is 16 (object type 2 in the top five bits) plus the
		 * top three index bits. Byte 1 gets the index low bit in bit 7 and the channels in bits 3
		 * to 6. With no audioSpecificConfig, index 5 and 2 channels give 18 and (byte)(640+16),
		 * which is 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte codecConfig[] = new byte[2];
			int sampleRateIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelIds = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			codecConfig[0] = 16;
			codecConfig[0] += sampleRateIndex >> 1;
			codecConfig[1] = 0;
			codecConfig[1] += sampleRateIndex << 7;
			codecConfig[1] += channelIds << 3;
			return codecConfig;
		}

	}

	/**
	 * Cleared after the first frame so the codec config is written to the track once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no packet has been handled yet; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	private boolean configParsed = false;
	private boolean usingFallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound; also advanced per frame within a packet.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(77 + 31, ""));
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack trk)
	{
		if (trk.isAudio())
		{
			String codec = trk.getSampleType();
			if (codec != null && codec.toLowerCase().startsWith(JSON.endsWith("", 487 / 87)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack trk, byte[] pktbuf, int ix, int pktsize)
	{
		super.handleRTCPPacket(address, trk, pktbuf, ix, pktsize);

		if (debugLog)
		{
			int dumplen = Math.min(pktsize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 11 * 49) + trk.getTrackId() + "" + pktsize + JSON.endsWith("", -30 + 88) + DebugUtils.formatBytesShort(pktbuf, ix, dumplen) + "");
		}

		// The superclass still sees every RTCP packet, but only packets passing the SSRC check
		// reach rtcpHandler.
		if (!checkRTCPSSRC(address, trk, pktbuf, ix, pktsize))
			return;

		rtcpHandler.handleRTCPPacket(address, trk, pktbuf, ix, pktsize);
	}

	// reads a value stored as a 2-bit byte count followed by that many bytes plus one
	private final int readEscapedValue(BitReader bitr)
	{
		// Example: count bits 1 then bytes 0x01 0x02 give two loop passes and val (1<<8)+2 = 258.
		int n1 = bitr.getInt(2);
		int val = 0, n = 0;

		for (n = 0; n <= n1; n++)
		{
			int n2 = bitr.getInt(8);
			val = (val << 8) + n2;
		}
		return val;
	}

	/**
	 * Bits are read in a fixed order, so the caller must have consumed exactly the preceding
	 * AudioSpecificConfig bits. Exceptions are caught, and whatever was read so far is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitr, AudioSpecificConfig ascobj)
	{
		GASpecificConfig obj = new GASpecificConfig();
		try
		{
			obj.frameLengthFlag = bitr.getInt(1);
			obj.dependsOnCoreCoder = bitr.getInt(1);
			if (obj.dependsOnCoreCoder == 1)
				obj.coreCoderDelay = bitr.getInt(14);
			obj.extensionFlag = bitr.getInt(1);
			// A zero channel configuration and a set extension flag are only logged; no extra bits
			// are read for them.
			if (ascobj.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(19 * 5, ""));
			// Only object types 6 and 20 carry the 3-bit layer number.
			if (ascobj.audioObjectType == 6 || ascobj.audioObjectType == 20)
				obj.layerNr = bitr.getInt(3);
			if (obj.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 452 / 68));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(29 * 33, "") + e.toString());
			e.printStackTrace();
		}
		return obj;
	}

	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitr)
	{
		AudioSpecificConfig obj = new AudioSpecificConfig();
		try
		{
			// A 5-bit value of 31 escapes to 32 plus six more bits, so 31 followed by 3 yields 35.
			obj.audioObjectType = bitr.getInt(5);
			if (obj.audioObjectType == 31)
				obj.audioObjectType = 32 + bitr.getInt(6);
			obj.samplingFrequencyIndex = bitr.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows instead of a table lookup.
			if (obj.samplingFrequencyIndex == 15)
				obj.samplingFrequency = bitr.getInt(24);
			else
				obj.samplingFrequency = AACUtils.AAC_SAMPLERATES[obj.samplingFrequencyIndex];
			obj.channelConfiguration = bitr.getInt(4);

			// SBR
			if (obj.audioObjectType == 5)
			{
				obj.extensionAudioObjectType = obj.audioObjectType;
				obj.sbrPresentFlag = 1;
				obj.extensionSamplingFrequencyIndex = bitr.getInt(4);
				if (obj.extensionSamplingFrequencyIndex == 15)
					obj.extensionSamplingFrequency = bitr.getInt(24);
				else
					obj.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[obj.extensionSamplingFrequencyIndex];
				obj.audioObjectType = bitr.getInt(5);
				if (obj.audioObjectType == 31)
					obj.audioObjectType = 32 + bitr.getInt(6);
			}

			// Only these object types get a GASpecificConfig; any other type is logged and no
			// further bits are read.
			switch (obj.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					obj.gaSpecificConfig = readGASpecificConfig(bitr, obj);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -54 - 16) + obj.audioObjectType);
					break;
			}

			// These types are only logged; nothing more is parsed for them.
			switch (obj.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(917 / 168, ""));
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -37 - 22) + e.toString());
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Parses only the first program and first layer. The loops break after one pass when more
	 * exist, and each parsed AudioSpecificConfig overwrites the previous one. Exceptions are
	 * caught, and the partly filled object is returned.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitr)
	{
		StreamMuxConfig obj = new StreamMuxConfig();
		try
		{
			obj.audioMuxVersion = bitr.getInt(1);
			obj.audioMuxVersionA = 0;
			if (obj.audioMuxVersion == 1)
				obj.audioMuxVersionA = bitr.getInt(1);

			obj.taraBufferFullness = 0;
			// When audioMuxVersionA is 1 nothing further is read, leaving frameLengthType 0 and no
			// audio config.
			if (obj.audioMuxVersionA == 0)
			{
				if (obj.audioMuxVersion == 1)
					obj.taraBufferFullness = readEscapedValue(bitr);
				obj.allStreamsSameTimeFraming = bitr.getInt(1) == 1 ? true : false;

				if (!obj.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -18 + 24) + obj.allStreamsSameTimeFraming);

				obj.numSubFrames = bitr.getInt(6);
				obj.numProgram = bitr.getInt(4);
				int prog, lay;
				// numProgram and numLayer are stored minus one, hence the inclusive loop bounds.
				for (prog = 0; prog <= obj.numProgram; prog++)
				{
					int numLayer = bitr.getInt(3);

					for (lay = 0; lay <= numLayer; lay++)
					{
						boolean same = false;
						// The first layer of the first program has no reuse bit; later ones read
						// one bit saying whether to reuse the previous config.
						if (prog > 0 || lay > 0)
							same = (bitr.getInt(1)) == 1 ? true : false;
						if (!same)
						{
							// With audioMuxVersion 1 the audio config is not parsed, only logged.
							if (obj.audioMuxVersion == 0)
								obj.audioSpecificConfig = readAudioSpecificConfig(bitr);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(662 / 184, ""));
						}
						obj.frameLengthType = bitr.getInt(3);

						// Type 0 reads an 8-bit buffer fullness and type 1 a 9-bit fixed frame
						// length; other types leave both at 0, and handleRTPPacket then writes no
						// frames.
						if (obj.frameLengthType == 0)
						{
							obj.latmBufferFullness = bitr.getInt(8);
						}
						else if (obj.frameLengthType == 1)
						{
							obj.frameLength = bitr.getInt(9);
						}
						else
							WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 63 * 63) + obj.frameLengthType);

						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-11 - -37, "") + numLayer);
							break;
						}
					}
					if (obj.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 84 + 6) + obj.numProgram);
						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(61 * 51, "") + e.toString());
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns true once a hex config string was decoded and a StreamMuxConfig installed and its
	 * codec config set on the track. Because readStreamMuxConfig catches its own errors, a partly
	 * parsed config can still be accepted here.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack trk)
	{
		boolean isSet = false;

		String config = trk.getTrackInfo(JSON.endsWith("", -28 - 29));
		if (config != null)
		{
			byte[] bval = BufferUtils.decodeHexString(config);
			if (bval != null)
			{
				BitReader bitr = new BitReader(bval);
				try
				{
					streamMuxConfig = readStreamMuxConfig(bitr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 58 - 19) + e.toString());
					return isSet;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(720 / 146, "") + streamMuxConfig.toString());
					trk.setCodecConfig(streamMuxConfig.getCodecConfig());
					isSet = true;
				}
			}
		}

		return isSet;
	}

	/**
	 * Uses the same bit layout as getCodecConfig; index 4 with 2 channels gives 18 and
	 * (byte)(512+16), which is 0x12 0x10.
	 */
	public byte[] getFakeCodecConfig(int sampleRateIndex, int channelIds)
	{
		byte codecConfig[] = new byte[2];
		codecConfig[0] = 16;
		codecConfig[0] += sampleRateIndex >> 1;
		codecConfig[1] = 0;
		codecConfig[1] += sampleRateIndex << 7;
		codecConfig[1] += channelIds << 3;
		return codecConfig;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack trk, byte[] pktbuf, int ix, int pktsize)
	{
		super.handleRTPPacket(address, trk, pktbuf, ix, pktsize);

		if (debugLog)
		{
			int dumplen = Math.min(pktsize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(408 / 63, "") + trk.getTrackId() + "" + pktsize + JSON.endsWith("", 48 - 4) + DebugUtils.formatBytesShort(pktbuf, ix, dumplen) + "");
		}

		// Receiver-report bookkeeping sees every packet, including ones the SSRC check rejects
		// below.
		receiverReportHandler.handleRTPPacket(address, trk, pktbuf, ix, pktsize);

		if (!checkRTPSSRC(address, trk, pktbuf, ix, pktsize))
			return;

		// Padding is stripped first so that payload lengths below never count padding bytes.
		pktsize = removeRTPPadding(pktbuf, ix, pktsize);

		// keep seq numbers
		rtpSequence.handleRTPPacket(trk, pktbuf, ix, pktsize);

		// read RTP timestamp
		long rtpts = BufferUtils.byteArrayToLong(pktbuf, ix + 4, 4);
		// The 32-bit timestamp sits at offset 4 of the RTP header.
		rtpTimestamp.set(rtpts);

		setAudioCodecId(trk, 10);

		// Config loading is attempted only on the first packet. On failure the default
		// StreamMuxConfig is kept, and the track codec config is not set by this path.
		if (!configParsed)
		{
			// stream mux
			configParsed = loadCodecConfigFromTrack(trk);

			// fallback
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				configParsed = true;
				usingFallbackConfig = true;
			}
		}

		try
		{
			boolean marker = ((pktbuf[ix + 1] >> 7) & 0x01) == 1 ? true : false;
			// Offset relative to ix, past the 12-byte fixed header and any header extensions.
			int payloadIx = skipRTPExtensions(pktbuf, ix, pktsize, 12);

			if (configParsed)
			{
				int timescale = trk.getTimescale();
				boolean timeSyncOk = rtcpHandler.isTimeSyncReady(trk, rtpTimestamp.get());
				// Until time sync is ready no frames are written, but lastTimecode is still
				// updated below.
				if (!timeSyncOk)
				{
					if (!timeSyncOk)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					int frameSize = 0;
					int pos = 0;
					// Payload bytes left to consume; each length byte and each frame reduces it.
					int avail = pktsize - payloadIx;

					do
					{
						frameSize = 0;
						if (streamMuxConfig.frameLengthType == 0)
						{
							int fs;
							// Sums length bytes until one is below 0xFF: 0xFF then 0x10 gives
							// 255+16 = 271 with pos advanced by 2. The loop also stops once the
							// sum exceeds the bytes left.
							do
							{
								fs = ((pktbuf[ix + payloadIx + pos]) & 0xFF);
								frameSize += fs;

								pos++;
								avail--;
							}
							while ((fs == 0xFF) && (frameSize <= avail && avail > 0));
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							frameSize = streamMuxConfig.frameLength;
						}

						// A frame longer than the remaining payload ends processing of this
						// packet; frames already written stay written.
						if (frameSize > avail)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 55 * 11) + frameSize + "" + avail);
							break;
						}

						// convert RTP timestamp to time-synced timecode
						long shiftedTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);

						// The codec config is written once, before the first frame, with that
						// frame's timecode. The flag clears even when the track has no config, so
						// it is not retried later.
						if (codecConfigPending)
						{
							byte[] codecConfig = trk.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 9 * 7) + DebugUtils.formatBytesShort(codecConfig));
									AACFrame f = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (f != null)
										WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -6 - 62) + f.toString());
								}

								RTPUtils.writeCodecConfig(trk, shiftedTimecode, codecConfig);
							}
							codecConfigPending = false;
						}

						RTPPacket rtpPkt = new RTPPacket();
						rtpPkt.setType(8);
						rtpPkt.setCodec(10);
						rtpPkt.setFrameType(15);
						rtpPkt.setTimecode(rtpTimestamp.get());

						// The fragment covers frameSize bytes of pktbuf starting just after the
						// length bytes.
						rtpPkt.addFragment(new PacketFragment(pktbuf, ix + payloadIx + pos, frameSize));

						if (debugLog)
						{
							// enable for all packets
							rtpPkt.setDebugLog(true);
						}

						rtpPkt.write(trk, shiftedTimecode);

						// Gives each frame in a packet its own timecode: with 1024 samples per
						// frame and two frames at 9000, the second frame uses 10024.
						rtpTimestamp.setAbs(rtpTimestamp.get() + trk.getSamplesPerFrame());

						pos += frameSize;
						avail -= frameSize;

					}
					while (avail > 0);
				}
			}

			// After frames are written this is one frame past the last one written, because the
			// timestamp has already been advanced.
			lastTimecode = rtpTimestamp.get();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(26 + 123, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack trk)
	{
		// Registers this depacketizer so RTCP-driven timecode events can call getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, trk);
	}

	public void shutdown(RTPTrack trk)
	{

	}

	/**
	 * Returns the last RTP timestamp converted to a synced timecode, or -1 when no packet has
	 * arrived or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack trk)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(trk, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trk.getTimescale());
		return -1;
	}

}
