/*
 * Checks an HTTP-style session against the virtual host's keep-alive time-out. When that time has
 * passed since the later of the last I/O and the last idle event, it counts and fires a MINA
 * session-idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			long keepalivetimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A time-out of zero or less turns the check off, and a zero time means the session
			// has recorded no I/O or idle event yet.
			if (keepalivetimeout > 0 && lastIO != 0)
			{
				if (currentTimeMillis - lastIO >= keepalivetimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.lastIndexOf(4, "") + e.toString());
		}
	}
}
