package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the depacketizers keep: each G.711 RTP packet is one audio packet on the RTP clock; packets of a second
 * source (another SSRC) are dropped; an H.264 frame with a packet lost inside it is not handed on, the next frame is;
 * a depacketizer tells the RTCP event handlers the time of its last packet.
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
		RTPStream rtpStream = support.createStream("h264loss", RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setWaitForFirstEnd(false);
		IRTPDePacketizer depacketizer = depacketizer(track, RTPDePacketizerRFC3984H264.class);

		byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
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

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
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
}
