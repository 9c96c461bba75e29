/*
 * Binds a plain DatagramSocket to one address and reads datagrams on its own thread. Each
 * non-empty datagram is counted and passed to the shared UDPRunner with the handler. The same
 * object is the write side and sends through that socket. run calls sessionOpened before the loop
 * and sessionClosed after it. The loop ends when quit is set or the socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.apache.mina.common.ByteBuffer;

// receives the datagrams of one bound port on its own thread and hands them to the runner
public class RTPUDPListener extends Thread implements IUDPTransportSession
{
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddr = null;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = null;
	private DatagramSocket socket = null;
	private boolean quit = false;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddr, IUDPMessageHandler handler, UDPRunner runner) throws Exception
	{
		this.config = config == null ? new RTPUDPDatagramConfig() : config;
		this.bindAddr = bindAddr;
		this.handler = handler;
		this.runner = runner;
		// The socket is created unbound, so reuse address and buffer sizes are set before bind;
		// reuse address only takes effect before binding.
		socket = new DatagramSocket(null);
		socket.setReuseAddress(this.config.isReuseAddress());
		socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
		socket.setSendBufferSize(this.config.getSendBufferSize());
		// The timeout makes receive return periodically, so the loop can notice quit.
		socket.setSoTimeout(this.config.getMulticastTimeout());
		socket.bind(bindAddr);
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress)
	{
		try
		{
			if (destAddress != null)
				socket.send(new DatagramPacket(buffer, offset, length, destAddress));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPListener.class).error(bindAddr + " " + e.toString());
		}
	}

	public synchronized void unbind()
	{
		socket.close();
	}

	public synchronized void quit()
	{
		quit = true;
	}

	private synchronized boolean isQuit()
	{
		return quit;
	}

	@Override
	public void run()
	{
		handler.sessionOpened(this);
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		while (!isQuit() && !socket.isClosed())
		{
			try
			{
				// A new buffer for each datagram, because the wrapped buffer is handed to the
				// runner and may still be read after the next receive.
				byte[] buf = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(buf, maxPacketSize);
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					runner.incPacketCount();
					runner.handleMessage(packet.getSocketAddress(), handler, ByteBuffer.wrap(buf, 0, packet.getLength()));
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				if (!socket.isClosed())
					WMSLoggerFactory.getLogger(RTPUDPListener.class).error(bindAddr + " " + e.toString());
			}
		}
		socket.close();
		handler.sessionClosed(this);
	}
}
