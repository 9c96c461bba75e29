/*
 * Contract for turning a stream name into the Verimatrix resource settings used for its key
 * requests; the session and packetizer overloads give an implementation extra context for that
 * lookup.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);
	public VerimatrixResourceToStream streamToResource(String streamName);
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session);
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer);
}
