/*
 * Checks sessions with protocol code 40 using the same rules as the RTSP checker. The RTP session
 * named by the session info's RTSP session id may override the vhost's RTP idle frequency. An idle
 * count and a MINA session-idle event follow once that period has passed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			// Stays at -1 until an RTP session is found with a non-negative idle frequency; after
			// that the lookup is skipped.
			if (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.lastIndexOf(611, ""));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);

						if (rtpSession != null)
						{
							int tmpIdleTotal = rtpSession.getIdleFrequency();
							if (tmpIdleTotal >= 0)
								sessionIdleTimeout = tmpIdleTotal;
						}
					}
				}
			}

			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive per-session value overrides: a vhost period of 30000 with a session
			// value of 0 still gives 30000.
			if (sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleFrequency > 0 && lastIoTime != 0)
			{
				// Compared against the later of last I/O and last idle, so a more recent idle
				// event restarts the wait just as I/O does.
				if (currentTimeMillis - lastIoTime >= idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.endsWith("", 273) + e.toString());
		}
	}
}
