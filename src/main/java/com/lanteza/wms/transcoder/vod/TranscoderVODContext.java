/*
 * Keeps a vhost's VOD encoders for reuse. Sessions acquire an unowned encoder or have a new one
 * built, release clears the owner, and the watchdog or shutdown removes encoders from the list and
 * destroys them. The owner field is read and set under the list's monitor in acquire, release and
 * the destroy scan, so an encoder goes to one session at a time. The native destroy calls run
 * after that monitor is dropped.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// the vhost's pool of native VOD encoders; idle ones are destroyed by the vhost watchdog
public class TranscoderVODContext
{
	/**
	 * Milliseconds an unowned encoder may sit unused before the watchdog destroys it, which is 60
	 * seconds.
	 */
	public static final long IDLETIMEOUT = 60000;

	private IVHost vhost = null;
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	// a free encoder, a new one if none is free, null when the native transcoder is missing
	public TranscoderVODEncoder acquireEncoder(TranscoderVODSession session, TranscoderVODDestination vodDestination)
	{
		synchronized (encoders)
		{
			for (TranscoderVODEncoder encoder : encoders)
			{
				if (encoder.getOwner() == null)
				{
					encoder.setOwner(session);
					return encoder;
				}
			}
		}
		// The native encoder is built outside the monitor, so a slow or failing native init does
		// not block other callers. It gets its owner before it joins the list, so no other caller
		// can take it.
		TranscoderVODEncoder encoder = null;
		try
		{
			encoder = new TranscoderVODEncoder(this);
		}
		catch (Throwable e)
		{
			// Throwable is caught so that errors from native setup also end in null instead of
			// propagating.
			WMSLoggerFactory.getLogger(TranscoderVODContext.class).error("TranscoderVODContext.acquireEncoder[" + vhost.getName() + "]: native transcoder not available: " + e.toString());
			return null;
		}
		encoder.setOwner(session);
		synchronized (encoders)
		{
			encoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized (encoders)
		{
			// setOwner also stamps lastUsed, so the idle timer starts at release.
			encoder.setOwner(null);
		}
	}

	public void doWatchdog()
	{
		destroyEncoders(false);
	}

	// the vhost stops: every encoder goes
	public void shutdown()
	{
		destroyEncoders(true);
	}

	/**
	 * With all set, every encoder is taken, owned or not; otherwise only unowned encoders idle
	 * longer than IDLETIMEOUT. Example: an encoder released at t=0 is removed by a watchdog run at
	 * t=61000 and kept at t=59000.
	 */
	private final void destroyEncoders(boolean all)
	{
		List<TranscoderVODEncoder> idle = new ArrayList<TranscoderVODEncoder>();
		long now = System.currentTimeMillis();
		synchronized (encoders)
		{
			Iterator<TranscoderVODEncoder> iter = encoders.iterator();
			while (iter.hasNext())
			{
				TranscoderVODEncoder encoder = iter.next();
				if (all || (encoder.getOwner() == null && now - encoder.getLastUsed() > IDLETIMEOUT))
				{
					iter.remove();
					idle.add(encoder);
				}
			}
		}
		// destroy runs outside the monitor; a failure is logged and the remaining encoders are
		// still destroyed.
		for (TranscoderVODEncoder encoder : idle)
		{
			try
			{
				encoder.destroy();
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODContext.class).error("TranscoderVODContext.destroyEncoders: " + e.toString());
			}
		}
	}
}
