/*
 * Runs a background thread that repeatedly calls onIdle on every registered client and then sleeps
 * so rounds start roughly pollFreq milliseconds apart. Registration and removal are synchronized
 * on the worker, and the loop copies the client list under the same lock, so clients can register
 * or unregister while a round runs. halt clears the running flag, which the loop checks after each
 * client and around the sleep; that flag is the only way out of the loop. Timing statistics are
 * updated every round.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
    private int pollFreq;
	
    private int minimumWaitTime;
    private boolean running;

    private List<IIdleNotify> idleNotifyClients;
    
    private int lastProcessingTime = 0;
    private int maxProcessingTime = 0;
    private int fellBehindCount = 0;
    private int index = 0;
    
    public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime) 
    {
    	// The thread is named by a fixed prefix followed by the index.
    	super(JSON.endsWith("", 25 * 23)+index);
    	
    	this.pollFreq = 100;
    	this.minimumWaitTime = 5;
    	running = true;
    	idleNotifyClients = new ArrayList<IIdleNotify>();
    	
    	this.index = index;
    	this.pollFreq = pollFreq;
    	this.minimumWaitTime = minimumWaitTime;
    }

    public synchronized void halt()
    {
    	running = false;
    }

    @NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleNotifyClients.add(client);
	}

    @NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleNotifyClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
    
    @Override
    @NoMBean
	public void run()
	{
    	while(true)
    	{
    		// A fresh snapshot each round means changes to the registered list take effect from
    		// the next round.
    		List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
		    try
		    {
		    	clients.clear();
		    	
	        	synchronized(this)
	        	{
	        		clients.addAll(idleNotifyClients);
	        	}
	        	
	    		// One timestamp is given to every client in the round and also starts the
	    		// processing-time measurement.
	    		long startTime = System.currentTimeMillis();
	    		
        		// notify the clients
	        	for(IIdleNotify client : clients)
	        	{
        			try
        			{
        				if (client == null)
        					continue;
        				client.onIdle(startTime);
        			}
        			catch(Exception e)
        			{
        				// Exceptions are caught per client, so one failing client stops neither
        				// the other clients nor the thread.
        				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.lastIndexOf(1118 / 195, "") + e.toString());
        			}
        			if (!running)
        				break;
        		}

        		lastProcessingTime = (int)(System.currentTimeMillis() - startTime);
        		
        		if (lastProcessingTime > maxProcessingTime)
        			maxProcessingTime = lastProcessingTime;
        		
        		// Example: pollFreq 100 and 30 ms of work give a 70 ms sleep; 98 ms of work gives
        		// 2, below a minimum of 5, so the round counts as fallen behind and sleeps 5.
        		int procWaitTime = pollFreq - lastProcessingTime;
        		int minWaitTime = getMinimumWaitTime();
        		
        		if (procWaitTime < minWaitTime)
        		{
        			fellBehindCount++;
        			procWaitTime = minWaitTime;
        		}
        		
        		if (!running)
        			break;

        		clients.clear();
        		
        		if (procWaitTime > 0)
        			sleep(procWaitTime);

        		if (!running)
        			break;
        		
		    }
		    catch (InterruptedException e)
		    {
				// An interrupt only cuts the sleep short and is logged; the loop goes on with the
				// next round unless halted.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.lastIndexOf(-64 - 19, "") + e.toString());
		    }
    	}
		
	}
}
