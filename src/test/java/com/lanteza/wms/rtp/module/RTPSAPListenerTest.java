package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The RTP module's SAP hook: the listener joins the announcement group, decodes each SAP header (RFC 2974) and hands
 * the announcement to the listener set on it, as the startup streams monitor sets one; it stops when asked to quit.
 */
public class RTPSAPListenerTest
{
	@Test
	public void announcementsReachTheHook() throws Exception
	{
		final BlockingQueue<RTPSAPEvent> events = new LinkedBlockingQueue<RTPSAPEvent>();
		RTPSAPListener listener = new RTPSAPListener();
		listener.setAddress("239.255.255.255");
		listener.setPort(19875);
		// Lets the port be bound while another socket also holds it.
		listener.setReuseAddress(true);
		listener.setRTPSAPListener(new IRTPSAPEvent()
		{
			public void onRTPSAPEvent(RTPSAPEvent event)
			{
				events.add(event);
			}
		});
		listener.setDaemon(true);
		listener.start();
		// Gives the thread time to bind. A datagram sent before that is lost.
		Thread.sleep(300);

		DatagramSocket sender = new DatagramSocket();
		try
		{
			byte[] sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stream\r\n".getBytes("UTF-8");
			// The payload type in a SAP packet ends with a zero byte.
			byte[] type = "application/sdp\0".getBytes("UTF-8");
			// version 1, IPv4, announcement, not encrypted or compressed; one auth word; hash 0x1234; source 127.0.0.1
			byte[] header = {0x20, 1, 0x12, 0x34, 127, 0, 0, 1, 9, 8, 7, 6};
			send(sender, header, type, sdp);
			// the deletion of the same session
			header[0] = 0x24;
			header[1] = 0;
			send(sender, new byte[] {header[0], header[1], header[2], header[3], header[4], header[5], header[6], header[7]}, type, sdp);

			// Each announcement gets up to 5 s to arrive.
			RTPSAPEvent event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals(1, event.version);
			assertFalse(event.isIPV6);
			assertFalse(event.isDelete);
			assertFalse(event.isEncrypt);
			assertFalse(event.isCompress);
			assertEquals(0x1234, event.hashId);
			assertArrayEquals(new byte[] {127, 0, 0, 1}, event.srcAddress);
			assertArrayEquals(new byte[] {9, 8, 7, 6}, event.authData);

			event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(event);
			assertTrue(event.isDelete);
			assertNull(event.authData);
		}
		finally
		{
			sender.close();
			listener.quit();
		}
		// quit is not immediate. This allows up to 40 × 50 ms = 2 s for the thread to stop.
		for (int i = 0; i < 40 && listener.isRunning(); i++)
			Thread.sleep(50);
		assertFalse(listener.isRunning());
	}

	/**
	 * Joins the parts into a single datagram.
	 */
	static void send(DatagramSocket sender, byte[]... parts) throws Exception
	{
		int len = 0;
		for (byte[] part : parts)
			len += part.length;
		byte[] packet = new byte[len];
		int pos = 0;
		for (byte[] part : parts)
		{
			System.arraycopy(part, 0, packet, pos, part.length);
			pos += part.length;
		}
		sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 19875));
	}
}
