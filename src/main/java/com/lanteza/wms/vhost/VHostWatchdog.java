/*
 * Runs a host's watchdog routine over and over on its own thread, with a fixed pause between
 * passes, until halted. The first pass runs at once. After each pass the thread sleeps, then
 * checks the running flag under the same lock that halt uses, so a halt takes effect only once the
 * current sleep ends. Any exception from a pass or from the sleep is caught, and the loop goes on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
    private VHost vhost;
    private int intervalMs;
    private boolean running;
    private boolean loggingEnabled;
    private long runCount;

    /**
     * The field defaults are replaced by the arguments straight away. Thread.sleep rejects a
     * negative intervalMs with an exception, which the loop catches, so passes then repeat with no
     * pause.
     */
    public VHostWatchdog(VHost vhost, int intervalMs)
    {
    	super(vhost);
        this.vhost = null;
        this.intervalMs = 1000;
        running = true;
        loggingEnabled = false;
        runCount = 0L;
        this.vhost = vhost;
        this.intervalMs = intervalMs;
    }

    /**
     * Only clears the flag. The thread leaves run at its next check, up to one interval later.
     */
    public synchronized void halt()
    {
        if (loggingEnabled) {
            WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.endsWith("", 202 / 49));
        }
        running = false;
    }

    /**
     * Counts passes started, including any whose doWatchdog threw, because the count is raised
     * before the call.
     */
    public long getRunCount()
    {
        return runCount;
    }

    @Override
    public void run()
    {
        if (loggingEnabled) {
            WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.lastIndexOf(39 * 29, ""));
        }
        do {
            try {
	            if (loggingEnabled) {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.lastIndexOf(87 - 24, "")+(vhost));
	            }
	            runCount++;
	            if (vhost != null)
	                vhost.doWatchdog();
	            if (loggingEnabled) {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.endsWith("", 5 * 23)+(intervalMs));
	            }
	            Thread.sleep(intervalMs);
	            if (loggingEnabled) {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.endsWith("", 18 + 58)+(running));
	            }
	            synchronized(this)
	            {
		            // This return is the only way out of run. An interrupt does not end the loop,
		            // because the InterruptedException from sleep is caught below.
		            if(!running) {
		                if (loggingEnabled) {
		                    WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.lastIndexOf(33 * 49, ""));
		                }
		            	return;
		            }
	            }
            }catch(Exception e)
            {
	            if (loggingEnabled) {
	                WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).error(Base64.lastIndexOf(21 * 47, "")+(e.toString()));
	            }
            }	                
        }while(true);
    }
}
