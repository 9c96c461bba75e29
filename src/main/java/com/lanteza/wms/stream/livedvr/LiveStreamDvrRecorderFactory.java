/*
 * Creates a DVR recorder for a stream from a DvrRecorderItem. The recorder class named in the item
 * is loaded by reflection and built with its no-argument constructor. The application instance is
 * notified on creation, then init runs, then the instance is notified again on completion. Any
 * exception, including a failed licensing check in the constructor, is logged and yields null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem rec)
	{
		
		ILiveStreamDvrRecorder recorder = null;
		
		try
		{
			
			String streamName = stream.getName();
			String recorderName = rec.getName();
			String recorderClassName = rec.getBaseClass();
			// The application instance is reached through the stream's stream map, so the stream
			// must already belong to one.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> classRef = Class.forName(recorderClassName);
			if (classRef == null)
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 27 * 35) + recorderClassName);
			else
			{
				recorder = (ILiveStreamDvrRecorder) classRef.newInstance();				
				if (recorder == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 43 * 29) + recorderClassName);
				else
				{
					// The create notification happens before init, so listeners see the recorder
					// before its names, properties and manager are set.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);
					recorder.init(streamName, recorderName, appInstance, rec);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(859 / 239, "") + ex.toString());
		}
		
		return recorder;
	}
	
}
