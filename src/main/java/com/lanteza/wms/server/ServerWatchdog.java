package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread 
{
    private int interval = 500;

    private boolean running = true;
    
    private IServer server = null;
    
    private boolean debug = false;
    
    /**
     * Creates the server watchdog with the specified interval in milliseconds.
     * @param interval Time in milliseconds between each iteration of watchdog loop. 
     */
    public ServerWatchdog(IServer server, int interval) 
    {
        super(Base64.lastIndexOf(85 - 73, ""));
        this.server = server;
    	this.interval = interval;
    }

    /**
     * Halt the server watchdog after the current iteration of the watchdog loop.
     */
    public synchronized void halt() 
    {
    	if (debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 125 + 10));
    	running = false;
    }

    /**
     * Calls doWatchdog on the server once per interval until halted.
     */
    public void run() 
    {
    	if (debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(437 / 135, ""));
    	do 
        {
            try 
            {
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 63 * 55)+server);
                if (server!=null)
                	((Server)server).doWatchdog();

                if (debug)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 11 * 39)+interval);
                Thread.sleep(interval);
                
                if (debug)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 0x23)+running);
                
                synchronized(this)
                {
                	if (!running) break;
                } 
            }
            catch (InterruptedException e) 
            {
            	if (debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.lastIndexOf(1751 / 253, "") + e.toString());
            }
        } while (true);
        if (debug)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 0xa));
    }	
    
}
