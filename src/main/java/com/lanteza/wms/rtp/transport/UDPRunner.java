/*
 * Runs UDP messages one at a time on an executor. handleMessage and handleMessages append to a
 * shared queue and schedule this runnable only when no run is pending. run drains the queue on one
 * executor thread at a time and calls each message's own handler in arrival order. setExecutor
 * must be called before the first message arrives.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	public class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		
		public UDPMessage(SocketAddress socketAddr,IUDPMessageHandler handler,Object message)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.message = message;
		}
	}

	private long packetCount = 0;
	/**
	 * Set when a run is scheduled and cleared only when a run finds the queue empty, so at most
	 * one run is pending or active.
	 */
	private boolean scheduled = false;
	private LinkedList<UDPMessage> messageQueue = new LinkedList<UDPMessage>();
	private Executor executor = null;
	
	private Object lock = new Object();
	
	public UDPRunner()
	{
	}
	
	public long incPacketCount()
	{
		return(++packetCount);
	}

	public void handleMessages(List<UDPMessage> messages)
	{
		boolean doSchedule = false;
		synchronized(lock)
		{
			messageQueue.addAll(messages);
			
			if (!scheduled)
			{
				scheduled = true;
				doSchedule = true;
			}
		}

		if (doSchedule)
		{
			// The executor is called outside the lock so producers are not held up.
			this.executor.execute(this);
		}
	}

	public void handleMessage(SocketAddress socketAddr,IUDPMessageHandler handler, Object message)
	{
		UDPMessage udpMessage = new UDPMessage(socketAddr,handler,message);
		boolean doSchedule = false;
		synchronized(lock)
		{
			messageQueue.add(udpMessage);
			if (!scheduled)
			{
				scheduled = true;
				doSchedule = true;
			}
		}

		if (doSchedule)
		{
			this.executor.execute(this);
		}
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		int count = 0;
		boolean reschedule = false;
		
		while(true)
		{
			UDPMessage udpMessage = null;
			synchronized(lock)
			{
				if (!messageQueue.isEmpty())
				{
					// hand the rest of the queue to a new run after a batch of messages
					if (count>50)
					{
						// count goes from 0 to 50 before this branch is taken, so each run handles
						// 51 messages. scheduled stays true while rescheduling, so producers do
						// not add a second run.
						reschedule = true;
						break;
					}
					udpMessage = messageQueue.remove();
				}
				else
				{
					// This is cleared inside the lock together with the emptiness check, so a
					// message added afterwards schedules a fresh run.
					scheduled = false;
					break;
				}
			}

			if (udpMessage != null)
			{
				udpMessage.handler.handleMessage(udpMessage.socketAddr, udpMessage.message);
				udpMessage = null;				
				count++;
			}
		}

		if (reschedule)
			executor.execute(this);
	}

}
