/*
 * Checks sessions served through an HTTP streamer adapter. The adapter is found through the
 * session's info attribute, and its idle frequency is the period between idle events.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			// A missing vhost, session, session info or adapter each ends the check without any
			// event.
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.lastIndexOf(4, ""));
			if (sessionInfo == null)
				return;

			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter == null)
				return;

			long timeout = httpStreamerAdapter.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

			if (timeout > 0 && lastIoTime != 0)
			{
				// The gap is measured from the last idle event only, so idle events keep coming
				// each period even while I/O flows; lastIoTime only has to be nonzero. With a 5000
				// ms period and a last idle at 10000, a call at 15000 fires.
				if (currentTimeMillis - lastIdleTime >= timeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.lastIndexOf(72, "") + e.toString());
		}
	}
}
