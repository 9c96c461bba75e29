/*
 * Callers enqueue a private copy of each datagram together with its IUDPSender. The first enqueue
 * after the queue has drained submits this runnable to the executor. run then drains the queue in
 * order and calls each sender outside the lock, so enqueuing never waits on a send.
 */
package com.lanteza.wms.transport.udp;

import java.util.LinkedList;
import java.util.concurrent.Executor;

// sends the queued datagrams of its connections on the executor's threads, one run at a time
public class UDPSender implements Runnable
{
	class SendMessage
	{
		IUDPSender sender = null;
		byte[] buffer = null;

		SendMessage(IUDPSender sender, byte[] buffer)
		{
			this.sender = sender;
			this.buffer = buffer;
		}
	}

	private Executor executor = null;
	private LinkedList<SendMessage> messageQueue = new LinkedList<SendMessage>();
	private boolean scheduled = false;
	private Object lock = new Object();

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int size)
	{
		// Copies the bytes so the caller may reuse its buffer as soon as this returns.
		byte[] data = new byte[size];
		System.arraycopy(buffer, offset, data, 0, size);
		boolean doSchedule = false;
		synchronized(lock)
		{
			messageQueue.add(new SendMessage(sender, data));
			// The scheduled flag allows at most one pending or running drain, which keeps messages
			// in order.
			if (!scheduled)
			{
				scheduled = true;
				doSchedule = true;
			}
		}
		if (doSchedule)
			executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			SendMessage message = null;
			synchronized(lock)
			{
				if (messageQueue.isEmpty())
				{
					// Clearing the flag under the same lock as the empty check ensures that any
					// message added afterwards schedules a new run.
					scheduled = false;
					break;
				}
				message = messageQueue.remove();
			}
			message.sender.handleSendMessage(message.buffer, 0, message.buffer.length);
		}
	}
}
