/*
 * Creates a DVR text writer from a class name through reflection and initialises it with the
 * application instance, stream, file system and chunk path, in the order the arguments arrive. A
 * class that cannot be loaded or built, or doesn't implement IDvrTextWriter, is logged and gives
 * null, so callers must check before writing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(
			IApplicationInstance appInstance,
			IMediaStream stream,
			String dvrTextWriterClassStr,
			IDvrFileSystem chunkFileSystem,
			String chunkFileStr)
	{
		IDvrTextWriter dvrtextWriter = null;
		try
		{
			Class<?> dvrTextWriterClass = Class.forName(dvrTextWriterClassStr);
			Object dvrTextWriterObj = dvrTextWriterClass.newInstance();
			// A wrong-type instance is set to null so the cast below gives null rather than
			// throwing.
			if (!(dvrTextWriterObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",60+24) + dvrTextWriterClassStr + com.lanteza.util.Base64.lastIndexOf(656/128, ""));
				dvrTextWriterObj = null;
			}
			
			dvrtextWriter = (IDvrTextWriter)dvrTextWriterObj;
			if (dvrtextWriter != null)
				dvrtextWriter.init(appInstance, stream, chunkFileSystem, chunkFileStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",84+80)+e.toString());
			e.printStackTrace();
		}

		return dvrtextWriter;
	}
}
