/*
 * Creates a manifest persister by loading the named class through reflection, checking that it
 * implements IDvrManifestPersister, and calling init with the application instance, file system
 * and stream store. A class that cannot be loaded or created, or has the wrong type, is logged and
 * gives null, so callers need a non-null result before persisting.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister manifestWriter = null;
		try
		{
			Class<?> manifestWriterClass = Class.forName(className);
			Object manifestWriterObj = manifestWriterClass.newInstance();
			// The instance is set to null instead of being cast, so a wrong class yields null, not
			// ClassCastException.
			if (!(manifestWriterObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.lastIndexOf(7*15, "") + className + com.lanteza.util.JSON.endsWith("",24-48));
				manifestWriterObj = null;
			}
			
			manifestWriter = (IDvrManifestPersister) manifestWriterObj;
			if (manifestWriter != null)
				manifestWriter.init(appInstance, fileSystem, store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.lastIndexOf(26+54, "") + e.toString());
			e.printStackTrace();
		}

		return manifestWriter;
	}

}
