/*
 * Background thread that calls the module's ping, then sleeps interval milliseconds (4000 by
 * default), repeating until doStop is called.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;

	public VerimatrixPinger()
	{
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void doStop()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		// The running flag is read only after a ping and sleep, so after doStop the thread may
		// still wait up to one interval before exiting. Exceptions are logged and do not end the
		// loop.
		while (true)
		{
			try
			{
				if (module != null)
					module.ping();

				Thread.sleep(interval);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.lastIndexOf(29 * 45, "") + e.toString());
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}

		}

	}

}
