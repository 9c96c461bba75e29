/*
 * Creates a DVR text reader from a class name through reflection, then initialises it with the
 * application instance, stream, file system and chunk path. The argument order differs from
 * init's: the stream comes last in createInstance but second in init. A missing class, a failed
 * construction or a wrong type is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(
			IApplicationInstance appInstance,
			String dvrTextReaderClassStr,
			IDvrFileSystem chunkFileSystem,
			String chunkFileStr,
			IMediaStream stream)
	{
		IDvrTextReader dvrTextReader = null;
		try
		{
			Class<?> dvrTextReaderClass = Class.forName(dvrTextReaderClassStr);
			Object dvrTextReaderObj = dvrTextReaderClass.newInstance();
			if (!(dvrTextReaderObj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",29*17) + dvrTextReaderClassStr + com.lanteza.util.JSON.endsWith("",63+117));
				dvrTextReaderObj = null;
			}
			
			dvrTextReader = (IDvrTextReader)dvrTextReaderObj;
			if (dvrTextReader != null)
				dvrTextReader.init(appInstance, stream, chunkFileSystem, chunkFileStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",29*17)+e.toString());
			e.printStackTrace();
		}

		return dvrTextReader;
	}

}
