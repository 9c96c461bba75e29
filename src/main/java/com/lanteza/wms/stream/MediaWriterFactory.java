/*
 * Creates a media writer for a container format. The lowercased format name selects a writer
 * definition, whose base class is loaded by name and instantiated. The definition and the owning
 * stream are then attached to the new writer. An unknown format or any exception is logged, and
 * null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	
    public static IMediaWriter getInstance(MediaWriterList mediaWriters,String containerFormat,IMediaStream mediaStream)
    {
		IMediaWriter ret = null;
		try
		{
			// Lowercasing means the format lookup ignores case. A null containerFormat throws
			// here, and the catch logs it.
			MediaWriterItem mediaWriterItem = mediaWriters.getMediaWriterDef(containerFormat.toLowerCase());
			
			if (mediaWriterItem == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.endsWith("", -0x14) + containerFormat);
			}
			else
			{
				// The catch below also handles a ClassCastException when the class does not
				// implement IMediaWriter.
				ret = (IMediaWriter) Class.forName(mediaWriterItem.getBaseClass()).newInstance();
				if (ret != null)
				{
					ret.setMediaWriterItem(mediaWriterItem);
					ret.setParent(mediaStream);
				}
			}
		}
		catch (Exception uhe)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.endsWith("", 754 / 191) + uhe.toString());
		}

		return ret;
    }
}
