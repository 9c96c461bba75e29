/*
 * Tests the UDP transport connection classes with MPEG-TS blocks. sendAndReceive initialises an
 * incoming and an outgoing transport on the vhost and binds an incoming connection with a handler
 * that queues each datagram. It then connects an outgoing connection to the same address and port,
 * sends one block and checks what arrived. Finally it disconnects and unbinds and checks that both
 * connection counts are back to zero. A third test checks that binding a unicast port already held
 * by another socket returns null and adds no connection.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MPEG-TS over UDP with the vhost's transport threads: blocks of seven transport stream packets sent out through a
 * multicast and a unicast outgoing connection come in through the multicast and unicast incoming connections.
 */
public class UDPTransportConnectionsTest
{
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("udpconnectionstest");
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	/**
	 * The transport thread calls handleMessage with a MINA ByteBuffer; the copied bytes go to a
	 * blocking queue so the test thread can wait with a timeout.
	 */
	static class Handler implements IUDPMessageHandler
	{
		BlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();

		public void handleMessage(SocketAddress socketAddr, Object message)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			messages.add(data);
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	static byte[] tsBlock(int pid)
	{
		// Seven 188-byte transport stream packets, 1316 bytes in all.
		byte[] block = new byte[7 * 188];
		for (int i = 0; i < 7; i++)
		{
			block[i * 188] = 0x47;
			// Each packet has the 13-bit PID split over bytes 1 and 2, e.g. 0x100 gives 0x01 and
			// 0x00.
			block[i * 188 + 1] = (byte)(pid >> 8);
			block[i * 188 + 2] = (byte)pid;
			// Payload-only flag 0x10 plus continuity counter i, running 0 to 6.
			block[i * 188 + 3] = (byte)(0x10 | i);
		}
		return block;
	}

	void sendAndReceive(IUDPTransportIncoming incoming, IUDPTransportOutgoing outgoing, String address, int port) throws Exception
	{
		RTPUDPDatagramConfig config = support.vhost.getRTPDatagramConfigIncoming();
		Handler handler = new Handler();
		incoming.init(1, support.vhost);
		outgoing.init(1, support.vhost);
		IUDPTransportIncomingConnection in = incoming.bind(config, handler, address, port);
		// Pause between bind and connect, so the incoming side has time after binding before the
		// first send.
		Thread.sleep(300);
		IUDPTransportOutgoingConnection out = outgoing.connect(support.vhost.getRTPDatagramConfigOutgoing(), address, port);
		assertEquals(1, incoming.getConnectionCount());
		assertEquals(1, outgoing.getConnectionCount());

		byte[] block = tsBlock(0x100);
		out.sendMessage(block, 0, block.length);
		// Waits up to 5 s; null means the block never reached the handler.
		byte[] received = handler.messages.poll(5, TimeUnit.SECONDS);
		assertNotNull(received);
		assertEquals(block.length, received.length);
		// Offset 188 is the start of the second packet, so this checks that the block arrived
		// whole and aligned in one datagram.
		assertEquals(0x47, received[188] & 0xff);
		// Rebuilds the 13-bit PID from the low 5 bits of byte 1 and all of byte 2, giving 0x100
		// back.
		assertEquals(0x100, ((received[1] & 0x1f) << 8) | (received[2] & 0xff));

		outgoing.disconnect(out);
		incoming.unbind(in);
		assertEquals(0, incoming.getConnectionCount());
		assertEquals(0, outgoing.getConnectionCount());
		// a disconnected connection sends nothing
		out.sendMessage(block, 0, block.length);
		assertNull(handler.messages.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void multicastConnectionsCarryTheBlocks() throws Exception
	{
		sendAndReceive(new MulticastIncoming(), new MulticastOutgoing(), "239.255.1.2", 16000);
	}

	@Test
	public void unicastConnectionsCarryTheBlocks() throws Exception
	{
		sendAndReceive(new UnicastIncoming(), new UnicastOutgoing(), "127.0.0.1", 16002);
	}

	@Test
	public void unicastBindOnAPortInUseGivesNoConnection() throws Exception
	{
		// Port 16001 differs from the 16002 of the unicast test, so the held socket doesn't affect
		// it.
		DatagramSocket socket = new DatagramSocket(16001);
		try
		{
			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, support.vhost);
			// A failed bind is reported by a null result rather than an exception.
			assertNull(incoming.bind(support.vhost.getRTPDatagramConfigIncoming(), new Handler(), "127.0.0.1", 16001));
			assertEquals(0, incoming.getConnectionCount());
		}
		finally
		{
			socket.close();
		}
	}
}
