/*
 * Reports each write of a session to the IWriteListeners stored on it. filterWrite queues the
 * request and calls onQueWriteRequest. messageSent pairs the sent message with the oldest queued
 * request and calls onWriteWriteRequest, then onCompleteWriteRequest. The listener list and the
 * pending queue live as session attributes guarded by the session's monitor. Callbacks run outside
 * that lock, on copies of the list.
 */
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

// The server's addition to MINA: tells the IWriteListeners added to a session about its writes. It sits
// last in the filter chain, so it sees the messages as the handler wrote them.
public class WriteListenerFilter extends IoFilterAdapter
{
	/**
	 * Keys are prefixed with the class name so they stay apart from other session attributes.
	 */
	private static final String LISTENERS = WriteListenerFilter.class.getName() + ".listeners";
	private static final String PENDING = WriteListenerFilter.class.getName() + ".pending";

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		synchronized (session)
		{
			List<IWriteListener> listeners = getListeners(session);
			// Adding the same listener twice (by equals) has no effect.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		synchronized (session)
		{
			// Requests already pending stay queued; messageSent still removes them but has no one
			// to tell.
			getListeners(session).clear();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<IWriteListener> getListeners(IoSession session)
	{
		// The list is created on first use, so callers must hold the session lock or two threads
		// could each create their own list.
		List<IWriteListener> listeners = (List<IWriteListener>)session.getAttribute(LISTENERS);
		if (listeners == null)
		{
			listeners = new ArrayList<IWriteListener>();
			session.setAttribute(LISTENERS, listeners);
		}
		return listeners;
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<WriteRequest> getPending(IoSession session)
	{
		LinkedList<WriteRequest> pending = (LinkedList<WriteRequest>)session.getAttribute(PENDING);
		if (pending == null)
		{
			pending = new LinkedList<WriteRequest>();
			session.setAttribute(PENDING, pending);
		}
		return pending;
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		List<IWriteListener> listeners = null;
		synchronized (session)
		{
			// The copy is made under the lock, so listeners may be added or cleared while
			// callbacks run.
			listeners = new ArrayList<IWriteListener>(getListeners(session));
			// Requests are tracked only while some listener exists, so writes made earlier are
			// never reported.
			if (!listeners.isEmpty())
				getPending(session).add(writeRequest);
		}
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest writeRequest = null;
		List<IWriteListener> listeners = null;
		synchronized (session)
		{
			LinkedList<WriteRequest> pending = getPending(session);
			// Matching is by identity against the oldest pending request only. Any other message
			// leaves the queue untouched and gets no callbacks.
			if (!pending.isEmpty() && pending.getFirst().getMessage() == message)
				writeRequest = pending.removeFirst();
			listeners = new ArrayList<IWriteListener>(getListeners(session));
		}
		if (writeRequest != null)
		{
			// The byte count comes from FastMinaMessage's own size or a ByteBuffer's limit. Any
			// other message type reports 0.
			long byteCount = 0;
			if (message instanceof FastMinaMessage)
				byteCount = ((FastMinaMessage)message).getSize();
			else if (message instanceof ByteBuffer)
				byteCount = ((ByteBuffer)message).limit();
			for (IWriteListener listener : listeners)
			{
				// Each listener gets the byte count and then completion, one listener after
				// another.
				listener.onWriteWriteRequest(writeRequest, byteCount);
				listener.onCompleteWriteRequest(writeRequest);
			}
		}
		nextFilter.messageSent(session, message);
	}
}
