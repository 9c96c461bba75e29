package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{

	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;

	/**
	 * Creates an instance of the class specified using the class name.
	 * 
	 * @param mr
	 * @param ctx
	 * @param className
	 * 
	 * @return Instance of {@link IVODTimedTextDelegate}, or null on failure
	 */
	public static IVODTimedTextDelegate createInstance(IMediaReader mr, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate instanceObj = null;
		try
		{
			Class<?> ttp = Class.forName(className);
			if (ttp == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(124 - 110, "")+className);
			}
			else
			{
				instanceObj = (IVODTimedTextDelegate) ttp.newInstance();
				if (instanceObj == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(664/197, "")+className);
				}
				else
				{
					instanceObj.init(mr, ctx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(328/52, "")+e.toString());
		}
		return instanceObj;
	}

}
