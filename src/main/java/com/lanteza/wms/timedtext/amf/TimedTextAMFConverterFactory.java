package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

// Creates the AMF caption converter a provider's settings name, and gives it the provider's context.
public class TimedTextAMFConverterFactory
{
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String className)
	{
		try
		{
			// The class needs a public no-argument constructor and must implement
			// ITimedTextAMFConverter, or the cast throws.
			ITimedTextAMFConverter converter = (ITimedTextAMFConverter)Class.forName(className).newInstance();
			converter.init(ctx);
			return converter;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextAMFConverterFactory.class).error("createInstance: " + className + ": " + e.toString());
		}
		// Any failure is logged and gives null, so callers must check the result.
		return null;
	}
}
