/*
 * Acts as one UDP endpoint of an RTP track. It binds the inbound and outbound addresses and ports
 * through the UDP transport of the track's stream, and registers itself as that transport's
 * message handler so it can pass received bytes on to the IRTPMessageHandler. It writes replies
 * through the transport session the transport reports as opened. setTrack must come before bind or
 * getUDPTransport, since both dereference the track and its stream. Changes to the session, the
 * handler and the send state are synchronized on the port itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.lastIndexOf(654/94,"");
	private String outIpAddress = JSON.endsWith("",14-34);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Given by the caller rather than derived from an address; it picks which transport
	 * getUDPTransport asks the stream for.
	 */
	private boolean multicast = false;
	/**
	 * Copied into the transport only during bind, so a later setTTL applies from the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null while bound; bind releases an existing binding first.
	 */
	private InetSocketAddress bindAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;

	/**
	 * Zero until the first send that finds a session. It then becomes 1 when the stream plays with
	 * forced RTSP interleaving, which suppresses every later UDP write, or -1 when writes go to
	 * the session.
	 */
	private int sendState = 0;
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}

	public void bind(int channel)
	{
		try
		{
			if (bindAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();

			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
		    // nicAddr stays null when there is no app instance, the property is absent or the name
		    // lookup fails. A lookup failure is only logged as a warning, so binding continues.
		    InetAddress nicAddr = null;
		    try
		    {
			    IApplicationInstance rtpAppInstance = track.getRTPStream().getAppInstance();
			    if(rtpAppInstance != null)
			    {
			    	String nicStr = rtpAppInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(673/105,""), null);
			    	if(nicStr != null)
			    		nicAddr = InetAddress.getByName(nicStr);
			    }
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.lastIndexOf(9-2,"") + e.toString());
	    	}
		    
		    udpTransport.setMulticastInterfaceAddress(nicAddr);
			
			RTPUDPDatagramConfig rtpDatagramConfig = null;
			// channel 1 is the incoming channel
			if (channel == 1)
				rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			
			// The returned address is kept for unbind. Any failure in bind is logged and leaves
			// bindAddress null.
			bindAddress = udpTransport.bind(rtpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, channel);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.endsWith("",15+7) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind()
	{
		try
		{
			if (bindAddress != null)
				getUDPTransport().unbind(bindAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(51-(-38),"") + e.toString());
		}
		finally
		{
			// Cleared even when the transport unbind throws, so a second call does nothing.
			bindAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Writes through the outgoing connection rather than the session, does nothing while that
	 * connection is null, and discards exceptions without logging.
	 */
	public void sendMessage(byte[] data, int offset, int len)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(data, offset, len);
		}
		catch (Exception e) {}
	}

    public void sendResponse(byte[] data)
    {
        sendResponse(data, 0, data.length, null);
    }
    public void sendResponse(byte[] data, int offset, int len)
    {
        sendResponse(data, offset, len, null);
    }
    public void sendResponse(byte[] data, int offset, int len, SocketAddress remoteAddress)
	{
		// This is the same lock that sessionOpened and sessionClosed take, so the session cannot
		// be swapped or cleared during a write.
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.endsWith("",55+111));
				return;
			}
			
			// a non-negative send state means nothing goes out over UDP (interleaved play)
			if (sendState >= 0)
			{
				// The interleaving decision is made once, on the first call that finds a session.
				if (sendState == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						sendState = 1;
						return;
					}
					else
					{
						sendState = -1;
						if (blockUDPOut)
							WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.endsWith("",180/31));
					}
				}
				else
					return;
			}
			
			try
			{
				// sendState is always -1 by this point, so the write happens exactly when
				// blockUDPOut is false.
				if (!blockUDPOut || sendState >= 0)
					session.write(data, offset, len, remoteAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.endsWith("",95-43) + e.toString());
			}
		}
	}

	/**
	 * Besides storing the session, it passes the stream's managed delivery delay and count to the
	 * underlying MINA session as attributes. That only happens when both values are positive, the
	 * session is a MINA one and the stream has an app instance; for example, a delay of 0 with a
	 * count of 5 sets nothing.
	 */
	synchronized public void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (this.track != null)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
			{
				int deliveryTime = rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (deliveryTime > 0 && deliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.endsWith("",13*51) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.lastIndexOf(3*23,"") + deliveryCount + JSON.endsWith("",29*33) + deliveryTime);
							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) session;
							minaSession.session.setAttribute(JSON.endsWith("",853/208), new Integer(deliveryTime));
							minaSession.session.setAttribute(Base64.lastIndexOf(52-(-46),""), new Integer(deliveryCount));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the stored session whichever session is passed, after which sendResponse drops
	 * replies.
	 */
	synchronized public void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}
	
	/**
	 * The message must be a MINA ByteBuffer. Its backing array is passed from index 0 up to the
	 * limit, so a limit of 172 hands bytes 0 to 171 to the handler. A wrong type or a handler
	 * failure is logged, not rethrown.
	 */
	public void handleMessage(SocketAddress connection, Object message)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] data = buffer.array();
				handler.handleMessage(connection, data, 0, buffer.limit());
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.lastIndexOf(85-20,"") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
    public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	/**
	 * Checked on every UDP write; bind may overwrite it from the stream.
	 */
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}
