/*
 * Builds a DVR chunk reader by loading a class by name through reflection, creating it with its
 * no-argument constructor and calling init with the application instance, stream, file system and
 * file path. If the reader also implements ITrackRandomAccessReaderPerformance and a stream is
 * given, it is wired to the stream's and the client's I/O counters. A class that cannot be loaded
 * or created, or has the wrong type, is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public DvrChunkReaderFactory()
	{
	}

	public static IDvrChunkReader createInstance(
			IApplicationInstance appInstance,
			IMediaStream stream,
			String dvrChunkReaderClassStr,
			IDvrFileSystem fileSystem,
			String filePath)
	{
		IDvrChunkReader chunkReader = null;
		try
		{
			Class<?> dvrChunkReaderClass = Class.forName(dvrChunkReaderClassStr);
			Object dvrChunkReaderObj = dvrChunkReaderClass.newInstance();
			// An instance of the wrong type is logged and set to null here, so the cast below
			// yields null instead of throwing ClassCastException.
			if (!(dvrChunkReaderObj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",27*35) + dvrChunkReaderClassStr + com.lanteza.util.Base64.lastIndexOf(7-(-12), ""));
				dvrChunkReaderObj = null;
			}
			
			chunkReader = (IDvrChunkReader) dvrChunkReaderObj;
			
			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, filePath);
				// A null stream skips both trackers, as in readChunkBytes, which passes null. The
				// client counter is set only when the stream has a client.
				if (chunkReader instanceof com.lanteza.io.ITrackRandomAccessReaderPerformance && stream!=null)
				{
					((com.lanteza.io.ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
			        IClient streamClient = stream.getClient();
			        if (streamClient != null)
			            ((com.lanteza.io.ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(streamClient.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.lastIndexOf(419/138, "")+e.toString());
			e.printStackTrace();
		}
		return chunkReader;
	}
}
