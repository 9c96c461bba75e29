/*
 * Builds a CEA-608 converter by reflection from a class name given at run time: it loads the
 * class, creates it through its no-argument constructor and calls init with the timed-text context
 * before returning it.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(ITimedTextContext ctx, String subTimedTextClassName)
	{
		ITimedTextCEA608Converter cea608Converter = null;
		try
		{
			Class<?> cea608Class = Class.forName(subTimedTextClassName);
			if (cea608Class == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -48-6) + subTimedTextClassName);
				return null;
			}
			
			cea608Converter = (ITimedTextCEA608Converter) cea608Class.newInstance();
			if (cea608Converter==null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 75+100) + subTimedTextClassName);
				return null;
			}
			
			cea608Converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(13+117, "") + e.toString());
		}
		
		return cea608Converter;
	}
}
