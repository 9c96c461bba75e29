/*
 * Checks sessions tied to a net connection. It drives that connection's own idle handler and ping
 * checks instead of firing MINA events.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			INetConnection netconnection = (INetConnection) sessionHolder.session.getAttribute(JSON.endsWith("", 26));

			if (netconnection.getIdleHandler() != null)
			{
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				long idleFrequency = netconnection.getIdleFrequency();
				// Measured from the last idle time only; a frequency of zero or less runs doIdle
				// on every call while a handler is set.
				if (currentTimeMillis - lastIdleTime >= idleFrequency)
					netconnection.doIdle();
			}
			// The ping checks run on every call, whether or not a handler is set.
			netconnection.checkPingTimeout();
			netconnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.endsWith("", -58) + e.toString());
		}
	}
}
