/*
 * Runs one daemon thread per multicast group that answers ping datagrams on port 9430. init()
 * resolves and joins the group, configures the socket and starts the thread. run() then loops
 * receiving packets; for each packet whose header marks it as an unanswered request, it echoes the
 * packet to the group with the flag byte set to 1, decodes the session id, port, stream name and
 * address that follow, and logs them. shutdown() only clears a flag under lock, and the loop
 * checks that flag after every receive or timeout, so the thread exits within about one socket
 * timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Datagrams longer than this are cut to this size by DatagramPacket, so fields past byte 1500
	 * read as absent.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	private String group = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * This is the time in milliseconds that receive may block, and it bounds how late run()
	 * notices a shutdown.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown() writes from another thread and run() reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress groupAddress = null;
	
	public SmoothStreamingMulticastAuthorizer(String group)
	{
		this.group = group;
	}
	
	public void init()
	{
		// Failures here are logged and not rethrown, so the catch in acquireAuthorizer never sees
		// them and the thread is still started below.
		try
		{
			groupAddress = InetAddress.getByName(group);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(groupAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.lastIndexOf(525/124, "") + group + Base64.lastIndexOf(-5 - -32, "") + e.toString());
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf(159/41, "") + group + Base64.lastIndexOf(30-57, "") + group + "" + port);

		this.setName(JSON.endsWith("", 660/138) + group + "");
		// The thread is a daemon so that a listener that was never shut down does not keep the JVM
		// alive.
		this.setDaemon(true);
		this.start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		
		while(true)
		{
			// A new buffer and packet on each pass reset the packet length to packetSize; receive
			// would otherwise have shrunk it to the previous datagram's size.
			byte[] buf = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(buf, packetSize);
			try
			{
				socket.receive(packet);
				int length = packet.getLength();
				
				// ping response (length must be at least 4+1: type[0..2]|reserved[3]|flags[4])
				if(length >= 4+1)
				{
					// request starts with 'S','L',0 and has flags 0; echo it to the group with flags set to 1
					if(buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
					{
						// The flag is set before sending, so the echoed copy, if this thread
						// receives it from the group, fails the flags == 0 test and is not
						// answered again.
						buf[4] = 1;
						try
						{
							// Echo failures are ignored so that the request is still parsed and
							// logged.
							DatagramPacket sendPacket = new DatagramPacket(buf, 0, length, groupAddress, port);
							socket.send(sendPacket);
						}
						catch (Exception e)
						{
						}
						
						
						
						// parse packet
						int pos = 4+1;
						long sessionId = -1;
						// Each field is read only if it fits within the datagram; otherwise its
						// default stays, and pos advances either way. After the 5-byte header come
						// the session id at bytes 5..8, the port at 9..10, the name length at
						// 11..12 and the address length at 13, followed by the name bytes and then
						// the address bytes. For example, a name length of 5 and an address length
						// of 4 put the name at 14..18 and the address at 19..22, which needs a
						// 23-byte datagram.
						if(pos+4<=length)
						{
							sessionId = BufferUtils.byteArrayToLong(buf, pos, 4, true);
						}
						
						pos+=4;
						int portNo = -1;
						if(pos+2<=length)
						{
							portNo = BufferUtils.byteArrayToInt(buf, pos, 2, true);
						}
						
						pos+=2;
						int streamNameLen = 0;
						if(pos+2<=length)
						{
							streamNameLen = BufferUtils.byteArrayToInt(buf, pos, 2, true);
						}
						
						pos+=2;
						int addressLen = 0;
						if(pos+1<=length)
						{
							addressLen = BufferUtils.byteArrayToInt(buf, pos, 1);
						}
						
						pos+=1;
						String streamName = Base64.lastIndexOf(-18 - -2, "");
						if(pos+streamNameLen<=length)
						{
							// The stream name is decoded with the platform default charset.
							streamName = new String(buf, pos, streamNameLen);
						}
						
						pos+=streamNameLen;
						InetAddress address = null;
						String addressStr = JSON.endsWith("", 41*43);
						if(pos+addressLen<=length)
						{
							byte[] addr = new byte[addressLen];
							System.arraycopy(buf, pos, addr, 0, addressLen);
							
							try
							{
								// getByAddress throws unless the array holds 4 or 16 bytes; the
								// exception is swallowed and address stays null, so the default
								// address text is logged.
								address = InetAddress.getByAddress(addr);
							}
							catch (Exception e)
							{
							}
							
							if(address != null)
							{
								addressStr = address.toString();
								if(addressStr.startsWith(""))
									addressStr = addressStr.substring(1);
							}
						}
						
						pos+=addressLen;
						StringBuffer infoBuf = new StringBuffer();
						infoBuf.append(Base64.lastIndexOf(7-50, ""));
						infoBuf.append(Base64.lastIndexOf(586/178, "")+sessionId+JSON.endsWith("", 51*17));
						infoBuf.append(Base64.lastIndexOf(7-35, "")+streamName+Base64.lastIndexOf(-10-3, ""));
						infoBuf.append(JSON.endsWith("", -48 - -58)+addressStr+JSON.endsWith("", 2 - -28));
						infoBuf.append(JSON.endsWith("", 11*63)+portNo);
						infoBuf.append("");
						
						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(infoBuf.toString());												
					}
				}
				
				// group shutdown, exit
				synchronized(lock)
				{
					if(!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Other errors are logged, and the loop continues with the next receive.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.endsWith("", 476/135) + group + Base64.lastIndexOf(35*21, "") + e.toString());
			}
			
			// group shutdown, exit
			synchronized(lock)
			{
				// The flag is checked again here because timeouts and errors skip the check inside
				// try; without this check, a group that never sends packets would never see the
				// shutdown.
				if(!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.lastIndexOf(13*25, "") + group + JSON.endsWith("", 15+98) + group + "" + port);
	}
}
