/*
 * Runs module.doWork repeatedly on its own thread, sleeping interval milliseconds between passes,
 * until stopWorker clears the running flag. That flag is read and written under the worker's own
 * lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public 	BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			this.running = false;
		}		
	}

	public int getInterval() 
	{
		return interval;
	}

	public void setInterval(int interval) 
	{
		this.interval = interval;
	}
	
	/**
	 * The flag is checked before and after each pass, so a stop during doWork skips the next
	 * sleep, while a stop during a sleep takes effect once the sleep ends. Exceptions are logged
	 * and the loop goes on.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				if (this.running == false)
				{
					break;
				}
			}
			
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.endsWith("", -39 - 28) + e.toString());
			}

			synchronized(this)
			{
				if (this.running == false)
				{
					break;
				}
			}

			try
			{
				Thread.sleep(this.interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.lastIndexOf(666 / 205, "") + e.toString());
			}
		}
	}


}
