/*
 * Checks sessions with protocol codes 1 and 4, handing idleness to the client's doIdle instead of
 * firing a session-idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			long timeout = sessionHolder.client.getIdleFrequency();
			long lastIO = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (timeout > 0 && lastIO != 0)
			{
				if (currentTimeMillis - lastIO >= timeout)
				{
					// No idle count is raised here, so the wait restarts only when the session's
					// I/O or idle time moves forward.
					sessionHolder.client.doIdle();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.lastIndexOf(53, "") + e.toString());
		}
	}
}
