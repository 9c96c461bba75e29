/*
 * Round-trips audio and video through MPEG transport stream packing. An RTP MPEG-TS packetizer
 * turns FLV-style H.264 and AAC packets into interleaved chunks, whose payloads are joined into a
 * transport stream and fed to the demuxer. The Listener drives the demuxer as tables arrive: a PAT
 * starts each program's PMT, a PMT starts each audio and video PID, and PES payloads are collected
 * by PID with their PTS. One RTP test support object is shared by all tests and shut down after
 * them. Two smaller tests check start code search in a PES and the video stream descriptor's
 * binary round trip.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MPEG-TS out: the RTP MPEG-TS packetizer muxes a stream's H.264 and AAC into transport stream packets; MPEG-TS in:
 * the demuxer finds the program through the PAT and PMT and hands each PES of the video and audio PIDs to its listener.
 */
public class MPEG2MPTSTest
{
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("mpeg2mptstest");
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	// what the RTP MPEG-TS depacketizer does with the tables, and what it gets of each PES
	static class Listener implements IMPEG2StreamListener
	{
		/**
		 * Needed before the demuxer is fed, since the table callbacks use it to start the next
		 * streams.
		 */
		MPEG2MPTS mpts = null;
		ProgramAssociationTable pat = null;
		ProgramMapTable pmt = null;
		/**
		 * PES payloads and PTS values per PID, kept in parallel lists so index n of each belongs
		 * to the same PES. Linked maps keep the order in which PIDs first appear.
		 */
		Map<Integer, List<ByteArrayOutputStream>> pes = new LinkedHashMap<Integer, List<ByteArrayOutputStream>>();
		Map<Integer, List<Long>> pts = new LinkedHashMap<Integer, List<Long>>();

		public void patAvailable(ProgramAssociationTable pat)
		{
			this.pat = pat;
			for (ProgramAssociationTable.ProgramEntry entry : pat.programs.values())
			{
				// Program number 0 is skipped, since in a PAT it points to the network information
				// table, not a program map.
				if (entry.programNo != 0)
					mpts.startStreamPMT(entry);
			}
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
			this.pmt = pmt;
			for (ProgramMapTable.StreamInfo streamInfo : pmt.streams.values())
			{
				// Streams whose type is neither video nor audio are not started.
				if (streamInfo.isVideoStreamType())
					mpts.startStreamVideo(streamInfo.PID, streamInfo.streamType);
				else if (streamInfo.isAudioStreamType())
					mpts.startStreamAudio(streamInfo.PID, streamInfo.streamType);
			}
		}

		void available(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header)
		{
			if (!pes.containsKey(packet.PID))
			{
				pes.put(packet.PID, new ArrayList<ByteArrayOutputStream>());
				pts.put(packet.PID, new ArrayList<Long>());
			}
			// A header marks the start of a new PES, so a new buffer and its PTS begin together.
			// Bytes for a PID that arrive before its first header are read but dropped, as its
			// list is still empty.
			if (header != null)
			{
				pes.get(packet.PID).add(new ByteArrayOutputStream());
				pts.get(packet.PID).add(header.PTS);
			}
			byte[] data = new byte[len];
			packet.payloadRead(data, 0, len);
			List<ByteArrayOutputStream> list = pes.get(packet.PID);
			if (!list.isEmpty())
				list.get(list.size() - 1).write(data, 0, len);
		}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header)
		{
			available(packet, len, header);
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header)
		{
			available(packet, len, header);
		}

		public void sitAvailable(SpliceInformationTable sit)
		{
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField)
		{
		}

		/**
		 * Always allows logging, though every log method below discards its message.
		 */
		public boolean logThrottleDoLog()
		{
			return true;
		}

		public void logError(String s)
		{
		}

		public void logWarn(String s)
		{
		}

		public void logInfo(String s)
		{
		}

