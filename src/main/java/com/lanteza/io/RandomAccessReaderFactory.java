/*
 * Builds readers and read optimizers from class names by reflection, using each class's
 * no-argument constructor. A new reader gets init with the given names, and a new optimizer gets
 * the reader it will gather reads for.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

// creates the reader classes that the settings name
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = (IRandomAccessReader)newInstance(className);
		// A class that could not be loaded or built gives null, which is returned without init.
		if (reader != null)
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		return reader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = (IRandomAccessReadOptimizer)newInstance(className);
		if (optimizer != null)
			optimizer.setRandomAccessReader(reader);
		return optimizer;
	}

	private static Object newInstance(String className)
	{
		try
		{
			// Any failure here is logged and turns into null: class not found, no accessible
			// no-argument constructor, or a constructor that throws.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory: " + className + ": " + e.toString());
			return null;
		}
	}
}
