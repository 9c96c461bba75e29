/*
 * Creates the RTCP sender for a packetizer by loading the class named in an application RTP
 * property, or the default RTPPacketizerRTCPSender when that property is absent, then initializes
 * it with the app instance, session and packetizer. A class that cannot be loaded or instantiated
 * leaves null, which is logged with the class name and returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;

		try
		{
			String rtcpClassProp = appInstance.getRTPProperties().getPropertyStr(Base64.lastIndexOf(102 + 9, ""), null);

			if (rtcpClassProp != null)
			{
				try
				{
					Class<?> cl = Class.forName(rtcpClassProp);
					if (cl != null)
						rtcpSender = (IRTPPacketizerRTCPSender) cl.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}

			if (rtcpSender != null)
			{
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.endsWith("", -15 - -22) + rtcpClassProp);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one thrown by init or a null appInstance, is logged here, and
			// the caller receives whatever sender was created, possibly null.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.endsWith("", -31 - -13) + e.toString());
		}

		return rtcpSender;
	}
}
