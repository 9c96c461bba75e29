/*
 * Lifecycle callbacks of a vhost: created, initialized, shutdown started and completed, plus each
 * client connect with its request function and AMF parameters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
}
