/*
 * Contract for a transcoder bound to one source stream. init passes the stream, its name, a group
 * name, the application instance and the definition. It then receives packets, onMetadata packets
 * with a timecode and a flag saying whether it may change them, resets, and finally close and
 * shutdown. LiveStreamTranscoderFactory sets the type before init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String streamNameGroup, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderConfig);

	public void setTranscoderType(int transcoderType);

	public WMSProperties getProperties();

	public boolean isTemplateLoaded();

	public LicenseHolder getLicenseHolder();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean doModify);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);
}
