/*
 * Creates a converter from a class name by reflection: it loads the class, builds an instance with
 * the no-argument constructor, casts it to ITimedTextWebVTTConverter and calls init with the given
 * context. Any failure, such as an unknown name, no usable public no-argument constructor or a
 * class that does not implement the interface, is logged and null is returned. Callers must
 * therefore check the result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextWebVTTConverterFactory
{
    private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;

    public static ITimedTextWebVTTConverter createInstance(ITimedTextContext ctx, String implementorClassName) {
        ITimedTextWebVTTConverter instance = null;
        try
        {
            Class<?> implementor = Class.forName(implementorClassName);
            if (implementor == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-50 - -61,"") + implementorClassName); //$NON-NLS-1$
            }
            else
            {
                instance = (ITimedTextWebVTTConverter)implementor.newInstance();
                if (instance == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 89 + 24) + implementorClassName); //$NON-NLS-1$
                }
                else {
                    instance.init(ctx);
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(97 - 29,"") + e.toString()); //$NON-NLS-1$
        }
        return instance;
    }
}
