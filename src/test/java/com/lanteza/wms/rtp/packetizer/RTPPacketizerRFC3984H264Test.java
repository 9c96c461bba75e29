package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RTSP play of H.264 goes out through the packetizer on the RTSP connection (interleaved '$' frames: single NAL
 * units and FU-A fragments); an RTSP publish of the same RTP packets comes back into the stream through the H.264
 * depacketizer as the same frames. An MP3 frame larger than one packet goes out in fragments that carry their offset.
 */
public class RTPPacketizerRFC3984H264Test
{
	private static RTPTestSupport support = null;

	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtph264test");
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7);
		return nal;
	}

	// an FLV video tag body: frame type/codec, AVC packet type 1, composition time 0, length-prefixed NAL units
	static AMFPacket frame(boolean key, long timecode, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nal : nals)
		{
			out.write(nal.length >> 24);
			out.write(nal.length >> 16);
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		AMFPacket packet = new AMFPacket(9, 1, out.toByteArray());
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the payloads of the interleaved frames of one channel
	static List<byte[]> interleaved(byte[] data, int channel)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			assertEquals('$', data[pos]);
			int len = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (data[pos + 1] == channel)
			{
				byte[] packet = new byte[len];
				System.arraycopy(data, pos + 4, packet, 0, len);
				packets.add(packet);
			}
			pos += 4 + len;
		}
		assertEquals(data.length, pos);
		return packets;
	}

	@Test
	public void playedFramesComeBackThroughTheDepacketizer() throws Exception
	{
		RTPStream playStream = support.createStream("h264play", RTPStream.MODE_PLAY);
		IRTPPacketizer packetizer = new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()).getInstance(support.appInstance, playStream.getSession());
		RTPTrack playTrack = support.addInterleavedPlayTrack(playStream, "trackID=1", 9, "H264", 0, packetizer);

		byte[] idr = nal(0x65, 3000);
		byte[] p1 = nal(0x41, 200);
		byte[] p2 = nal(0x41, 300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, playStream.getStream(), playTrack, frame(true, 1000, SPS, PPS, idr), 1000);
		packetizer.handleAMFPacket(out, playStream.getStream(), playTrack, frame(false, 1040, p1), 1040);
		packetizer.handleAMFPacket(out, playStream.getStream(), playTrack, frame(false, 1080, p2), 1080);

		List<byte[]> rtp = interleaved(out.toByteArray(), 0);
		// SPS, PPS, the IDR in FU-A fragments of at most 1360 bytes, then one packet per P frame
		assertEquals(2 + 3 + 2, rtp.size());
		assertEquals(0x1c, rtp.get(2)[12] & 0x1f);
		assertEquals(0x80, rtp.get(2)[13] & 0xc0);
		assertEquals(0x40, rtp.get(4)[13] & 0xc0);
		// the marker bit ends each frame, the timestamps are in the 90 kHz clock
		assertEquals(0x80, rtp.get(4)[1] & 0x80);
		assertEquals(0, rtp.get(3)[1] & 0x80);
		long ts0 = ((rtp.get(0)[4] & 0xffL) << 24) | ((rtp.get(0)[5] & 0xff) << 16) | ((rtp.get(0)[6] & 0xff) << 8) | (rtp.get(0)[7] & 0xff);
		assertEquals(90000L, ts0);
		assertEquals(1, interleaved(out.toByteArray(), 1).size());

		RTPStream publishStream = support.createStream("h264publish", RTPStream.MODE_PUBLISH);
		publishStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack publishTrack = support.addTrack(publishStream, "trackID=1", 9, "H264", 90000);
		// a unicast RTSP publish does not wait for the end of a first frame (RTPTrack.setup)
		publishTrack.setWaitForFirstEnd(false);
		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(support.rtpContext, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()), support.appInstance);
		depacketizer.startup(publishTrack);
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);
		for (byte[] packet : rtp)
			depacketizer.handleRTPPacket(from, publishTrack, packet, 0, packet.length);

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)publishStream.getStream();
		List<byte[]> frames = stream.videoFrames;
		assertTrue(frames.size() >= 2);
		// the codec config (AVCC from the SPS and PPS) comes first, then the key frame with its NAL units length-prefixed
		byte[] config = frames.get(0);
		assertEquals(0x17, config[0] & 0xff);
		assertEquals(0, config[1]);
		byte[] key = frames.get(1);
		assertEquals(0x17, key[0] & 0xff);
		assertEquals(1, key[1]);
		byte[] expected = frame(true, 0, SPS, PPS, idr).getData();
		byte[] nals = new byte[key.length - 5];
		System.arraycopy(key, 5, nals, 0, nals.length);
		byte[] expectedNals = new byte[expected.length - 5];
		System.arraycopy(expected, 5, expectedNals, 0, expectedNals.length);
		assertArrayEquals(expectedNals, nals);
	}

	@Test
	public void mp3FragmentsCarryTheirOffsetInTheFrame() throws Exception
	{
		RTPStream playStream = support.createStream("mp3play", RTPStream.MODE_PLAY);
		IRTPPacketizer packetizer = new RTPPacketizerItem(8, 2, RTPPacketizerRFC2250MP3.class.getName()).getInstance(support.appInstance, playStream.getSession());
		RTPTrack playTrack = support.addInterleavedPlayTrack(playStream, "trackID=2", 8, "MPA", 2, packetizer);

		// an FLV MP3 audio tag: a 320 kb/s 32 kHz frame of 1440 bytes
		byte[] tag = new byte[1 + 1440];
		tag[0] = 0x2f;
		tag[1] = (byte)0xff;
		tag[2] = (byte)0xfb;
		tag[3] = (byte)0xe8;
		AMFPacket packet = new AMFPacket(8, 1, tag);
		packet.setAbsTimecode(1000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, playStream.getStream(), playTrack, packet, 1000);

		// RFC 2250: after the RTP header 16 bits of zero, then the offset of the fragment in the frame
		List<byte[]> rtp = interleaved(out.toByteArray(), 2);
		assertEquals(2, rtp.size());
		assertEquals(0, ((rtp.get(0)[14] & 0xff) << 8) | (rtp.get(0)[15] & 0xff));
		assertEquals(1356, ((rtp.get(1)[14] & 0xff) << 8) | (rtp.get(1)[15] & 0xff));
		assertEquals(1440 - 1356, rtp.get(1).length - 16);
	}
}
