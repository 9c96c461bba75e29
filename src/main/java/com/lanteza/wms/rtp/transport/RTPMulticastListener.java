/*
 * Runs one multicast group on one port in its own thread, either receiving datagrams for a message
 * handler (mode 1) or sending queued datagrams to the group (mode 2). bind only stores the
 * settings, so it must be called before start. run then opens and joins the socket, reports a
 * session to the handler, loops until a stop request, and closes both. Other threads queue
 * datagrams with write and stop the loop with unbind, which sets stopRequested; the loop notices
 * it after its next receive, timeout, error or one-second wait.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Read and written under this object's lock, like stopRequested; run clears it when its loop
	 * ends or when no socket could be opened.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;

	private String groupAddress = null;
	private int port = 0;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	private int timeToLive = 63;
	/**
	 * Shared between write callers and the run thread; its own monitor guards it and carries the
	 * wait/notify that wakes the send loop.
	 */
	private	List<SendMessage> pendingMessages = new ArrayList<SendMessage>();

	private UDPRunner udpRunner = new UDPRunner();

	// 1 = receive, 2 = send
	private int mode = 1;

	private InetAddress groupInetAddress = null;
	private InetAddress interfaceAddress = null;

	private String loggingContext = "";

	public synchronized boolean isRunning()
	{
		return(running);
	}

	public long getReceivedPacketCount()
	{
		return(receivedPackets.get());
	}

	public long getSentPacketCount()
	{
		return(sentPackets.get());
	}

	/**
	 * stopRequested is set in finally, so the loop still ends when leaving the group or logging
	 * fails; the socket itself is closed by run, not here.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(groupAddress));

			long rc = receivedPackets.get();
			long sc = sentPackets.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(31 * 53, "")+loggingContext+Base64.lastIndexOf(-55 - 32, "")+groupAddress+""+port+JSON.endsWith("", 20 - -55)+sc+Base64.lastIndexOf(93 + 40, "")+rc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(126 + 107, "")+e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return(timeToLive);
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores parameters and the executor; nothing is opened until run, which reads config, so
	 * config must be non-null by then.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String groupAddress, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.mode = mode;

			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(73 + 14, "")+e.toString());

		}
	}

	/**
	 * Mode 2 uses a socket on an ephemeral port; otherwise it binds to the group address and port
	 * when configured, falling back to the port on all addresses. Constructor failures are
	 * ignored, so if every attempt fails the first socket call throws, the catch logs it, and run
	 * sees a null socket.
	 */
	private final void joinMulticastGroup()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", -39 - 18)+loggingContext+Base64.lastIndexOf(19 + 75, "")+groupAddress+""+port);

			groupInetAddress = InetAddress.getByName(groupAddress);
			socket = null;
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e) {};
				}
			}
			else
			{
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupInetAddress,port));
						}
						catch (Exception e) {};
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e) {};
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
        	socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());

     		// The timeout makes receive return regularly, so the receive loop can send queued
     		// messages and see a stop request.
     		socket.setSoTimeout(config.getMulticastTimeout());
     		socket.setTimeToLive(timeToLive);

     		// Chooses the interface used for outgoing multicast.
     		if (interfaceAddress != null)
     		{
     			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(8 + 37, "")+interfaceAddress.toString());

     			socket.setInterface(interfaceAddress);
     		}

         	// join on the configured network interface if one is set
     		String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
     		// With a configured interface address the join uses that interface; otherwise the
     		// system picks one.
     		if (multicastInterfaceAddress != null)
     		{
     			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
     			InetSocketAddress sa = new InetSocketAddress(groupInetAddress,port);
     			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.endsWith("", 125 + 48)+sa.toString()+""+ni.toString());
     			socket.joinGroup(sa,ni);
     		}
     		else
     		{
     			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.lastIndexOf(21 - -7, "")+groupInetAddress.toString());
     			socket.joinGroup(groupInetAddress);
     		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(32 + 68, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The caller's array is queued by reference, so it must stay unchanged until sent; every
	 * datagram goes to the group address and port, whatever destination is passed.
	 */
	public void write(byte[] buf,int off,int len,SocketAddress to)
	{
		SendMessage m = new SendMessage();
		m.buffer = buf;
		m.offset = off;
		m.len = len;
		m.destination = to;
		synchronized (pendingMessages)
		{
			pendingMessages.add(m);
			pendingMessages.notify();
		}
	}

	/**
	 * Takes the whole queue under the lock and sends outside it, so writers never wait on socket
	 * I/O. The counter is raised before each send, so failed sends, which are dropped silently,
	 * still count.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> messages = null;

		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (messages == null)
			return;

		for (SendMessage message : messages)
		{
			try
			{
				sentPackets.incrementAndGet();

		        DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, groupInetAddress, port);
		        socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}

	}

	@Override
	public void run()
	{
		joinMulticastGroup();

		// The session opens before the socket is checked, so the handler gets sessionOpened and
		// sessionClosed even when joining failed.
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		if (socket != null)
		{
			if (mode == 2)
			{
				// Waits at most 1000 ms for work, so a stop request is seen within about a second
				// even with nothing to send.
				while(true)
				{
					try
					{
						synchronized(pendingMessages)
						{
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000);

						}
					}
					catch (Exception e)
					{
					}
					sendPendingMessages();

					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
			   	}
			}
			else
			{
				int maxUDPPacketSize = config.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
				        // A new array per datagram, since ByteBuffer.wrap shares it and reusing
				        // one could overwrite bytes the handler still holds.
				        byte[] buf = new byte[maxUDPPacketSize];
				        DatagramPacket recv = new DatagramPacket(buf, maxUDPPacketSize);

				        socket.receive(recv);
						int len = recv.getLength();

						if (len > 0)
						{
							ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);

							udpRunner.handleMessage(recv.getSocketAddress(), messageHandler, bb);
							long recvCount = receivedPackets.incrementAndGet();
							// Logged only for the first packet received.
							if (recvCount == 1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(559 / 134, "")+groupAddress+""+port);
							}
						}
						sendPendingMessages();

						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
			   	 	}
			   	 	catch(SocketTimeoutException e)
					{
			   	 		sendPendingMessages();

						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
			   	 	}
			   	 	catch(Exception e)
					{
						// Other receive errors are ignored, and the loop goes on unless a stop was
						// requested.
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
			   	 	}
				}
			}
        }
		else
		{
			synchronized(this)
			{
				running =false;
			}
		}

		// The handler's session is closed before the socket, and errors here are ignored.
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			session = null;
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf(10 - -35, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return(interfaceAddress);
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return(loggingContext);
	}

	public void setLoggingContextStr(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

    /**
     * A queued send; destination is stored but not read by sendPendingMessages.
     */
    class SendMessage
    {
    	public byte[] buffer = null;
    	public int offset = 0;
    	public int len = 0;
    	public SocketAddress destination = null;
    }

}
