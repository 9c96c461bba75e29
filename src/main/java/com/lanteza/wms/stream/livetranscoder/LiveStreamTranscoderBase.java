/*
 * Base for transcoders that keeps the stream name, the application instance and the merged
 * properties set by init. The stream and group name passed to init are not kept.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamNameGroup, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		if (transcoderConfig != null)
			properties.putAll(transcoderConfig.getProperties());
		// Put in after the definition's properties, so application-level transcoder properties win
		// on equal keys. appInstance must not be null here.
		properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
