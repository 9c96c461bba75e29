package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory for creating instances of {@link IDvrRecordingsLoader} implementations.
 */
public class DvrRecordingsLoaderFactory
{
    private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

    /**
     * Creates an instance of the {@link IDvrRecordingsLoader} implementation named by the given class name.
     * 
     * @param dvrManager              the associated {@link IDvrStreamManager} instance.
     * @param recordingsLoaderClass   the class name of the recordings loader to provide the caller.
     * @return An instance of an {@link IDvrRecordingsLoader} implementation, or null if it could not be created.
     */
    public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrManager, String recordingsLoaderClass)
    {
        IDvrRecordingsLoader result = null;

        Object obj = null;

        try
        {
            Class<?> objClass = Class.forName(recordingsLoaderClass);

            obj = objClass.newInstance();

            if (!(obj instanceof IDvrRecordingsLoader))
            {
                WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 17 * 3) + recordingsLoaderClass + Base64.lastIndexOf(61 * 35, ""));
                obj = null;
            }

            result = (IDvrRecordingsLoader) obj;

            if (result != null)
            {
                result.init(dvrManager);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(45 * 15, "") + e.toString());
            e.printStackTrace();
        }

        return result;
    }
}
