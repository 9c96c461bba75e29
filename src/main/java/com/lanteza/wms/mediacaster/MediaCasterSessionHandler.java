/*
 * Connects MINA network session events to one media caster and an optional data receiver.
 * sessionCreated attaches per-session attributes, including a new message list, the caster and a
 * false flag. sessionOpened stores the client address, adds the session to the caster's VHost,
 * then tells the caster and the VHost. messageReceived lets only one thread deliver at a time and
 * queues messages that arrive meanwhile. Closing a session or catching an exception takes it down
 * again.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Counts threads inside the delivery loop; it is shared by every session this handler serves,
	 * while each queue belongs to one session.
	 */
	private int activeCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}


	public void sessionCreated(IoSession session)
	{
		session.setAttribute(Base64.lastIndexOf(67 + 18, ""), new ArrayList<Object>());
		
		session.setAttribute(JSON.endsWith("", 654 / 135), mediaCaster);
		session.setAttribute(Base64.lastIndexOf(673 / 113, ""), new Boolean(false));
	}

	public void sessionOpened(IoSession session) 
	{
		String clientIp = Base64.lastIndexOf(613 / 179, "");
		SocketAddress addr = session.getRemoteAddress();
		// For an InetSocketAddress the address text replaces the default from the line above; any
		// other address type keeps that default.
		if (addr instanceof InetSocketAddress)
			clientIp = ((InetSocketAddress)addr).getAddress().toString().replace("", "");
		
		session.setAttribute(JSON.endsWith("", -25 - -51), clientIp);

		// The session is added to the VHost before the caster and the open notification see it.
		VHost vhost = (VHost)mediaCaster.getVHost();		
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}
	
	public void sessionClosed(IoSession session) 
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The caster is told first, and the VHost forgets the session after that.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);	
	}

	
    private final void dispatchMessage( IoSession session, Object message )
    {
    	deliverData(session, message);
    }
    
    private final void rejectSession( IoSession session )
    {
       	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", 21 - 5));
       	session.close();
    }
    
	
	
    @SuppressWarnings({ "unchecked" })
	public void messageReceived(IoSession session, Object message)
    {
		List< Object > queuedMessages = ( List< Object > ) session.getAttribute( Base64.lastIndexOf(747 / 220, "") );

		synchronized( this )
		{
			// A thread that finds another delivery running only appends its message and returns,
			// leaving the running thread to deliver it.
			if( activeCount > 0 )
			{
				queuedMessages.add( message );
				return;
			}
			else
			{
				activeCount++;
			}
		}
			

		// Loop until queuedMessages is empty.
		
		Object nextMessage = message;
		// Delivers the current message, then takes the oldest queued one under the lock, and stops
		// once the queue is empty. A null message closes the session instead of being delivered.
		for( ;; )
		{
			if( nextMessage == null )
			{
				rejectSession(session);
			}
			else
			{
				dispatchMessage(session, nextMessage);
			}

			synchronized( this )
			{
				if( queuedMessages.size() > 0 )
				{
					nextMessage = queuedMessages.remove( 0 );
				}
				else
				{
					break;
				}
			}
		}
		
		synchronized( this )
		{
			// Decremented only after the queue was seen empty, so the next message is delivered
			// directly.
			activeCount--;
		}
    }

    
   
	public void exceptionCaught(IoSession session, Throwable cause)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", -7 - 3)+cause.toString());
        session.close();     
    }

	
	/**
	 * The data is cast to a MINA ByteBuffer, so any other message type throws ClassCastException.
	 * With no receiver the data is dropped.
	 */
	private final void deliverData( IoSession session, Object data )
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)data);
	}

}
