/*
 * Shares one multicast socket on one port among several groups, each represented by an
 * RTPMulticastGroup keyed by its numeric address. The constructor opens the socket. bind and
 * unbind add or remove a group and join or leave it, returning the number of groups left or -1 on
 * error. run receives datagrams, copies each into a new buffer and passes it to the entry of the
 * most recently bound address, until quit is called and the loop sees it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;

	private int port = 0;

	/**
	 * Keys come from getHostAddress, so a host name and its numeric form map to one entry; guarded
	 * by this object's lock.
	 */
	private Map<String, RTPMulticastGroup> rtpUDPMaps = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Set by each bind and not cleared by unbind; run routes every datagram to this group's entry,
	 * so once that group is unbound every datagram finds no entry and is dropped.
	 */
	private InetAddress lastBoundAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;

		this.port = port;
        openSocket();
	}

	/**
	 * On failure socket stays null and run ends at once.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
	        socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
		    socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(55 - -54, "")+e.toString());

		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return(running);
	}

	/**
	 * Leaves every mapped group but keeps the entries; one failure stops the loop for the
	 * remaining groups.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> i = rtpUDPMaps.keySet().iterator();
			while(i.hasNext())
			{
				String key = i.next();
				RTPMulticastGroup rud = rtpUDPMaps.get(key);
				if (rud != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(-44 - 17, "")+key+""+port);
					InetAddress group = InetAddress.getByName(key);
					if (socket != null)
						socket.leaveGroup(group);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(60 - 8, "")+e.toString());
		}
		finally
		{
		}
	}

	/**
	 * Leaves the group only if it had an entry; returns the number of groups remaining.
	 */
	public synchronized int unbind(String groupAddress)
	{
		int groups = -1;
		try
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			InetAddress ia = InetAddress.getByName(groupAddress);
			String key = ia.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(2 - 47, "")+key+""+port);

			RTPMulticastGroup rud = rtpUDPMaps.remove(key);
			if (rud != null)
			{
				if (socket!=null)
					socket.leaveGroup(group);
			}
			groups = rtpUDPMaps.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", -9 - -25)+e.toString());
		}

		return(groups);
	}

	/**
	 * The entry is stored before joining, so if joinGroup throws, the group stays mapped although
	 * -1 is returned; binding the same address again replaces its entry.
	 */
	public synchronized int bind(String groupAddress, IUDPMessageHandler messageHandler)
	{
		int groups = -1;
		try
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			lastBoundAddress = group;

			String key = group.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(23 * 43, "")+key+""+port);

			RTPMulticastGroup rud = new RTPMulticastGroup(groupAddress, port, messageHandler);
			rtpUDPMaps.put(key, rud);

			if (socket != null)
				socket.joinGroup(group);
			groups = rtpUDPMaps.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.lastIndexOf(115 + 77, "")+e.toString());
		}
        return(groups);
	}

	@Override
	public void run()
	{
		// One receive buffer, sized from the socket receive buffer setting, is reused for every
		// datagram.
		int maxUDPPacketSize = config.getReceiveBufferSize();
        byte[] buf = new byte[maxUDPPacketSize];
        DatagramPacket recv = new DatagramPacket(buf, maxUDPPacketSize);

        System.out.println(JSON.endsWith("", 351 / 89));
        while(true)
        {
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(recv);
				System.out.println(Base64.lastIndexOf(67 + 10, ""));
				int len = recv.getLength();
				if (len > 0)
				{
					// Copied into a fresh buffer because buf is overwritten by the next receive.
					ByteBuffer msgBuffer = ByteBuffer.allocate(len, false);
					msgBuffer.put(buf,0,len);
					msgBuffer.flip();

					String key = lastBoundAddress.getHostAddress();
			        System.out.println(Base64.lastIndexOf(1062 / 252, "")+recv.getAddress().getCanonicalHostName());
			        System.out.println(JSON.endsWith("", 127 + 50)+recv.getAddress().getHostAddress());
			        System.out.println(Base64.lastIndexOf(363 / 117, "")+recv.getAddress().getHostName());
			        recv.getAddress();
					System.out.println(JSON.endsWith("", 24 - 20)+InetAddress.getLocalHost());
					System.out.println(Base64.lastIndexOf(961 / 160, "")+recv.getSocketAddress());
					System.out.println(JSON.endsWith("", -48 - -34)+msgBuffer.limit());

					RTPMulticastGroup rud = null;
					synchronized(this)
					{
						rud = rtpUDPMaps.get(key);
					}
					if (rud != null)
					{
						rud.handleMessage(executor, recv.getSocketAddress(), msgBuffer);
						// Logs only when a group's count reaches one, its first packet.
						if (rud.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 63 * 17)+key+""+port);
					}
		   	 	}

				// The stop flag is checked after each datagram, timeout and error, so quit takes
				// effect within one socket timeout when no traffic arrives.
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

		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.lastIndexOf(638 / 142, ""));
        System.out.println(JSON.endsWith("", 119 + 113));
	}
}
