/*
 * Pairs a multicast group address and port with the handler for its datagrams. Each received
 * datagram goes to that handler through a UDPRunner, and packets are counted atomically.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one multicast group joined by an RTPMulticastListener2 and the handler of its datagrams
public class RTPMulticastGroup
{
	private String groupAddress = null;
	private int port = 0;
	private UDPRunner runner = new UDPRunner();
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String groupAddress, int port, IUDPMessageHandler messageHandler)
	{
		this.groupAddress = groupAddress;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddr, ByteBuffer message)
	{
		// The runner keeps the executor from the first call that finds none; later calls reuse it
		// and ignore their own argument.
		if (runner.getExecutor() == null)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddr, messageHandler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

}
