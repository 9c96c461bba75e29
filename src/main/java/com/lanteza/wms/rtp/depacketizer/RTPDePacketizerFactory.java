/*
 * Builds a depacketizer from a configuration item. It loads the item's class by name, optionally
 * wraps it in a wrapper class named in the properties, then hands over the merged properties
 * before calling init. Any failure is logged and yields null rather than an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	@SuppressWarnings("unchecked")
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;

		try
		{
			// Application RTP properties are merged after the item's, so they win on duplicate
			// keys.
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper depacketizerWrapper = null;
			String wrapperClassName = props.getPropertyStr(JSON.endsWith("", 31 * 57));
			// A wrapper that cannot be loaded is logged, and the depacketizer is returned
			// unwrapped.
			if (wrapperClassName != null)
			{
				try
				{
					Class<?> cls = Class.forName(wrapperClassName);
					if (cls != null)
					{
						depacketizerWrapper = (IRTPDePacketizerWrapper)cls.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.endsWith("", 671 / 96) + wrapperClassName + JSON.endsWith("", 293 / 65) + e.toString());
					e.printStackTrace();
				}
			}

			String className = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> cls = Class.forName(className);
				if (cls != null)
				{
					depacketizer = (IRTPDePacketizer)cls.newInstance();
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.endsWith("", 15 - 39) + wrapperClassName + "");
				}
			}
			catch (Exception e)
			{
				// LicensingException is swallowed without a log, and the result stays null.
				if (e instanceof LicensingException == false)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(15 * 49, "") + className + JSON.endsWith("", 8 - -35) + e.toString());
					e.printStackTrace();
				}
			}

			if (depacketizer != null)
			{
				// The wrapper takes the place of the depacketizer, so properties and init go to
				// the wrapper, which holds the inner instance.
				if (depacketizerWrapper != null)
				{
					depacketizerWrapper.setDePacketizer(depacketizer);
					depacketizer = depacketizerWrapper;
				}
				// Properties must be set before init, because init reads its settings from them.
				depacketizer.setProperties(props);
				depacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf(57 - -23, "") + e.toString());
			e.printStackTrace();
		}

		return depacketizer;
	}

}
