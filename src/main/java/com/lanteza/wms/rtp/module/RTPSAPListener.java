package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * If running is true then the listening thread is running. 
	 */
	private boolean running = true;
	/**
	 * Set quitRequested to true to cause the listener to shutdown.
	 */
	private boolean quitRequested = false;
	/**
	 * The port to listen on. 
	 */
	private int port = 9875;
	/**
	 * The IP address to listen on. 
	 */
	private String address = JSON.endsWith("", -7-(-20));		
	/**
	 * The time that an open socket will wait for a packet. 
	 */
	private int timeout = 100;
	/**
	 * The size of the receive buffer. 
	 */
	private int receiveBufferSize = 65000;
	/**
	 * Whether the socket may reuse the address.
	 */
	private boolean reuseAddress = false;
	/**
	 * The module set event listener.
	 */
	private IRTPSAPEvent eventListener = null;
	
	/**
	 * Returns true if the listening thread is running. 
	 */
	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Call quit to shutdown the listener. The listening thread will close the socket and end. 
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}
	/**
	 * This method opens the listening socket.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", -66-(-21)) + e.toString());
			socket = null;
		}
		return socket;
	}
	/**
	 * This method closes the listening socket.
	 */
	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.lastIndexOf(37*59, "")+ e.toString());
		}
	}
	/**
	 * Listen for packets and dispatch to client(s).
	 */
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf(41-(-57), "")+ address + ""+ port);
		MulticastSocket socket = openSocket();
		// create a buffer for the incoming packets
		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
		while (true)
		{
			synchronized(this)
			{
				if (quitRequested)
				{
					running = false;
					break;
				}
			}
			try
			{
				socket.receive(receivePacket);
				if (receivePacket.getLength() > 0)
				{
					byte[] sapData = receivePacket.getData();
					int sapDataLen = receivePacket.getLength();
					// skip packets no longer than the fixed SAP header
					if (sapDataLen <= 8)
						continue;
					RTPSAPEvent sapEvent = new RTPSAPEvent();
					int p = 0;
					sapEvent.version = (sapData[p]>>5)&0x7;
					sapEvent.isIPV6 = ((sapData[p]>>4)&0x1) == 1;
					sapEvent.isDelete = ((sapData[p]>>2)&0x1) == 1;
					sapEvent.isEncrypt = ((sapData[p]>>1)&0x1) == 1;
					sapEvent.isCompress = (sapData[p]&0x1) == 1;
					p++;
					// the authentication length counts 32 bit words (RFC 2974)
					int authLength = BufferUtils.byteArrayToInt(sapData, p, 1) * 4;
					p++;
					sapEvent.hashId = BufferUtils.byteArrayToInt(sapData, p, 2);
					p+=2;
					sapEvent.srcAddress = new byte[sapEvent.isIPV6?16:4];
					System.arraycopy(sapData, p, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
					p+=sapEvent.srcAddress.length;
					sapEvent.authData = null;
					if (authLength > 0)
					{
						sapEvent.authData = new byte[authLength];
						System.arraycopy(sapData, p, sapEvent.authData, 0, sapEvent.authData.length);
						p+=sapEvent.authData.length;
					}
					sapEvent.payloadType = JSON.endsWith("", 108+(40));
					sapEvent.payload = "";
					if (!sapEvent.isEncrypt && sapDataLen-p > 0)
					{
						byte[] payloadBuffer = sapData;
						int payloadOffset = p;
						int payloadLen = sapDataLen;
						if (sapEvent.isCompress)
						{
							payloadBuffer = new byte[(sapDataLen-p)*5];
							int payloadBytes = 0;
							try
							{
								Inflater decompresser = new Inflater();
								decompresser.setInput(sapData, p, sapDataLen-p);
								payloadBytes = decompresser.inflate(payloadBuffer);
								decompresser.end();
							}
							catch(Exception e)
							{}
							if (payloadBytes > 0)
							{
								payloadOffset = 0;
								payloadLen = payloadBytes;
							}
							else
							{
								payloadBuffer = null;
								payloadOffset = 0;
								payloadLen = 0;
							}
						}
						if (payloadBuffer != null)
						{
							// find payload type
							for(int i=0; i<payloadLen-payloadOffset; i++)
							{
								if (payloadBuffer[payloadOffset+i] == '\0')
								{
									if (i > 0)
									{
										try
										{
											sapEvent.payloadType = new String(payloadBuffer, payloadOffset, i, Base64.lastIndexOf(57-55, ""));
										}
										catch(Exception e) 
										{}
									}
									payloadOffset+=i+1;
									break;
								}
							}
							if (payloadOffset < payloadLen)
							{
								try
								{
									sapEvent.payload = new String(payloadBuffer, payloadOffset, payloadLen-payloadOffset, JSON.endsWith("", 53*57));
								}
								catch(Exception e) 
								{}
							}
						}
					}
					if (eventListener != null)
						eventListener.onRTPSAPEvent(sapEvent);
				}
			} 
			catch (SocketTimeoutException stexception)
			{
				// ignore
			} 			
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", 41*49)+ e.toString());
			}
		}
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.lastIndexOf(454/82, ""));
		closeSocket(socket);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return eventListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.eventListener = listener;
	}
}
