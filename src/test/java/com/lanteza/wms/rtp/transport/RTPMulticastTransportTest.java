/*
 * Runs multicast RTP end to end: a publish track bound to a group receives datagrams sent there
 * and records them as video frames, a play track sends its packets to a group and its listener
 * threads end after unbind, and a standalone group listener hands what it receives to its handler.
 * One RTPTestSupport is built for the whole class, with an "h264" depacketizer registered in its
 * RTP context so that a track can look it up by name. Each test uses its own fixed ports on the
 * same group and releases its sockets and bindings in a finally block.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multicast: a track published on a multicast group joins it and takes the RTP sent to the group; a track played to
 * a multicast group sends its RTP there, and stops sending once it is unbound. A group listener hands the datagrams
 * of the group it joined to the group's handler.
 */
public class RTPMulticastTransportTest
{
	private static final String GROUP = "239.255.42.99";
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtpmulticasttest");
		// The instance is created once and stored under "h264"; the publish test's
		// setRTPDePacketizerName("h264") refers to this key.
		RTPDePacketizerItem item = new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(support.rtpContext, item));
		support.rtpContext.getDePacketizerList().put("h264", item);
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	/**
	 * Builds a minimal RTP packet: 0x80 in the first byte is version 2 with no padding, extension
	 * or CSRCs, and the second byte holds the marker bit and payload type 97. Only the low byte of
	 * the sequence number is written, so the sequence stays correct only below 256. The SSRC is 7.
	 * For example, timestamp 9000 (0x2328) becomes bytes 00 00 23 28.
	 */
	static byte[] rtp(int seq, long timestamp, boolean marker, byte[] nal)
	{
		byte[] packet = new byte[12 + nal.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 97);
		packet[3] = (byte)seq;
		// Writes the timestamp big-endian, shifting right by 24, 16, 8 and then 0.
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[11] = 7;
		System.arraycopy(nal, 0, packet, 12, nal.length);
		return packet;
	}

	@Test
	public void publishedTrackReceivesTheGroup() throws Exception
	{
		RTPStream rtpStream = support.createStream("multicastpublish", RTPStream.MODE_PUBLISH);
		// Frame timecodes are taken from the RTP timestamps, which makes the expected timecode
		// below predictable.
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		rtpStream.setHost(GROUP);
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setRTPDePacketizerName("h264");
		track.setRTPInPortNum(15004);
		track.setRTCPInPortNum(15005);
		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, "RTP/AVP");
		// The sleep gives the track time to join the group before anything is sent; a datagram
		// sent earlier would simply be lost.
		track.record(status, false);
		Thread.sleep(300);

		MulticastSocket sender = new MulticastSocket();
		try
		{
			// joining a group mid-stream: the end of a frame first, which a multicast track waits out
			byte[][] nals = {new byte[100], {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8}, {0x68, (byte)0xce, 0x3c, (byte)0x80}, new byte[400], new byte[100], new byte[100]};
			nals[0][0] = 0x41;
			nals[3][0] = 0x65;
			nals[4][0] = 0x41;
			nals[5][0] = 0x41;
			// The timestamps are in the 90 kHz clock. The lone packet at 5400 ends a frame, and
			// the SPS, PPS and IDR share 9000 with the marker only on the IDR. The two P frames
			// follow at 12600 and 16200.
			long[] timestamps = {5400, 9000, 9000, 9000, 12600, 16200};
			for (int i = 0; i < nals.length; i++)
			{
				byte[] packet = rtp(i, timestamps[i], i == 0 || i >= 3, nals[i]);
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(GROUP), 15004));
			}

			RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
			// Polls for at most 100 × 50 ms = 5 s until two frames are recorded.
			for (int i = 0; i < 100 && stream.videoFrames.size() < 2; i++)
				Thread.sleep(50);
			assertEquals(2, stream.videoFrames.size());
			// 100 is 9000 / 90, which is the IDR's timestamp in milliseconds. It shows that the
			// frame came from the packets stamped 9000 and not from the leading packet at 5400.
			assertEquals(100L, stream.videoTimecodes.get(1).longValue());
		}
		finally
		{
			sender.close();
			// Unbinding releases the track's ports and group membership, so later tests or reruns
			// can bind them again.
			track.unbind();
		}
	}

	@Test
	public void playedTrackSendsToTheGroupUntilUnbound() throws Exception
	{
		// The receiver binds the play port and joins the group before the track starts, so it
		// catches the first datagram. The 3 s timeout makes a missing packet fail the test instead
		// of hanging it.
		MulticastSocket receiver = new MulticastSocket(15010);
		receiver.joinGroup(InetAddress.getByName(GROUP));
		receiver.setSoTimeout(3000);
		try
		{
			RTPStream rtpStream = support.createStream("multicastplay", RTPStream.MODE_PLAY);
			rtpStream.setOutHost(GROUP);
			RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
			track.setRTPOutPortNum(15010);
			track.setRTCPOutPortNum(15011);
			track.setRTCP(false);
			track.play(new RTPRequestStatus(), false);
			Thread.sleep(300);

			byte[] packet = rtp(1, 9000, true, new byte[] {0x41, 1, 2, 3});
			// For a multicast track the packet goes to the group and not to the stream passed in.
			// The byte-for-byte comparison below shows that it is sent unchanged.
			track.sendRTPMessage(new ByteArrayOutputStream(), packet, 0, packet.length);
			DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
			receiver.receive(received);
			byte[] data = new byte[received.getLength()];
			System.arraycopy(received.getData(), 0, data, 0, data.length);
			assertArrayEquals(packet, data);

			// The transport is kept in a variable so that its remaining bindings can be released
			// after the track is unbound.
			RTPMulticastTransport transport = (RTPMulticastTransport)track.getRTPPort().getUDPTransport();
			track.unbind();
			// Waits up to 60 × 50 ms = 3 s for the listener threads to stop after unbind.
			for (int i = 0; i < 60 && senderThreadRunning(); i++)
				Thread.sleep(50);
			assertFalse(senderThreadRunning());
			transport.unbindAll();
		}
		finally
		{
			receiver.close();
		}
	}

	/**
	 * Scans every thread in the JVM, not only those of this transport. A multicast listener still
	 * alive from any other test therefore also counts as running.
	 */
	static boolean senderThreadRunning()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof RTPMulticastListener && thread.isAlive())
				return true;
		}
		return false;
	}

	@Test
	public void groupListenerHandsTheGroupDatagramsToItsHandler() throws Exception
	{
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		// A group listener on its own port, running its handler work on the vhost's transport
		// thread pool.
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), 15012, support.vhost.getTransportThreadPool().getExecutor());
		// The handler only records each message; session open and close events are ignored.
		listener.bind(GROUP, new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddr, Object message)
			{
				received.add(message);
			}

			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		});
		// As a daemon thread, a listener left running does not keep the JVM alive.
		listener.setDaemon(true);
		listener.start();
		MulticastSocket sender = new MulticastSocket();
		try
		{
			byte[] packet = rtp(1, 9000, true, new byte[] {0x41, 1, 2, 3});
			// Resends every 50 ms, up to 60 times, because the listener thread may not have joined
			// the group when the first datagram goes out.
			for (int i = 0; i < 60 && received.isEmpty(); i++)
			{
				sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(GROUP), 15012));
				Thread.sleep(50);
			}
			assertFalse(received.isEmpty());
		}
		finally
		{
			sender.close();
			listener.unbindAll();
			// The bindings are released first, then the listener thread is told to quit.
			listener.quit();
		}
	}
}
