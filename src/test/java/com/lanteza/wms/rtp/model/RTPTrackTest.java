package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.transport.RTPUDPTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An RTSP publish over UDP: SETUP gives the track its depacketizer and ports, RECORD binds them; RTP datagrams
 * come into the stream once an RTCP sender report has set the time base, and the track answers the sender report
 * with a receiver report on the sender's address, with a report block once RTP has come in. Over the RTSP
 * connection (interleaved) the track's handlers take the '$' channels of the session. A port that another program
 * holds is not reported bound, and its address is given back.
 */
public class RTPTrackTest
{
	private static RTPTestSupport support = null;

	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		return nal;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtptracktest");
		RTPDePacketizerItem item = new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(support.rtpContext, item));
		support.rtpContext.getDePacketizerList().put("h264", item);
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	static byte[] rtp(int seq, long timestamp, long ssrc, boolean marker, byte[] nal)
	{
		byte[] packet = new byte[12 + nal.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 97);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		System.arraycopy(nal, 0, packet, 12, nal.length);
		return packet;
	}

	// RTCP sender report: NTP time seconds.fraction, RTP timestamp at that time
	static byte[] senderReport(long ssrc, long ntpSeconds, long ntpFraction, long rtpTimestamp)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[3] = 6;
		for (int i = 0; i < 4; i++)
		{
			sr[4 + i] = (byte)(ssrc >> (24 - 8 * i));
			sr[8 + i] = (byte)(ntpSeconds >> (24 - 8 * i));
			sr[12 + i] = (byte)(ntpFraction >> (24 - 8 * i));
			sr[16 + i] = (byte)(rtpTimestamp >> (24 - 8 * i));
		}
		return sr;
	}

	@Test
	public void udpPublishReachesTheStreamAndSenderReportsAreAnswered() throws Exception
	{
		RTPStream rtpStream = support.createStream("udppublish", RTPStream.MODE_PUBLISH);
		rtpStream.setRTSP(true);
		rtpStream.setHost("127.0.0.1");
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setRTPDePacketizerName("h264");

		RTPRequestStatus status = new RTPRequestStatus();
		track.clearPorts();
		track.setup(status, "RTP/AVP");
		track.record(status, false);
		assertTrue(track.getRTPInPortNum() > 0);
		assertEquals(track.getRTPInPortNum() + 1, track.getRTCPInPortNum());

		InetAddress local = InetAddress.getByName("127.0.0.1");
		DatagramSocket sender = new DatagramSocket(0, local);
		sender.setSoTimeout(5000);
		try
		{
			long ssrc = 0x12345678L;
			byte[] sr = senderReport(ssrc, 3900000000L, 0, 90000);
			sender.send(new DatagramPacket(sr, sr.length, local, track.getRTCPInPortNum()));

			// the receiver report comes back to the address the sender report came from
			DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
			sender.receive(reply);
			assertEquals(201, reply.getData()[1] & 0xff);

			byte[][] nals = {SPS, PPS, nal(0x65, 600), nal(0x41, 300), nal(0x41, 300)};
			long[] timestamps = {90000, 90000, 90000, 93600, 97200};
			for (int i = 0; i < nals.length; i++)
			{
				byte[] packet = rtp(i, timestamps[i], ssrc, i >= 2, nals[i]);
				sender.send(new DatagramPacket(packet, packet.length, local, track.getRTPInPortNum()));
			}

			RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
			for (int i = 0; i < 100 && stream.videoFrames.size() < 2; i++)
				Thread.sleep(50);
			assertEquals(2, stream.videoFrames.size());
			// codec config, then the key frame; its time is the sender report's wall clock time for RTP time 90000
			assertEquals(0x17, stream.videoFrames.get(1)[0] & 0xff);
			assertEquals(stream.videoTimecodes.get(0), stream.videoTimecodes.get(1));
			assertEquals((3900000000L * 1000) & 0x1ffffffffL, stream.videoTimecodes.get(1).longValue());

			// the next receiver report carries a report block on the source: its SSRC, nothing lost, highest sequence 4,
			// and as LSR the middle 32 bits of the sender report's NTP time
			sr = senderReport(ssrc, 3950000001L, 0x12345678L, 180000);
			sender.send(new DatagramPacket(sr, sr.length, local, track.getRTCPInPortNum()));
			reply = new DatagramPacket(new byte[1500], 1500);
			sender.receive(reply);
			byte[] rr = reply.getData();
			assertEquals(32, reply.getLength());
			assertEquals(0x81, rr[0] & 0xff);
			assertEquals(201, rr[1] & 0xff);
			assertEquals(ssrc, ((rr[8] & 0xffL) << 24) | ((rr[9] & 0xff) << 16) | ((rr[10] & 0xff) << 8) | (rr[11] & 0xff));
			assertEquals(0, rr[13] | rr[14] | rr[15]);
			assertEquals(4, ((rr[16] & 0xff) << 24) | ((rr[17] & 0xff) << 16) | ((rr[18] & 0xff) << 8) | (rr[19] & 0xff));
			assertEquals(0x37811234L, ((rr[24] & 0xffL) << 24) | ((rr[25] & 0xff) << 16) | ((rr[26] & 0xff) << 8) | (rr[27] & 0xff));
		}
		finally
		{
			sender.close();
			track.unbind();
		}
	}

	@Test
	public void interleavedPublishReachesTheStream() throws Exception
	{
		RTPStream rtpStream = support.createStream("interleavedpublish", RTPStream.MODE_PUBLISH);
		rtpStream.setRTSP(true);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setRTPDePacketizerName("h264");
		// Transport: RTP/AVP/TCP;interleaved=2-3
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, "RTP/AVP/TCP");
		track.record(status, false);
		assertEquals(null, track.getRTPPort());

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		rtpStream.attachToWMSSession(sessionInfo);
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 554);
		byte[][] nals = {SPS, PPS, nal(0x65, 2000), nal(0x41, 300), nal(0x41, 300)};
		long[] timestamps = {0, 0, 0, 3600, 7200};
		for (int i = 0; i < nals.length; i++)
		{
			byte[] packet = rtp(i, timestamps[i], 0x2222, i >= 2, nals[i]);
			// what RTSPRequestAdapter does with a '$' frame of channel 2
			sessionInfo.getRTPInterleaveHandler(2).handleMessage(from, packet, 0, packet.length);
		}

		RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
		assertEquals(2, stream.videoFrames.size());
		// the key frame: SPS, PPS and IDR, each with a 4 byte length
		assertEquals(4 + SPS.length + 4 + PPS.length + 4 + 2000, stream.videoFrames.get(1).length - 5);
		rtpStream.detachFromWMSSession(sessionInfo);
		assertEquals(null, sessionInfo.getRTPInterleaveHandler(2));
	}

	@Test
	public void portHeldElsewhereIsNotReportedBound() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(15020);
		try
		{
			// what RTPPort.bind does with the stream's UDP transport, the MINA one or the plain one
			RTPPort port = new RTPPort(null, 15020, null, -1, false);
			RTPUDPTransport plain = new RTPUDPTransport();
			plain.setRTPContext(support.rtpContext);
			assertEquals(null, plain.bind(support.vhost.getRTPDatagramConfigIncoming(), port, null, 15020, null, -1, 1));
			RTPUDPTransportMina transport = new RTPUDPTransportMina();
			transport.setRTPContext(support.rtpContext);
			assertEquals(null, transport.bind(support.vhost.getRTPDatagramConfigIncoming(), port, null, 15020, null, -1, 1));
			InetSocketAddress address = new InetSocketAddress(15020);
			assertTrue(support.rtpContext.acquireSocketAddress(address));
			support.rtpContext.releaseSocketAddress(address);
		}
		finally
		{
			taken.close();
		}
	}
}