		public void logDebug(String s)
		{
		}
	}

	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * The first byte is given and each later byte is i % 251, so filled(0x65, 4) is 65 01 02 03. A
	 * zero appears only at multiples of 251, between nonzero bytes, so the data never holds two
	 * zeros in a row and can be found intact with indexOf.
	 */
	static byte[] filled(int first, int size)
	{
		byte[] data = new byte[size];
		data[0] = (byte)first;
		for (int i = 1; i < size; i++)
			data[i] = (byte)(i % 251);
		return data;
	}

	/**
	 * H.264 parameter sets, each opening with its NAL header byte: 0x67 for the sequence set, 0x68
	 * for the picture set.
	 */
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	@Test
	public void packetizedStreamDemuxesBackToItsPES() throws Exception
	{
		RTPStream playStream = support.createStream("mpegtsplay", RTPStream.MODE_PLAY);
		IRTPPacketizer packetizer = new RTPPacketizerMPEGTS();
		packetizer.init(support.appInstance, playStream.getSession());
		// the MPEG-TS track as RTPStream builds it for MPEG-TS out: the combined stream track (type 0)
		RTPTrack track = support.addInterleavedPlayTrack(playStream, "", 0, "MP2T", 0, packetizer);

		// An AVC configuration record: a header whose profile bytes repeat SPS bytes 1 to 3, then
		// one SPS and one PPS, each behind a length taken from its array.
		byte[] avcc = concat(new byte[] {1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, SPS, new byte[] {1, 0, (byte)PPS.length}, PPS);
		// Configuration packets have 0 in byte 1, while the frame packets below have 1. Both
		// configurations go to extractStreamInfo, audio then video, before anything is muxed, and
		// are then handled as the first packets at time 0.
		AMFPacket videoConfig = packet(9, 0, concat(new byte[] {0x17, 0, 0, 0, 0}, avcc));
		AMFPacket audioConfig = packet(8, 0, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		byte[] idr = filled(0x65, 2000);
		byte[] aac = filled(0x21, 200);
		packetizer.extractStreamInfo(track, audioConfig, audioConfig);
		packetizer.extractStreamInfo(track, videoConfig, videoConfig);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, playStream.getStream(), track, videoConfig, 0);
		packetizer.handleAMFPacket(out, playStream.getStream(), track, audioConfig, 0);
		// Ten video frames 40 ms apart: a 2000-byte IDR first, then 300-byte frames, each behind a
		// four-byte big-endian length (2000 becomes 0x07 0xd0 in the last two bytes). A 200-byte
		// AAC frame follows each one at the same time.
		for (int i = 0; i < 10; i++)
		{
			byte[] nal = i == 0 ? idr : filled(0x41, 300);
			packetizer.handleAMFPacket(out, playStream.getStream(), track, packet(9, i * 40, concat(new byte[] {(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, (byte)(nal.length >> 8), (byte)nal.length}, nal)), i * 40);
			packetizer.handleAMFPacket(out, playStream.getStream(), track, packet(8, i * 40, concat(new byte[] {(byte)0xaf, 1}, aac)), i * 40);
		}

		// the interleaved payloads are whole 188 byte transport stream packets
		byte[] data = out.toByteArray();
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (int pos = 0; pos < data.length; )
		{
			// Each interleaved chunk is a four-byte header, with the channel in byte 1 and a
			// big-endian payload length in bytes 2 and 3, followed by the payload. Length bytes
			// 0x05 0x78 would mean 1400. Only channel 0 payloads are joined.
			int len = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (data[pos + 1] == 0)
				ts.write(data, pos + 4, len);
			pos += 4 + len;
		}
		assertTrue(ts.size() > 0);
		assertEquals(0, ts.size() % 188);

		Listener listener = new Listener();
		MPEG2MPTS mpts = new MPEG2MPTS();
		listener.mpts = mpts;
		mpts.listen(listener);
		// The PAT stream is started before any data, because the listener starts the PMT and
		// elementary streams only once the PAT arrives.
		mpts.startStreamPAT();
		byte[] tsData = ts.toByteArray();
		mpts.processNewBuffer(tsData, 0, tsData.length);

		assertNotNull(listener.pat);
		assertNotNull(listener.pmt);
		assertEquals(2, listener.pmt.streams.size());
		// PID 256 carries H.264 (stream type 0x1b) and 257 carries AAC in ADTS (0x0f), the MPEG-2
		// systems codes.
		assertEquals(0x1b, listener.pmt.streams.get(256).streamType);
		assertEquals(0x0f, listener.pmt.streams.get(257).streamType);

		// the key frame PES: Annex B NAL units with the IDR's bytes, at PTS 0 + the packetizer's PCR lead
		List<ByteArrayOutputStream> video = listener.pes.get(256);
		assertTrue(video.size() >= 2);
		byte[] first = video.get(0).toByteArray();
		assertTrue(indexOf(first, concat(new byte[] {0, 0, 1}, idr)) >= 0 || indexOf(first, concat(new byte[] {0, 0, 0, 1}, idr)) >= 0);
		// PTS runs on a 90 kHz clock, so frames 40 ms apart differ by 40 * 90 = 3600.
		assertEquals(40 * 90, listener.pts.get(256).get(1) - listener.pts.get(256).get(0));

		// the audio PES carry ADTS frames of the AAC payload
		List<ByteArrayOutputStream> audio = listener.pes.get(257);
		assertTrue(audio.size() >= 1);
		byte[] adts = audio.get(0).toByteArray();
		// An ADTS frame opens with twelve set sync bits: 0xff, then 0xf in the high nibble of the
		// next byte.
		assertEquals(0xff, adts[0] & 0xff);
		assertEquals(0xf0, adts[1] & 0xf0);
		assertTrue(indexOf(adts, aac) >= 0);
	}

	@Test
	public void startCodeAfterZeroStuffingIsFound()
	{
		// a sequence header behind a zero stuffing byte, then a group header
		MPEG2PESPacket packet = new MPEG2PESPacket();
		// The four bytes 0 0 0 1 put an extra zero before the 0 0 1 prefix. Both 0xb3 and 0xb8
		// must still come back as start code keys, in the order found.
		packet.addFragment(new PacketFragment(new byte[] {0, 0, 0, 1, (byte)0xb3, 0x16, 0, 0, 1, (byte)0xb8, 0x08}));
		assertEquals(Arrays.asList(0xb3, 0xb8), new ArrayList<Integer>(packet.findPESHeaders().keySet()));
	}

	@Test
	public void videoStreamDescriptorReadsBackWhatItWrites()
	{
		for (boolean mpeg1Only : new boolean[] {false, true})
		{
			VideoStreamDescriptor descriptor = new VideoStreamDescriptor();
			descriptor.frameRateCode = VideoStreamDescriptor.FRAME_RATE_25;
			descriptor.mpeg1Only = mpeg1Only;
			descriptor.mpeg1ProfileLevel = 0x48;
			descriptor.mpeg1ChromaFormat = 1;
			// binarySize must match exactly what toBin writes, which hasRemaining checks; flip
			// then sets the buffer up for reading from its start.
			ByteBuffer buffer = ByteBuffer.allocate(descriptor.binarySize());
			descriptor.toBin(buffer);
			assertFalse(buffer.hasRemaining());
			buffer.flip();
			VideoStreamDescriptor decoded = (VideoStreamDescriptor)Descriptor.decodeDescriptor(buffer);
			assertEquals(mpeg1Only, decoded.mpeg1Only);
			// With the MPEG-1-only flag set, profile level and chroma format come back as -1
			// instead of the values set, so only the flag survives that round trip.
			assertEquals(mpeg1Only ? -1 : 0x48, decoded.mpeg1ProfileLevel);
			assertEquals(mpeg1Only ? -1 : 1, decoded.mpeg1ChromaFormat);
		}
	}

	static int indexOf(byte[] data, byte[] part)
	{
		// The labeled continue moves to the next start offset at the first mismatch. The result is
		// -1 when nothing matches, and an empty part matches at 0.
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
			{
				if (data[i + j] != part[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
