package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the data a client sent, in order, on a thread of the vhost's pool: one worker per
 * client, running while the client has data waiting.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Hands the bytes read from a client to its worker.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer data, int offset, int len)
	{
		client.addRequestData(data, offset, len, new ArrayList());
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// Taking the next request and clearing running happen under one lock, so running
				// turns false only once the queue was seen empty.
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				// Set again for every request, on whatever pool thread runs this worker.
				client.setThreadContext();
				// Requests of one client are processed one at a time under its request lock.
				synchronized(client.getRequestLock())
				{
					RequestProcessData.processNextRequest(client.getVHost(), client, requestData.buffer, requestData.offset, requestData.len, requestData.outMessages);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
			// An exception ends this worker for good; running is cleared as when the queue runs
			// empty.
			synchronized(this)
			{
				running = false;
			}
		}
		finally
		{
			synchronized(this)
			{
				// thread is non-null only while run() is executing.
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
