/*
 * Runs one session's handler events one at a time, in arrival order, on a shared Executor.
 * addEvent appends to a list under a lock and submits this object to the executor only when it is
 * not already scheduled. run keeps taking events until the list is empty, then clears the flag
 * under the same lock. The protocol field decides whether ServerHandlerThreaded queues events here
 * or calls the handler inline.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
    private ServerHandler serverHandler = null;
    private Executor executor = null;
    /**
     * True from the moment this runnable is submitted until run finds the queue empty, so at most
     * one drain per session is pending or running at any time.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    /**
     * Set from RtmpSessionInfo by ServerHandlerThreaded.messageReceived, and 0 until then.
     */
    private int protocol = 0;

    private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

    public boolean isThreaded()
    {
    	// Only protocol codes 1, 4, 16 and 17 take the queued path, and every other value,
    	// including the initial 0, runs inline.
    	return (protocol == 1
    			|| protocol == 4
    			|| protocol == 16
    			|| protocol == 17);
    }
    
    public boolean isProtocolUnknown()
    {
    	return (protocol == 0);
    }   
    
    public void setProtocol(int protocol)
    {
    	this.protocol = protocol;    	
    }
    
    public ServerHandlerThreadedSession(IoSession session, ServerHandler serverHandler, Executor executor)
    {
    	this.session = session;
    	this.serverHandler = serverHandler;
    	this.executor = executor;
    } 
     
    public void addEvent(int event, Object message, IdleStatus status, Throwable cause)
    {
    	synchronized(lock)
    	{
    		/*
    		 * If the last event was an idle event, then reject the next idle
    		 */
    		boolean rejectEvent = false;
    		// Only the newest event still waiting is checked. For example, with queue [4, 5] a new
    		// idle is dropped, but with [5, 4] it is kept.
    		if (event == 5 && events.size() > 0)
    			rejectEvent = (events.getLast().getType() == 5);
	    	
	    	if (!rejectEvent)
	    	{
		    	ServerHandlerEvent eventObject = new ServerHandlerEvent(event, message, status, cause);
		    	events.add(eventObject);

		    	if (!scheduled)
		    	{
		    		scheduled = true;
		         	executor.execute((Runnable)this);
		    	}
	    	}
    	}
    }  
    
    public void run()
    {
    	while(true)
    	{
    		ServerHandlerEvent event = null;
    		synchronized(lock)
    		{
    			event = events.poll();
    			if (event == null)
    			{
    				// Clearing the flag in the same locked block that saw the empty queue means
    				// any later addEvent sees false and submits a fresh drain, so no event is left
    				// unprocessed.
    				scheduled = false;
    				break;
    			}
    		}
    		
	    	// The lock is not held while the handler runs, so new events can be queued during a
	    	// long handler call.
	    	try
	    	{
	    		// Codes 1 and 2 are handled here, though ServerHandlerThreaded calls those
	    		// handlers inline. Unknown codes are skipped silently.
	    		switch (event.getType())
	    		{
	    		case 1:
	    			serverHandler.sessionCreated(session);
	    			break;
	    		case 2:
	    			serverHandler.sessionOpened(session);
	    			break;
	    		case 3:
	    			serverHandler.sessionClosed(session);
	    			break;
	    		case 4:
	                serverHandler.messageReceived(session, event.getMessage());
	    			break;
	    		case 5:
	    	        serverHandler.sessionIdle(session, event.getStatus());
	    			break;
	    		case 6:
	    	        serverHandler.exceptionCaught(session, event.getCause());
	    			break;
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		// The exception is logged at debug level and the loop goes on with the next event.
	    		WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.lastIndexOf(0x24, "") + e.toString());
	    	}
    	}
    }
}
