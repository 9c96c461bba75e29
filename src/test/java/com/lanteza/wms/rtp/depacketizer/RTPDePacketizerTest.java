package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the depacketizers keep: each G.711 RTP packet is one audio packet on the RTP clock; packets of a second
 * source (another SSRC) are dropped; an H.264 frame with a packet lost inside it is not handed on, the next frame is;
 * a depacketizer tells the RTCP event handlers the time of its last packet. An access unit delimiter that carries an
 * I slice makes a key frame. The sorting wrapper hands a repeated packet on once and still holds later ones for its
 * delay; the MPEG-TS rechunking wrapper waits for the packet that continues the TS stream past later ones.
 */
public class RTPDePacketizerTest
{
	private static RTPTestSupport support = null;
	private static final InetSocketAddress FROM = new InetSocketAddress("127.0.0.1", 5004);

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtpdepacketizertest");
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	static byte[] rtp(int seq, long timestamp, long ssrc, boolean marker, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 8);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	// a publish stream whose tracks take their time from the RTP timestamps, and a started depacketizer of the track
	IRTPDePacketizer depacketizer(RTPTrack track, Class<?> cls)
	{
		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(support.rtpContext, new RTPDePacketizerItem(cls.getSimpleName(), cls.getName()), support.appInstance);
		depacketizer.startup(track);
		return depacketizer;
	}

	// an H.264 track of a publish stream whose tracks take their time from the RTP timestamps, and its SPS and PPS
	RTPTrack h264Track(String streamName)
	{
		RTPStream rtpStream = support.createStream(streamName, RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setWaitForFirstEnd(false);
		return track;
	}

	static final byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	@Test
	public void g711PacketsBecomeAudioPacketsOfOneSource()
	{
		RTPStream rtpStream = support.createStream("g711", RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=2", 8, "PCMA", 8000);
		IRTPDePacketizer depacketizer = depacketizer(track, RTPDePacketizerG711ALaw.class);

		byte[] samples = new byte[160];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte)(0xd5 ^ i);
		for (int i = 0; i < 3; i++)
		{
			byte[] packet = rtp(i, 8000 + i * 160, 0x1111, false, samples);
			depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
		}
		byte[] other = rtp(3, 8480, 0x9999, false, samples);
		depacketizer.handleRTPPacket(FROM, track, other, 0, other.length);

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
		assertEquals(3, stream.audioFrames.size());
		// FLV audio header: G.711 A-law (7), 16 bit mono at 8 kHz, then the samples
		byte[] first = stream.audioFrames.get(0);
		assertEquals(0x72, first[0] & 0xff);
		byte[] payload = new byte[first.length - 1];
		System.arraycopy(first, 1, payload, 0, payload.length);
		assertArrayEquals(samples, payload);
		assertEquals(1000L, stream.audioTimecodes.get(0).longValue());
		assertEquals(1020L, stream.audioTimecodes.get(1).longValue());
		assertEquals(1040L, stream.audioTimecodes.get(2).longValue());
	}

	@Test
	public void h264FrameWithALostPacketIsDropped()
	{
		RTPTrack track = h264Track("h264loss");
		IRTPDePacketizer depacketizer = depacketizer(track, RTPDePacketizerRFC3984H264.class);

		// the key frame whole, the 40 ms frame in three FU-A fragments of which the middle one is lost, then whole frames
		byte[][] payloads = {sps, pps, {0x65, 1, 2, 3}, {0x7c, (byte)0x81, 4, 5}, {0x7c, 0x01, 6, 7}, {0x7c, 0x41, 8, 9}, {0x41, 10}, {0x41, 11}, {0x41, 12}};
		long[] timestamps = {0, 0, 0, 3600, 3600, 3600, 7200, 10800, 14400};
		for (int i = 0; i < payloads.length; i++)
		{
			if (i == 4)
				continue;
			byte[] packet = rtp(i, timestamps[i], 0x2222, i == 2 || i >= 5, payloads[i]);
			depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
		}

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)track.getStream().getStream();
		// codec config and key frame at 0, then the 80 ms frame: the 40 ms frame is gone (the 120 ms one is still held)
		assertEquals(3, stream.videoFrames.size());
		assertEquals(0L, stream.videoTimecodes.get(1).longValue());
		assertEquals(80L, stream.videoTimecodes.get(2).longValue());
	}

