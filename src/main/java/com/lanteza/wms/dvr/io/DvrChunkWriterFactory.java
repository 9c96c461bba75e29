/*
 * Builds a DVR chunk writer by loading a class by name, creating it with its no-argument
 * constructor and calling init with the application instance, stream, file system and chunk path.
 * A class that cannot be loaded or created, or has the wrong type, is logged and gives null, so
 * callers must check the result before writing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(
			IApplicationInstance appInstance,
			IMediaStream stream,
			String chunkWriterClassStr,
			IDvrFileSystem fileSystem,
			String chunkFilePath)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			Class<?> chunkWriterClass = Class.forName(chunkWriterClassStr);
			Object chunkWriterObj = chunkWriterClass.newInstance();
			// A wrong-type instance is set to null here so the cast below yields null rather than
			// throwing.
			if (!(chunkWriterObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.lastIndexOf(45-39, "") + chunkWriterClassStr + com.lanteza.util.JSON.endsWith("",290/46));
				chunkWriterObj = null;
			}
			
			chunkWriter = (IDvrChunkWriter)chunkWriterObj;
			
			if (chunkWriter != null)
			{
				chunkWriter.init(appInstance, stream, fileSystem, chunkFilePath);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",41-(-44))+e.toString());
			e.printStackTrace();
		}

		return chunkWriter;
	}

}
