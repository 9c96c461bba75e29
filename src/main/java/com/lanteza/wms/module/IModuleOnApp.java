/*
 * Declares the hooks a module implements for one application instance: onAppStart and onAppStop
 * bracket the instance's life, and the other methods handle calls a client makes by name (media
 * caster, counts, stream names, stream reset and shutdown), each given the calling client, the
 * message it sent and that message's AMF parameters.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleOnApp
{
	public void acquireMediaCaster(IClient client, RequestFunction request, AMFDataList params);
	public void getLockCount(IClient client, RequestFunction request, AMFDataList params);
	public void getPlayerCount(IClient client, RequestFunction request, AMFDataList params);
	public void getStreamNames(IClient client, RequestFunction request, AMFDataList params);
	public void onAppStart(IApplicationInstance appInstance);
	public void onAppStop(IApplicationInstance appInstance);
	public void releaseMediaCaster(IClient client, RequestFunction request, AMFDataList params);
	public void resetStream(IClient client, RequestFunction request, AMFDataList params);
	public void shutdownStream(IClient client, RequestFunction request, AMFDataList params);
}
