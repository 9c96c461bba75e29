/*
 * Creates the DVR file system object by loading a class through reflection and initialising it
 * with the application instance and the app and instance directories. The vhostDirectory argument
 * is what goes to Class.forName, so it must hold a fully qualified class name that implements
 * IDvrFileSystem. A class that cannot be loaded or created, or has the wrong type, is logged and
 * gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String vhostDirectory, String appDirectory, String instanceDirectory)
	{
		IDvrFileSystem dvrFileSystem = null;
		
		try
		{
			Class<?> dvrFileSystemClass = Class.forName(vhostDirectory);
			Object dvrFileSystemObj = dvrFileSystemClass.newInstance();
			if (!(dvrFileSystemObj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",-62-59) + vhostDirectory + com.lanteza.util.Base64.lastIndexOf(-21-(-58), ""));
				dvrFileSystemObj = null;
			}
			
			dvrFileSystem = (IDvrFileSystem) dvrFileSystemObj;
			if (dvrFileSystem != null)
				dvrFileSystem.init(appInstance, appDirectory, instanceDirectory);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.endsWith("",22+9)+e.toString());
			e.printStackTrace();
		}

		return dvrFileSystem;
	}
}
