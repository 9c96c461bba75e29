/*
 * Tests datagram port sharing for RTP publishing. The class setup registers an H.264 depacketizer
 * and switches sharing on in the server singleton. Each test then publishes streams whose tracks
 * take the fixed ports 15030 and 15031 from their SDP, sends hand-built RTP packets from a local
 * socket, and counts the video frames each recording stream received. The first test checks that
 * two streams on one port both get every frame and that the port can be bound again once both are
 * unbound. The second checks that a publish whose bind met a busy port does not stop a later
 * publish on that port from receiving. Both tests use the same port, so each unbinds its tracks in
 * a finally block.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the server's datagram port sharing on, streams published on the same (configured, not auto assigned) UDP
 * port share one socket: each of them gets every datagram; the socket goes when the last of them is unbound.
 */
public class UDPPortSharingManagerTest
{
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("udpportsharingtest");
		// Registered under "h264", the name publish() gives each track, so the tracks' setup can
		// look the depacketizer up in the context's list.
		RTPDePacketizerItem item = new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(support.rtpContext, item));
		support.rtpContext.getDePacketizerList().put("h264", item);
		// what the server does at its start with datagram port sharing configured
		Server.getInstance().getUDPPortManager().setDatagramPortSharing(true);
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
	}

	@AfterClass
	public static void stop()
	{
		// The server is a singleton shared by the JVM, so sharing is switched off again for
		// whatever runs after this class.
		Server.getInstance().getUDPPortManager().setDatagramPortSharing(false);
		support.shutdown();
	}

	/**
	 * Builds a minimal RTP packet: the 12-byte fixed header, then the payload. Only the low byte
	 * of the sequence number is written, which is enough for 0 to 4, and only the low byte of the
	 * SSRC is set, to 5.
	 */
	static byte[] rtp(int seq, long timestamp, boolean marker, byte[] nal)
	{
		byte[] packet = new byte[12 + nal.length];
		packet[0] = (byte)0x80;
		// Marker bit in the top bit, payload type 97 in the low seven bits.
		packet[1] = (byte)((marker ? 0x80 : 0) | 97);
		packet[3] = (byte)seq;
		// Big-endian timestamp in bytes 4 to 7, e.g. 3600 gives 00 00 0E 10.
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[11] = 5;
		System.arraycopy(nal, 0, packet, 12, nal.length);
		return packet;
	}

	// two frames (SPS, PPS and an IDR, then a P frame) and the start of a third, to port 15030
	static void sendFrames(DatagramSocket sender) throws Exception
	{
		byte[][] nals = {{0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8}, {0x68, (byte)0xce, 0x3c, (byte)0x80}, new byte[300], new byte[100], new byte[100]};
		nals[2][0] = 0x65;
		nals[3][0] = 0x41;
		nals[4][0] = 0x41;
		// Units of the track's 90000 Hz clock, so 3600 is 40 ms; the first three packets share
		// timestamp 0 and form one frame.
		long[] timestamps = {0, 0, 0, 3600, 7200};
		for (int i = 0; i < nals.length; i++)
		{
			// The marker is set from the third packet on, on each packet that carries picture
			// data.
			byte[] packet = rtp(i, timestamps[i], i >= 2, nals[i]);
			sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 15030));
		}
	}

	RTPTrack publish(String name)
	{
		RTPStream rtpStream = support.createStream(name, RTPStream.MODE_PUBLISH);
		rtpStream.setRTSP(true);
		// Makes the track keep the SDP ports below instead of an assigned one; every publish here
		// asks for the same port, which is what brings the streams onto one socket.
		rtpStream.setRTSPAlwaysUseSDPPorts(true);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setRTPDePacketizerName("h264");
		// ports the SDP names (an RTSP publish that uses its SDP ports)
		track.setRTPInPortNum(15030);
		track.setRTCPInPortNum(15031);
		RTPRequestStatus status = new RTPRequestStatus();
		// Setup then record, the order in which the RTP port is opened for receiving.
		track.setup(status, "RTP/AVP");
		track.record(status, false);
		return track;
	}

	@Test
	public void streamsOnOnePortEachGetItsDatagrams() throws Exception
	{
		RTPTrack first = publish("shared1");
		RTPTrack second = publish("shared2");
		// Checking the first track is enough; it shows the port went through the shared transport.
		assertTrue(first.getRTPPort().getUDPTransport() instanceof UDPTransportShared);

		DatagramSocket sender = new DatagramSocket();
		try
		{
			sendFrames(sender);

			RTPTestSupport.RecordingStream stream1 = (RTPTestSupport.RecordingStream)first.getRTPStream().getStream();
			RTPTestSupport.RecordingStream stream2 = (RTPTestSupport.RecordingStream)second.getRTPStream().getStream();
			// Waits at most 100 × 50 ms = 5 s for both streams to reach two frames.
			for (int i = 0; i < 100 && (stream1.videoFrames.size() < 2 || stream2.videoFrames.size() < 2); i++)
				Thread.sleep(50);
			// Exactly two: the packet with timestamp 7200 only starts a third frame, which must
			// not be counted.
			assertEquals(2, stream1.videoFrames.size());
			assertEquals(2, stream2.videoFrames.size());
		}
		finally
		{
			sender.close();
			// The shared socket should close only after the second unbind.
			first.unbind();
			second.unbind();
		}

		// the shared socket is closed with the last stream: the port can be bound again
		DatagramSocket socket = null;
		// Retries up to 40 × 50 ms = 2 s, since the close need not be immediate after unbind.
		for (int i = 0; i < 40 && socket == null; i++)
		{
			try
			{
				socket = new DatagramSocket(15030, InetAddress.getByName("0.0.0.0"));
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		assertTrue(socket != null);
		socket.close();
	}

	@Test
	public void portInUseAtBindIsNotKeptForLaterStreams() throws Exception
	{
		// Holds port 15030 so that the bind for "shared3" fails.
		DatagramSocket blocker = new DatagramSocket(15030);
		RTPTrack blocked = publish("shared3");
		// Freed before "shared4" publishes, which must then get a working socket on the port.
		blocker.close();
		RTPTrack track = publish("shared4");
		DatagramSocket sender = new DatagramSocket();
		try
		{
			sendFrames(sender);
			RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)track.getRTPStream().getStream();
			for (int i = 0; i < 100 && stream.videoFrames.size() < 2; i++)
				Thread.sleep(50);
			assertEquals(2, stream.videoFrames.size());
		}
		finally
		{
			sender.close();
			// Unbound as well even though its bind failed, so no registration for the port is left
			// behind.
			blocked.unbind();
			track.unbind();
		}
	}
}