	@Test
	public void timecodeProviderGivesTheTimeOfTheLastPacket()
	{
		// what an RTCP event handler (a metadata provider) asks the depacketizer for to stamp its data
		Class<?>[] classes = {RTPDePacketizerG711ALaw.class, RTPDePacketizerADPCM.class, RTPDePacketizerRFC2250MP3.class, RTPDePacketizerSpeex.class,
			RTPDePacketizerRFC2190H263.class, RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerScreenCodec.class, RTPDePacketizerSorensonVideo3.class};
		for (Class<?> cls : classes)
		{
			RTPStream rtpStream = support.createStream("tc" + cls.getSimpleName(), RTPStream.MODE_PUBLISH);
			rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
			RTPTrack track = support.addTrack(rtpStream, "trackID=1", RTPDePacketizerAudioBase.class.isAssignableFrom(cls) ? 8 : 9, "X", 90000);
			IRTPDePacketizer depacketizer = depacketizer(track, cls);
			for (int i = 0; i < 2; i++)
			{
				byte[] packet = rtp(i, 180000 + i * 3600, 0x3333, true, new byte[16]);
				depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
			}
			assertEquals(cls.getSimpleName(), 2040L, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
		}
	}

	@Test
	public void accessUnitDelimiterWithAnISliceIsAKeyFrame()
	{
		RTPTrack track = h264Track("h264aud");
		IRTPDePacketizer depacketizer = depacketizer(track, RTPDePacketizerRFC3984H264.class);

		// the 40 ms frame: a delimiter with a start code and a non-IDR slice of slice type 7 (I) after it, then filler data
		byte[][] payloads = {sps, pps, {0x65, 1, 2, 3}, {0x09, 0x10, 0, 0, 0, 1, 0x41, (byte)0x88, (byte)0x80}, {0x0c, (byte)0xff, (byte)0x80}, {0x41, 10}, {0x41, 11}};
		long[] timestamps = {0, 0, 0, 3600, 3600, 7200, 10800};
		for (int i = 0; i < payloads.length; i++)
		{
			byte[] packet = rtp(i, timestamps[i], 0x4444, i >= 2 && i != 3, payloads[i]);
			depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
		}

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)track.getStream().getStream();
		assertEquals(3, stream.videoFrames.size());
		assertEquals(40L, stream.videoTimecodes.get(2).longValue());
		assertEquals(0x17, stream.videoFrames.get(2)[0] & 0xff);
	}

	@Test
	public void packetSorterHandsARepeatedPacketOnOnceAndKeepsItsDelay() throws Exception
	{
		RTPStream rtpStream = support.createStream("sorter", RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=2", 8, "PCMA", 8000);
		// what RTPDePacketizerFactory does with the wrapper class of the RTP properties
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerG711ALaw());
		sorter.setProperties(new WMSProperties());
		sorter.init(support.rtpContext, new RTPDePacketizerItem("g711", RTPDePacketizerG711ALaw.class.getName()));
		sorter.startup(track);
		try
		{
			// a datagram that comes twice, then after the sort delay (500 ms) the next packet
			byte[] packet = rtp(0, 8000, 0x5555, false, new byte[160]);
			sorter.handleRTPPacket(FROM, track, packet, 0, packet.length);
			sorter.handleRTPPacket(FROM, track, packet.clone(), 0, packet.length);
			Thread.sleep(800);
			RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
			assertEquals(1, stream.audioFrames.size());
			packet = rtp(1, 8160, 0x5555, false, new byte[160]);
			sorter.handleRTPPacket(FROM, track, packet, 0, packet.length);
			Thread.sleep(200);
			assertEquals(1, stream.audioFrames.size());
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	@Test
	public void reChunkWrapperWaitsForTheNextPacketPastLaterOnes()
	{
		// MPEG-TS over UDP in 1316 byte datagrams off the TS packet boundary: after a first one of 288 bytes, each carries
		// the last 88 bytes of a TS packet, six whole ones and the first 100 bytes of the next
		byte[] ts = new byte[188 * 420];
		for (int c = 0; c < 420; c++)
		{
			ts[c * 188] = 0x47;
			ts[c * 188 + 3] = (byte)(0x10 | (c & 0x0f));
			ts[c * 188 + 4] = (byte)c;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption wrapper = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		wrapper.setDePacketizer(new RTPDePacketizerMPEGTS()
		{
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
			{
				out.write(buffer, offset, length);
			}
		});
		// datagram 10 comes after datagram 16
		for (int n = 0; n < 60; n++)
		{
			int i = n < 10 || n > 16 ? n : (n == 16 ? 10 : n + 1);
			wrapper.handleRTPPacket(FROM, null, ts, i == 0 ? 0 : 288 + (i - 1) * 1316, i == 0 ? 288 : 1316);
		}
		byte[] sent = out.toByteArray();
		assertEquals(188 + 19 * 7 * 188, sent.length);
		assertArrayEquals(Arrays.copyOf(ts, sent.length), sent);
	}
}
