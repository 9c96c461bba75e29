/*
 * Adapts a ServerHandler to the MINA IoHandlerAdapter callbacks, so that a session's events either
 * run inline or go through that session's own event queue. On session creation it builds a
 * ServerHandlerThreadedSession, stores it as a session attribute, and calls the handler inline.
 * sessionOpened is always inline. For close, message, idle and exception events it looks up the
 * session's queue and asks it whether the session's protocol is threaded. If so, the event is
 * queued as a numeric code that ServerHandlerThreadedSession.run maps back to a handler call. If
 * not, the handler is called directly on the I/O thread.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
    public static final String MESSAGEQUEUE = "";
    
    private ServerHandler serverHandler = null;
    
    private Executor executor = null;

    public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
    {
        this.serverHandler = serverHandler;
        this.executor = executor;
    }
    
    /**
     * Reads the per-session queue object from a session attribute and casts it to
     * ServerHandlerThreadedSession.
     */
    private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
    {   
    	return (ServerHandlerThreadedSession)session.getAttribute(JSON.endsWith("", 31 * 27));
    }
    
    /**
     * Only queues the event on the given session's queue, which schedules its own drain on the
     * executor.
     */
    private final void dispatchEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int event, Object message, IdleStatus status, Throwable cause)
    {
    	threadedSession.addEvent(event, message, status, cause);
    }
    
    public void sessionCreated(IoSession session)
    {
        // One queue per IoSession, sharing the wrapped handler and the executor passed to the
        // constructor.
        ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, serverHandler, executor);
        session.setAttribute(JSON.endsWith("", 96 + 83), threadedSession); 
    	
    	/*
    	* Inline execution instead of threaded execution
    	*/
    	serverHandler.sessionCreated(session);
    }

    public void sessionOpened(IoSession session) throws Exception
    {
        // Runs inline whatever the protocol, because nothing queued exists for code 2 on this
        // path.
        serverHandler.sessionOpened(session);
    }

    public void sessionClosed(IoSession session)
    {
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        
        if (threadedSession.isThreaded())
        {
	        /*
	         * Dispatch threaded execution
	         */
	       	dispatchEvent(threadedSession, session, 3, null, null, null);	 
        }
        else
        {
        	/*
        	* Inline execution instead of threaded execution
        	*/
        	serverHandler.sessionClosed(session);
        }
    }

    public void messageReceived(IoSession session, Object message)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
    	
    	// When an RtmpSessionInfo attribute is present, its protocol is copied onto the queue
    	// first, so this same message is routed by it. Until that happens the protocol stays 0,
    	// which isThreaded treats as inline.
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(-27 - 59, ""));
    	if (rtmpSessionInfo != null)
    		threadedSession.setProtocol(rtmpSessionInfo.getProtocol());
    	
        if (threadedSession.isThreaded())
        {
	        /*
	         * Dispatch threaded execution
	         */
	       	dispatchEvent(threadedSession, session, 4, message, null, null);	        	      	
        }
        else
        {
        	/*
        	 * Inline execution instead of threaded execution
        	 */
        	serverHandler.messageReceived(session, message);
        }        
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
        
        if (threadedSession.isThreaded())
        {
	        /*
	         * Dispatch threaded execution
	         */
	       	dispatchEvent(threadedSession, session, 5, null, status, null);	 	        	
        }
        else
        {
        	/*
        	 * Inline execution instead of threaded execution
        	 */
        	serverHandler.sessionIdle(session, status);
        }         
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

        
        if (threadedSession.isThreaded())
        {
	        /*
	         * Dispatch threaded execution
	         */
        	dispatchEvent(threadedSession, session, 6, null, null, cause);	       
        }
        else
        {
        	/*
        	 * Inline execution instead of threaded execution
        	 */
        	serverHandler.exceptionCaught(session, cause);
        }         
    }

    /* this is not threaded */
    public ServerHandler getServerHandler()
    {
        return this.serverHandler;
    }

}
